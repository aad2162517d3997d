/*
 * Declares no members; implementing it requires no code at all.
 */
package com.alterio.sdk;

public interface LogoutCallback {
}
