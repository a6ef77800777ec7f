package com.mivorio.dev627090.app651573;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of one screen, in display order, with the position of the current track, the play
 * order that shuffle gives and the repeat mode that next and previous follow.
 */
public class Playlist {

	public enum PlaylistMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ExpandMode {
		AUTOMATIC
	}

	/**
	 * MANUAL always moves; COMPLETED (a track played to its end) stays on the track with ONE_TRACK.
	 */
	public enum AdvanceReason {
		MANUAL, COMPLETED
	}

	public String id, title, description, copyright, author, link, folder;
	// Metadata that the playlist managers carry over when they expand a playlist.
	public String imageUrl, artist, album, genre, suffix, extra;
	public long timestamp, expiryTime;
	public int sortOrder, trackCount;
	public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ExpandMode expandMode = ExpandMode.AUTOMATIC;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	public String ownerClassName;

	private final List<AudioItem> items;
	/**
	 * -1 means no current track. The constructor sets 0 when there are tracks, and setCurrentIndex
	 * falls back to -1 for an out-of-range index.
	 */
	private int currentIndex = -1;
	// The play order in shuffle mode: display indexes, made by shuffle().
	private int[] shuffleOrder;

	private Playlist(String id, List<AudioItem> items) {
		this.id = id;
		this.items = items;
		// The folder of the assets is the id's prefix: "Audio176953/playlist_..." -> "Audio176953".
		this.folder = (id != null && id.indexOf('/') >= 0) ? id.substring(0, id.indexOf('/')) : "";
		if (!items.isEmpty()) {
			currentIndex = 0;
		}
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		// The -1 check keeps isCurrentIndex(-1) false even when there is no current track.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Moves to the next track of the play order; at the end only ALL_TRACKS wraps. Returns false
	 * when there is no next track.
	 */
	public boolean next(AdvanceReason reason) {
		// A COMPLETED track under ONE_TRACK returns true without moving.
		if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return true;
		}
		return move(1);
	}

	/**
	 * Moves to the previous track of the play order; at the start only ALL_TRACKS wraps.
	 */
	public boolean previous() {
		return move(-1);
	}

