/*
 * Callback for a cached URL's new CacheItem status.
 */
package com.music.dadju.song;

public interface StatusListener {
	void onStatusChanged(String url, CacheItem.Status status);
}
