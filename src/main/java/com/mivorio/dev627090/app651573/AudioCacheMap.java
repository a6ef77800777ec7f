/*
 * Holds cache records in memory in a HashMap keyed by track URI string. Readers go through
 * getItem, which returns CacheItem.empty() for unknown keys without adding them. Setters go
 * through getOrCreate, which inserts a new record on first write. Only setStatus notifies the
 * listener. Parceling writes a count followed by key/item pairs, and the Parcel constructor reads
 * them back in that order; the listener is not included.
 */
package com.mivorio.dev627090.app651573;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;

/**
 * The cache records in memory, keyed by track URI. It travels to and from AudioCacheLoader and
 * AudioCacheSaver as a Parcelable; the listener stays behind.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();

	/**
	 * The listener is not parceled, so a map rebuilt from a Parcel has none until setListener is
	 * called.
	 */
	private StoreListener listener;

	public AudioCacheMap() {
	}

	/** The audio_cache folder under the app's external files, or its files when there are none. */
	static File getCacheFolder() {
		Context context = MivorioApplication.getAppContext();
		File base = context.getExternalFilesDir(null);
		if (base == null) {
			base = context.getFilesDir();
		}
		return new File(base, "audio_cache");
	}

	/**
	 * Lookup-or-insert; this is how every setter creates a record for a URI it has not seen
	 * before.
	 */
	private CacheItem getOrCreate(String from) {
		CacheItem item = items.get(from);
		if (item == null) {
			item = new CacheItem();
			items.put(from, item);
		}
		return item;
	}

	@Override
	public void setListener(StoreListener listener) {
		this.listener = listener;
	}

	@Override
	public CacheItem.CacheState getStatus(String from) {
		// Unknown URIs are not inserted here, so contains stays false after any read.
		return getItem(from).state;
	}

	@Override
	public void setStatus(String from, CacheItem.CacheState status) {
		// This is the only setter that notifies the listener; setProgress, setDownloaded and
		// setFilePath change the record silently.
		getOrCreate(from).state = status;
		if (listener != null) {
			listener.onStatusChanged(from, status);
		}
	}

	@Override
	public boolean isCached(String from) {
		return getItem(from).downloaded;
	}

	@Override
	public String getFileName(String from) {
		return getItem(from).fileName;
	}

	@Override
	public String getFilePath(String from) {
		return getItem(from).filePath;
	}

	@Override
	public void setFilePath(String from, String filePath) {
		CacheItem item = getOrCreate(from);
		item.filePath = filePath;
		// The name is derived from the path, e.g. "/x/audio_cache/a.mp3" gives fileName "a.mp3".
		item.fileName = new File(filePath).getName();
	}

	@Override
	public boolean contains(String from) {
		return items.containsKey(from);
	}

	@Override
	public String createFilePath(String from) {
		String name = Uri.parse(from).getLastPathSegment();
		name = Integer.toHexString(from.hashCode()) + "_" + (name == null ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_"));
		File file = new File(getCacheDirName(), name);
		// Each download gets a path of its own, since the downloader never overwrites a file.
		for (int n = 1; file.exists(); n++) {
			// If the path is taken, this tries "1_<name>", then "2_<name>", and so on, returning
			// the first that does not exist.
			file = new File(getCacheDirName(), n + "_" + name);
		}
		return file.getPath();
	}

	@Override
	public String getCacheDirName() {
		// The folder is resolved again on each call, so external storage going away switches later
		// paths to internal files.
		return getCacheFolder().getPath();
	}

	@Override
	public CacheItem getItem(String from) {
		CacheItem item = items.get(from);
		return item == null ? CacheItem.empty() : item;
	}

	@Override
	public void setDownloaded(String from, boolean downloaded) {
		getOrCreate(from).downloaded = downloaded;
	}

	@Override
	public void setProgress(String from, int progress) {
		getOrCreate(from).progress = progress;
	}

	@Override
	public void setProgressStatus(String from, int progress, CacheItem.CacheState status) {
		setProgress(from, progress);
		setStatus(from, status);
	}

	protected AudioCacheMap(Parcel in) {
		// Reads the count first, then exactly that many key/item pairs, in the order writeToParcel
		// wrote them.
		for (int count = in.readInt(); count > 0; count--) {
			items.put(in.readString(), (CacheItem) in.readParcelable(CacheItem.class.getClassLoader()));
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(items.size());
		for (String key : items.keySet()) {
			dest.writeString(key);
			dest.writeParcelable(items.get(key), flags);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			return new AudioCacheMap(in);
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
