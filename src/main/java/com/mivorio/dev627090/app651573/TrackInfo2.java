package com.mivorio.dev627090.app651573;

import java.util.Locale;

/**
 * The status of a live stream as its server's /7.html page gives it: the SHOUTcast v1 line
 * "current,status,peak,max,unique,bitrate,songtitle" inside the body tags.
 */
public class TrackInfo2 {

	private static final TrackInfo2 EMPTY = new TrackInfo2();

	/**
	 * All of these are zero in the empty result.
	 */
	public int streamStatus, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
	private String songTitle = "";

	/** The shared result of a lookup that gave nothing; callers compare with it by identity. */
	public static TrackInfo2 empty() {
		return EMPTY;
	}

	/** Reads a /7.html page; null when it does not hold the status line. */
	public static TrackInfo2 parse(String html) {
		if (html == null) {
			return null;
		}
		String text = html;
		String lower = html.toLowerCase(Locale.US);
		int body = lower.indexOf("<body");
		// Without a body tag, the whole page is parsed.
		if (body >= 0 && lower.indexOf('>', body) >= 0) {
			int start = lower.indexOf('>', body) + 1;
			int end = lower.indexOf("</body", start);
			// With no closing body tag, the rest of the page is used.
			text = html.substring(start, end >= 0 ? end : html.length());
		}
		// Tags are stripped first. The limit of 7 keeps commas inside the title, so
		// "1,1,5,100,3,128,A, B" gives the title "A, B".
		String[] fields = text.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		TrackInfo2 info = new TrackInfo2();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.streamStatus = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		info.songTitle = fields[6].trim();
		return info;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
