package com.mivorio.dev627090.app651573;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One record of the offline cache: what is happening to the track now, whether a local copy
 * exists, where it is and the saved playback progress.
 */
public class CacheItem implements Parcelable {

	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;
	public boolean downloaded;
	public String filePath = "";
	public String fileName = "";
	public int progress;

	public CacheItem() {
	}

	/** A record for a URI the cache does not hold. */
	public static CacheItem empty() {
		return new CacheItem();
	}

	protected CacheItem(Parcel in) {
		// The read order must match writeToParcel field for field. valueOf throws on a name that
		// is not in CacheState, so renaming a constant breaks parcels that still hold the old
		// name.
		state = CacheState.valueOf(in.readString());
		downloaded = in.readInt() != 0;
		filePath = in.readString();
		fileName = in.readString();
		progress = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(state.name());
		dest.writeInt(downloaded ? 1 : 0);
		dest.writeString(filePath);
		dest.writeString(fileName);
		dest.writeInt(progress);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<CacheItem> CREATOR = new Creator<CacheItem>() {
		@Override
		public CacheItem createFromParcel(Parcel in) {
			return new CacheItem(in);
		}

		@Override
		public CacheItem[] newArray(int size) {
			return new CacheItem[size];
		}
	};
}
