package com.alterio.common.inface;

/**
 * An SDK with its own exit screen.
 */
public interface SDKThirdExit {
	boolean hasThirdExit();
}
