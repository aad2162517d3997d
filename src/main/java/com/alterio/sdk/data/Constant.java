/*
 * Holds the log tag and two API base address strings, one HTTPS and one plain HTTP.
 */
package com.alterio.sdk.data;

public class Constant {
	   //通用
	   public static final String DEBUG_TAG = "Unity";
	   
	   public static final String ddlInitUrl ="https://passport.vendor.example:444/api/";
	   public static final String ddlSandBoxUrl ="http://203.0.113.10:81/api/";
}
