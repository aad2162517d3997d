/*
 * Lazily builds one process-wide DefaultHttpClient on a pooling connection manager, with 30-second
 * connect and socket timeouts. Because the getter is synchronized, concurrent first calls still
 * create only one client, and every later call returns that same client.
 */
package com.alterio.sdk.util;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The shared HTTP client of Strings' POST requests.
 */
public class HttpClientHelper {
	private static HttpClient httpClient;

	public static synchronized HttpClient getHttpClient() {
		if (httpClient == null) {
			DefaultHttpClient client = new DefaultHttpClient(new org.apache.http.impl.conn.PoolingClientConnectionManager());
			HttpParams params = client.getParams();
			HttpConnectionParams.setConnectionTimeout(params, 30000);
			HttpConnectionParams.setSoTimeout(params, 30000);
			httpClient = client;
		}
		return httpClient;
	}
}
