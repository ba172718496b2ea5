/*
 * Builds one OkHttpClient at class load and returns that same instance on every call.
 */
package com.belravel.common.android.network;

import okhttp3.OkHttpClient;

//Hands out the one OkHttpClient the app shares, so its connections and threads are pooled
public final class OkConnectionFactory
{
	private static final OkHttpClient CLIENT = new OkHttpClient();

	private OkConnectionFactory() {
	}

	public static OkHttpClient getOkHttpClient() {
		return CLIENT;
	}
}
