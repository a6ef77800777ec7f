/*
 * Turns a retriever the caller supplies into five trimmed tag strings, and frees a retriever
 * through release.
 */
package com.mivorio.dev627090.app651573;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio file, read with a MediaMetadataRetriever. A missing tag is "".
 */
public class TrackInfo {

	public String title, artist, album, year, genre;

	TrackInfo(MediaMetadataRetriever retriever) {
		title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		// When the year tag is empty, the date tag fills in.
		if (year.isEmpty()) {
			year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
		}
		genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// Null becomes "" and whitespace is trimmed, so callers test a tag with isEmpty rather
		// than for null.
		return value != null ? value.trim() : "";
	}

	/**
	 * release is declared to throw IOException here; that failure is swallowed so callers need no
	 * try block.
	 */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// Nothing is left to free.
		}
	}
}
