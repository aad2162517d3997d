/*
 * A single-method callback interface that takes no arguments and returns nothing.
 */
package com.alterio.sdk.util;

public interface PageFinshLisetner {
	void pageFinshListening();
}
