/*
 * Stores, reads and removes string values in one private preferences file shared by all three
 * methods. Writes use commit, which writes synchronously on the calling thread, and its success
 * flag is ignored. getValue returns the given default when the key is absent.
 */
package com.alterio.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {
	
	private final static String SHAREPREFERFERENCE_NAME = "ddl_sdk";
	
	public static void saveValue(Context ctx, String key,String value) {
		SharedPreferences preferences = ctx.getSharedPreferences(SHAREPREFERFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	public static String getValue(Context ctx, String key,String defaultValue) {
		SharedPreferences preferences = ctx.getSharedPreferences(SHAREPREFERFERENCE_NAME, Context.MODE_PRIVATE);
		return preferences.getString(key, defaultValue) ;
	}
	
	public static void removeValue(Context ctx, String key) {
		SharedPreferences preferences = ctx.getSharedPreferences(SHAREPREFERFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(key);
		editor.commit();
	}
	
}
