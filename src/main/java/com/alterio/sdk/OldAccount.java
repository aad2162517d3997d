/*
 * Moves a player's account from the old storage into the new one. The old account is found in the
 * userInfor.xml preferences, or else in a Base64 text file on external storage. switchToNew hashes
 * the password, prefixes the user name, saves both under the keys that login reads, adds them to
 * the account history and then deletes the old file. Nothing happens when external storage is not
 * mounted.
 */
package com.alterio.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Base64;

import com.alterio.sdk.util.SharedPreferencesUtil;
import com.alterio.sdk.util.Strings;
import com.alterio.sdk.util.UtilMD5;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 将旧账号系统保存的玩家账号信息迁移到新系统.
 *
 */
public class OldAccount {

	/**
	 * Keeps the first two non-empty lines in order; a missing file leaves [null, null]. A third
	 * non-empty line overflows the array, and the catch then returns the first two.
	 */
	private static String[] readLocalFile(File dir) {
		String [] user = new String[2];
		/*
		 * 读取本地文件
		 */
		try (FileReader lfr = new FileReader(dir); BufferedReader bfr = new BufferedReader(lfr)) {
			String lineTxt = "";
			int i = 0;
			while ((lineTxt = bfr.readLine()) != null) {
				if (!"".equals(lineTxt)) {
					user[i] = lineTxt;
					i++;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return user;
	}
	
	/**
	 * Rebuilds the history newest first, with at most 5 entries, no duplicates and no empty names.
	 * Example: [a,b,c,d,e] plus b gives [b,a,c,d,e]; plus f gives [f,a,b,c,d].
	 */
	private static void saveAccountHistory(Context context,String userName,String pwMD5) {
		String accountsHistory = SharedPreferencesUtil.getValue(context, "accountsHistory","");
		try {
			JSONObject newAccount = new JSONObject();
			newAccount.put("username", userName);
			newAccount.put("pwMD5", pwMD5);
			JSONArray cachedAccounts = null;
			if(accountsHistory == null || "".equals(accountsHistory)) {
				cachedAccounts = new JSONArray();
			}else {
				cachedAccounts = new JSONArray(accountsHistory);
			}
			JSONArray accounts = new JSONArray();
			if(!"".equals(newAccount.get("username"))){
				accounts.put(newAccount);
			}
			for (int i = 0; i < cachedAccounts.length(); i++) {
				JSONObject item = cachedAccounts.getJSONObject(i);
				if(accounts.length() < 5 && !item.get("username").equals(newAccount.getString("username"))){
					if(!"".equals(item.getString("username"))){
						accounts.put(item);
					}
				}
			}
			SharedPreferencesUtil.saveValue(context, "accountsHistory", accounts.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 旧系统获取玩家账号信息，保存到新系统的存储.
	 */
	public static void switchToNew(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("userInfor.xml",Context.MODE_PRIVATE);
		String userName = preferences.getString("userName", "");
		String passWord = preferences.getString("passWord", "");
		File sdCardDir = null;
		String strsdcardPath = "";
		String strsdcardPathUserInfo = "";
		String strsdcardUserInfoFile = "";
		String[] user = null;
		String mSdCardString = Environment.getExternalStorageState();
		if (mSdCardString.equals(Environment.MEDIA_MOUNTED)) {
			strsdcardPath = Environment.getExternalStorageDirectory().toString();
			if (!"".equals(strsdcardPath)) {
				strsdcardPathUserInfo = strsdcardPath + "/userInfo";
				strsdcardUserInfoFile = strsdcardPathUserInfo + "/userInfo.txt";
				sdCardDir = new File(strsdcardUserInfoFile);
			}
			// When the preferences hold both values, they are removed there but kept in locals for
			// the migration; otherwise the external file is the source.
			if (!("".equals(userName) || "".equals(passWord))) {
				preferences.edit().remove("userName").remove("passWord").commit();
			} else {
				if (sdCardDir == null || !sdCardDir.exists()) {
					return;
				}else{
					user = readLocalFile(sdCardDir);
					// Both lines must be non-empty; the password line is trimmed before decoding.
					if (user[0] != null && user[1] != null && !"".equals(user[0]) && !"".equals(user[1])) {
						if (user.length == 2) {
							// 解码用户名
							userName = new String(Base64.decode(user[0], Base64.NO_WRAP));
							// 解码密码
							passWord = new String(Base64.decode(user[1].trim(),Base64.NO_WRAP));
						}
					}
				}
			}
			// The hash is taken even when passWord is empty, but it is only saved when both values
			// are non-empty.
			String pwMD5 = UtilMD5.getMD5(passWord);
			if (Strings.isNotEmpty(userName) && Strings.isNotEmpty(passWord)) {
				userName = "ddladb" + userName;
				SharedPreferencesUtil.saveValue(context, "username", userName);
				SharedPreferencesUtil.saveValue(context, "pwMD5", pwMD5);
				saveAccountHistory(context, userName, pwMD5);
			}
			// The file is deleted whether or not an account was migrated from it, so a later init
			// cannot migrate it again.
			if (sdCardDir != null && sdCardDir.exists()) {
				sdCardDir.delete();
			}
		}
	}
}
