/*
 * Writes one registered cache map to its file on a foreground worker thread. It then broadcasts
 * SAVED or ERROR with the filename attached, so listeners can tell which file finished.
 */
package com.music.dadju.song;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered for FILENAME to that private file. Started with
 * startForegroundService, so it goes to the foreground on the service's "audio_cache" channel.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Called in onCreate, before any intent is handled, because a service started with
		// startForegroundService has to call startForeground promptly.
		startForeground(this);
	}

	/**
	 * For the saver and the updater. An id of their own, so that the downloads' progress
	 * notification is left alone.
	 */
	static void startForeground(Service service) {
		service.startForeground(1, new NotificationCompat.Builder(service, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setContentTitle(service.getString(R.string.app_name))
			.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.music.dadju.song.extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		String action = "com.music.dadju.song.AudioCacheSaver.broadcast.SAVED";

		// When no map is registered under the name there is nothing to save, and this is reported
		// as ERROR, the same as a failed write.
		if (cacheMap == null) {
			action = "com.music.dadju.song.AudioCacheSaver.broadcast.ERROR";
		} else {
			try {
				cacheMap.save(this, filename);
			} catch (IOException e) {
				action = "com.music.dadju.song.AudioCacheSaver.broadcast.ERROR";
			}
		}

		Intent savedIntent = new Intent(action);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra("com.music.dadju.song.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(savedIntent);
	}
}
