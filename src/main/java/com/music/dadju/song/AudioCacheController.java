/*
 * The operations a bound client uses on the cache service: starting a download, and reading or
 * changing one path's cache entry.
 */
package com.music.dadju.song;

/**
 * What a bound client reaches through ServiceBinder.getService(); AudioCacheService implements it.
 */
public interface AudioCacheController {
	boolean download(String path);
	void setPersistent(String key, boolean value);
	void setProgress(String path, int progress);
	void setStatus(String path, CacheItem.Status status);
	boolean isCached(String path);
	boolean hasEntry(String path);
	CacheItem getCacheItem(String path);
	String getCachePath(String path);
}
