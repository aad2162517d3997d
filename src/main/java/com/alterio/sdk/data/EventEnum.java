/*
 * Holds string keys for SDK analytics events; WelcomeView sends SDK_LOGIN_SUCCESS when the welcome
 * banner finishes.
 */
package com.alterio.sdk.data;

public interface EventEnum {
	/*SDK初始化*/
	public static final String  SDK_INIT = "sdk_init"; 
	
	/*SDK登录成功*/
	public static final String  SDK_LOGIN_SUCCESS = "sdk_login_success"; 
	
	/*SDK登录失败*/
	public static final String  SDK_LOGIN_FAILED = "sdk_login_failed"; 
	
	/* SDK 注册用户信息统计*/
	public static final String  SDK_REGISTER = "sdk_register"; 
	
	/* SDK Android 统计用户支付*/
	public static final String  SDK_PAY_ANDROID = "sdk_pay_android"; 
}
