/*
 * Answers whether the active network is connected, using a context stored once in a static field.
 */
package com.music.dadju.song;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * AudioCacheService.onCreate hands over the context before isConnected is called.
 */
public class NetworkChecker {
	private static Context context;

	static void setContext(Context context) {
		// The application context is kept, so the static field holds on to no activity.
		NetworkChecker.context = context.getApplicationContext();
	}

	static boolean isConnected() {
		// Before setContext has run, context is null and this throws NullPointerException.
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}
}
