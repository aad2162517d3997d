/*
 * Keeps string settings in the activity's private SharedPreferences file patch_config; get returns
 * "" for an unknown key, and save writes synchronously with commit.
 */
package com.alterio.autoupdate;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences工具类
 */
public class PreferencesUtil {

  private static final String CONFIG_NAME = "patch_config";

  static String get(String key) {
    return getSP().getString(key, "");
  }

  /**
   * 获取SharedPreferences实例
   */
  private static SharedPreferences getSP() {
    return AutoUpdate.activity.getSharedPreferences(CONFIG_NAME,
        Context.MODE_PRIVATE);
  }

  static void save(String key, String value) {
    SharedPreferences.Editor editor = getSP().edit();
    editor.putString(key, value);
    editor.commit();
  }
}
