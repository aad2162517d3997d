package com.alterio.common.inface;

/**
 * An SDK told when the player has entered the game (SDKManager.setUserInfo).
 */
public interface SDKEnterGameInterface {
	void enterGame();
}
