/*
 * Runs an audio playlist screen: a RecyclerView of tracks above a player bar, backed by a bound
 * AudioService for playback and a bound AudioCacheService for downloads. The playlist is built
 * from resource arrays in onCreate or, when expandable, loaded or expanded by
 * Audio176951_PlaylistManager, which passes it back through a static holder and a broadcast.
 * onStart binds both services and registers three receivers, and onStop saves the playlist and
 * undoes all of it. Service broadcasts move the seek bar, title and buttons only for this
 * playlist, and shuffle and repeat modes persist in shared preferences and reach both playlists.
 */
package com.mivorio.dev627090.app651573;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio176951 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.TrackContextMenuListener {

	private static boolean debugLogging = true;

	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" parent can be
	 * reached from this activity.
	 */
	private static ParentChecker themeChecker = new ParentChecker();

	/**
	 * The last real toolbar body color from onToolbarSwatchReady, used as the player bar
	 * background.
	 */
	private int toolbarColor;

	/**
	 * Stays -1 until onCreate fills it from AppColors.getThemeId. Share texts fall back to
	 * "Listening to" plus the string behind this resource id when no track text is known.
	 */
	int defaultNameResId = -1;

	/**
	 * Together with pendingItemId, this holds a sound request (ringtone, notification or alarm)
	 * and its playlist row while the settings screen or a permission dialog is open. -1 in both
	 * means nothing is parked. They are reset once the request is carried out, refused or
	 * cancelled.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created once and reused by showToast, so a new mode message replaces the text of the visible
	 * toast instead of queuing a second one.
	 */
	private Toast toast = null;
	/**
	 * The last text given to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string when a stop decides whether to blank the title.
	 */
	private String statusText;

	/**
	 * The foreground colors of the player bar. iconColor is used for active controls and labels,
	 * and tintColor for the shuffle and repeat indicators when they are off. applyThemeColors
	 * recomputes both.
	 */
	private int iconColor = -536870913;
	private int tintColor = -536870913;

	// Service-related stuff
	private AudioService audioService;
	/**
	 * Turns true only in onServiceConnected. bindRequested keeps onStart from binding a second
	 * time while a bind is still pending, and onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	// Cache-related stuff
	private AudioCacheService cacheService;
	/**
	 * Holds bindService's own return value, so onStop unbinds whenever the bind was accepted, even
	 * if the connection never arrived.
	 */
	private boolean cacheBound;
	/**
	 * A new task is started each time the cache service connects; onStop cancels and drops it.
	 */
	private CacheStateSyncTask cacheSyncTask;
	private AudioCacheStore cacheObserver;

	// UI flags
	private boolean ringtoneMenuEnabled = true;
	/**
	 * Each of these flags gates one entry of the track context menu or the share action of the
	 * options menu.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * True when the resource arrays describe a playlist that Audio176951_PlaylistManager must
	 * expand. The playlist then arrives through PlaylistManagerReceiver instead of being built in
	 * onCreate, is saved in onStop and is reloaded or re-expanded in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean needsRefresh;
	private boolean configChanging;
	/**
	 * True while the track info dialog is shown. It is saved across recreation; while it is set,
	 * or while a track info request is pending, onCreate loads the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Texts for the track info dialog. showTrackInfo fills them and onPrepareDialog reads them,
	 * and they are kept in the instance state so a rebuilt dialog shows the same text.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackGenre;
	String trackComment;
	String trackDescription;
	/**
	 * Scroll offset of the info dialog's scroll view. onSaveInstanceState captures it and
	 * onPrepareDialog reapplies it; showTrackInfo resets it to 0 for new info.
	 */
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched. It must be set before
	 * showDialog(DIALOG_GETTING_TRACK_INFO), because onPrepareDialog reads it to choose the
	 * loader.
	 */
	AudioItem pendingTrack;
	/**
	 * The running info task, kept so that cancelling the progress dialog can cancel it.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * Compared in isNewHtml: a live stream whose uri equals this value gets empty stream info
	 * instead of a fetch. It is saved and restored under the "ArtworkUrl" key.
	 */
	volatile String lastBadHtml;

	// Playlist and views on the music player bar at the bottom of the layout
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Nulled in onStop and by playTrackAt. updateSeekBar takes the title from the service only
	 * while this is null, so nulling it forces a fresh title on the next sync.
	 */
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Blinks the current time while paused
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Each tick toggles the current-time label. The blink is started when playback pauses
			// and stopped, with the label forced visible, on Preparing, Playing and Stopped.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Starts false, so the first tick hides the label.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created during construction on the main thread, so the runnables posted in showTrackInfo and
	 * onPrepareDialog run on the UI thread.
	 */
	private final Handler handler = new Handler();

	// Stuff related to the main part of the UI.
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Inflated in onCreateDialog for DIALOG_TRACK_INFO and filled in onPrepareDialog;
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

	// Menu indicators
	private MenuItem refreshMenuItem;
	/**
	 * Set when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
	 * shows it then. It is saved across recreation.
	 */
	private boolean progressActive;
	/**
	 * Decides whether the options menu keeps its refresh item; it is set for expandable playlists.
	 */
	private boolean needRefreshAction;

	private int displayRotation = -1;

	/**
	 * The layout and toolbar come from the base class's super.onCreate, which calls the
	 * setContentView hook below, so views can be looked up right after it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio176951_activity_title);

		// The player bar lives in a ViewStub. With NO_ID as the inflated id, the bar keeps the id
		// from its own layout, and onToolbarSwatchReady finds it again by R.id.music_controls.
		ViewStub musicBarStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicBarStub != null) {
			musicBarStub.setLayoutResource(R.layout.music_controls);
			musicBarStub.setInflatedId(ViewStub.NO_ID);
			View musicBarView = musicBarStub.inflate();
			if (musicBarView == null) {
				musicBarStub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only when not yet cached. The activity is the click listener for
		// every player bar control and tells them apart by view id in onClick.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);

		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

		// Set up our list view and adapters
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only filled when still unset, so a value assigned before onCreate is kept.
		if (defaultNameResId == -1) {
			defaultNameResId = AppColors.getThemeId(this);
		}

		// Restores the dialog, status, menu and expandability state that onSaveInstanceState wrote
		// under the same keys. A restored status text is put into the player bar right away.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("ArtworkUrl");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackGenre = savedInstanceState.getString("TrackInfoGenre");
			trackComment = savedInstanceState.getString("TrackInfoComment");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Restore the playlist, if there is one.
		needsRefresh = false;
		// If the manager is not already busy with this playlist, this code decides how to get the
		// playlist now. Otherwise it waits for the manager's broadcast and only restores the menu
		// flags and the spinner.
		if (!Audio176951_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio176951_track_types, R.array.Audio176951_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// An expandable playlist is loaded from its saved file when that file is at most
				// 86400000 ms old (24 × 60 × 60 × 1000, one day). With the info dialog open or a
				// request pending, the limit drops to 0.
				long maxAge = 86400000;
				if (showingTrackInfo || pendingTrack != null) maxAge = 0;
				loadPlaylist(maxAge);
			}
			else {
				// A playlist that needs no expansion is built synchronously from the four resource
				// arrays with the persisted shuffle and repeat modes, and is shown at once.
				Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
				expander.id = "Audio176951/playlist_651573_627090_176951";
				Playlist.PlaylistBuilder tracks = expander.addTracks(this, R.array.Audio176951_track_files, R.array.Audio176951_track_titles,
						R.array.Audio176951_track_descriptions,
						R.array.Audio176951_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.playlistMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = this.getClass().getName();
				playlist = tracks.build();
				refreshPlaylistView();
			}
		}
		else {
			// Only on a fresh start; after recreation these flags came from the saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio176951_track_types, R.array.Audio176951_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion still running shows the spinner now; its PLAYLIST_EXPANDED or
			// ERROR_EXPANDING broadcast hides it later.
			if (Audio176951_PlaylistManager.isExpanding(this)) {
				showProgressIndicator();
			}
		}

		// Assume we want to control stream volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Record the original display rotation
		Display display = ((WindowManager) getSystemService (Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) displayRotation = display.getRotation();

		// -1 asks for the toolbar theme's default colors; onToolbarSwatchReady applies the real
		// text color later.
		applyThemeColors(-1);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Expand?
		if (playlistExpandable) {
			AdHelper.refresh();
			// Back from a stop in which onStop asked the manager to save the playlist. An EXPANDED
			// status triggers a re-expansion, and SAVED reloads the file if it is no more than one
			// day old; any other status keeps the current playlist.
			PlaylistStatus playlistStatus = Audio176951_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				long maxAge = 86400000;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// The bind intent carries the START action and player type 0. bindRequested is set first
		// so a repeated onStart cannot bind again before onServiceConnected arrives.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent svc = new Intent("com.mivorio.dev627090.app651573.audio.action.START", null, this, AudioService.class);
			svc.putExtra("com.mivorio.dev627090.app651573.extra.PLAYER_TYPE", 0);
			bindService(svc, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// A refused bind leaves cacheBound false, so the next onStart tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when absent, and onStop unregisters and
		// nulls it. This keeps every registration paired with one start/stop cycle.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app651573.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev627090.app651573.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev627090.app651573.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev627090.app651573.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev627090.app651573.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) this.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app651573.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev627090.app651573.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) Audio176951.this.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app651573.Audio176951.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev627090.app651573.Audio176951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev627090.app651573.Audio176951.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev627090.app651573.Audio176951.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev627090.app651573.Audio176951.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) Audio176951.this.registerReceiver(playlistReceiver, filter);
		}

		// Syncs the player bar if the service is already connected; otherwise onServiceConnected
		// does it.
		updateSeekBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stores the scroll position and player state each time the activity leaves the
		// foreground, so refreshPlaylistView can scroll back later.
		savePlaylistPosition();

		configChanging = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Hands the playlist to the manager for saving unless it is already saving or expanding,
		// so onRestart has a file to reload.
		if (playlistExpandable && !Audio176951_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		// The sync task reads the audio and cache services through this activity, so it is
		// cancelled before they are unbound.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Clearing bindRequested as well lets the next onStart bind again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			this.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			this.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			this.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// With these references dropped, progressUpdater stops rescheduling itself, and after a
		// restart updateSeekBar looks the views up again and refreshes the title from the service.
		titleView = null;
		seekBar = null;

		// Also clears progressActive, so a spinner is not carried into the next menu creation.
		hideProgressIndicator();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int bodyColor, int textColor) {
		// -1 means there is no swatch body color: the bar background is left alone and only the
		// foreground colors are reapplied.
		if (bodyColor != -1) {
			toolbarColor = bodyColor;

			LinearLayout musicPlayer = (LinearLayout) findViewById(R.id.music_controls);
			if (musicPlayer != null) {
				musicPlayer.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When enabled, the share item is pinned to the action bar with its own icon; otherwise it
		// is removed from the menu.
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists. Keeping a reference lets
		// showProgressIndicator swap in a spinner, and a spinner asked for before the menu existed
		// (progressActive) appears now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive) {
				showProgressIndicator();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the shuffle submenu entry that matches the persisted mode; any mode other than
		// SEQUENTIAL checks "on".
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.PlaylistMode mode = getShuffleMode();
				MenuItem modeItem = null;
				if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
					modeItem = subMenu.findItem(R.id.shuffle_mode_off);
				}
				else {
					modeItem = subMenu.findItem(R.id.shuffle_mode_on);
				}
				if (modeItem != null) modeItem.setChecked(true);
			}
		}

		// Checks the repeat submenu entry that matches the persisted mode, with "off" for any
		// other value.
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				MenuItem modeItem = null;
				switch (mode) {
					case OFF:
						modeItem = subMenu.findItem(R.id.repeat_mode_off);
						break;

					case ONE_TRACK:
						modeItem = subMenu.findItem(R.id.repeat_mode_single);
						break;

					case ALL_TRACKS:
						modeItem = subMenu.findItem(R.id.repeat_mode_all);
						break;

					default:
						modeItem = subMenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if (modeItem != null) modeItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		Intent svc2;

		switch (item.getItemId()) {
			// Stop needs a bound service. The intent uses the service's own stop action and the
			// class of the bound instance.
			case R.id.stop:
				if (audioService != null) {
					svc2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(svc2);
				}
				consumed = true;
				break;

			// Saves the scroll position, then asks the manager to re-expand; the result comes back
			// as PLAYLIST_EXPANDED.
			case R.id.refresh:
				savePlaylistPosition();
				expandPlaylist();
				consumed = true;
				break;

			case R.id.share:
				{
					// With a service track, the text is listening_to(now playing text) followed by
					// the item's uri when shareable; with no usable title the uri alone is used.
					// Without a service track, this playlist's current item is described, and if
					// all of that is empty the app name is used. For example, now playing "Song"
					// with a shareable uri U gives listening_to("Song") + " " + U.
					String shareText = "";
					if (audioService != null && audioService.hasTrack()) {
						String trackTitle = audioService.getNowPlayingText();
						if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
							shareText = getString(R.string.listening_to, trackTitle);
						}

						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null && currentItem.hasShareableUri()) {
							if (shareText.length() > 0) shareText += " ";
							shareText += currentItem.uri;
						}
					}
					else {
						if (playlist != null && playlist.getCurrentIndex() != -1) {
							shareText = buildListeningText(playlist.getCurrentItem());
						}
					}

					if (shareText.length() == 0) {
						shareText = getString(R.string.listening_to, AppColors.getAppName(this, defaultNameResId));
					}
					Intent share = new Intent(android.content.Intent.ACTION_SEND);
					share.setType("text/plain");
					share.putExtra(Intent.EXTRA_TEXT, shareText);
					startActivity(share);
				}
				consumed = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;

			// Each repeat choice needs a playlist; without one, the item is left to the
			// superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
		}

		return consumed || super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
		// Each entry carries the row index as its item id and the action as its group id, and
		// onContextItemSelected reads both back. Invalid rows get no menu entries.
		if (playlist == null || !playlist.isValidIndex(itemIndex)) {
			return;
		}
		AudioItem audioItem = playlist.getItem(itemIndex);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(MENU_GROUP_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry is offered only on devices with a phone radio.
		if (ringtoneMenuEnabled && hasCellularRadio()) {
			menu.add(MENU_GROUP_SET_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, itemIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(MENU_GROUP_SET_ALARM_SOUND, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(MENU_GROUP_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
		}
		// MENU_GROUP_DOWNLOAD downloads and then plays, and MENU_GROUP_STREAM_NOW only downloads,
		// matching their labels.
		if (audioItem != null && audioItem.isDownloadable()) {
			menu.add(MENU_GROUP_DOWNLOAD, itemIndex, 0, R.string.audio_context_menu_download_and_play);
			menu.add(MENU_GROUP_STREAM_NOW, itemIndex, 0, R.string.audio_context_menu_download);
			menu.add(MENU_GROUP_CANCEL_DOWNLOAD, itemIndex, 0, R.string.audio_context_menu_cancel_download);
			menu.add(MENU_GROUP_DELETE_TRACK, itemIndex, 0, R.string.audio_context_menu_delete_download);
		}
		menu.add(MENU_GROUP_PLAY_TRACK, itemIndex, 0, R.string.audio_context_menu_play);
		// Streaming is offered for any item that is not bundled as an asset.
		if (audioItem != null && !audioItem.isAsset()) {
			menu.add(MENU_GROUP_STREAM_TRACK, itemIndex, 0, R.string.audio_context_menu_stream);
		}
		menu.add(MENU_GROUP_PAUSE_TRACK, itemIndex, 0, R.string.audio_context_menu_pause);
		menu.add(MENU_GROUP_STOP_TRACK, itemIndex, 0, R.string.audio_context_menu_stop);
		menu.add(MENU_GROUP_RESET_TRACK, itemIndex, 0, R.string.audio_context_menu_reset_position);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean consumed = false;
		int index = item.getItemId();
		// Only entries whose item id is a row index are handled here; an id of -1 goes to the
		// superclass.
		if (index != -1) {
			switch(item.getGroupId()) {
				// Setting a sound needs two grants. Write access to system settings (checked on
				// API 23 and above) comes first, and then storage permission inside
				// applySoundWithPermission. A missing grant parks the request until the user
				// answers.
				case MENU_GROUP_SET_RINGTONE:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							applySoundWithPermission(PERMISSION_SET_RINGTONE, index);
						}
						else {
							requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, index);
						}
					}
					consumed = true;
					break;

				case MENU_GROUP_SET_NOTIFICATION_SOUND:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							applySoundWithPermission(PERMISSION_SET_NOTIFICATION_SOUND, index);
						}
						else {
							requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION_SOUND, index);
						}
					}
					consumed = true;
					break;

				case MENU_GROUP_SET_ALARM_SOUND:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							applySoundWithPermission(PERMISSION_SET_ALARM_SOUND, index);
						}
						else {
							requestWriteSettingsPermission(PERMISSION_SET_ALARM_SOUND, index);
						}
					}
					consumed = true;
					break;

				// Shares a description of the selected row built by buildListeningText. A missing
				// playlist or row shows an error toast instead.
				case MENU_GROUP_SHARE:
					if (shareMenuEnabled) {
						Intent share = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String text = buildListeningText(audioItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppColors.getAppName(this, defaultNameResId));
								}
								share = new Intent(android.content.Intent.ACTION_SEND);
								share.setType("text/plain");
								share.putExtra(Intent.EXTRA_TEXT, text);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (share != null) {
							startActivity(share);
						}
					}
					consumed = true;
					break;

				case MENU_GROUP_DOWNLOAD:
					{
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								if (audioItem.isDownloadable()) {
									if (cacheService != null) {
										// The third argument matches the AUTOPLAY extra of the
										// fallback intent below. Without a bound cache service, a
										// DOWNLOAD start intent reaches the service instead.
										cacheService.downloadAudio(audioItem.uri, false, true);
									}
									else {
										Intent intent = new Intent("com.mivorio.dev627090.app651573.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev627090.app651573.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.mivorio.dev627090.app651573.extra.AUTOPLAY", true);
										startService(intent);
									}
								}
							}
						}
						consumed = true;
					}
					break;

				case MENU_GROUP_STREAM_NOW:
					{
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								if (audioItem.isDownloadable()) {
									if (cacheService != null) {
										cacheService.downloadAudio(audioItem.uri, false, false);
									}
									else {
										Intent intent = new Intent("com.mivorio.dev627090.app651573.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev627090.app651573.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.mivorio.dev627090.app651573.extra.AUTOPLAY", false);
										startService(intent);
									}
								}
							}
						}
						consumed = true;
					}
					break;

				// Cancelling needs the bound cache service; there is no start-intent fallback.
				case MENU_GROUP_CANCEL_DOWNLOAD:
					{
						if (playlist != null && cacheService != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								cacheService.cancelDownload(audioItem.uri);
							}
						}
						consumed = true;
					}
					break;

				case MENU_GROUP_PLAY_TRACK:
					// The play and stream entries both go through playTrackAt.
					playTrackAt(index);
					consumed = true;
					break;

				case MENU_GROUP_STREAM_TRACK:
					playTrackAt(index);
					consumed = true;
					break;

				case MENU_GROUP_PAUSE_TRACK:
					// Pause and stop act only when the service is playing this playlist and the
					// row is its current track. The retry count and auto-resume are cleared first.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						Intent svc2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(svc2);
					}
					consumed = true;
					break;

				case MENU_GROUP_STOP_TRACK:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						Intent svc2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(svc2);
					}
					consumed = true;
					break;

				case MENU_GROUP_RESET_TRACK:
					// Resets the saved position to 0. For the service's current track this also
					// seeks the player; for other rows only the cache record changes. The list
					// redraws when anything changed.
					if (audioService != null && playlist != null) {
						boolean refresh = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(index), 0);
							}
							refresh = true;
						}
						else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
							refresh = true;
						}
						if (refresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					consumed = true;
					break;

				case MENU_GROUP_TRACK_INFO:
					// Stores the item and opens the progress dialog; onPrepareDialog then starts
					// the right loader for pendingTrack.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingTrack = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					consumed = true;
					break;

				case MENU_GROUP_DELETE_TRACK:
					// Deletes the cached download, either through the bound service or with a
					// DELETE start intent.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteAudio(audioItem.uri);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev627090.app651573.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev627090.app651573.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					consumed = true;
					break;

				default:
					consumed = super.onContextItemSelected(item);
					break;
			}
		}
		else {
			consumed = super.onContextItemSelected(item);
		}
		return consumed;
	}

	@Override
	public void onItemClick(int index) {
		// Negative indexes, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (index >= 0) {
			playTrackAt(index);
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			// Play hands this playlist to the service and starts at its current index, or at 0
			// when there is no playlist. Without a bound service the tap does nothing.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					svc.putExtra("com.mivorio.dev627090.app651573.extra.TRACK_INDEX", index);
					svc.putExtra("com.mivorio.dev627090.app651573.extra.PLAYER_TYPE", 0);
					startService(svc);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent svc2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(svc2);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent svc2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(svc2);
				}
			}
			else if (id == R.id.prev) {

				// When the service plays this playlist, prev and next are sent to it. Otherwise
				// they only move this playlist's current index and redraw the list, without
				// starting playback.
				if (isPlayingThisPlaylist()) {
					Intent svc = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(svc);
				}
				else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent svc = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(svc);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Flips shuffle and toasts the new state.
				Playlist.PlaylistMode newMode = getShuffleMode();
				if (newMode == Playlist.PlaylistMode.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and toasts each step.
				Playlist.RepeatMode newMode = getRepeatMode();
				switch (newMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	// Broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Computes iconColor and tintColor, then paints the player bar. A textColor of -1 means the
	 * toolbar theme's text color is used, or the previous iconColor when the theme attribute
	 * resolves to 0. tintColor is the theme's secondary text color derived from iconColor, or
	 * iconColor itself without a theme. Play, pause, prev, next and the three labels use
	 * iconColor; the shuffle and repeat indicators use tintColor.
	 */
	private void applyThemeColors(int textColor) {
		// textColor == -1 for default

		// Set icon color
		if (textColor == -1) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		}
		else {
			iconColor = textColor;
		}

		// Set tint color
		tintColor = iconColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), iconColor);
		}

		// Apply to subviews
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView label = (TextView)findViewById(R.id.track_title);
		if (label != null) {
			label.setTextColor(iconColor);
		}

		label = (TextView)findViewById(R.id.time_current);
		if (label != null) {
			label.setTextColor(iconColor);
		}

		ImageView prevImage = (ImageView)findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImage = (ImageView)findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView indicatorImage = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicatorImage != null) {
			indicatorImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		indicatorImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorImage != null) {
			indicatorImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		label = (TextView)findViewById(R.id.time_total);
		if (label != null) {
			label.setTextColor(iconColor);
		}
	}

	/**
	 * Builds listening_to text from the title, an optional parenthesised list of album, year and
	 * bitrate, and the uri when shareable. For example, title "Song", album "A", no year and
	 * bitrate "128k" gives "Song (A, 128k)". Without a title it uses the uri alone, and a null
	 * item or one with no uri gives an empty name.
	 */
	private String buildListeningText(AudioItem audioItem) {

		String authorTitle = "";
		if (audioItem != null) {
			authorTitle = audioItem.title;
			if (authorTitle != null && authorTitle.length() > 0) {
				String album = audioItem.album;
				String year = audioItem.year;
				String bitrate = audioItem.bitrate;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				boolean hasBitrate = bitrate != null && bitrate.length() > 0;

				if (hasAlbum || hasYear || hasBitrate) {
					authorTitle += " (";
					if (hasAlbum) {
						authorTitle += album;
						if (hasYear) {
							authorTitle += ", " + year;
						}
						if (hasBitrate) {
							authorTitle += ", " + bitrate;
						}
					} else if (hasYear) {
						authorTitle += year;
						if (hasBitrate) {
							authorTitle += ", " + bitrate;
						}
					} else if (hasBitrate) {
						authorTitle += bitrate;
					}
					authorTitle += ")";
				}

				if (audioItem.hasShareableUri()) {
					if (authorTitle.length() > 0) authorTitle += " ";
					authorTitle += audioItem.uri;
				}
			}
			else {
				authorTitle = audioItem.uri != null && audioItem.uri.length() > 0 ? audioItem.uri : "";
			}
		}

		return getString(R.string.listening_to, authorTitle);
	}

	/**
	 * True when the bound service holds a playlist that isSamePlaylist matches with this one.
	 * Controls, the seek bar and the service receiver all rely on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// There is no runtime check for writing system settings before API 23, so access counts as
		// granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * A device counts as having a radio when TelephonyManager is unavailable.
	 */
	private boolean hasCellularRadio() {
		boolean hasCellRadio = true;
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int type = telephonyManager.getPhoneType();
			hasCellRadio = type != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasCellRadio;
	}

	/**
	 * True only with the cache service bound and a non-empty uri whose cache file exists on disk.
	 */
	private boolean isCachedFilePresent(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Parks the request, then explains why and, on OK, opens the system write-settings screen for
	 * this package. onActivityResult resumes the request; declining or cancelling the dialog drops
	 * it.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemId) {
		pendingRequestCode = requestCode;
		pendingItemId = itemId;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev627090.app651573"));
						startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingItemId = -1;
						break;

					default:
						pendingRequestCode = -1;
						pendingItemId = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		});
	}

	/**
	 * The storage step of setting a sound. If storage permission is missing, it asks under the
	 * sound's request code, first through a rationale dialog when the system says one is due. If
	 * it is granted, the sound is set at once and the parked request is cleared.
	 */
	private void applySoundWithPermission(int requestCode, int itemId) {
		pendingRequestCode = requestCode;
		pendingItemId = itemId;

		// Writing the sound file needs storage permission.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio176951.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;

							default:
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				});
			}
			else {
				// No explanation needed, we can request permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			switch (requestCode) {
				case PERMISSION_SET_RINGTONE:
					setRingtoneFromItem(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_SET_NOTIFICATION_SOUND:
					setRingtoneFromItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_SET_ALARM_SOUND:
					setRingtoneFromItem(itemId, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}

	// Handle permission requesting
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the three sound types. The parked row is applied only when the
		// first grant result is GRANTED, and both parked values are cleared whatever the outcome.
		switch (requestCode) {
			case PERMISSION_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case PERMISSION_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case PERMISSION_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: access is checked again, and the parked request
		// continues with the storage step or is dropped.
		if (requestCode == PERMISSION_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemId != -1) {
					applySoundWithPermission(pendingRequestCode, pendingItemId);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Needs mounted external storage ("mounted" is the value of Environment.MEDIA_MOUNTED), a
	 * valid row and an item that is not a live stream; ringtones also need a phone radio. The work
	 * goes to SetRingtoneService with the item, the playlist folder and the RingtoneManager type,
	 * and each refusal shows a toast.
	 */
	private void setRingtoneFromItem(int itemId, int ringtoneType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(itemId)) audioItem = playlist.getItem(itemId);

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev627090.app651573.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev627090.app651573.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev627090.app651573.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the ringtone, notification and alarm types; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener onCancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Dialog dialog = builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(onCancel)
				.create();
		dialog.show();
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards.
	 * The template carrying id, modes and owner goes through the manager's static holder, because
	 * only resource ids are put in the intent. The result comes back as PLAYLIST_EXPANDED or
	 * ERROR, and the spinner shows until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev627090.app651573.Audio176951.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio176951_PlaylistManager.class);
		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
		expander.id = "Audio176951/playlist_651573_627090_176951";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.playlistMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();

		// Passing playlist object via singleton
		Audio176951_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILES_RES_ID", R.array.Audio176951_track_files);
		intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio176951_track_titles);
		intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio176951_track_descriptions);
		intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio176951_track_types);
		intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", "Audio176951_playlist.json");
		intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showProgressIndicator();
	}

	/**
	 * Asks the manager to read the saved playlist file if it is no older than maxAge ms.
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED follows, and the latter starts an expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev627090.app651573.Audio176951.PlaylistManager.action.LOAD", null, this, Audio176951_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", "Audio176951_playlist.json");
		intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Creates the adapter once and afterwards only swaps in the new playlist. It then scrolls to
	 * the listIndex saved by savePlaylistPosition, or to 0 when none is stored.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio176951));
			}
			else {
				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null) adapter.setPlaylist(playlist);
			}

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) layoutManager.scrollToPosition(index);
			}

			if (needsRefresh && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
				needsRefresh = false;
			}
		}
	}

	/**
	 * Moves this playlist's current index to index. If the adapter has an item there and the
	 * service is bound, it hands over the playlist and sends the play action with that index. An
	 * index the adapter cannot resolve plays nothing.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);
			Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			svc.putExtra("com.mivorio.dev627090.app651573.extra.TRACK_INDEX", index);
			startService(svc);

			titleView = null;				// Force player bar to update the title
			// If the connection was lost, this binds again with the same play intent; otherwise it
			// refreshes the bar at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(svc, audioConnection, BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Re-syncs the player bar with the service. When the service plays this playlist, the bar is
	 * enabled and filled with the duration, position and title (a -1 position shows as 0:00), a
	 * drag listener is installed and play/pause is toggled. Otherwise the bar is disabled.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					pos = audioService.getDuration();
					if (pos != -1)
						setTotalTimeText(TimeFormatter.format(pos));
					else
						setTotalTimeText("0:00");

					// Start the progress updater
					if (audioService.isPlaying()) {
						// The updater reposts itself every 1000 ms while the service is playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only on this playlist. The setProgress calls
						// from this class arrive with fromUser false and are ignored here.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});

				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * The text is kept in statusText even when the label is missing, so it can still be saved and
	 * restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(time);
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(time);
	}

	/**
	 * Reads the persisted repeat mode, OFF by default. valueOf throws for a stored name that is
	 * not a RepeatMode constant. The playlist and service fallbacks are used only when the
	 * preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = this.getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Applies the mode to the service and this playlist, updates the indicator, persists the mode
	 * synchronously with commit, and toasts a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		// Persist the setting to shared preferences
		SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Only ONE_TRACK uses its own icon. ONE_TRACK and ALL_TRACKS end up with iconColor, while OFF
	 * and unknown modes use the dimmer tintColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Reads the persisted shuffle mode, SEQUENTIAL by default. The playlist and service fallbacks
	 * are used only when the preferences object is null.
	 */
	private Playlist.PlaylistMode getShuffleMode() {
		Playlist.PlaylistMode mode = null;

		// Retrieve setting from shared preferences
		SharedPreferences prefs = this.getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.PlaylistMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playlistMode;
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Sets the mode on this playlist and on the service's playlist, shuffling each one when
	 * turning shuffle on. The service playlist is not reshuffled when it already has this
	 * playlist's order. It then updates the indicator, persists the mode and toasts the message.
	 */
	private void setShuffleMode(Playlist.PlaylistMode mode, String message) {

		if (playlist != null) {
			playlist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				// Reshuffle the service playlist unless it is identical to ours.
				if ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Persist the setting to shared preferences
		SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE keeps the current image and only switches to iconColor.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Swaps the refresh item for an indeterminate progress view. Before the menu exists it records
	 * progressActive instead, so onCreateOptionsMenu can show the spinner later.
	 */
	private void showProgressIndicator() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressActive = false;
		} else {
			progressActive = true;
		}
	}

	private void hideProgressIndicator() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressActive = false;
	}

	/**
	 * Stores the first fully visible row (0 when there is none) as listIndex, plus the playlist's
	 * player state and current track, in this activity's own preferences.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) pos = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", pos);
					if (playlist != null) {
						ed.putString("playerState", playlist.playerState.name());
						int index = playlist.getCurrentIndex();
						ed.putInt("currentTrack", index);
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * Shows pause while this playlist is playing and play otherwise; playback of another playlist
	 * counts as not playing.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Hands the playlist to the manager through its static holder and asks it to write the
	 * playlist file.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.mivorio.dev627090.app651573.Audio176951.PlaylistManager.action.SAVE", null, this, Audio176951_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", "Audio176951_playlist.json");

		// Passing playlist object via singleton
		Audio176951_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands a freshly loaded playlist to the audio service, carrying the playing track across.
	private void attachPlaylistToService(Playlist newPlaylist) {
		// When the service already has a playlist that is not equal to the activity's and that
		// isSamePlaylist matches the new one, the playing position is carried over. The service's
		// current index is kept if it still points at the service's current item; otherwise the
		// new playlist is searched by item, then by uri. A different playlist in the service makes
		// this method return without handing anything over.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				if (!currentPlaylist.isEqualTo(playlist)) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						// Find where the other playlist is playing
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							index = newPlaylist.indexOf(audioItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(audioItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's playback state before the service
				// adopts it.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Runs once per cache-service connection to reconcile cache records with this playlist. owner
	 * must be set before execute. The result is a Boolean telling onPostExecute whether the list
	 * needs redrawing.
	 */
	final class CacheStateSyncTask extends AsyncTask {
		Audio176951 owner;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean updated = (Boolean) result;
			// A cancelled task, for example after onStop, leaves the list alone.
			if (!isCancelled()) {
				if (updated && owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {

			// Reconciles cache records with the playlist off the UI thread. A record still marked
			// cached is cleared unless caching is enabled and the cached file exists on disk, so
			// with caching off every cached flag is cleared.
			boolean updated = false;
			if (owner.playlist != null && owner.cacheService != null) {
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				// With the audio service bound, playback states are reconciled too. A QUEUED item
				// is downloaded when auto download is on. Stale PLAYING or STREAMING marks on rows
				// the service is not playing become STOPPED, and the service's current item here
				// gets STREAMING, PLAYING or PAUSED from the service.
				if (owner.audioService != null) {
					boolean playingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem thisAudioItem = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = owner.playlist.size();
					// isCancelled is checked for each item, so onStop can end a long pass early.
					for (int index = 0; index < itemCount && !isCancelled(); index++) {
						AudioItem item = owner.playlist.getItem(index);
						if (item != null) {
							String url = item.uri;
							boolean playingThis = item.isSameAs(thisAudioItem);
							if (owner.cacheService.contains(url)) {
								CacheItem cacheItem = owner.cacheService.getItem(url);
								if (cacheItem.downloaded && !(cacheEnabled && owner.isCachedFilePresent(url))) {
									owner.cacheService.setDownloaded(url, false);
									updated = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads start only with auto download on, and only
								// for cacheable items that are not live streams.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()) {
										owner.cacheService.downloadAudio(item.uri, false, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !playingThis)) {
									owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}

							if (playingThisPlaylist && playingThis) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										updated = true;
									}
									else {
										owner.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										updated = true;
									}
								}
								else if (owner.audioService.isPaused()) {
									owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else {
					// Without the audio service, only the downloaded flags are reconciled.
					int itemCount = owner.playlist.size();
					for (int index = 0; index < itemCount && !isCancelled(); index++) {
						AudioItem item = owner.playlist.getItem(index);
						if (item != null) {
							String url = item.uri;
							if (owner.cacheService.contains(url) && owner.cacheService.getItem(url).downloaded
									&& !(cacheEnabled && owner.isCachedFilePresent(url))) {
								owner.cacheService.setDownloaded(url, false);
								updated = true;
							}
						}
					}
				}
			}
			else {
				if (owner.playlist != null) {
					AudioCacheService cacheService = owner.cacheService;
				}
			}
			// Boxed so that onPostExecute can unbox it from the Object result.
			return new Boolean(updated);
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev627090.app651573.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev627090.app651573.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// A loaded playlist replaces this one, keeps the persisted shuffle and repeat modes,
			// is offered to the service, is shown, and is written back to the file.
			if ("com.mivorio.dev627090.app651573.Audio176951.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Playlist was loaded.
				boolean serviceIsPlaying = false;
				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					// Computed before the swap: true when the service has no playlist or holds one
					// matching the old playlist. In that case the service switches to the new one
					// below.
					serviceIsPlaying = audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(playlist);
				}

				// Restore shuffle and repeat mode
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.PlaylistMode oldShuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio176951_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.playlistMode = oldShuffleMode;

					attachPlaylistToService(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Always update the saved file
					savePlaylistFile();

					if (serviceIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updateSeekBar();

					// Paused playback of this playlist restarts the blinking of the time label.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null) blinkController.start();
					}
				}
			}
			else if ("com.mivorio.dev627090.app651573.Audio176951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved file, the playlist is rebuilt from the resources.
				expandPlaylist();
			}
			else if ("com.mivorio.dev627090.app651573.Audio176951.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// This is the same handover as PLAYLIST_LOADED, without saving or re-syncing the
				// seek bar. The spinner is hidden whether or not a playlist arrived.
				boolean serviceIsPlaying = false;
				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					serviceIsPlaying = audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(playlist);
				}

				// Restore shuffle and repeat mode
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.PlaylistMode oldShuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio176951_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.playlistMode = oldShuffleMode;

					attachPlaylistToService(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (serviceIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				hideProgressIndicator();
			}
			else if ("com.mivorio.dev627090.app651573.Audio176951.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if ("com.mivorio.dev627090.app651573.Audio176951.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING needs work here: it ends the spinner shown by
				// expandPlaylist. The status extra must name a PlaylistStatus constant.
				String statusName = intent.getStringExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideProgressIndicator();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) return;		// Ignore events on other playlists.

			if ("com.mivorio.dev627090.app651573.broadcast.STATE_CHANGED".equals(action)) {

				// The state extra must name an AudioService.PlaybackState constant. valueOf throws
				// IllegalArgumentException for another name and NullPointerException when the
				// extra is missing.
				String stateString = intent.getStringExtra("com.mivorio.dev627090.app651573.extra.STATE");
				intent.getIntExtra("com.mivorio.dev627090.app651573.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// Preparing resets the bar to 0:00, shows pause, stops the blinking with the
					// label visible, and takes the title from the service.
					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);
						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// Paused shows play and starts blinking the current time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;

					// Stopped resets the bar and buttons and blanks the title unless it already
					// shows no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}
				// Each state change redraws the list, so rows are bound again against the new
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();

			}
			else if ("com.mivorio.dev627090.app651573.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {
					// A missing position extra counts as 0.
					int seekPos = intent.getIntExtra("com.mivorio.dev627090.app651573.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			}
			else if ("com.mivorio.dev627090.app651573.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String nowPlayingText = intent.getStringExtra("com.mivorio.dev627090.app651573.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the service is stopped, real text is blanked
				// unless the title already shows no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev627090.app651573.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev627090.app651573.broadcast.ERROR".equals(action)) {

				// Status message
				String errorMessage = intent.getStringExtra("com.mivorio.dev627090.app651573.extra.ERROR_MESSAGE");
				// An error message replaces the title; a missing message leaves it unchanged.
				if (errorMessage != null) setTrackTitle(errorMessage);
			}
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is a ServiceBinder whose serviceRef gives the service instance.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			// A service that is already paused starts the blinking of the time label.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null) blinkController.start();
			}

			// A service without tracks adopts this playlist. If it holds the same playlist, the
			// activity switches to the service's instance and rebinds the adapter, so both share
			// one current index and order. A different playlist in the service is left alone.
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}
				else {
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(audioServicePlaylist);
					}
				}

				if (needsRefresh) {
					playTrackAt(0);
					needsRefresh = false;
				}
			}

			// The indicators follow the persisted modes once the service is known.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Queues FILENAME with the cache service, then starts a new sync task owned by this
			// activity.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			cacheService.queueFile(FILENAME);
			cacheSyncTask = new CacheStateSyncTask();
			cacheSyncTask.owner = Audio176951.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheObserver = null;
		}
	};

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The keys mirror those read in onCreate. The scroll offset is taken from the live dialog
		// only while it is showing; otherwise onCreate reads its default of 0.
		if (pendingTrack != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		savedInstanceState.putString("ArtworkUrl", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoGenre", trackGenre);
		savedInstanceState.putString("TrackInfoComment", trackComment);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			// The managed-dialog mechanism builds this once per id. Its view is kept in
			// trackInfoView for onPrepareDialog to fill, and OK and cancel both clear
			// showingTrackInfo.
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			case DIALOG_GETTING_TRACK_INFO: {

				String message = getString(R.string.getting_track_info);
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(message);
				progressDialog.setIndeterminate(true);
				// When a loader is running, cancelling cancels it, forgets the pending track and
				// removes the dialog, so the next request builds a new one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (Audio176951.this.trackInfoLoader != null) {
							Audio176951.this.trackInfoLoader.cancel(true);
							Audio176951.this.trackInfoLoader = null;
							pendingTrack = null;
							Audio176951.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Each field shows its heading, divider and text only when non-empty; the title
				// falls back to track_has_no_title.
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (textView != null) {
							if (trackTitle != null && trackTitle.length() > 0) {
								textView.setText(trackTitle);
							} else {
								textView.setText(getString(R.string.track_has_no_title));
							}
						}

						View headingView = trackInfoView.findViewById(R.id.artist_heading);
						View lineView = trackInfoView.findViewById(R.id.artist_line);
						textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackArtist != null && trackArtist.length() > 0) {
							if (headingView != null) headingView.setVisibility(View.VISIBLE);
							if (lineView != null) lineView.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackArtist);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (headingView != null) headingView.setVisibility(View.GONE);
							if (lineView != null) lineView.setVisibility(View.GONE);
							if (textView != null) textView.setVisibility(View.GONE);
						}

						headingView = trackInfoView.findViewById(R.id.album_heading);
						lineView = trackInfoView.findViewById(R.id.album_line);
						textView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackAlbum != null && trackAlbum.length() > 0) {
							if (headingView != null) headingView.setVisibility(View.VISIBLE);
							if (lineView != null) lineView.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (headingView != null) headingView.setVisibility(View.GONE);
							if (lineView != null) lineView.setVisibility(View.GONE);
							if (textView != null) textView.setVisibility(View.GONE);
						}

						headingView = trackInfoView.findViewById(R.id.year_heading);
						// The year row is reused to show the genre, with its heading relabelled.
						if (headingView instanceof TextView) ((TextView) headingView).setText(R.string.track_info_genre);
						lineView = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackGenre != null && trackGenre.length() > 0) {
							if (headingView != null) headingView.setVisibility(View.VISIBLE);
							if (lineView != null) lineView.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackGenre);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (headingView != null) headingView.setVisibility(View.GONE);
							if (lineView != null) lineView.setVisibility(View.GONE);
							if (textView != null) textView.setVisibility(View.GONE);
						}

						headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
						lineView = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						// The shoutcast row shows trackComment, which showTrackInfo fills with
						// stream status, listener counts and bitrate.
						if (trackComment != null && trackComment.length() > 0) {
							if (headingView != null) headingView.setVisibility(View.VISIBLE);
							if (lineView != null) lineView.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackComment);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (headingView != null) headingView.setVisibility(View.GONE);
							if (lineView != null) lineView.setVisibility(View.GONE);
							if (textView != null) textView.setVisibility(View.GONE);
						}

						headingView = trackInfoView.findViewById(R.id.description_heading);
						lineView = trackInfoView.findViewById(R.id.description_line);
						textView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackDescription != null && trackDescription.length() > 0) {
							if (headingView != null) headingView.setVisibility(View.VISIBLE);
							if (lineView != null) lineView.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackDescription);
								textView.setVisibility(View.VISIBLE);

								final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollview != null) {
									// Restoring the scroll is posted, so it runs after the new
									// text has been laid out.
									scrollview.post(new Runnable() {
										@Override
										public void run() {
											scrollview.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (headingView != null) headingView.setVisibility(View.GONE);
							if (lineView != null) lineView.setVisibility(View.GONE);
							if (textView != null) textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			// Starts a loader for pendingTrack each time the progress dialog is prepared. Live
			// streams get StreamInfoTask unless their uri matches lastBadHtml, in which case empty
			// stream info is shown directly. Assets get AssetMetadataTask, and other items get
			// MetadataTask on the uri; an absent item posts Audio176951ErrorTask.
			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem item = pendingTrack;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							pendingTrack = item;
							StreamInfoTask task = new StreamInfoTask(new Audio176951ArtworkListener(this, item));
							trackInfoLoader = task;
							task.execute(new String[]{item.uri});
						}
						else {
							showTrackInfo(item, TrackInfo2.empty());
						}
					}
					else {
						pendingTrack = item;
						if (item.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(new Audio176951TrackInfoListener(this, item));
							trackInfoLoader = task;
							try {
								String assetName = item.uri;
								String folder = this.playlist != null ? this.playlist.folder : null;
								// For example, folder "audio" and uri "a.mp3" open "audio/a.mp3";
								// a null or empty folder opens the uri as it is.
								String path = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							}
							catch (IOException e) {
								e.printStackTrace();
								trackInfoLoader = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new Audio176951ItemInfoTask(this, item));
								}
							}
						}
						else {
							MetadataTask task = new MetadataTask(new Audio176951TrackInfoListener(this, item));
							trackInfoLoader = task;
							task.execute(new String[]{item.uri});
						}
					}
				}
				else if (handler != null) {
					handler.post(new Audio176951ErrorTask(this));
				}
				break;
			}
		}

	}

	/**
	 * Forgets the loader and the pending item without touching any dialog.
	 */
	static void cancelTrackInfoRequest(Audio176951 owner) {
		owner.trackInfoLoader = null;
		owner.pendingTrack = null;
	}

	/**
	 * Resets the info dialog's scroll, so new info starts at the top.
	 */
	static void updateTrackInfo(Audio176951 owner) {
		owner.trackInfoScrollY = 0;
	}

	static void refreshTrackInfoDialog(Audio176951 owner) {
		// The dialog's views are filled from the track fields in onPrepareDialog.
	}

	/**
	 * False for null and for the uri stored in lastBadHtml; true otherwise.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Can be called from loader callbacks. It clears the request, then on the handler's thread
	 * removes the progress dialog, fills the fields and shows DIALOG_TRACK_INFO. Stream info puts
	 * the song title two line breaks below the item title and builds a comment from online status,
	 * listeners and bitrate. Null, or the TrackInfo2.empty() instance compared by identity, gives
	 * only the item title.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		trackInfoLoader = null;
		pendingTrack = null;
		if (handler != null) {

			handler.post(new Runnable() {
				@Override
				public void run() {

					removeDialog(DIALOG_GETTING_TRACK_INFO);

					if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
						String br = System.getProperty("line.separator");
						if (trackInfo.getSongTitle().length() > 0) {
							trackTitle = item.title + br + br + trackInfo.getSongTitle();
						}
						else {
							trackTitle = item.title;
						}

						String online = trackInfo.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);

						trackComment = online + br;
						trackComment += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + br;
						trackComment += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + br;
						trackComment += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + br;
						trackComment += getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					else {
						trackTitle = item.title;
						trackComment = "";
					}
					trackArtist = "";
					trackAlbum = "";
					trackGenre = "";
					trackDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio176951.this.showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The preferences file for the shuffle and repeat modes, separate from the getPreferences file
	 * that holds the list position.
	 */
	private static final String AUDIO_PREFS_NAME = "com.mivorio.dev627090.app651573.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Ids for the showDialog/onCreateDialog/onPrepareDialog mechanism.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu group ids. onContextItemSelected switches on these, while each item id carries
	 * the row index.
	 */
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;

	private static final int MENU_GROUP_TRACK_INFO = 6;

	private static final int MENU_GROUP_DOWNLOAD = 11;
	private static final int MENU_GROUP_STREAM_NOW = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY_TRACK = 14;
	private static final int MENU_GROUP_STREAM_TRACK = 15;
	private static final int MENU_GROUP_PAUSE_TRACK = 16;
	private static final int MENU_GROUP_STOP_TRACK = 17;
	private static final int MENU_GROUP_RESET_TRACK = 18;
	private static final int MENU_GROUP_DELETE_TRACK = 19;

	/**
	 * Codes 1 to 3 go through requestPermissions and come back in onRequestPermissionsResult. 50
	 * is the startActivityForResult code for the write-settings screen.
	 */
	private static final int PERMISSION_SET_RINGTONE = 1;
	private static final int PERMISSION_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_SET_ALARM_SOUND = 3;
	private static final int PERMISSION_WRITE_SETTINGS = 50;

	/**
	 * Queued with the cache service on each connection.
	 */
	private static final String FILENAME = "Audio176951_cache.dat";
}
