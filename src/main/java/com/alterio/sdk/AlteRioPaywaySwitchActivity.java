/*
 * Shows the payment channels passed in the intent extras as a list of images and opens the Google
 * pay screen when the "google" row is tapped. onCreate runs getIntentParam, initData and initView
 * in that order: the first reads the channel names, the second turns each name into a row map and
 * builds the adapter, and the third inflates the layout and wires the close button and the list.
 * The received bundle is forwarded unchanged to the next activity.
 */
package com.alterio.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.alterio.sdk.util.ResourceUtil;
import com.alterio.sdk.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 支付渠道类
 *
 */
public class AlteRioPaywaySwitchActivity extends Activity {
	/** Bundle */
	private Bundle bundle = null;
	private Context mContext = null;
	/** 关闭按钮 */
	private ImageView close = null;
	/** 列表 */
	private ListView channelList = null;
	/** 渠道列表值 */
	private ArrayList<String> channels = null;
	private SimpleAdapter channelListAdapter = null;
	/** 数据列表 */
	private List<Map<String, Object>> items = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to come before any content is set, which happens later in
		// initView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
	    getIntentParam();
		initData();
		initView();
	}
	
	private void getIntentParam() {
		/** 获取intent对应值 */
		bundle = getIntent().getExtras();
		mContext = AlteRioSDK.getInstance().getContext();
		// The order of this list fixes the row order, and a tapped row position is used to index
		// back into it.
		channels = bundle.getStringArrayList("channel_key");
	}
	
	private void initData() {
		try {
			
			// Rows are built only while items is still empty, so the map list is never built
			// twice.
			if(null == items || items.size() <= 0) {
		    	items = new ArrayList<Map<String,Object>>();
		    	if(null != channels) {
					for (int i = 0; i < channels.size(); i++) {
						Map<String, Object> item = new HashMap<String, Object>();
						// A channel other than "google" still gets an empty map, so row positions
						// stay aligned with channel indices; such a row shows no image.
						if (channels.get(i).equals("google")) {
							item.put("TXT_IMG", R.drawable.ddl_pay_txt_google);
						}
						items.add(item);
					}
				}
			}
		    
		    // Each row's "TXT_IMG" drawable id is bound to the view with id ddl_pay_switch_txt
		    // inside the row layout.
		    channelListAdapter = new SimpleAdapter(mContext, items, ResourceUtil.getLayoutId(mContext, "ddl_pay_switch_list_adapt") ,
		    		new String[] {"TXT_IMG"},new int[] {ResourceUtil.getId(mContext, "ddl_pay_switch_txt")});
		    
		    
		} catch(Exception e){
			//检查资源使用的ID是否存在（layout/values等xml文件），以及代码逻辑。
			Utils.showLogD(true, "switch page is error:" + e.getMessage());
			// initView still runs after this, and the null adapter makes it skip the list setup.
			finish();
		}
	}
	
	private void initView() {
		View view = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(ResourceUtil.getLayoutId(mContext, "ddl_payswitch"), null);
		
		setContentView(view);
		
		/** 关闭支付页面 */
    	close = (ImageView)view.findViewById(ResourceUtil.getId(mContext, "ddl_pay_switch_close"));
    	
    	/** 渠道列表 */
    	channelList = (ListView)view.findViewById(ResourceUtil.getId(mContext, "ddl_pay_switch_list"));
    	close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
			}
		});
    	
    	if(channelListAdapter!=null)
    	{
    		channelList.setAdapter(channelListAdapter);
	    	channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView,
						int position, long id) {
					// Indexing channels by position works because initData added exactly one row
					// per channel.
					if (channels.get(position).equals("google")) {//谷歌渠道
						googlePay();
					 } 
				}
			});
    	}
    	
	}
	
	private void googlePay() {
		if (bundle != null) {
			Intent intent = new Intent(AlteRioPaywaySwitchActivity.this, AlteRioGooglePayActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}
	
	
}
