/*
 * Keeps the active audio cache map, which records for each audio URL its local file, status and
 * downloaded flag, and drives downloads, loads and saves of that map through separate services.
 * Results come back as local broadcasts to four inner receivers, which update shared state and
 * re-announce the outcome as AudioCache broadcasts. The fields currentFilename, loadingFilename,
 * savingFilename and pendingDownloads tie a result to the request in progress, so stale results
 * are dropped. activeDownloads counts requests that put the service in the foreground; when it
 * falls to zero the map is saved if changed and the foreground notification is removed. A static
 * registry keyed by cache filename lets a map be found again by name when switching files or
 * merging.
 */
package com.music.dadju.song;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
	/**
	 * Handles loader results; each branch acts only for the name it concerns and clears
	 * loadingFilename, so startLoader can start that name again.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.music.dadju.song.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.music.dadju.song.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					// In a merge-and-delete load, mergeAndDelete returns true only when a map is
					// registered under a name other than the current one; only then is the load
					// counted as an update and LOADED broadcast.
					if (intent.getBooleanExtra("com.music.dadju.song.extra.MERGE_AND_DELETE", false)) {
						if (mergeAndDelete(filename)) {
							lastUpdateMillis = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFilename)) {
						// If a map is registered under this name, switchToFile merges the
						// in-memory entries into it and makes it current; if none is registered,
						// it creates an empty map and starts another load.
						switchToFile(filename, true);

						if (filename.equals(queuedLoadFilename)) queuedLoadFilename = "";

						lastUpdateMillis = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
					// Also releases the name after merge-and-delete results and after loads of a
					// file that is no longer current.
					if (filename.equals(loadingFilename)) loadingFilename = "";
				}

			} else if ("com.music.dadju.song.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.music.dadju.song.extra.FILENAME");

				// Only the load in progress is reported; a cancellation for any other name is
				// ignored.
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}

			} else if ("com.music.dadju.song.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.music.dadju.song.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.music.dadju.song.extra.MERGE_AND_DELETE", false);

				// A missing merge source is not an error: its name is recorded in shared
				// preferences, so isMarkedNotFound reports it afterwards, and nothing is
				// broadcast.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);

				} else if (filename != null && filename.equals(loadingFilename)) {
					sendEmptyError();
					loadingFilename = "";
				}

			} else if ("com.music.dadju.song.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.music.dadju.song.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.music.dadju.song.extra.MERGE_AND_DELETE", false);

				// Errors from merge-and-delete loads are dropped without a broadcast; only the
				// plain load in progress produces an empty error.
				if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
					sendEmptyError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Handles saver results for the save in progress; each outcome clears savingFilename and then
	 * starts any load name that was queued while the save ran.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.music.dadju.song.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.music.dadju.song.extra.FILENAME");

				// A result for a name other than savingFilename belongs to an earlier save and is
				// ignored.
				if (filename != null && filename.equals(savingFilename)) {
					// The save counts from its start: an update at 1000 ms, while a save started
					// at 900 ms runs, keeps isChanged() true.
					lastSaveMillis = saveStartMillis;
					broadcastSaved(filename);
					// Clearing the name lets startSaver accept a new save for the same file.
					savingFilename = "";

					if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
						startLoader(queuedLoadFilename);
						queuedLoadFilename = "";
					}
				}

			} else if ("com.music.dadju.song.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.music.dadju.song.extra.FILENAME");

				// A cancelled save leaves lastSaveMillis unchanged, so isChanged stays true and a
				// later saveIfChanged tries again.
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";

					if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
						startLoader(queuedLoadFilename);
						queuedLoadFilename = "";
					}
				}

			} else if ("com.music.dadju.song.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.music.dadju.song.extra.FILENAME");

				// A failed save also leaves lastSaveMillis unchanged; listeners receive only an
				// ERROR broadcast with an empty FILE extra.
				if (filename != null && filename.equals(savingFilename)) {
					sendEmptyError();
					savingFilename = "";

					if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
						startLoader(queuedLoadFilename);
						queuedLoadFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles download progress and results. A broadcast is acted on when it was requested for the
	 * current cache file or when the current map already has an entry for its URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.music.dadju.song.extra.AUDIO_CACHE_FILENAME");

			// downloadFile stamps each request with currentFilename, so after switchToFile a
			// download requested for the earlier file is no longer counted as own.
			boolean ownFile = (filename != null && filename.equals(currentFilename));
			boolean ignoreFile;

			// Marks the URL as pending; pendingDownloads is a set, so a URL already added by
			// downloadFile stays a single entry.
			if ("com.music.dadju.song.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromPath = intent.getStringExtra("com.music.dadju.song.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0 && (ownFile || cacheMap.hasEntry(fromPath))) {
					String toPath = intent.getStringExtra("com.music.dadju.song.extra.TO_PATH");

					cacheMap.setStatus(fromPath, CacheItem.Status.DOWNLOADING);

					// track this file as a pending download
					addPendingDownload(fromPath);

					broadcastDownloading(fromPath, toPath);
				}
			}

			if ("com.music.dadju.song.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromPath = intent.getStringExtra("com.music.dadju.song.extra.FROM_URI");

				if (fromPath != null && fromPath.length() > 0) {
					// A download is skipped here only when it is neither own nor known to the
					// current map; it may still be forwarded below.
					ignoreFile = !ownFile && !cacheMap.hasEntry(fromPath);

					if (!ignoreFile) {
						String toPath = intent.getStringExtra("com.music.dadju.song.extra.TO_PATH");

						// Setting the downloaded flag before the status means a listener reacting
						// to the DOWNLOADED status already sees the flag set.
						cacheMap.setDownloaded(fromPath, true);
						cacheMap.setStatus(fromPath, CacheItem.Status.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.music.dadju.song.extra.AUTOPLAY", false);

						// The autoplay intent comes back inside the broadcast; a cancelled
						// PendingIntent is ignored and the download still counts as done.
						if (autoplay) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.music.dadju.song.extra.AUTOPLAY_INTENT");

							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// no need to handle it
								}
							}
						}

						// Read before removePendingDownload, because removing the URL makes
						// isDownloading false; reversing the two steps would skip finishDownload
						// for non-own downloads.
						boolean isPending = (ownFile || isDownloading(fromPath));

						removePendingDownload(fromPath);
						broadcastDownloaded(fromPath, toPath);

						// finishDownload lowers activeDownloads and, at zero, saves and leaves the
						// foreground.
						if (isPending) finishDownload();
					}

					// the download belongs to another cache file; let AudioCacheUpdater record it there
					if (!ownFile) {
						String toPath = intent.getStringExtra("com.music.dadju.song.extra.TO_PATH");

						// All three names must be non-empty. The forwarded intent copies every
						// extra of the broadcast, then sets the target cache file, the URL as KEY
						// and the local file as PATH.
						if (filename != null && !filename.isEmpty() && fromPath != null && !fromPath.isEmpty()
							&& toPath != null && !toPath.isEmpty())
						{
							Intent dlIntent = new Intent("com.music.dadju.song.AudioCacheUpdater.action.SET_DOWNLOADED", null,
								getApplicationContext(), AudioCacheUpdater.class);

							if (intent != null) dlIntent.putExtras(intent.getExtras());

							dlIntent.putExtra("com.music.dadju.song.extra.AUDIO_CACHE_FILENAME", filename);
							dlIntent.putExtra("com.music.dadju.song.extra.KEY", fromPath);
							dlIntent.putExtra("com.music.dadju.song.extra.PATH", toPath);
							// On Android O and later a service started this way must call
							// startForeground soon after it starts.
							ContextCompat.startForegroundService(AudioCacheService.this, dlIntent);
						}
					}

				}

			} else if ("com.music.dadju.song.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromPath = intent.getStringExtra("com.music.dadju.song.extra.FROM_URI");

				// Progress is shown only for downloads this service would accept; others leave the
				// notification untouched.
				if (fromPath != null && fromPath.length() > 0 && (ownFile || cacheMap.hasEntry(fromPath))) {
					long progressBytes = intent.getLongExtra("com.music.dadju.song.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.music.dadju.song.extra.TOTAL_BYTES", 0);
					String filenameStr;

					String toPath = intent.getStringExtra("com.music.dadju.song.extra.TO_PATH");
					if (toPath != null) {
						// fileNameOf keeps the part after the last separator, so
						// "/data/files/audio/x.mp3" shows as "x.mp3".
						filenameStr = fileNameOf(toPath);
					} else {
						filenameStr = "";
					}

					// The builder is shared, so the content text set here stays in later builds
					// until downloadFile resets it to an empty string.
					Notification notification = getNotificationBuilder()
						.setContentText(filenameStr)
						.setProgress((int)totalBytes, (int)progressBytes, false)
						.build();

					// notificationId is a unique int for each notification that must be defined
					notificationManager.notify(R.id.audio_download_notification, notification);
				}

			} else if ("com.music.dadju.song.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromPath = intent.getStringExtra("com.music.dadju.song.extra.FROM_URI");

				if (fromPath != null && fromPath.length() > 0 && (ownFile || cacheMap.hasEntry(fromPath))) {
					// The status is recorded for any known URL, but the foreground count is
					// lowered only for own or tracked downloads, so a foreign cancellation does
					// not end another request's foreground period.
					cacheMap.setStatus(fromPath, CacheItem.Status.CANCELLED);

					if (ownFile || isDownloading(fromPath)) {
						removePendingDownload(fromPath);
						finishDownload();
					}
				}

			} else if ("com.music.dadju.song.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromPath = intent.getStringExtra("com.music.dadju.song.extra.FROM_URI");

				if (fromPath != null && fromPath.length() > 0 && (ownFile || cacheMap.hasEntry(fromPath))) {
					cacheMap.setStatus(fromPath, CacheItem.Status.ERROR);

					String errorMessage = intent.getStringExtra("com.music.dadju.song.extra.ERROR_MESSAGE");

					// Here the message travels in the FILE extra, while broadcastError puts its
					// message in ERROR_MESSAGE and the name in FILE.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.music.dadju.song.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.music.dadju.song.extra.FILE", errorMessage);
						localBroadcastManager.sendBroadcast(errorIntent);
					} else {
						sendEmptyError();
					}
					// As with cancellation, only own or tracked downloads release a foreground
					// slot.
					if (ownFile || isDownloading(fromPath)) {
						removePendingDownload(fromPath);
						finishDownload();
					}
				}
			}
		}
	}

	/**
	 * Handles results of AudioCacheUpdater, which records downloads for another cache file;
	 * results are keyed by the URL in the KEY extra.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.music.dadju.song.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromPath = intent.getStringExtra("com.music.dadju.song.extra.KEY");

				if (fromPath != null && fromPath.length() > 0) {
					String toPath = intent.getStringExtra("com.music.dadju.song.extra.PATH");

					boolean autoplay = intent.getBooleanExtra("com.music.dadju.song.extra.AUTOPLAY", false);

					if (autoplay) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.music.dadju.song.extra.AUTOPLAY_INTENT");

						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// no need to handle it
							}
						}
					}

					// DOWNLOADED is broadcast in either case; only a URL still pending here also
					// releases its foreground slot.
					if (isDownloading(fromPath)) {
						removePendingDownload(fromPath);
						broadcastDownloaded(fromPath, toPath);
						finishDownload();
					} else {
						broadcastDownloaded(fromPath, toPath);
					}
				}

			} else if ("com.music.dadju.song.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromPath = intent.getStringExtra("com.music.dadju.song.extra.KEY");

				// Cancellation and error only release the pending slot; no broadcast is sent for
				// them.
				if (fromPath != null && fromPath.length() > 0 && isDownloading(fromPath)) {
					removePendingDownload(fromPath);
					finishDownload();
				}

			} else if ("com.music.dadju.song.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromPath = intent.getStringExtra("com.music.dadju.song.extra.KEY");

				if (fromPath != null && fromPath.length() > 0 && isDownloading(fromPath)) {
					removePendingDownload(fromPath);
					finishDownload();
				}
			}
		}
	}

	/**
	 * Second listener that statusBroadcaster forwards each status change to; null means none.
	 */
	private StatusListener statusListener;

	/**
	 * Static registry from cache filename to map; created lazily on the first registration and
	 * shared by every instance of the service.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * A null map removes the name's entry; a null or empty filename is ignored.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
		if (filename == null || filename.length() == 0) return;

		if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();

		if (cacheMaps == null) return;

		if (cacheMap != null) {
			cacheMaps.put(filename, cacheMap);
		} else {
			cacheMaps.remove(filename);
		}
	}
	/**
	 * Returns null for a null or empty name, before any registration, or when nothing is
	 * registered under the name.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		return ((filename != null) && (filename.length() > 0) && cacheMaps != null) ?
			cacheMaps.get(filename) : null;
	}

	private static final String SP_NAME_AUDIO_CACHE = "AudioCacheService";
	/**
	 * The flag for file "a" is stored under the key "notfound_a".
	 */
	private static final String SP_PREFIX_NOTFOUND = "notfound_";
	/**
	 * filename must not be null, since its length is read first; an empty name is never marked and
	 * returns false.
	 */
	static boolean isMarkedNotFound(Context context, String filename) {
		boolean isMarked = false;
		if (filename.length() > 0) {
			SharedPreferences sp = context.getSharedPreferences(SP_NAME_AUDIO_CACHE, Context.MODE_PRIVATE);
			if (sp != null) isMarked = sp.getBoolean(SP_PREFIX_NOTFOUND + filename, false);
		}
		return isMarked;
	}
	/**
	 * apply updates the in-memory preferences at once and writes them to disk in the background.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) return;

		SharedPreferences sp = context.getSharedPreferences(SP_NAME_AUDIO_CACHE, Context.MODE_PRIVATE);
		if (sp == null) return;

		SharedPreferences.Editor editor = sp.edit();
		if (editor == null) return;

		editor.putBoolean(SP_PREFIX_NOTFOUND + filename, true);
		editor.apply();
	}

	/**
	 * Name of the cache file the current map belongs to; empty until switchToFile sets it, and
	 * stamped on every download request.
	 */
	String currentFilename = "";
	LocalBroadcastManager localBroadcastManager;

	/**
	 * All three start at zero, so isChanged is false until the first status change or load sets
	 * lastUpdateMillis.
	 */
	private long lastUpdateMillis, lastSaveMillis, saveStartMillis;

	/**
	 * Given to each map that becomes current; turns its file deletions into DELETED broadcasts and
	 * failed deletions into ERROR broadcasts.
	 */
	private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
		@Override
		public void onFileDeleted(String filename, String path, boolean fileDeleted) {
			if (fileDeleted) {
				broadcastDeleted(filename, path);
			} else {
				broadcastError(filename, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * This initial map gets its status listener only in onCreate.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

	/**
	 * Listener for status changes reported by the map.
	 */
	private StatusListener statusBroadcaster = new StatusListener() {
		@Override
		public void onStatusChanged(String filename, CacheItem.Status status) {
			// a status change marks the cache as changed and is broadcast
			lastUpdateMillis = System.currentTimeMillis();
			broadcastStatusChange(filename, status);

			// forward to another listener, if set
			if (statusListener != null) statusListener.onStatusChanged(filename, status);
		}
	};

	/**
	 * Each receiver field is null while unregistered; onCreate registers only null ones and
	 * onDestroy nulls them again.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Requests that called startForeground and have not yet called finishDownload; finishDownload
	 * clamps it at zero.
	 */
	private int activeDownloads;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Built once and reused for the foreground and progress notifications; it uses the
	 * "audio_cache" channel created in onCreate on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)   // "setOngoing" means the notification cannot be dismissed by swiping
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * URLs with a download in flight; null instead of empty, so isDownloading's null check covers
	 * the empty case.
	 */
	private Set<String> pendingDownloads;
	private void addPendingDownload(String fromPath) {
		if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
		pendingDownloads.add(fromPath);
	}
	private void removePendingDownload(String fromPath) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(fromPath);
			if (pendingDownloads.isEmpty()) pendingDownloads = null;
		}
	}
	boolean isDownloading(String fromPath) {
		return pendingDownloads != null && fromPath != null && pendingDownloads.contains(fromPath);
	}
	/**
	 * With two downloads active, the first call lowers the count to 1 and does nothing else; the
	 * second reaches 0, starts a save if the map changed and removes the notification.
	 */
	private void finishDownload() {
		activeDownloads -= 1;

		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * A backslash is used only when the path has no slash: "C:\\a\\b.mp3" gives "b.mp3", while a
	 * path with no separator is returned unchanged.
	 */
	private static String fileNameOf(String path) {
		if (path == null) return "";

		int index = path.lastIndexOf('/');
		if (index < 0) index = path.lastIndexOf('\\');

		if (index >= 0) {
			index++;
			path = path.substring(index);
		}
		return path;
	}

	/**
	 * True when the map changed after the start of the last successful save.
	 */
	private boolean isChanged() {
		return (lastUpdateMillis > lastSaveMillis);
	}

	/**
	 * null until onCreate sets it to "", so startLoader compares against null before then.
	 */
	private String loadingFilename;
	private String queuedLoadFilename = "";

	/**
	 * A request for the name already being loaded is skipped; loadingFilename is set before
	 * startService so a second call in the meantime is also skipped.
	 */
	void startLoader(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.music.dadju.song.extra.FILENAME", filename);

			loadingFilename = filename;
			startService(loaderIntent);

			if (filename.equals(queuedLoadFilename)) queuedLoadFilename = "";
		}
	}

	/**
	 * Folds the map registered under filename into the current file: the current entries are
	 * merged into it, it becomes the current map, and its own file, registry entry and name are
	 * retired.
	 */
	private boolean mergeAndDelete(String filename) {
		// Merging the current file into itself is refused.
		if (filename == null || filename.length() <= 0 || filename.equals(currentFilename)) return false;

		// merge the current map into the loaded one, then delete the loaded file
		AudioCacheMap oldMap = getCacheMap(filename);

		if (oldMap != null) {
			// The merged map takes over this service's listeners so its changes are broadcast like
			// the previous map's.
			oldMap.deleteListener = deleteListener;
			oldMap.statusListener = statusBroadcaster;

			if (oldMap != cacheMap && cacheMap != null) {
				oldMap.merge(cacheMap);
			}

			cacheMap = oldMap;
			// Registered under the current name so a later getCacheMap(currentFilename) returns
			// the merged map.
			registerCacheMap(currentFilename, cacheMap);

			// getFileStreamPath resolves the name inside the app's private files directory.
			File oldFile = getFileStreamPath(filename);
			final String oldPath = oldFile.getAbsolutePath();

			if (oldFile.exists()) {
				new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override
					public void onResult(boolean deleted) {
						// the result is not used
					}
				}).execute(oldPath);
			}

			// mark as not found
			markNotFound(AudioCacheService.this, filename);

			// remove list entry
			if (filename != null && filename.length() > 0 && cacheMaps != null) cacheMaps.remove(filename);

			return true;
		}
		return false;
	}

	/**
	 * Plain download: no forced reload, no autoplay.
	 */
	@Override
	public boolean download(String path) {
		return downloadFile(path, false, false, null);
	}

	/**
	 * Returns true when the request is already pending, served from cache or started; false for a
	 * missing map, an empty URL or no network.
	 */
	public boolean downloadFile(String url, boolean forceDL, boolean autoplay, PendingIntent autoplayIntent) {
		// A pending URL returns before activeDownloads is raised, so a repeated request does not
		// unbalance the count.
		if (isDownloading(url)) return true;

		// make the service foreground straight away
		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();

		// The count is raised and the service goes foreground before any check, so every early
		// return below must call finishDownload to balance it.
		activeDownloads += 1;
		startForeground(R.id.audio_download_notification, notification);

		if (cacheMap == null || url == null || url.length() <= 0) { finishDownload(); return false; }

		// A cached entry whose file has vanished falls through and is downloaded again; forceDL
		// skips this shortcut.
		if (!forceDL && cacheMap.isCached(url)) {
			String localPath = cacheMap.getCachePath(url);
			File f = new File(localPath);

			if (f.exists()) {
				cacheMap.setStatus(url, CacheItem.Status.READY);
				broadcastAlreadyInCache(url, localPath);
				finishDownload();
				return true;
			}
		}

		// Offline requests fail after the entry was left untouched.
		if (!NetworkChecker.isConnected()) { finishDownload(); return false; }

		cacheMap.setStatus(url, CacheItem.Status.QUEUED);

		File dir = new File(cacheMap.getDirectory());
		dir.mkdirs();

		// The new path is stored in the map first, and TO_PATH is read back from it.
		String localPath = cacheMap.createCachePath(url);
		cacheMap.setCachePath(url, localPath);

		Intent dlIntent = new Intent(AudioCacheService.this, FileDownloader.class);
		dlIntent.putExtra("com.music.dadju.song.extra.FROM_URI", url);
		dlIntent.putExtra("com.music.dadju.song.extra.TO_PATH", cacheMap.getCachePath(url));
		dlIntent.putExtra("com.music.dadju.song.extra.ACCEPT_HEADER", "audio/*");
		dlIntent.putExtra("com.music.dadju.song.extra.AUTOPLAY", autoplay);
		// Lets FileDownloaderReceiver tell whether a result belongs to the current cache file.
		dlIntent.putExtra("com.music.dadju.song.extra.AUDIO_CACHE_FILENAME", currentFilename);
		dlIntent.putExtra("com.music.dadju.song.extra.TIMESTAMP", System.currentTimeMillis());

		if (autoplayIntent != null) {
			dlIntent.putExtra("com.music.dadju.song.extra.AUTOPLAY_INTENT", autoplayIntent);
		}

		dlIntent.putExtra("com.music.dadju.song.extra.OVERWRITE", false);

		// HTML responses are not accepted as audio files
		ArrayList<String> forbiddenMimeTypes = new ArrayList<>();
		forbiddenMimeTypes.add("text/html");
		dlIntent.putStringArrayListExtra("com.music.dadju.song.extra.UNACCEPTABLE_MIME_TYPES", forbiddenMimeTypes);

		startService(dlIntent);
		// Added after the request is sent; the broadcasts it triggers arrive later, when the URL
		// is already tracked.
		addPendingDownload(url);
		return true;
	}

	@Override
	public void setPersistent(String key, boolean value) {
		if (cacheMap != null) {
			cacheMap.setDownloaded(key, value);
		}
	}

	void saveCache(String filename) {
		startSaver(filename, cacheMap);
	}

	private String savingFilename;

	/**
	 * The map is registered under filename before the save starts, so it can be looked up by that
	 * name. A request for the name already being saved is ignored, and the start time is recorded
	 * for lastSaveMillis.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0 && cacheMap != null
			&& !filename.equals(savingFilename))
		{
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			registerCacheMap(filename, cacheMap);

			saverIntent.putExtra("com.music.dadju.song.extra.FILENAME", filename);
			savingFilename = filename;
			saveStartMillis = System.currentTimeMillis();

			ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
		}
	}

	/**
	 * Saves the current map under currentFilename only when isChanged reports a newer update.
	 */
	private void saveIfChanged() {
		if (isChanged()) {
			startSaver(currentFilename, cacheMap);
		}
	}

	/**
	 * With no map registered under filename, a new empty map is registered and a load started;
	 * otherwise the registered map takes this service's listeners and, if mergeToCurrent, absorbs
	 * the entries of the map being left.
	 */
	void switchToFile(String filename, boolean mergeToCurrent) {
		AudioCacheMap newCacheMap = getCacheMap(filename);

		if (newCacheMap == null) {
			// no map for this file yet: create one and load the file
			cacheMap = new AudioCacheMap(deleteListener);
			cacheMap.statusListener = statusBroadcaster;
			registerCacheMap(filename, cacheMap);
			startLoader(filename);
		} else {
			newCacheMap.deleteListener = deleteListener;
			newCacheMap.statusListener = statusBroadcaster;

			if (mergeToCurrent && cacheMap != null && newCacheMap != cacheMap) {
				newCacheMap.merge(cacheMap);
			}

			cacheMap = newCacheMap;
		}

		// Set in both cases, so later downloads and saves use the new name.
		currentFilename = filename;
	}

	/**
	 * Returns false with no map, an empty path, no network or an uncached entry; returns true with
	 * no action when the entry has no local path.
	 */
	public boolean delete(final String path) {
		if (cacheMap == null || path == null || path.length() <= 0 || !NetworkChecker.isConnected() || !cacheMap.isCached(path)) return false;

		final String localPath = cacheMap.getCachePath(path);
		if (localPath == null || localPath.length() <= 0) return true;

		final File f = new File(localPath);
		// The result may arrive after onDestroy has cleared the field.
		final AudioCacheMap cacheMap = this.cacheMap;
		if (f.exists()) {
			new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
				@Override
				public void onResult(boolean deleted) {
					// Only a confirmed deletion resets the entry and broadcasts DELETED; a failure
					// broadcasts ERROR with a message naming the local file.
					if (deleted) {
						cacheMap.setDownloaded(path, false);
						cacheMap.setStatus(path, CacheItem.Status.READY);
						broadcastDeleted(path, localPath);

					} else {
						broadcastError(path, getString(R.string.unable_to_delete_file, localPath));
					}
				}
			}).execute(localPath);

		} else {
			// The file is already gone, so the entry is reset at once and no DELETED broadcast is
			// sent.
			cacheMap.setDownloaded(path, false);
			cacheMap.setStatus(path, CacheItem.Status.READY);
		}

		return true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binders receive a ServiceBinder wrapping this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Set first because the receivers registered below and every broadcast method use it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		AudioCacheMap.setDirectory(new File(getFilesDir(), "audio").getAbsolutePath());
		NetworkChecker.setContext(this);

		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// Channels exist only from Android O; the channel must exist before
		// getNotificationBuilder's notifications are posted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel =
				new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// The EMPTY map is replaced with a fresh one so that listeners are not attached to it.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(deleteListener);
		}

		cacheMap.statusListener = statusBroadcaster;

		if (downloaderReceiver == null) {
			IntentFilter downloaderIntentFilter = new IntentFilter("com.music.dadju.song.FileDownloader.broadcast.DOWNLOADED");
			downloaderIntentFilter.addAction("com.music.dadju.song.FileDownloader.broadcast.DOWNLOADING");
			downloaderIntentFilter.addAction("com.music.dadju.song.FileDownloader.broadcast.PROGRESS");
			downloaderIntentFilter.addAction("com.music.dadju.song.FileDownloader.broadcast.CANCELLED");
			downloaderIntentFilter.addAction("com.music.dadju.song.FileDownloader.broadcast.ERROR");
			downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter saverIntentFilter = new IntentFilter("com.music.dadju.song.AudioCacheSaver.broadcast.SAVED");
			saverIntentFilter.addAction("com.music.dadju.song.AudioCacheSaver.broadcast.CANCELLED");
			saverIntentFilter.addAction("com.music.dadju.song.AudioCacheSaver.broadcast.ERROR");
			saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
				// Resetting the name lets startSaver accept any filename.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter loaderIntentFilter = new IntentFilter("com.music.dadju.song.AudioCacheLoader.broadcast.LOADED");
			loaderIntentFilter.addAction("com.music.dadju.song.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderIntentFilter.addAction("com.music.dadju.song.AudioCacheLoader.broadcast.CANCELLED");
			loaderIntentFilter.addAction("com.music.dadju.song.AudioCacheLoader.broadcast.ERROR");
			loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter updaterIntentFilter = new IntentFilter("com.music.dadju.song.AudioCacheUpdater.broadcast.SAVED");
			updaterIntentFilter.addAction("com.music.dadju.song.AudioCacheUpdater.broadcast.CANCELLED");
			updaterIntentFilter.addAction("com.music.dadju.song.AudioCacheUpdater.broadcast.ERROR");
			updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are removed first, then saveIfChanged runs while cacheMap is still set,
		// because startSaver skips a null map.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		// The map stays in the static registry, so its listeners are detached to keep it from
		// calling into this destroyed service.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}

		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// intent and its action must not be null; both are dereferenced here.
		String action = intent.getAction();

		if (action.equals("com.music.dadju.song.AudioCache.action.START")) {
			// nothing to do
		} else if (action.equals("com.music.dadju.song.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.music.dadju.song.extra.FILENAME");
			// no filename given: use the current cache file
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;

			boolean onlyIfChanged = intent.getBooleanExtra("com.music.dadju.song.extra.ONLY_IF_CHANGED", false);

			// With ONLY_IF_CHANGED set, the save starts only when isChanged is true.
			if (!onlyIfChanged || isChanged()) saveCache(filename);

		} else if (action.equals("com.music.dadju.song.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.music.dadju.song.extra.FILENAME");
			// Without a filename the current file is reloaded; an empty result is rejected by
			// startLoader.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;

			startLoader(filename);

		} else if (action.equals("com.music.dadju.song.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else if (action.equals("com.music.dadju.song.AudioCache.action.DOWNLOAD")) {
			final String path = intent.getStringExtra("com.music.dadju.song.extra.FROM_URI");

			final boolean overwrite = intent.getBooleanExtra("com.music.dadju.song.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.music.dadju.song.extra.AUTOPLAY", false);

			PendingIntent pendingIntent = intent.getParcelableExtra("com.music.dadju.song.extra.AUTOPLAY_INTENT");

			// The OVERWRITE extra becomes forceDL, which bypasses the cached-file shortcut.
			downloadFile(path, overwrite, autoplay, pendingIntent);

		} else if (action.equals("com.music.dadju.song.AudioCache.action.DELETE")) {
			delete(intent.getStringExtra("com.music.dadju.song.extra.FROM_URI"));
		}

		// The system will not restart the service after killing it unless intents are still
		// pending.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// returning true lets clients rebind through onRebind
		return true;
	}

	@Override
	public void setProgress(String path, int progress) {
		// Each delegate does nothing or returns a neutral value when cacheMap is null, as after
		// onDestroy.
		if (cacheMap != null) cacheMap.setProgress(path, progress);
	}

	@Override
	public void setStatus(String path, CacheItem.Status status) {
		if (cacheMap != null) cacheMap.setStatus(path, status);
	}

	@Override
	public boolean isCached(String path) {
		return (cacheMap != null) ? cacheMap.isCached(path) : false;
	}

	@Override
	public boolean hasEntry(String path) {
		return (cacheMap != null) ? cacheMap.hasEntry(path) : false;
	}

	@Override
	public CacheItem getCacheItem(String path) {
		return (cacheMap != null) ? cacheMap.getItem(path) : CacheItem.empty();
	}

	@Override
	public String getCachePath(String path) {
		return (cacheMap != null) ? cacheMap.getCachePath(path) : "";
	}

	/**
	 * Error broadcast with an empty FILE extra and no message.
	 */
	void sendEmptyError() {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.music.dadju.song.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.music.dadju.song.extra.FILE", "");
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * The second parameter holds the error message and goes into ERROR_MESSAGE; the first goes
	 * into FILE.
	 */
	void broadcastError(String file, String path) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.music.dadju.song.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.music.dadju.song.extra.ERROR_MESSAGE", path);
		errorIntent.putExtra("com.music.dadju.song.extra.FILE", file);
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * The status is sent by its enum name, so receivers must match it by name.
	 */
	private void broadcastStatusChange(String path, CacheItem.Status status) {
		Intent statusChangeIntent = new Intent();
		statusChangeIntent.setAction("com.music.dadju.song.AudioCache.broadcast.STATUS_CHANGE");
		statusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusChangeIntent.putExtra("com.music.dadju.song.extra.STATUS", status.name());
		statusChangeIntent.putExtra("com.music.dadju.song.extra.FILE", path);
		localBroadcastManager.sendBroadcast(statusChangeIntent);
	}

	void broadcastDownloading(String fromPath, String toPath) {
		Intent downloadingIntent = new Intent();
		downloadingIntent.setAction("com.music.dadju.song.AudioCache.broadcast.DOWNLOADING");
		downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
		downloadingIntent.putExtra("com.music.dadju.song.extra.FROM_URI", fromPath);
		downloadingIntent.putExtra("com.music.dadju.song.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(downloadingIntent);
	}

	/**
	 * Sent for finished downloads from FileDownloader and from AudioCacheUpdater alike.
	 */
	void broadcastDownloaded(String fromPath, String toPath) {
		Intent downloadIntent = new Intent();
		downloadIntent.setAction("com.music.dadju.song.AudioCache.broadcast.DOWNLOADED");
		downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
		downloadIntent.putExtra("com.music.dadju.song.extra.FROM_URI", fromPath);
		downloadIntent.putExtra("com.music.dadju.song.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(downloadIntent);
	}

	void broadcastDeleted(String fromPath, String toPath) {
		Intent deleteIntent = new Intent();
		deleteIntent.setAction("com.music.dadju.song.AudioCache.broadcast.DELETED");
		deleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
		deleteIntent.putExtra("com.music.dadju.song.extra.FROM_URI", fromPath);
		deleteIntent.putExtra("com.music.dadju.song.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(deleteIntent);
	}

	void broadcastLoaded(String filename) {
		Intent loadIntent = new Intent();
		loadIntent.setAction("com.music.dadju.song.AudioCache.broadcast.LOADED");
		loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadIntent.putExtra("com.music.dadju.song.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(loadIntent);
	}

	void broadcastSaved(String filename) {
		Intent saveIntent = new Intent();
		saveIntent.setAction("com.music.dadju.song.AudioCache.broadcast.SAVED");
		saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
		saveIntent.putExtra("com.music.dadju.song.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(saveIntent);
	}

	/**
	 * Sent when downloadFile finds an existing local file; TO_PATH is that file's path.
	 */
	void broadcastAlreadyInCache(String fromPath, String toPath) {
		Intent alreadyInCacheIntent = new Intent();
		alreadyInCacheIntent.setAction("com.music.dadju.song.AudioCache.broadcast.ALREADY_IN_CACHE");
		alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
		alreadyInCacheIntent.putExtra("com.music.dadju.song.extra.FROM_URI", fromPath);
		alreadyInCacheIntent.putExtra("com.music.dadju.song.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(alreadyInCacheIntent);
	}

	/**
	 * Used for both loader and saver cancellations; FILENAME tells which cache file.
	 */
	void broadcastCancelled(String filename) {
		Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.music.dadju.song.AudioCache.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelledIntent.putExtra("com.music.dadju.song.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(cancelledIntent);
	}
}
