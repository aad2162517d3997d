/*
 * Holds the signed-in user's fields as plain strings, with getters and setters and no checks; it
 * is Serializable with a fixed serialVersionUID. AlteRioSDKInterface copies all six into the JSON
 * it sends to Unity on login.
 */
package com.alterio.sdk.data;

import java.io.Serializable;

public class UserInfo implements Serializable {
	/**
	 * Changing this value makes earlier serialized forms unreadable.
	 */
	private static final long serialVersionUID = 1L;
	private String userName;
	private String userId;
	private String token;
	private String changedPassword;
	private String bindType;
	private String userType;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getChangedPassword() {
		return changedPassword;
	}

	public void setChangedPassword(String changedPassword) {
		this.changedPassword = changedPassword;
	}

	public String getBindType() {
		return bindType;
	}

	public void setBindType(String bindType) {
		this.bindType = bindType;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}
}
