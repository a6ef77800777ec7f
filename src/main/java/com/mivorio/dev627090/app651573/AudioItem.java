/*
 * Describes one playable track as a parcelable set of text fields plus a track type. From the type
 * and URI it decides whether the item is an asset, can be downloaded or shared, and whether two
 * items name the same track. Writing and reading the parcel use one fixed field order, and the
 * type travels by enum name so that a null type also survives.
 */
package com.mivorio.dev627090.app651573;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a remote file, a live stream or a podcast feed.
 */
public class AudioItem implements Parcelable {

	public enum TrackType {
		ASSET, REMOTE_FILE, LIVE_STREAM, PODCAST_FEED;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	/**
	 * A shared placeholder that isSameAs treats as equal to nothing, not even itself.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

	public String title, description, uri, artist, album, year, genre, duration, bitrate;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	protected AudioItem(Parcel in) {
		title = in.readString();
		description = in.readString();
		uri = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		genre = in.readString();
		duration = in.readString();
		bitrate = in.readString();
		String typeName = in.readString();
		// valueOf throws on a name that is not a TrackType constant, so the writing and reading
		// sides must share the same enum.
		type = (typeName == null) ? null : TrackType.valueOf(typeName);
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/**
	 * A remote file that is not a live stream can be downloaded to the cache.
	 */
	public boolean isDownloadable() {
		return type == TrackType.REMOTE_FILE && hasShareableUri();
	}

	/**
	 * A web address that others can open: http or https, never an asset.
	 */
	public boolean hasShareableUri() {
		return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isSameAs(AudioItem item) {
		if (item == null || this == EMPTY || item == EMPTY) {
			return false;
		}
		// Items match when they have the same type, the same non-null URI and equal titles, with
		// two null titles counting as equal. For example, two REMOTE_FILE items with URI x and
		// null titles match, but two items with null URIs match only when they are the same
		// object.
		return this == item || (type == item.type && uri != null && uri.equals(item.uri)
				&& (title == null ? item.title == null : title.equals(item.title)));
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(uri);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(genre);
		dest.writeString(duration);
		dest.writeString(bitrate);
		// The order of fields must mirror, field for field, the reads in the Parcel constructor.
		dest.writeString(type == null ? null : type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
