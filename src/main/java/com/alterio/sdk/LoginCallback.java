/*
 * Receives AlteRioSDK.login results: the signed-in user, or a logout.
 */
package com.alterio.sdk;

import com.alterio.sdk.data.UserInfo;

public interface LoginCallback {
	void loginSuccess(UserInfo userInfo);

	void logout();
}
