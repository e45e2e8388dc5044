/*
 * Runs on the IntentService worker thread. It reads the named cache file into a map, registers the
 * map with the cache service and broadcasts the outcome locally with the filename attached.
 */
package com.music.dadju.song;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private cache file FILENAME and registers its map with AudioCacheService. The
 * MERGE_AND_DELETE extra is only handed back, for the service's receiver.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.music.dadju.song.extra.FILENAME");
		String action = "com.music.dadju.song.AudioCacheLoader.broadcast.LOADED";

		// A missing file and any other read error each get their own action, and in both cases
		// nothing is registered.
		try {
			AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
		} catch (FileNotFoundException e) {
			action = "com.music.dadju.song.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException e) {
			action = "com.music.dadju.song.AudioCacheLoader.broadcast.ERROR";
		}

		Intent loadedIntent = new Intent(action);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra("com.music.dadju.song.extra.FILENAME", filename);
		// This defaults to false when the request lacks the extra.
		loadedIntent.putExtra("com.music.dadju.song.extra.MERGE_AND_DELETE",
			intent.getBooleanExtra("com.music.dadju.song.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(loadedIntent);
	}
}
