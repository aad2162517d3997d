package com.alterio.common.inface;

import android.content.Context;
import android.os.Bundle;

/**
 * What SDKManager asks of the platform SDK it was initialised with.
 */
public interface SDKInterface {
	void init();

	void login();

	void pay(int index, Context context);

	void facebookShare(Bundle bundle);

	void eventTrack(Bundle bundle);

	void facebookInviter(Bundle bundle);

	void changeAccount();

	void logout();

	void expandMessage(int msgType);
}
