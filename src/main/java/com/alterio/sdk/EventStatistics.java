/*
 * Sends game events to SDKManager as message 202, with a bundle that carries the event name and
 * value.
 */
package com.alterio.sdk;

import android.os.Bundle;
import android.os.Message;

import com.alterio.common.inface.SDKManager;

public class EventStatistics {
	
   /**
    * Example: ("td_uplevel","10") first sends ("td_uplevel_10","td_uplevel_10") and then
    * ("td_uplevel","td_uplevel_10"); other keys send (key,key) and ignore eventValue.
    */
   public static void eventCall(String eventKey, String eventValue) {
		String key=eventKey.trim();
		if (key == null || "".equals(key)) {
			return;
		}
		String levelKey = key;
		if ("td_uplevel".equals(key)) {
			key = "td_uplevel";
			levelKey = key+ "_" + eventValue;
			if (eventValue != null) {
				try {
					int value = Integer.parseInt(eventValue);
					if (value == 10) {
						String event10="td_uplevel_10";
						sendMsg(event10, event10);
					}
				} catch (Exception e) {
				}
			}
		}
		if (!key.equals("") && key != null) {
			sendMsg(key,levelKey);
		}
	}

	public static void sendMsg(String key, String value) {
		Message msg = new Message();
		// 事件上报消息
		msg.what = 202;
		Bundle bundle = new Bundle();
		bundle.putString("event_name", key);
		bundle.putString("event_value", value);
		msg.setData(bundle);
		SDKManager.sendMessage(msg);
	}
}
