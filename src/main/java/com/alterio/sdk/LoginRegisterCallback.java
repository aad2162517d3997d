/*
 * Declares no methods; it marks a type and requires nothing.
 */
package com.alterio.sdk;

public interface LoginRegisterCallback {
}
