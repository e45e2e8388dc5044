/*
 * Marks one key as downloaded in a cache file on a foreground worker thread, then saves the whole
 * map.
 */
package com.music.dadju.song;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (the
 * map registered for it, else the file read, else a new map) and writes that file. Its broadcasts
 * carry the request's extras, among them KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is dropped without a broadcast.
		if (!"com.music.dadju.song.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;

		String filename = intent.getStringExtra("com.music.dadju.song.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.music.dadju.song.extra.KEY");
		String action = "com.music.dadju.song.AudioCacheUpdater.broadcast.SAVED";

		try {
			// A registered map is changed in place, so memory and file agree; a map read from the
			// file, or a new one, only reaches the file.
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
			if (cacheMap == null) {
				try {
					// A missing file starts an empty map; any other read error jumps to the ERROR
					// broadcast.
					cacheMap = AudioCacheMap.load(this, filename);
				} catch (FileNotFoundException e) {
					cacheMap = new AudioCacheMap(null);
				}
			}

			cacheMap.setCachePath(key, intent.getStringExtra("com.music.dadju.song.extra.PATH"));
			// The path is set before the flag, so a thread that sees downloaded as true also sees
			// the path.
			cacheMap.setDownloaded(key, true);

			cacheMap.save(this, filename);
		} catch (IOException e) {
			action = "com.music.dadju.song.AudioCacheUpdater.broadcast.ERROR";
		}

		Intent updatedIntent = new Intent(action);
		updatedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		updatedIntent.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(updatedIntent);
	}
}
