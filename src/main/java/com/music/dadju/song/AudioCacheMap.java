/*
 * Maps each audio URL to its cache entry and stores the map in a private file. Setters create an
 * entry on first use, while getters hand back a fresh empty item for an unknown URL without
 * storing it. createCachePath picks unused file names in the shared directory. merge folds another
 * map in, and save and load move the map to and from the file.
 */
package com.music.dadju.song;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * URL to CacheItem. The main thread changes it while the saver and updater write it from their
 * worker threads, hence the concurrent map.
 */
public class AudioCacheMap {
	public interface CacheDeleteListener {
		void onFileDeleted(String url, String path, boolean deleted);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Handed over by AudioCacheService.onCreate, since the map has no context.
	 */
	private static volatile String directory = "";

	/**
	 * Told only when setStatus actually changes a status, not when the same value is set again.
	 */
	public StatusListener statusListener;
	public CacheDeleteListener deleteListener;

	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(CacheDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	static void setDirectory(String path) {
		directory = path;
	}

	public String getDirectory() {
		return directory;
	}

	private CacheItem entry(String url) {
		// computeIfAbsent creates the entry atomically, so two threads setting fields on a new URL
		// share one item.
		return items.computeIfAbsent(url, key -> new CacheItem());
	}

	public boolean hasEntry(String url) {
		// A null URL is answered as absent, since ConcurrentHashMap rejects null keys.
		return url != null && items.containsKey(url);
	}

	public CacheItem getItem(String url) {
		CacheItem item = (url != null) ? items.get(url) : null;
		// The empty item is a new object each time, so writing to it changes nothing in the map.
		return (item != null) ? item : CacheItem.empty();
	}

	public boolean isCached(String url) {
		CacheItem item = getItem(url);
		// An entry marked downloaded but with an empty path still counts as not cached.
		return item.downloaded && item.cachePath.length() > 0;
	}

	public String getCachePath(String url) {
		return getItem(url).cachePath;
	}

	public void setCachePath(String url, String path) {
		entry(url).cachePath = path;
	}

	public void setDownloaded(String url, boolean downloaded) {
		entry(url).downloaded = downloaded;
	}

	public void setProgress(String url, int progress) {
		entry(url).progress = progress;
	}

	public void setStatus(String url, CacheItem.Status status) {
		CacheItem item = entry(url);
		// Comparing first keeps an unchanged status from notifying the listener.
		if (item.status != status) {
			item.status = status;
			if (statusListener != null) statusListener.onStatusChanged(url, status);
		}
	}

	/**
	 * A file in the cache folder named after the URL's last path segment, with a number in front
	 * when a file or another entry already holds that name.
	 */
	public String createCachePath(String url) {
		String name = Uri.parse(url).getLastPathSegment();
		// For a URL ending in music/song.mp3 the name is song.mp3; a URL with no path segment gets
		// the name audio.
		if (name == null || name.length() == 0) name = "audio";

		File file = new File(directory, name);
		// If song.mp3 is taken, the candidates are 1_song.mp3, 2_song.mp3 and so on, each prefix
		// replacing the last. isInUse also blocks names held by entries whose file doesn't exist
		// yet.
		for (int i = 1; file.exists() || isInUse(file.getAbsolutePath()); i++) {
			file = new File(directory, i + "_" + name);
		}
		return file.getAbsolutePath();
	}

	private boolean isInUse(String path) {
		// This is a linear scan over every entry, so each candidate name costs time in proportion
		// to the map's size.
		for (CacheItem item : items.values()) {
			if (path.equals(item.cachePath)) return true;
		}
		return false;
	}

	/**
	 * Adds the other map's entries. For a URL in both, a downloaded entry wins over one that is
	 * not, and otherwise the other's entry wins; when both are downloaded to different files, this
	 * map's file is deleted.
	 */
	public void merge(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
			String url = e.getKey();
			CacheItem mine = items.get(url), theirs = e.getValue();

			// Case by case: if mine is absent, theirs is taken; if theirs is downloaded, it
			// replaces mine; if neither is downloaded, theirs is taken; if mine is downloaded and
			// theirs is not, mine is kept.
			if (mine == null || theirs.downloaded || !mine.downloaded) {
				// Reached only when both are downloaded, because a downloaded mine passes the test
				// above only when theirs is too. The file is deleted on the calling thread, and
				// the listener hears whether the delete worked.
				if (mine != null && mine.downloaded && !mine.cachePath.equals(theirs.cachePath)) {
					boolean deleted = new File(mine.cachePath).delete();
					if (deleteListener != null) deleteListener.onFileDeleted(url, mine.cachePath, deleted);
				}
				// The other map's item object itself is stored, so both maps then share it.
				items.put(url, theirs);
			}
		}
	}

	/**
	 * The cache file format, shared by the loader, saver and updater: for each entry a true, the
	 * URL, the cache path and whether it is downloaded; then a false. The file is private.
	 */
	public void save(Context context, String filename) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
			for (Map.Entry<String, CacheItem> e : items.entrySet()) {
				// The leading true marks another entry, and load stops at the first false. Status
				// and progress are not written.
				out.writeBoolean(true);
				// writeUTF throws UTFDataFormatException for a string whose encoding exceeds 65535
				// bytes, which ends the save with an IOException.
				out.writeUTF(e.getKey());
				out.writeUTF(e.getValue().cachePath);
				out.writeBoolean(e.getValue().downloaded);
			}
			out.writeBoolean(false);
		}
	}

	/**
	 * Reads what save wrote; a missing file throws FileNotFoundException. A read entry's status
	 * is DOWNLOADED if it is downloaded, else READY.
	 */
	public static AudioCacheMap load(Context context, String filename) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
			// A file cut short ends in EOFException, which is an IOException, so the partial map
			// is never returned.
			while (in.readBoolean()) {
				CacheItem item = new CacheItem();
				String url = in.readUTF();
				item.cachePath = in.readUTF();
				item.downloaded = in.readBoolean();
				// Progress starts at 0 for every entry read.
				item.status = item.downloaded ? CacheItem.Status.DOWNLOADED : CacheItem.Status.READY;
				map.items.put(url, item);
			}
		}
		return map;
	}
}
