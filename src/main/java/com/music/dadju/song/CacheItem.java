/*
 * Holds one cached URL's file path, download flag, status and progress, each volatile so that
 * worker-thread writes reach the main thread.
 */
package com.music.dadju.song;

/**
 * One URL's entry in an AudioCacheMap. The map changes it; clients read it.
 */
public class CacheItem {
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public volatile String cachePath = "";
	public volatile boolean downloaded;
	public volatile Status status = Status.READY;
	public volatile int progress;

	/**
	 * No path, not downloaded, READY.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
