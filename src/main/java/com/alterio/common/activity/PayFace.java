package com.alterio.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alterio.common.inface.SDKManager;
import com.alterio.sdk.util.ResourceUtil;

/**
 * The pay screen SDKManager opens for an SDK without a pay screen of its own: it lists the
 * products and hands the tapped one's index to the SDK's pay.
 */
public class PayFace extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] prices = getResources().getStringArray(ResourceUtil.getStringArray(this, "ddl_google_pay_price"));
		int[] coins = getResources().getIntArray(ResourceUtil.getStringArray(this, "ddl_google_pay_gamecoin"));
		String[] items = new String[prices.length];
		for (int i = 0; i < items.length; i++) {
			items[i] = coins[i] + " - $" + prices[i];
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SDKManager.getSDKInterface().pay(position, PayFace.this);
			}
		});
		setContentView(list);
	}
}
