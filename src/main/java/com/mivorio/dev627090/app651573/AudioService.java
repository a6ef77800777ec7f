/*
 * Runs playback for the app's screens. Start commands and notification buttons are routed to play,
 * pause, stop, skip and rewind, which pick a track from the Playlist and load it into a fresh
 * StatefulMediaPlayer that is prepared asynchronously. PlayerListener starts the track once it is
 * prepared, moves to the next one on completion, retries failing streams and reports seeks, while
 * the focus listener pauses and resumes on audio-focus changes. Every state change passes through
 * setPlaybackState, which copies the state into the playlist for the list adapter. All semaphore
 * permits are held from the first load until the player is released.
 */
package com.mivorio.dev627090.app651573;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.concurrent.Semaphore;

/**
 * The playback service that the screens bind to. It plays the tracks of a Playlist with a
 * MediaPlayer, follows the playlist's shuffle and repeat modes, shows a notification with its
 * actions and tells the screens of each change by broadcast, after its own fields are updated.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

	public enum PlaybackState {
		Stopped, Preparing, Playing, Paused
	}

	/** Whether the service holds its playback controller. */
	public enum LoadState {
		NotAcquired, Acquired
	}

	private static final String PREFIX = "com.mivorio.dev627090.app651573.";
	public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	public static final String EXTRA_STATE = PREFIX + "extra.STATE";
	public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	public static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
	public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";

	/** getPlaybackMode(): 0 plays on through the playlist, 1 plays one clip and stops. */
	static final int PLAYBACK_MODE_PLAYLIST = 0;
	/** getNotificationMode(): 1 shows the text only, 2 adds the action buttons. */
	static final int NOTIFICATION_MODE_ACTIONS = 2;

	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "playback";
	private static final int MAX_RETRIES = 3;
	/**
	 * resetState takes all permits at once, so it waits as long as any other holder keeps even one
	 * of them.
	 */
	private static final int CONTROLLER_PERMITS = 3;

	/** The errors met on this track so far; a stream is tried again until MAX_RETRIES. */
	public int retryCount;

	protected PlaybackState playbackState = PlaybackState.Stopped;
	protected LoadState loadState = LoadState.NotAcquired;
	/**
	 * Created in onCreate with every permit free.
	 */
	protected Semaphore playbackController;
	protected StatefulMediaPlayer mediaPlayer;

	private Playlist playlist;
	private AudioItem currentItem;
	/**
	 * True for non-asset http or https items; only such items are retried in playError.
	 */
	private boolean streaming;
	/**
	 * True only after a pause the user did not ask for; the next focus gain resumes playback and
	 * clears it.
	 */
	private boolean autoResume;
	/**
	 * Kept across plays: an intent without the extra keeps the previous value, and the value goes
	 * out with every STATE_CHANGED broadcast.
	 */
	private int playerType;
	private String nowPlayingText;
	private String notificationText;
	/**
	 * Records that startForeground was called, so that stopForeground(false) runs once, when
	 * playback leaves Playing.
	 */
	private boolean foreground;

	@Override
	public void onCreate() {
		super.onCreate();
		playbackController = new Semaphore(CONTROLLER_PERMITS);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder that wraps this same instance.
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Routed by the getters, so a subclass's own action strings reach the same commands.
		if (intent != null) {
			String action = intent.getAction();
			if (getPlayAction().equals(action)) {
				playFromIntent(intent);
			} else if (getPauseAction().equals(action)) {
				tryPause(true);
			} else if (getStopAction().equals(action)) {
				tryStop();
			} else if (getSkipAction().equals(action)) {
				seekForward();
			} else if (getRewindAction().equals(action)) {
				seekRewind();
			}
		}
		// START_NOT_STICKY: after the system kills the service, it is not restarted with a null
		// intent; the null check above still covers a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Releases the player, audio focus and semaphore permits before the service goes away.
		releasePlayer();
		super.onDestroy();
	}

	public String getPlayAction() {
		return PREFIX + "audio.action.PLAY";
	}

	public String getPauseAction() {
		return PREFIX + "audio.action.PAUSE";
	}

	public String getStopAction() {
		return PREFIX + "audio.action.STOP";
	}

	public String getSkipAction() {
		return PREFIX + "audio.action.SKIP";
	}

	public String getRewindAction() {
		return PREFIX + "audio.action.REWIND";
	}

	/**
	 * Next and previous reuse the skip and rewind actions, so a subclass that overrides those
	 * changes both.
	 */
	public String getNextAction() {
		return getSkipAction();
	}

	public String getPreviousAction() {
		return getRewindAction();
	}

	int getPlaybackMode() {
		return PLAYBACK_MODE_PLAYLIST;
	}

	int getNotificationMode() {
		return NOTIFICATION_MODE_ACTIONS;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Swaps the playlist only; what plays goes on playing.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			// Copied at once so the list shows the current state without waiting for the next
			// change.
			playlist.playerState = playbackState;
		}
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public PlaybackState getState() {
		return playbackState;
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	/** A prepared track: its duration and position are known. */
	public boolean hasTrack() {
		return currentItem != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused);
	}

	public boolean isStreaming() {
		return streaming;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return currentItem != null ? nowPlayingText : getString(R.string.no_track);
	}

	public int getDuration() {
		// Returns -1 when there is no player or its status is IDLE, INITIALIZED, PREPARING or
		// ERROR, for example while a track is still Preparing.
		return mediaPlayer != null && mediaPlayer.supportsAction(PlayerActions.PlayerAction.GET_DURATION) ? mediaPlayer.getDuration() : -1;
	}

	public int getCurrentPosition() {
		return mediaPlayer != null && mediaPlayer.supportsAction(PlayerActions.PlayerAction.GET_POSITION) ? mediaPlayer.getCurrentPosition() : -1;
	}

	public void seekTo(int position) {
		if (mediaPlayer != null && mediaPlayer.supportsAction(PlayerActions.PlayerAction.SEEK_TO)) {
			// Ignored in states where seeking is not allowed; the result arrives later as
			// POSITION_CHANGED from onSeekComplete.
			mediaPlayer.seekTo(position);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.PlaylistMode getPlaylistMode() {
		return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
	}

	/**
	 * Takes the playback controller before a track is loaded; it is given back on stop.
	 */
	void resetState() {
		// The loadState guard means repeated loads, including retries and track changes, take the
		// permits only once until releasePlayer gives them back.
		if (loadState != LoadState.Acquired && playbackController != null) {
			playbackController.acquireUninterruptibly(CONTROLLER_PERMITS);
			loadState = LoadState.Acquired;
		}
	}

	/**
	 * Plays the track at extra.TRACK_INDEX (-1: the current track, else the first). The track
	 * already loaded is resumed when paused and left playing when playing.
	 */
	void playFromIntent(Intent intent) {
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (playlist == null) {
			sendError(getString(R.string.no_track));
			return;
		}
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		if (index == -1) {
			// For example, a current index of 4 plays track 4, and no current track (-1) plays
			// track 0.
			index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0;
		}
		// A track that is already loaded and not Stopped is not reloaded. A PLAY during Preparing
		// lets the preparation finish, a PLAY during Playing does nothing more, and only Paused is
		// resumed.
		if (AudioItem.areSame(currentItem, playlist.getItem(index)) && playbackState != PlaybackState.Stopped) {
			playlist.setCurrentIndex(index);
			if (playbackState == PlaybackState.Paused) {
				resume();
			}
			return;
		}
		playTrack(index);
	}

	protected void onReleaseResources() {
	}

	/** Called as a stream buffers, with the percentage loaded. */
	protected void onTrackProgress(String amountLabel, long amount) {
	}

	protected void onPlayError() {
	}

	/** Called when a new track is loaded; the items carry no artwork, so the url is null. */
	protected void onTrackChanged(String artworkUrl) {
	}

	protected void onPlayComplete() {
	}

	protected void onBufferingStart() {
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		// The state is set before the notification so that triggerNotification sees Playing and
		// moves the service to the foreground.
		setPlaybackState(PlaybackState.Playing);
		setNotificationText(getContentTitle());
		triggerNotification();
	}

	/**
	 * Stores the state, mirrors it into the playlist and broadcasts STATE_CHANGED.
	 */
	protected void setPlaybackState(PlaybackState state) {
		playbackState = state;
		if (playlist != null) {
			playlist.playerState = state;
		}
		// Broadcast after the field and the playlist are updated, so receivers that query the
		// service see the new state.
		Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
		sendBroadcast(intent);
	}

	protected String getContentTitle() {
		return currentItem != null ? nowPlayingText : getString(R.string.no_track);
	}

	protected void setNotificationText(String text) {
		notificationText = text;
	}

	/**
	 * Posts the notification for the current state; it keeps the service in the foreground
	 * while a track plays.
	 */
	protected void triggerNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26) {
			// Creating a channel with an id that already exists does not add a second channel, so
			// this can run on every update.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(isPlaying() ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(notificationText)
				.setOngoing(isPlaying())
				.setOnlyAlertOnce(true);
		// A tap opens the screen class stored in the playlist; without one, the notification has
		// no tap action.
		if (playlist != null && playlist.ownerClassName != null) {
			Intent screen = new Intent().setClassName(this, playlist.ownerClassName);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, pendingFlags()));
		}
		if (getNotificationMode() >= NOTIFICATION_MODE_ACTIONS) {
			builder.addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_previous), actionIntent(getRewindAction()));
			// A single toggle slot holds pause while playing and play otherwise, so there are
			// always four buttons.
			if (isPlaying()) {
				builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_pause), actionIntent(getPauseAction()));
			} else {
				builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_play), actionIntent(getPlayAction()));
			}
			builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_stop), actionIntent(getStopAction()));
			builder.addAction(android.R.drawable.ic_media_next, getString(R.string.audio_next), actionIntent(getSkipAction()));
		}
		// While playing, the notification is ongoing and the service is in the foreground.
		// Otherwise the service leaves the foreground but keeps the notification, which is then no
		// longer ongoing and can be dismissed.
		if (isPlaying()) {
			startForeground(NOTIFICATION_ID, builder.build());
			foreground = true;
		} else {
			if (foreground) {
				stopForeground(false);
				foreground = false;
			}
			manager.notify(NOTIFICATION_ID, builder.build());
		}
	}

	/**
	 * Pauses a playing track; a pause the user did not ask for may be resumed by itself.
	 */
	protected boolean tryPause(boolean userRequested) {
		// Only a Playing track whose player is in STARTED or PAUSED status can be paused;
		// otherwise nothing changes and false is returned.
		if (playbackState != PlaybackState.Playing || mediaPlayer == null || !mediaPlayer.supportsAction(PlayerActions.PlayerAction.PAUSE)) {
			return false;
		}
		// For example, a transient focus loss sets autoResume, while a user's pause or a permanent
		// focus loss clears it and so cancels a pending resume.
		autoResume = !userRequested;
		mediaPlayer.pause();
		setPlaybackState(PlaybackState.Paused);
		setNotificationText(getContentTitle());
		triggerNotification();
		return true;
	}

	protected boolean tryStop() {
		// There is nothing to stop when the state is already Stopped and no player exists.
		if (playbackState == PlaybackState.Stopped && mediaPlayer == null) {
			return false;
		}
		releasePlayer();
		setPlaybackState(PlaybackState.Stopped);
		// stopForeground(true) also removes the notification; stopSelf ends the started service,
		// though screens that are still bound keep it alive.
		stopForeground(true);
		foreground = false;
		stopSelf();
		return true;
	}

	/** The next track of the play order. */
	protected void seekForward() {
		// The playlist picks the next track by its own order; when next returns false, playback is
		// left as it is.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
			playTrack(playlist.getCurrentIndex());
		}
	}

	/** The previous track of the play order. */
	protected void seekRewind() {
		if (playlist != null && playlist.previous()) {
			playTrack(playlist.getCurrentIndex());
		}
	}

	/**
	 * Plays the file or stream at the intent's data uri, outside the playlist.
	 */
	protected void playAudioFromUrl(Intent intent) {
		String url = intent.getDataString();
		if (url != null) {
			// The title is the last path segment, so a/b/song.mp3 gives song.mp3. A URL ending in
			// / gives an empty title, and nowPlayingText then falls back to the URL.
			String name = url.substring(url.lastIndexOf('/') + 1);
			playItem(new AudioItem(url, name, null, AudioItem.TrackType.REMOTE_FILE));
		}
	}

	protected void pauseIfPlaying() {
		// Counts as a pause the user did not ask for, so the next focus gain may resume it.
		tryPause(false);
	}

	protected void playIfPaused(Intent intent) {
		if (playbackState == PlaybackState.Paused) {
			resume();
		}
	}

	private void playTrack(int index) {
		// An invalid index only reports an error; the current player and state are left untouched.
		if (!playlist.isValidIndex(index)) {
			sendError(getString(R.string.no_track));
			return;
		}
		playlist.setCurrentIndex(index);
		playItem(playlist.getItem(index));
	}

	/**
	 * Loads the item into a fresh player and prepares it; onPrepared follows once it plays.
	 */
	private void playItem(AudioItem item) {
		// The controller is taken before the old player is dropped and the new one is made.
		resetState();
		releaseMediaPlayer();
		currentItem = item;
		// Falls back to the URI when the title is null or empty.
		nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
		streaming = !item.isAsset() && item.uri != null && (item.uri.startsWith("http://") || item.uri.startsWith("https://"));
		// The broadcasts go out in this order: TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, then
		// STATE_CHANGED with Preparing. All are sent before the source is set, so screens see the
		// new track even if loading fails at once.
		onTrackChanged(null);
		Intent changed = newBroadcast(BROADCAST_TRACK_CHANGED);
		changed.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1);
		changed.putExtra(EXTRA_CURRENT_ITEM, item);
		sendBroadcast(changed);
		sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
		setPlaybackState(PlaybackState.Preparing);

		// A new player is made for each load because a released MediaPlayer cannot be reused; its
		// status starts at IDLE.
		mediaPlayer = new StatefulMediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		mediaPlayer.setOnPreparedListener(playerListener);
		mediaPlayer.setOnCompletionListener(playerListener);
		mediaPlayer.setOnErrorListener(playerListener);
		mediaPlayer.setOnInfoListener(playerListener);
		mediaPlayer.setOnSeekCompleteListener(playerListener);
		mediaPlayer.setOnBufferingUpdateListener(playerListener);
		try {
			if (item.isAsset()) {
				// An asset URI is relative to the playlist folder: folder sounds with uri a.mp3
				// opens sounds/a.mp3, and no folder opens the uri as it is.
				String folder = playlist != null && playlist.folder != null ? playlist.folder : "";
				AssetFileDescriptor afd = getAssets().openFd(folder.isEmpty() ? item.uri : folder + "/" + item.uri);
				try {
					// The offset and length pick the asset's bytes out of the shared file
					// descriptor.
					mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					// The player no longer needs the descriptor once setDataSource has returned.
					afd.close();
				}
			} else {
				mediaPlayer.setDataSource(item.uri);
			}
			// Returns at once; PlayerListener.onPrepared later starts playback, or onError reports
			// the failure.
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			playError();
		} catch (RuntimeException e) {
			playError();
		}
	}

	private void resume() {
		if (mediaPlayer != null && mediaPlayer.supportsAction(PlayerActions.PlayerAction.START)) {
			// Focus is requested again before each start.
			requestAudioFocus();
			mediaPlayer.start();
			setPlaybackState(PlaybackState.Playing);
			setNotificationText(getContentTitle());
			triggerNotification();
		}
	}

	/**
	 * A stream is tried again up to MAX_RETRIES times; otherwise playback stops with ERROR.
	 */
	private void playError() {
		onPlayError();
		// With MAX_RETRIES at 3, a stream is reloaded after each of its first three errors and
		// stopped on the fourth. retryCount is reset only when a track completes and the next one
		// starts.
		if (streaming && retryCount < MAX_RETRIES) {
			retryCount++;
			// Reloading repeats the TRACK_CHANGED and Preparing broadcasts for the same item.
			playItem(currentItem);
			return;
		}
		releasePlayer();
		setPlaybackState(PlaybackState.Stopped);
		stopForeground(true);
		foreground = false;
		sendError(getString(R.string.audio_error_playing, nowPlayingText));
	}

	private void releaseMediaPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
			onReleaseResources();
		}
	}

	private void releasePlayer() {
		releaseMediaPlayer();
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(focusListener);
		// Permits are given back only if resetState took them, which keeps every acquire paired
		// with one release.
		if (loadState == LoadState.Acquired && playbackController != null) {
			playbackController.release(CONTROLLER_PERMITS);
			loadState = LoadState.NotAcquired;
		}
	}

	private void requestAudioFocus() {
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}

	private void sendError(String message) {
		sendBroadcast(newBroadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// setPackage limits these broadcasts to receivers in this app.
		intent.setPackage(getPackageName());
		return intent;
	}

	private PendingIntent actionIntent(String action) {
		// A request code per action keeps the notification's PendingIntents apart, and getClass()
		// sends each action to the running subclass.
		return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, getClass()), pendingFlags());
	}

	private static int pendingFlags() {
		// FLAG_IMMUTABLE is added from API 23 on, the first level where it exists.
		return PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
	}

	private final PlayerListener playerListener = new PlayerListener();

	private class PlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
			MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnSeekCompleteListener,
			MediaPlayer.OnBufferingUpdateListener {

		@Override
		public void onPrepared(MediaPlayer player) {
			// The player is started here, so a subclass's onPrepared only reports it.
			mediaPlayer.status = StatefulMediaPlayer.Status.PREPARED;
			requestAudioFocus();
			mediaPlayer.start();
			// The service-level onPrepared then sets Playing and posts the notification; because
			// the status is now PREPARED, duration, position and seeks are allowed.
			AudioService.this.onPrepared(player);
		}

		@Override
		public void onCompletion(MediaPlayer player) {
			mediaPlayer.status = StatefulMediaPlayer.Status.COMPLETED;
			onPlayComplete();
			// Advances only in playlist mode and only when the finished item is still the
			// playlist's current one. A URL played through playAudioFromUrl that differs from that
			// item stops instead.
			if (getPlaybackMode() == PLAYBACK_MODE_PLAYLIST && playlist != null && AudioItem.areSame(currentItem, playlist.getCurrentItem()) && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
				retryCount = 0;
				playTrack(playlist.getCurrentIndex());
			} else {
				tryStop();
			}
		}

		@Override
		public boolean onError(MediaPlayer player, int what, int extra) {
			mediaPlayer.status = StatefulMediaPlayer.Status.ERROR;
			playError();
			// Returning true marks the error as handled, so MediaPlayer does not also call
			// onCompletion.
			return true;
		}

		@Override
		public boolean onInfo(MediaPlayer player, int what, int extra) {
			if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
				onBufferingStart();
			}
			// Returning false means the info is only observed, not handled.
			return false;
		}

		@Override
		public void onSeekComplete(MediaPlayer player) {
			sendBroadcast(newBroadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition()));
		}

		@Override
		public void onBufferingUpdate(MediaPlayer player, int percent) {
			// The buffered percentage is passed on as the amount, labelled percent.
			onTrackProgress("percent", percent);
		}
	}

	private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			// A short loss pauses and resumes on regain, unless the user has acted meanwhile.
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
				tryPause(false);
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				// A permanent loss is treated like a user's pause and clears autoResume, so no
				// later gain resumes playback.
				tryPause(true);
			} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && autoResume) {
				// Cleared before resuming, so that one focus gain resumes playback only once.
				autoResume = false;
				playIfPaused(null);
			}
		}
	};

	/**
	 * A MediaPlayer that knows its own state, so a call is made only where the state allows it.
	 */
	protected static class StatefulMediaPlayer extends MediaPlayer {

		enum Status {
			IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, COMPLETED, ERROR
		}

		Status status = Status.IDLE;

		public boolean supportsAction(PlayerActions.PlayerAction action) {
			if (action == PlayerActions.PlayerAction.PAUSE) {
				// Pausing is allowed only from STARTED or PAUSED; a COMPLETED player, for example,
				// can be started or sought but not paused.
				return status == Status.STARTED || status == Status.PAUSED;
			}
			// START, SEEK_TO, GET_DURATION and GET_POSITION
			return status == Status.PREPARED || status == Status.STARTED || status == Status.PAUSED || status == Status.COMPLETED;
		}

		@Override
		public void setDataSource(String path) throws IOException {
			// super is called first, so the status changes only when the call did not throw.
			super.setDataSource(path);
			status = Status.INITIALIZED;
		}

		@Override
		public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
			super.setDataSource(fd, offset, length);
			status = Status.INITIALIZED;
		}

		@Override
		public void prepareAsync() {
			super.prepareAsync();
			status = Status.PREPARING;
		}

		@Override
		public void start() {
			super.start();
			status = Status.STARTED;
		}

		@Override
		public void pause() {
			super.pause();
			status = Status.PAUSED;
		}
	}
}