	/**
	 * Shared by next and previous: step is +1 or -1 along the play order, not the display order.
	 */
	private boolean move(int step) {
		int[] order = playOrder();
		if (order.length == 0) {
			return false;
		}
		// With no current track, either direction starts at the first entry of the play order.
		if (currentIndex == -1) {
			currentIndex = order[0];
			return true;
		}
		int position = positionOf(order, currentIndex) + step;
		if (position < 0 || position >= order.length) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			// Wrapping with ALL_TRACKS and 5 tracks: position -1 -> (-1+5)%5 = 4, and position 5
			// -> 10%5 = 0.
			position = (position + order.length) % order.length;
		}
		currentIndex = order[position];
		return true;
	}

	/**
	 * Makes a new random play order that starts with the current track; the display order stays.
	 */
	public void shuffle() {
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			// The current track is left out here and put back first after the shuffle, so
			// shuffling never moves away from the track playing now.
			if (i != currentIndex) {
				order.add(i);
			}
		}
		Collections.shuffle(order);
		// With no current track nothing is put in front, and the whole order is random.
		if (isValidIndex(currentIndex)) {
			order.add(0, currentIndex);
		}
		shuffleOrder = new int[order.size()];
		for (int i = 0; i < shuffleOrder.length; i++) {
			shuffleOrder[i] = order.get(i);
		}
	}

	private int[] playOrder() {
		if (playlistMode == PlaylistMode.SHUFFLE) {
			// A missing order, or one made for another item count, is rebuilt, so the play order
			// covers every index exactly once.
			if (shuffleOrder == null || shuffleOrder.length != items.size()) {
				shuffle();
			}
			return shuffleOrder;
		}
		int[] order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		return order;
	}

	private static int positionOf(int[] order, int index) {
		for (int i = 0; i < order.length; i++) {
			if (order[i] == index) {
				return i;
			}
		}
		return -1;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.areSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; uri != null && i < items.size(); i++) {
			if (uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	public String getUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	/**
	 * The same playlist (the same id), though maybe another copy of it.
	 */
	public boolean isSamePlaylist(Playlist playlist) {
		return playlist != null && id != null && id.equals(playlist.id);
	}

	/**
	 * This very instance.
	 */
	public boolean isEqualTo(Object object) {
		return this == object;
	}

	/**
	 * This very instance, so its play order is ours too.
	 */
	public boolean hasSameOrder(Playlist playlist) {
		// Equal ids are not enough, because each instance keeps its own shuffle order.
		return this == playlist;
	}

	/**
	 * True when a row of the track types is a podcast feed, which the playlist manager expands.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		// One PODCAST_FEED row among the types is enough.
		for (String type : context.getResources().getStringArray(typesRes)) {
			if (toTrackType(type) == AudioItem.TrackType.PODCAST_FEED) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A hook the screens call before comparing playlists; nothing to do.
	 */
	public static void prepare() {
	}

	/**
	 * The track-type words "asset", "remote file", "live stream", "podcast feed", in any case.
	 */
	private static AudioItem.TrackType toTrackType(String word) {
		// "live stream" becomes LIVE_STREAM. A word that matches no TrackType throws
		// IllegalArgumentException, and a null word throws NullPointerException.
		return AudioItem.TrackType.valueOf(word.trim().toUpperCase(Locale.US).replace(' ', '_'));
	}

	private static String at(String[] array, int index) {
		// Rows missing from a shorter array come back as null instead of throwing.
		return (array != null && index < array.length) ? array[index] : null;
	}

	/**
	 * Builds a playlist from a screen's arrays; expand() downloads the podcast feeds it names.
	 */
	public static class PlaylistBuilder {
		public String id, title, description, copyright, author, link, folder, ownerClassName;
		public String imageUrl, artist, album, genre, suffix, extra;
		public long timestamp, expiryTime;
		public int sortOrder, trackCount;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile boolean cancelled, running, started, failed;

		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * One track per row of the four arrays (files, titles, descriptions, track types).
		 */
		public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descsRes, int typesRes) {
			String[] files = context.getResources().getStringArray(filesRes);
			String[] titles = context.getResources().getStringArray(titlesRes);
			String[] descs = context.getResources().getStringArray(descsRes);
			String[] types = context.getResources().getStringArray(typesRes);
			// files sets the track count. Shorter titles or descriptions give null, and a missing
			// type row throws in toTrackType.
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], at(titles, i), at(descs, i), toTrackType(at(types, i))));
			}
			return this;
		}

		/**
		 * Like addTracks, but a podcast feed row is downloaded and gives one track per item
		 * enclosure, and the feed's channel gives the playlist's metadata. A feed that can't be
		 * read makes build() return null.
		 */
		public PlaylistBuilder expand(String[] files, String[] titles, String[] descs, String[] types) {
			// These flags are volatile so that another thread polling isPending or isRunning sees
			// them.
			started = true;
			running = true;
			try {
				// cancel() stops the loop between rows, and inside parseFeed between events;
				// tracks already added stay.
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.TrackType type = toTrackType(at(types, i));
					if (type == AudioItem.TrackType.PODCAST_FEED) {
						readFeed(files[i]);
					} else {
						items.add(new AudioItem(files[i], at(titles, i), at(descs, i), type));
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				failed = true;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				failed = true;
			} finally {
				running = false;
			}
			return this;
		}

		private void readFeed(String url) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// 15 s to connect and 15 s between reads, so a stalled feed ends as an IOException.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				}
				// Checked once the response has arrived, before any parsing starts.
				if (cancelled) {
					return;
				}
				InputStream in = connection.getInputStream();
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser take it from the XML declaration.
				parser.setInput(in, null);
				parseFeed(parser);
			} finally {
				connection.disconnect();
			}
		}

		private void parseFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
			boolean inItem = false;
			String itemTitle = null, itemDescription = null, enclosure = null, editor = null;
			String channelAuthor = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
				String name = parser.getName();
				// When a prefix is reported, the name is rebuilt as "prefix:name" to match the
				// literals below.
				if (name != null && parser.getPrefix() != null) {
					name = parser.getPrefix() + ":" + name;
				}
				if (event == XmlPullParser.START_TAG) {
					if ("item".equals(name)) {
						inItem = true;
						// Each item starts clear, so it never takes the previous item's title,
						// description or enclosure.
						itemTitle = itemDescription = enclosure = null;
					} else if (inItem) {
						if ("title".equals(name)) {
							itemTitle = parser.nextText();
						} else if ("description".equals(name)) {
							itemDescription = parser.nextText();
						} else if ("enclosure".equals(name)) {
							enclosure = parser.getAttributeValue(null, "url");
						}
					} else if (parser.getDepth() == 3) {
						// rss > channel > element
						if ("title".equals(name)) {
							// Channel fields write the builder's own fields and replace any values
							// set earlier.
							title = parser.nextText();
						} else if ("description".equals(name)) {
							description = parser.nextText();
						} else if ("copyright".equals(name)) {
							copyright = parser.nextText();
						} else if ("link".equals(name)) {
							link = parser.nextText();
						} else if ("itunes:author".equals(name)) {
							channelAuthor = parser.nextText();
						} else if ("managingEditor".equals(name)) {
							editor = parser.nextText();
						}
					}
				} else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
					inItem = false;
					// An item without an enclosure URL adds no track.
					if (enclosure != null) {
						items.add(new AudioItem(enclosure, itemTitle, itemDescription, AudioItem.TrackType.REMOTE_FILE));
					}
				}
			}
			// itunes:author wins over managingEditor. With neither, author becomes null and
			// replaces any earlier value.
			author = (channelAuthor != null) ? channelAuthor : editor;
		}

		/**
		 * The playlist, or null when a feed could not be read.
		 */
		public Playlist build() {
			if (failed) {
				return null;
			}
			// A copy of the items, so later builder calls do not change a playlist already built.
			Playlist playlist = new Playlist(id, new ArrayList<AudioItem>(items));
			playlist.title = title;
			playlist.description = description;
			playlist.copyright = copyright;
			playlist.author = author;
			playlist.link = link;
			playlist.imageUrl = imageUrl;
			playlist.artist = artist;
			playlist.album = album;
			playlist.genre = genre;
			playlist.suffix = suffix;
			playlist.extra = extra;
			playlist.timestamp = timestamp;
			playlist.expiryTime = expiryTime;
			playlist.sortOrder = sortOrder;
			playlist.trackCount = trackCount;
			// A null folder keeps the folder the constructor derived from the id.
			if (folder != null) {
				playlist.folder = folder;
			}
			playlist.ownerClassName = ownerClassName;
			playlist.expandMode = expandMode;
			playlist.playlistMode = playlistMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isPending() {
			return !started && !cancelled;
		}
	}

	/**
	 * A playlist saved as JSON with the time it was saved, in the app's private files.
	 */
	public static class PlaylistFile {

		public enum CancelMode {
			NONE, CANCEL
		}

		public enum State {
			PENDING, RUNNING, DONE, FAILED
		}

		public volatile CancelMode cancelMode = CancelMode.NONE;
		public long timestamp;

		private volatile State state = State.PENDING;
		private Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file; a missing one throws FileNotFoundException, an unreadable one fails.
		 */
		public void load(Context context, String fileName) throws IOException {
			// After a cancel, the early return ends in DONE through the finally block, and
			// toPlaylist gives null while cancelled.
			state = State.RUNNING;
			try {
				InputStream in = context.openFileInput(fileName);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
						bytes.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				if (isCancelled()) {
					return;
				}
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				JSONArray tracks = json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"), text(track, "description"),
							AudioItem.TrackType.valueOf(track.getString("type")));
					item.artist = text(track, "artist");
					item.album = text(track, "album");
					item.year = text(track, "year");
					item.genre = text(track, "genre");
					item.duration = text(track, "duration");
					item.bitrate = text(track, "bitrate");
					items.add(item);
				}
				Playlist loaded = new Playlist(text(json, "id"), items);
				loaded.title = text(json, "title");
				loaded.description = text(json, "description");
				loaded.copyright = text(json, "copyright");
				loaded.author = text(json, "author");
				loaded.link = text(json, "link");
				// A file without "folder" keeps the folder derived from the id.
				if (json.has("folder")) {
					loaded.folder = json.getString("folder");
				}
				loaded.ownerClassName = text(json, "ownerClassName");
				// getLong throws when "timestamp" is missing, which fails the load.
				timestamp = json.getLong("timestamp");
				playlist = loaded;
				state = State.DONE;
			} catch (JSONException e) {
				e.printStackTrace();
				state = State.FAILED;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				state = State.FAILED;
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			} finally {
				// This is reached while still RUNNING only after the cancelled return or an
				// unchecked exception not caught above; both end DONE.
				if (state == State.RUNNING) {
					state = State.DONE;
				}
			}
		}

		public void save(Context context, String fileName) throws IOException {
			state = State.RUNNING;
			try {
				long now = System.currentTimeMillis();
				JSONObject json = new JSONObject();
				// now is written into the file, but timestamp takes it only after the write
				// succeeds.
				json.put("timestamp", now);
				// put with a null value leaves the key out, and text() reads a missing key back as
				// null.
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("description", playlist.description);
				json.put("copyright", playlist.copyright);
				json.put("author", playlist.author);
				json.put("link", playlist.link);
				json.put("folder", playlist.folder);
				json.put("ownerClassName", playlist.ownerClassName);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject track = new JSONObject();
					track.put("uri", item.uri);
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("type", item.type.name());
					track.put("artist", item.artist);
					track.put("album", item.album);
					track.put("year", item.year);
					track.put("genre", item.genre);
					track.put("duration", item.duration);
					track.put("bitrate", item.bitrate);
					tracks.put(track);
				}
				json.put("tracks", tracks);
				// A cancel before writing leaves the old file and timestamp as they were.
				if (isCancelled()) {
					state = State.DONE;
					return;
				}
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				timestamp = now;
				state = State.DONE;
			} catch (JSONException e) {
				state = State.FAILED;
				// JSON errors reach the caller wrapped as IOException.
				throw new IOException(e);
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			}
		}

		private static String text(JSONObject json, String key) {
			// A missing key and a JSON null both read as null.
			return json.isNull(key) ? null : json.optString(key);
		}

		/**
		 * The loaded playlist, or null when nothing was loaded.
		 */
		public Playlist toPlaylist(Context context) {
			// Gives the playlist from the last successful load or from the constructor; null while
			// cancelled or failed.
			return (isCancelled() || hasFailed()) ? null : playlist;
		}

		public boolean isCancelled() {
			return cancelMode == CancelMode.CANCEL;
		}

		public boolean hasFailed() {
			return state == State.FAILED;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}
	}
}
