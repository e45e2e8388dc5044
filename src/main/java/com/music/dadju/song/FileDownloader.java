/*
 * Handles each download request on the IntentService worker, one at a time, and reports every
 * stage as a local broadcast. DOWNLOADING is sent once the target passes the overwrite check,
 * PROGRESS after each chunk, and finally DOWNLOADED, CANCELLED or ERROR. The checks made before
 * writing (existing file, HTTP status, content type) send ERROR without touching the file. The
 * cancelled flag, set on the main thread in onDestroy, is read by the copy loop on the worker.
 */
package com.music.dadju.song;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH. Every broadcast carries the request's extras, which
 * AudioCacheService reads and hands on to AudioCacheUpdater. Destroying the service mid-download
 * stops the copy, deletes the partial file and broadcasts CANCELLED.
 */
public class FileDownloader extends IntentService {
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Set before super.onDestroy, so the worker's loop sees it at its next check and stops
		// copying.
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		File file = new File(intent.getStringExtra("com.music.dadju.song.extra.TO_PATH"));

		// An existing file is kept unless OVERWRITE is true; the check runs before any network
		// access.
		if (file.exists() && !intent.getBooleanExtra("com.music.dadju.song.extra.OVERWRITE", false)) {
			sendError(intent, "File exists: " + file);
			return;
		}

		broadcaster.sendBroadcast(reply(intent, "com.music.dadju.song.FileDownloader.broadcast.DOWNLOADING"));

		HttpURLConnection connection = null;
		boolean writing = false;
		try {
			connection = (HttpURLConnection)new URL(intent.getStringExtra("com.music.dadju.song.extra.FROM_URI")).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.music.dadju.song.extra.ACCEPT_HEADER"));

			int responseCode = connection.getResponseCode();
			String contentType = connection.getContentType();
			// Parameters are dropped, so audio/mpeg; charset=x is compared as audio/mpeg.
			if (contentType != null) contentType = contentType.split(";")[0].trim();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.music.dadju.song.extra.UNACCEPTABLE_MIME_TYPES");

			// Error statuses are rejected before the body is read, so no file is created for them.
			if (responseCode >= 400) {
				sendError(intent, "HTTP " + responseCode);
				return;
			}
			if (unacceptable != null && unacceptable.contains(contentType)) {
				sendError(intent, "Unacceptable content type: " + contentType);
				return;
			}

			// getContentLength returns -1 when the server gives no length, and receivers then get
			// -1 as TOTAL_BYTES.
			long totalBytes = connection.getContentLength();
			long progressBytes = 0;
			// From here on the target file may exist partly written, so the catch block deletes
			// it; earlier failures leave any existing file alone.
			writing = true;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[65536];
				// Cancellation is checked before each read of up to 64 KiB, so a stop takes effect
				// within one chunk.
				for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
					progressBytes += n;
					// Sent after every chunk; PROGRESS_BYTES is the running total, for example
					// 65536 and then 131072.
					broadcaster.sendBroadcast(reply(intent, "com.music.dadju.song.FileDownloader.broadcast.PROGRESS")
						.putExtra("com.music.dadju.song.extra.PROGRESS_BYTES", progressBytes)
						.putExtra("com.music.dadju.song.extra.TOTAL_BYTES", totalBytes));
				}
			}

			if (cancelled) {
				file.delete();
				broadcaster.sendBroadcast(reply(intent, "com.music.dadju.song.FileDownloader.broadcast.CANCELLED"));
			} else {
				broadcaster.sendBroadcast(reply(intent, "com.music.dadju.song.FileDownloader.broadcast.DOWNLOADED"));
			}
		} catch (IOException | RuntimeException e) {
			if (writing) file.delete();
			// An exception raised after a cancel is reported as CANCELLED, not ERROR; the message
			// is attached either way.
			broadcaster.sendBroadcast(reply(intent, cancelled ? "com.music.dadju.song.FileDownloader.broadcast.CANCELLED"
				: "com.music.dadju.song.FileDownloader.broadcast.ERROR")
				.putExtra("com.music.dadju.song.extra.ERROR_MESSAGE", e.toString()));
		} finally {
			// Runs on every path, including the early returns after a rejected status or content
			// type.
			if (connection != null) connection.disconnect();
		}
	}

	private void sendError(Intent request, String message) {
		broadcaster.sendBroadcast(reply(request, "com.music.dadju.song.FileDownloader.broadcast.ERROR")
			.putExtra("com.music.dadju.song.extra.ERROR_MESSAGE", message));
	}

	/**
	 * A broadcast of the action with the request's extras.
	 */
	private static Intent reply(Intent request, String action) {
		Intent replyIntent = new Intent(action);
		replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		return replyIntent.putExtras(request.getExtras());
	}
}
