/*
 * Runs one audio screen: a track list plus a bottom bar of playback controls, with playback driven
 * by intents sent to a bound audio service. onStart binds the player and cache services and
 * registers three broadcast receivers. onStop saves the playlist, cancels the cache sync task and
 * undoes those bindings and registrations. The playlist is built straight from resource arrays or,
 * when expandable, obtained from a playlist manager service that answers by broadcast; either way
 * it is merged with the service's list and handed to the list adapter. Shuffle and repeat modes
 * persist in shared preferences, and track info is fetched behind a progress dialog (id 3) and
 * shown in a result dialog (id 2).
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

import com.mivorio.dev627090.app651573.AudioService.PlaybackState;
import com.mivorio.dev627090.app651573.CacheItem.CacheState;
import com.mivorio.dev627090.app651573.Playlist.PlaylistMode;
import com.mivorio.dev627090.app651573.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons, and as the list adapter's row-click and
 * context-menu listener, so every user action on this screen arrives through methods of this
 * class.
 */
public class Audio176961 extends MivorioActivity implements
		View.OnClickListener, AudioListAdapter.ItemClickListener,
		AudioListAdapter.TrackContextMenuListener {
	private static boolean initialized = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent named "material" can
	 * be reached from this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private int toolbarColor;
	private String statusText;
	/**
	 * Set only when the player connection reports in, and cleared in onDestroy; nearly every
	 * playback path checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Guards both bindService and unbindService for the cache connection, so onStart and onStop
	 * stay paired.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Started each time the cache service connects and cancelled in onStop; at most one reference
	 * is held at a time.
	 */
	private CacheSyncTask syncTask;
	private View trackInfoView;
	/**
	 * Vertical scroll of the description inside the track info dialog; saved across recreation and
	 * reapplied by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means a request is in flight, and it is saved to
	 * the bundle so the fetch can restart after recreation.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI that must not be fetched again as a live stream page; hasNewHtml compares against it,
	 * and it survives recreation through the saved state.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track list comes from the playlist manager service rather than straight from
	 * the resource arrays.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next connection or list refresh starts playback at track 0 and then clears
	 * the flag.
	 */
	private boolean needsRefresh;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that refresh progress was requested while no refresh menu item existed yet;
	 * onCreateOptionsMenu applies it once the item exists.
	 */
	private boolean refreshAnimating;
	/**
	 * Decides whether the refresh action stays in the options menu.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info result dialog is meant to be visible; both of its dismiss paths
	 * reset it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheStore pendingCacheHelper;

	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Lazily filled from AppColors in onCreate; -1 means not yet resolved.
	 */
	int themeIndex = -1;
	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) carried through the permission dialogs;
	 * -1 means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Track index paired with pendingPermissionRequest; both are reset to -1 together on every
	 * outcome.
	 */
	private int pendingPermissionTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Reused by showToast so that a new message replaces the text of the one on screen.
	 */
	private Toast toast = null;
	/**
	 * Tint for the main controls and time texts; applyThemeColors recomputes it from the toolbar
	 * theme or the swatch text color.
	 */
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Tint for inactive shuffle and repeat indicators; derived from accentColor as a secondary
	 * text color.
	 */
	private int defaultColor = 0xdfffffff;
	private boolean connected = false;
	/**
	 * Set while a bind request is outstanding, so onStart does not issue a second bind before the
	 * connection callback arrives.
	 */
	private boolean bindPending = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Visibility that the next blink tick applies to the current time text.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured at creation.
	 */
	private int rotation = -1;

	/**
	 * Receives the player service once bound; the binder carries a reference to the service
	 * instance rather than an IPC interface.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder serviceBinder;

			serviceBinder = (ServiceBinder) service;
			audioService = (AudioService) serviceBinder.serviceRef.get();
			connected = true;

			// Shows position and duration at once, and resumes blinking if the service was left
			// paused.
			updateSeekBar();
			if (audioService.getState() == PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist;

				servicePlaylist = audioService.getPlaylist();
				// A service with no tracks simply takes the local playlist, with retries reset and
				// auto-resume turned off.
				if (servicePlaylist == null
						|| servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);

				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// When the service already plays the same list, the activity adopts the
					// service's instance, so both sides share one object and its current index.
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					AudioListAdapter adapter;
					adapter =
						(AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A refresh requested before the service was bound is carried out here, starting
				// from the first track.
				if (needsRefresh) {
					playTrackAt(0);
					needsRefresh = false;
				}
			}
			// The indicators read the saved modes, so they reflect preferences even before any
			// playlist is loaded.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			connected = false;
		}
	};

	/**
	 * Once the cache service connects, it is told to queue the cache data file and a sync task is
	 * started to reconcile cache state with the list.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder serviceBinder;

			serviceBinder = (ServiceBinder) service;
			cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheServiceBound = true;
			cacheService.queueFile("Audio176961_cache.dat");
			syncTask = new CacheSyncTask();
			// The task reads the playlist and both services through this field, so it must be set
			// before execute.
			syncTask.activity = Audio176961.this;
			syncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			pendingCacheHelper = null;
		}
	};

	// Toggles the visibility of the current time while playback is paused
	private BlinkController blinkHelper = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// The view may be missing after onStop or before inflation; ticks then do nothing.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Flipping after applying makes successive ticks alternate between shown and
				// hidden.
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Self-rescheduling progress poll: each run updates bar and time, then reposts itself after
	 * 1000 ms only while the service is playing, so the poll ends on its own once playback stops.
	 */
	private Runnable progressRunnable =
		new Runnable() {
			@Override
			public void run() {
				if (audioService != null &&
					progressBar != null
				 ) {
					int curpos;
					curpos = audioService.getCurrentPosition();
					// A position of -1 means the service has none; the text then shows 0:00.
					if (curpos != -1) {
						progressBar.setProgress(curpos);
						setCurrentTimeText(TimeFormatter.format(curpos));
					} else {
						progressBar.setProgress(curpos);
						setCurrentTimeText("0:00");
					}
					// Reposting on the bar ties the pending callback to that view's message queue.
					if (audioService.isPlaying()) {
						progressBar.postDelayed(this, 1000);
					}
				}
			}
		}
	;

	/**
	 * Builds share text for a track. A title with details gives e.g. title "Song", artist "A", no
	 * album, duration "3:00" -> "Song (A, 3:00)", followed by a space and the URI when the item
	 * has a shareable one. A blank title falls back to the URI alone, with no details. The result
	 * is passed through the listening_to string.
	 */
	private String describeTrack(AudioItem audioItem) {
		String track;
		if (audioItem != null) {
			track = audioItem.title;
			if (track == null || track.length() == 0) {
				if (audioItem.uri != null
						&& audioItem.uri.length() > 0) {
					track = audioItem.uri;
				} else {
					track = "";
				}
			} else {
				String artist, album, duration;
				boolean hasArtist, hasAlbum, hasDuration;
				artist = audioItem.artist;
				hasArtist = artist != null && artist.length() > 0;
				album = audioItem.album;
				hasAlbum = album != null && album.length() > 0;
				duration = audioItem.duration;
				hasDuration = duration != null && duration.length() > 0;
				// The parenthesised part joins only the non-empty fields with ", ", so a lone
				// album gives "Song (Album)".
				if (hasArtist || hasAlbum || hasDuration) {
					track += " (";
					if (hasArtist) {
						track += artist;
						if (hasAlbum) {
							track += ", " + album;
						}
						if (hasDuration) {
							track += ", " + duration;
						}
					} else if (hasAlbum) {
						track += album;
						if (hasDuration) {
							track += ", " + duration;
						}
					} else if (hasDuration) {
						track += duration;
					}
					track += ")";
				}

				if (audioItem.hasShareableUri()) {
					if (track.length() > 0) {
						track += " ";
					}
					track += audioItem.uri;
				}
			}
		} else {
			track = "";
		}
		return getString(R.string.listening_to, track);
	}

	/**
	 * Fills the fields that onPrepareDialog shows in the track info dialog; stream details, when
	 * present, become a multi-line block of status, listeners, peak, maximum and bitrate.
	 */
	private void setTrackInfo(AudioItem item, TrackInfo2 info) {
		// Compared by reference against TrackInfo2.empty(), so only that exact object is treated
		// as "no info".
		if (info != null && info != TrackInfo2.empty()) {
			String separator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				// A stream's current song title follows the item title after one blank line.
				trackInfoTitle = item.title + separator + separator + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(info.streamStatus != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners)))
					.append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners)))
					.append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are cleared, so onPrepareDialog hides those sections for this
		// kind of info.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// The track info listeners call this once the fields are set, before the dialog opens
	void updateTrackViews() {
		// Zero makes the description in the dialog start at the top rather than at a restored
		// offset.
		trackInfoScrollY = 0;
	}

	// The request is over once its dialog is prepared; the views are filled in onPrepareDialog
	void prepareTrackInfoDialog() {
		// Clearing both marks the request as finished, so the progress dialog's cancel listener
		// does nothing and onSaveInstanceState stops saving the item.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * Called when a fetch completes; swaps the progress dialog for the result dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			// Posting defers the dialog work to the handler's looper, the one the activity was
			// built on, since callers may come from task callbacks.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Removing rather than dismissing makes onCreateDialog build a fresh progress
					// dialog for the next request.
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog creates dialog 2 once and calls onPrepareDialog on every show,
					// which copies the fields set just above into the views.
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Hands a newly loaded list to the service while keeping the service's place in it. A service
	 * list that is neither equal to the current local list nor the same list as the new one is
	 * left alone and the method returns. Otherwise the service's current index is reused when it
	 * still points at the service's current item; if not, that item is looked up in the new list
	 * by item and then by URI. With no service list, the new list is handed over directly.
	 */
	private void mergeWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current;
			current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				// Equal lists skip the index search; only the player state is copied over.
				if (!current.isEqualTo(playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					int playlistIndex;
					playlistIndex = current.getCurrentIndex();
					// -1 or a stale index triggers a lookup, e.g. service at index 3 whose item
					// now sits at 4 in the new list yields 4.
					if (playlistIndex == -1
							|| !AudioItem.areSame(current.getItem(playlistIndex), audioService.getCurrentItem())) {
						AudioItem currentItem;
						currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							playlistIndex = newPlaylist.indexOf(currentItem);
							if (playlistIndex == -1) {
								playlistIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							playlistIndex = -1;
						}
					}
					// An index not found (-1) is not applied, so the new list keeps its own
					// current index.
					if (newPlaylist.isValidIndex(playlistIndex)) {
						newPlaylist.setCurrentIndex(playlistIndex);
					}
				}
				// Carries the service's playback state into the list so it is saved with it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}

	private void startBlinking() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	private void stopBlinking() {
		// Both the helper and the view must exist; the time text is forced visible so a stop never
		// leaves it hidden mid-blink.
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		// progressBar is nulled in onStop, so it is looked up again here.
		if (progressBar == null) {
			progressBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (progressBar != null) {
			progressBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	@Override
	public void onItemClick(int index) {
		// Negative indexes, as for a row no longer in the list, are ignored.
		if (index >= 0) {
			playTrackAt(index);
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		AudioItem item;
		if (playlist != null && playlist.isValidIndex(index)) {
			item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only when enabled and the device reports telephony.
			if (ringtoneMenuEnabled && (hasTelephony())) {
				menu.add(1, index, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, index, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, index, 0,
						R.string.audio_context_menu_share);
			}
			// Download entries are offered only for downloadable items; the stream entry needs a
			// shareable URI.
			if (item != null && item.isDownloadable()) {
				menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, index, 0, R.string.audio_context_menu_download);
				menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
				menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
			}
			menu.add(14, index, 0, R.string.audio_context_menu_play);
			if (item != null && item.hasShareableUri()) {
				menu.add(15, index, 0, R.string.audio_context_menu_stream);
			}
			menu.add(16, index, 0, R.string.audio_context_menu_pause);
			menu.add(17, index, 0, R.string.audio_context_menu_stop);
			menu.add(18, index, 0, R.string.audio_context_menu_reset_position);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private boolean canWriteSettings() {
		boolean haveWrite;
		// Below Android M no runtime grant exists for system settings, so writing counts as
		// allowed.
		haveWrite = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
		return haveWrite;
	}

	/**
	 * Shown when settings cannot be written. The pending request and track are stored first; OK
	 * opens the system write-settings screen with request code 50, while cancel, dismiss or the
	 * negative button clear the pending state.
	 */
	private void requestWriteSettingsPermission(int requestId, int trackIndex) {
		pendingPermissionRequest = requestId;
		pendingPermissionTrack = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					switch (whichButton) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent;
							intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI opens the settings page for this app only.
							intent.setData(Uri.parse("package:com.mivorio.dev627090.app651573"));
							startActivityForResult(intent, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingPermissionTrack = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
				}
			}
		);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			// The permission is re-checked rather than relying on resultCode; if granted, the
			// stored request continues to the storage permission step.
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1
						&& pendingPermissionTrack != -1) {
					requestStoragePermission(pendingPermissionRequest,
							pendingPermissionTrack);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		Intent intent;
		if (view != null) {
			int id = view.getId();
			// Play hands the local list to the service and asks it to start at the list's current
			// index, or 0 without a list; player type 0 is sent.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra("com.mivorio.dev627090.app651573.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev627090.app651573.extra.PLAYER_TYPE",
							0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service plays this list, previous and next go to the service; otherwise
				// only the local cursor moves and the rows are redrawn to show it.
				if (isPlayingOurPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter;
						adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingOurPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter;
						adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				PlaylistMode mode;
				mode = loadShuffleMode();
				// Shuffle toggles between the two modes, with a toast naming the new state.
				if (mode == PlaylistMode.SEQUENTIAL) {
					setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode mode;
				mode = loadRepeatMode();
				// Repeat cycles OFF -> ONE_TRACK -> ALL_TRACKS -> OFF, saving each step and
				// toasting it.
				switch (mode) {
					case OFF:
						mode = RepeatMode.ONE_TRACK;
						setRepeatMode(mode, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						mode = RepeatMode.ALL_TRACKS;
						setRepeatMode(mode, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						mode = RepeatMode.OFF;
						setRepeatMode(mode, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Shows the shuffle mode: the active mode gets the accent tint, any other mode the shuffle
	 * icon in the default tint.
	 */
	private void updateShuffleIndicator(PlaylistMode mode) {
		ImageButton indicator;
		indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					// Only the tint changes; the drawable already on the button is kept.
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and OFF share the plain repeat icon and
	 * differ only in tint.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView indicator;
		indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only when playing and the service is
	 * playing this activity's list.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause;
		showPause = isPlaying && isPlayingOurPlaylist();
		// Both buttons are looked up lazily because views may not be cached yet.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		result = true;
		Intent sharingIntent;
		String s;
		// The item id is the track index set in onCreateTrackContextMenu; -1 passes to the
		// superclass.
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				case 1: // ringtone
					// Ringtone, notification and alarm share one path: with write access, go to
					// the storage permission step; without it, ask for write-settings first,
					// keeping the request code and index.
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;

				case 2: // notification
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;

				case 3: // alarm
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;

				case 4: // share
					if (shareMenuEnabled) {
						AudioItem selectedItem;
						sharingIntent = null;
						if (playlist != null) {
							selectedItem = playlist.getItem(index);
							if (selectedItem != null) {
								// The shared text comes from describeTrack, with the app name as a
								// fallback for empty text.
								s = describeTrack(selectedItem);
								if (s.length() == 0) {
									s = getString(R.string.listening_to, AppColors.getAppName(this, themeIndex));
								}
								sharingIntent = new Intent(Intent.ACTION_SEND);
								sharingIntent.setType("text/plain");
								sharingIntent.putExtra(Intent.EXTRA_TEXT, s);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (sharingIntent != null) {
							startActivity(sharingIntent);
						}
					}
					break;

				case 6: // Track Info
					if (playlist != null) {
						AudioItem selectedItem;
						selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							selectedItem.type.isLiveStream();
							// The item is stored before the progress dialog opens; onPrepareDialog
							// for id 3 reads it and starts the fetch.
							pendingTrackInfoItem = selectedItem;
							showDialog(3);
						}
					}
					break;

				case 11: // Download and play
					if (playlist != null) {
						AudioItem selectedItem;
						boolean isAudioFile;
						selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							// Live streams are excluded from downloading even if marked
							// downloadable.
							isAudioFile =
								selectedItem.isDownloadable() &&
								!selectedItem.type.isLiveStream();
							if (isAudioFile) {
								// A bound cache service is called directly; otherwise a DOWNLOAD
								// intent starts it, and the third argument follows the same
								// true/false as the AUTOPLAY extra of the fallback.
								if (cacheService != null) {
									cacheService.downloadAudio(selectedItem.uri, false, true);
								} else {
									Intent intent;
									intent = new Intent("com.mivorio.dev627090.app651573.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev627090.app651573.extra.FROM_URI", selectedItem.uri);
									intent.putExtra("com.mivorio.dev627090.app651573.extra.AUTOPLAY", true);
									startService(intent);
								}
							}
						}
					}
					break;

				case 12: // Download for later streaming
					if (playlist != null) {
						AudioItem selectedItem;
						boolean isAudioFile;
						selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							isAudioFile =
								selectedItem.isDownloadable() &&
								!selectedItem.type.isLiveStream();
							if (isAudioFile) {
								if (cacheService != null) {
									cacheService.downloadAudio(selectedItem.uri, false, false);
								} else {
									Intent intent;
									intent = new Intent("com.mivorio.dev627090.app651573.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev627090.app651573.extra.FROM_URI", selectedItem.uri);
									intent.putExtra("com.mivorio.dev627090.app651573.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;

				case 13: // Cancel download
					// Cancelling needs the bound service; there is no intent fallback.
					if (playlist != null && cacheService != null) {
						AudioItem selectedItem;
						selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							cacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;

				case 14: // Play track
					// Groups 14 and 15 both start playback of the chosen track.
					playTrackAt(index);
					break;

				case 15: // Play track
					playTrackAt(index);
					break;

				case 16: // Pause streaming
					{
						boolean isCurrent;
						Intent intent;
						// Pause and stop act only when the chosen row is the current track of the
						// list the service is playing; other rows are ignored.
						isCurrent =
								audioService != null
								&& playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index);
						if (isCurrent) {
							// Retries are zeroed and auto-resume disabled so the service does not
							// restart the track on its own.
							audioService.retryCount = 0;
							audioService.setAutoResume(false);

							intent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case 17: // Stop streaming
					{
						boolean isCurrent;
						Intent intent;
						isCurrent =
								audioService != null
								&& playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index);
						if (isCurrent) {
							audioService.retryCount = 0;
							audioService.setAutoResume(false);

							intent = new Intent(audioService
							.getStopAction(), null, this,
									audioService.getClass
											());
							startService(intent);
						}
					}
					break;

				case 18: // Reset playback position
					// Resetting the current track seeks the service to 0 and also clears its
					// cached progress; any other track only has cached progress cleared, which
					// needs the cache service. The list redraws only when something changed.
					if (audioService != null && playlist != null) {
						boolean isCurrent, updated;
						isCurrent =
								playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index);
						updated = false;
						if (isCurrent) {
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							updated = true;

							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(index), 0);
							}
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
							updated = true;
						}

						if (updated) {
							RecyclerView.Adapter adapter;
							adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19: // Delete
					if (playlist != null) {
						AudioItem selectedItem;
						selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							// Deletion goes through the bound service when available, otherwise
							// through a DELETE intent.
							if (cacheService != null) {
								cacheService.deleteAudio(selectedItem.uri);
							} else {
								Intent intent;
								intent = new Intent("com.mivorio.dev627090.app651573.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev627090.app651573.extra.FROM_URI", selectedItem.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					result = super.onContextItemSelected(item);
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio176961_activity_title);

		ViewStub stub;
		stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout instead of the
			// stub's.
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button;
		button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1) {
			themeIndex = AppColors.getThemeId(this);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			boolean wasShowing;
			// The dialog flag and the pending item decide whether a track info view is being
			// restored.
			wasShowing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = pendingTrackInfoItem != null ? true : wasShowing;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Restored status text is pushed straight into the title view.
				setTitleText(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		// Any refresh left from before is dropped; playback is not auto-started on creation.
		needsRefresh = false;
		// If the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the list.
		if (!Audio176961_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio176961_track_types,
					R.array.Audio176961_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours; 0 is sent instead while a track info dialog is shown or
				// being restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// A list that cannot expand is built directly from the resource arrays with the
				// saved modes and shown right away.
				Playlist.PlaylistBuilder builder;
				Playlist.PlaylistBuilder resourceBuilder;
				builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio176961/playlist_651573_627090_176961";
				resourceBuilder = builder.addTracks(this,
						R.array.Audio176961_track_files,
						R.array.Audio176961_track_titles,
						R.array.Audio176961_track_descriptions,
						R.array.Audio176961_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.playlistMode = loadShuffleMode();
				resourceBuilder.repeatMode = loadRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// Only a fresh start recomputes these flags; after recreation they come from the
				// bundle.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio176961_track_types,
						R.array.Audio176961_track_files);
			}
			if (Audio176961_PlaylistManager.isExpanding(this)) {
				// Shows the spinner while an expansion started earlier is still running.
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display;
		display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 asks applyThemeColors to take the colors from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 leaves the bottom bar background unchanged; the text color is still
		// applied.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout bottomBar;
			bottomBar = (LinearLayout) findViewById(R.id.music_controls);
			if (bottomBar != null) {
				bottomBar.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	/**
	 * Tints controls from the toolbar colors. A textColor of -1 derives the accent from the
	 * toolbar theme; any other value is used as is. The default tint is the theme's secondary text
	 * color relative to the accent, or the accent itself when no toolbar theme resolves. Main
	 * controls and time texts get the accent, indicators the default tint.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			int toolbarTheme;
			toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			accentColor = textColor;
		}

		defaultColor = accentColor;
		int toolbarTheme;
		toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			defaultColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}

		ImageView v;
		v = (ImageView) findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		v = (ImageView) findViewById(R.id.prev);
		if (v != null) {
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.next);
		if (v != null) {
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.indicator_shuffle);
		if (v != null) {
			v.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null) {
			v.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2:
				LayoutInflater inflater;
				inflater =
					LayoutInflater.from(this);
				// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
				// can reach its child views.
				trackInfoView =
					inflater.inflate(R.layout.audio_track_info, null);
				dialog =
					new AlertDialog.Builder(
					this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlg, int which) {
							// OK and cancel both clear the flag, so a recreated activity does not
							// reopen the dialog.
							showingTrackInfo = false;
						}
					}).setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dlg) {
							showingTrackInfo = false;
						}
					}).create();
				break;

			case 3:
				ProgressDialog progressDialog;
				progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						// Cancelling the progress dialog stops the running fetch and removes the
						// dialog so the next request gets a new one; with no task running it does
						// nothing.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result;
		MenuItem item;
		MenuInflater inflater;
		inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is pinned to the toolbar when enabled, otherwise removed from the menu.
		if (shareActionEnabled) {
			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for lists needing it; a spinner requested before the menu
		// existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		boolean result;
		String s;
		AudioItem audioItem;
		result = false;
		switch (item.getItemId()) {
			case R.id.share:
				s = "";
				// With a track loaded, the service's now-playing text is used unless it is the "no
				// track" text, and a shareable URI is appended; otherwise the local current item
				// is described; an empty result falls back to the app name.
				if (audioService != null && audioService.hasTrack()) {
					String track;
					track = audioService.getNowPlayingText();
					if (track != null
							&& track.length() > 0
							&& !track.equals(getString(R.string.no_track))) {
						s = getString(R.string.listening_to, track);
					}
					audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (s.length() > 0) {
							s += " ";
						}
						s += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					audioItem = playlist.getCurrentItem();
					s = describeTrack(audioItem);
				}
				if (s.length() == 0) {
					s = getString(R.string.listening_to, AppColors.getAppName(this, themeIndex));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, s);
				startActivity(intent);
				result = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before the list is replaced by the expansion.
				savePlaylistState();
				expandPlaylist();
				result = true;
				break;

			case R.id.shuffle_mode_on:
				// The shuffle items leave result false, so the superclass also sees them.
				setShuffleMode(PlaylistMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(PlaylistMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				// Repeat changes from the menu need a loaded playlist; without one the item is
				// left to the superclass.
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			default:
		}
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and playback state are written on every pause.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		super.onPrepareDialog(id, d);
		// Dialog 2 copies the stored fields into the view; each section's heading, line and text
		// are hidden together when its field is empty.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText;
				titleText =
					(TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View sectionHeading;
				View sectionLine;
				TextView sectionText;
				sectionHeading = trackInfoView.findViewById(R.id.artist_heading);
				sectionLine = trackInfoView.findViewById(R.id.artist_line);
				sectionText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.GONE);
					}
					if (sectionLine != null) {
						sectionLine.setVisibility(View.GONE);
					}
					if (sectionText != null) {
						sectionText.setVisibility(View.GONE);
					}
				} else {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.VISIBLE);
					}
					if (sectionLine != null) {
						sectionLine.setVisibility(View.VISIBLE);
					}
					if (sectionText != null) {
						sectionText.setText(trackInfoArtist);
						sectionText.setVisibility(View.VISIBLE);
					}
				}
				sectionHeading = trackInfoView.findViewById(R.id.album_heading);
				sectionLine = trackInfoView.findViewById(R.id.album_line);
				sectionText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.GONE);
					}
					if (sectionLine != null) {
						sectionLine.setVisibility(View.GONE);
					}
					if (sectionText != null) {
						sectionText.setVisibility(View.GONE);
					}
				} else {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.VISIBLE);
					}
					if (sectionLine != null) {
						sectionLine.setVisibility(View.VISIBLE);
					}
					if (sectionText != null) {
						sectionText.setText(trackInfoAlbum);
						sectionText.setVisibility(View.VISIBLE);
					}
				}
				sectionHeading = trackInfoView.findViewById(R.id.year_heading);
				sectionLine = trackInfoView.findViewById(R.id.year_line);
				sectionText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.GONE);
					}
					if (sectionLine != null) {
						sectionLine.setVisibility(View.GONE);
					}
					if (sectionText != null) {
						sectionText.setVisibility(View.GONE);
					}
				} else {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.VISIBLE);
					}
					if (sectionLine != null) {
						sectionLine.setVisibility(View.VISIBLE);
					}
					if (sectionText != null) {
						sectionText.setText(trackInfoYear);
						sectionText.setVisibility(View.VISIBLE);
					}
				}
				sectionHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				sectionLine = trackInfoView.findViewById(R.id.shoutcast_line);
				sectionText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.GONE);
					}
					if (sectionLine != null) {
						sectionLine.setVisibility(View.GONE);
					}
					if (sectionText != null) {
						sectionText.setVisibility(View.GONE);
					}
				} else {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.VISIBLE);
					}
					if (sectionLine != null) {
						sectionLine.setVisibility(View.VISIBLE);
					}
					if (sectionText != null) {
						sectionText.setText(trackInfoShoutcast);
						sectionText.setVisibility(View.VISIBLE);
					}
				}
				sectionHeading = trackInfoView.findViewById(R.id.description_heading);
				sectionLine = trackInfoView.findViewById(R.id.description_line);
				sectionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.GONE);
					}
					if (sectionLine != null) {
						sectionLine.setVisibility(View.GONE);
					}
					if (sectionText != null) {
						sectionText.setVisibility(View.GONE);
					}
				} else {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.VISIBLE);
					}
					if (sectionLine != null) {
						sectionLine.setVisibility(View.VISIBLE);
					}
					if (sectionText != null) {
						sectionText.setText(trackInfoDescription);
						sectionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView;
						scrollView = 
							(ScrollView) trackInfoView.findViewById(
							R.id.scrollview
						);
						if (scrollView != null) {
							// Posting the scroll lets it run after the dialog lays out, when the
							// saved offset can be reached.
							scrollView.post(
								new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								}
							);
						}
					}
				}
			}
		} else if (id == 3) {
			AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (hasNewHtml(item.uri)) {
						pendingTrackInfoItem = item;
						Audio176961ArtworkListener callback;
						StreamInfoTask downloadTask;
						callback =
								new Audio176961ArtworkListener(this, item);
						downloadTask =
								new StreamInfoTask(callback
						);
						// The task is stored so cancel and onDestroy can stop it.
						trackInfoTask = downloadTask;
						downloadTask.execute(item.uri);
					} else {
						showTrackInfo(item, TrackInfo2.empty()
						);
					}
				} else {
					pendingTrackInfoItem = item;
					Audio176961TrackInfoListener callback;
					callback = new Audio176961TrackInfoListener(this, item);

					if (item.isAsset()) {
						AssetMetadataTask assetTask;
						assetTask = new AssetMetadataTask(callback);
						trackInfoTask = assetTask;
						try {
							String fromName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								// With folder "audio" and uri "a.mp3" the asset opened is
								// "audio/a.mp3"; an empty or null folder uses the uri alone.
								fromName = folder + "/" + fromName;
							}

							AssetFileDescriptor fd;
							fd = getAssets().openFd(fromName);

							assetTask.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(
									new Audio176961ShowInfoRunnable(
										this,
									item
									)
								);
							}
						}
					} else {
						MetadataTask metadataTask;
						metadataTask = new MetadataTask(callback);
						trackInfoTask = metadataTask;
						metadataTask.execute(item.uri);
					}
				}
			} else {
				// Without a pending item, a runnable is posted in place of a fetch.
				if (handler != null) {
					handler.post(
						new Audio176961ToastRunnable(this)
					);
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		PlaylistMode shuffleMode;
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				shuffleMode = loadShuffleMode();
				item = submenu.findItem(
						shuffleMode == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on
				);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu;
			submenu = item.getSubMenu();
			if (submenu != null) {
				RepeatMode mode;
				mode = loadRepeatMode();
				int id;
				switch (mode) {

					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingPermissionTrack,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingPermissionTrack,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingPermissionTrack,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists reload on restart: EXPANDED triggers a new expansion, SAVED a load
		// accepting a file up to 24 hours old.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status;
			status = Audio176961_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained across a configuration change; onPause resets
		// it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView;
			scrollView =
					trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The scroll offset is read live from the view only while the dialog is shown;
				// otherwise the stored value is kept.
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		// Binds both services and registers the three receivers; each step is guarded so a
		// repeated onStart does not duplicate them.
		super.onStart();

		Intent baseIntent;

		playerType = PodcastPreferences.getPlayerType(this);

		if (!connected && !bindPending) {
			bindPending = true;
			baseIntent = new Intent("com.mivorio.dev627090.app651573.audio.action.START", null,
					this, AudioService.class);
			// The player is bound with a START action and player type 0.
			baseIntent.putExtra("com.mivorio.dev627090.app651573.extra.PLAYER_TYPE", 0);
			bindService(baseIntent, playerConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter;
			intentFilter =
					new IntentFilter("com.mivorio.dev627090.app651573.broadcast.STATE_CHANGED"
			);
			intentFilter.addAction("com.mivorio.dev627090.app651573.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev627090.app651573.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev627090.app651573.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev627090.app651573.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter;
			intentFilter = new IntentFilter(
					"com.mivorio.dev627090.app651573.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev627090.app651573.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter;
			intentFilter = new IntentFilter(
					"com.mivorio.dev627090.app651573.Audio176961.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.mivorio.dev627090.app651573.Audio176961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("com.mivorio.dev627090.app651573.Audio176961.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.mivorio.dev627090.app651573.Audio176961.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev627090.app651573.Audio176961.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Refreshes the seek bar at once in case the service is already bound.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved only when the manager is not already saving or expanding.
		if (playlistExpandable
				&& !Audio176961_PlaylistManager
						.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (syncTask != null) {
			// Cancelling makes the sync loop stop at its next isCancelled check.
			syncTask.cancel(true);
			syncTask = null;
		}

		if (connected) {
			unbindService(playerConnection);
			connected = false;
			bindPending = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped so they are looked up again later, which also makes
		// updateSeekBar reset the title.
		titleView = null;
		progressBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Asks the manager service to rebuild the list from the resource arrays. An empty list
	 * carrying the id, modes and owner class is registered first, then the intent carries the
	 * array ids and file name and asks for a save afterwards. A PLAYLIST_EXPANDED or ERROR
	 * broadcast ends the spinner.
	 */
	private void expandPlaylist() {
		Intent intent;
		Playlist.PlaylistBuilder builder;
		intent =
				new Intent(
						"com.mivorio.dev627090.app651573.Audio176961.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio176961_PlaylistManager.class
		);

		builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio176961/playlist_651573_627090_176961";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.playlistMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio176961_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio176961_track_files);
		intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio176961_track_titles);
		intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio176961_track_descriptions);
		intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio176961_track_types);
		intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME",
				"Audio176961_playlist.json");
		intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Asks the manager to load the saved list file, passing the maximum accepted age; the result
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent;
		intent =
				new Intent(
						"com.mivorio.dev627090.app651573.Audio176961.PlaylistManager.action.LOAD",
				null,
				this,
				Audio176961_PlaylistManager.class
		);

		intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME",
				"Audio176961_playlist.json");
		intent.putExtra(
				"com.mivorio.dev627090.app651573.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent;
		intent =
				new Intent("com.mivorio.dev627090.app651573.Audio176961.PlaylistManager.action.SAVE", null,
				this, Audio176961_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME",
				"Audio176961_playlist.json");
		// The list travels to the manager through its static setter, not through the intent, so
		// the setter must run before startService.
		Audio176961_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Binds the current list to the adapter, creating it on first use, restores the saved scroll
	 * position and, if a refresh is pending and the service is stopped or paused on another list,
	 * starts track 0.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio176961));
			} else {
				AudioListAdapter adapter;
				adapter = (AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs;
			int listIndex;
			prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (needsRefresh && playlist != null && audioService != null) {
				boolean isOurPlaylist;
				isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(
						audioService.isPaused() &&
						!isOurPlaylist
					)
				 ) {
					playTrackAt(0);
				}
				needsRefresh = false;
			}
		}
	}

	/**
	 * Reads the repeat mode saved as an enum name, OFF by default; valueOf throws for an unknown
	 * name. The playlist, service and OFF fallbacks are reached only when no preferences object is
	 * returned.
	 */
	private RepeatMode loadRepeatMode() {
		SharedPreferences prefs;
		RepeatMode mode;
		mode = null;
		prefs =
				getSharedPreferences(
						"com.mivorio.dev627090.app651573.AudioActivity",
				Context.MODE_PRIVATE
		);
		if (prefs != null) {
			mode =
					RepeatMode
							.valueOf(prefs
									.getString(
											"REPEAT_MODE",
									RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup for the shuffle mode, SEQUENTIAL by default; the preference file is the one
	 * setShuffleMode and setRepeatMode write.
	 */
	private PlaylistMode loadShuffleMode() {
		SharedPreferences prefs;
		PlaylistMode mode;
		mode = null;
		prefs =
				getSharedPreferences(
						"com.mivorio.dev627090.app651573.AudioActivity",
				Context.MODE_PRIVATE
		);
		if (prefs != null) {
			mode =
					PlaylistMode
							.valueOf(prefs
									.getString(
										"PLAYLIST_MODE",
									PlaylistMode.SEQUENTIAL.name()
									)
							);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playlistMode;
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, plus the player state
	 * name and current index; commit writes synchronously.
	 */
	private void savePlaylistState() {
		int firstIndex;
		if (layoutManager != null) {
			firstIndex =
				layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (firstIndex == -1) {
				firstIndex = 0;
			}

			SharedPreferences prefs;
			SharedPreferences.Editor editor;
			prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstIndex);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void setCurrentTimeText(String s) {
		if (currentTimeView == null) {
			currentTimeView =
				(TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	private void setTitleText(String text) {
		// The text is kept in statusText so it survives recreation and can be compared with the
		// "no track" text.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void setTotalTimeText(String s) {
		if (totalTimeView == null) {
			totalTimeView =
				(TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}
	/**
	 * Applies a shuffle mode to the local list and to the service's list, updates the indicator,
	 * saves the mode and optionally toasts. Turning shuffle on shuffles the local list right away.
	 */
	private void setShuffleMode(PlaylistMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.playlistMode = mode;
			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = mode;
			// The service list is reshuffled only when hasSameOrder does not report it in the
			// local order, so a list that already matches is not shuffled a second time.
			if (mode == PlaylistMode.SHUFFLE &&
				!(
					playlist != null &&
					servicePlaylist.hasSameOrder(playlist)
				)
			 ) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		prefs = getSharedPreferences(
			"com.mivorio.dev627090.app651573.AudioActivity",
			Context.MODE_PRIVATE
		);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(
					"PLAYLIST_MODE",
					mode.name()
				);
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The service, the local list, the indicator and the saved preference all receive the same
	 * mode.
	 */
	private void setRepeatMode(RepeatMode mode, String notificationText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		prefs = getSharedPreferences(
			"com.mivorio.dev627090.app651573.AudioActivity",
			Context.MODE_PRIVATE
		);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(
					"REPEAT_MODE",
					mode.name()
				);
				editor.commit();
			}
		}

		if (notificationText != null && notificationText.length() > 0) {
			showToast(notificationText);
		}
	}

	/**
	 * Without a menu item yet, the request is remembered in refreshAnimating and applied by
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(
				refreshMenuItem,
				R
				.layout.
				actionbar_indeterminate_progress
			);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	void hideRefreshProgress() {
		// The flag is cleared even when no item exists, so a later menu does not show a stale
		// spinner.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(
				refreshMenuItem,
				(View) null
			);
		}
		refreshAnimating = false;
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener buttonListener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves OK and cancel; it tells them apart through whichButton.
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(
						cancelListener).create()
				.show();
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The toast is created once with empty text and then refilled, so quick toggles
			// replace the message instead of queuing toasts.
			if (toast == null) {
				toast =
						Toast.makeText(this, "",
						Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void updateSeekBar() {
		// Syncs the seek bar with the service: disabled unless the service plays this list;
		// otherwise range, position, total time and play/pause state are set and polling starts.
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		if (progressBar != null) {
			int curpos;
			seekBarSetup:
			{
				// The labelled block is left early so a disabled bar skips the rest.
				if (audioService == null || !isPlayingOurPlaylist()) {
					progressBar.setEnabled(false);
					break seekBarSetup;
				}
				progressBar.setEnabled(true);
				if (audioService.hasTrack()) {
					progressBar.setMax(audioService.getDuration());
					// The title is refreshed only when titleView was cleared, as onStop and
					// playTrackAt do.
					if (titleView == null) {
						setTitleText(audioService.getNowPlayingText());
					}
					curpos = audioService.getCurrentPosition();
					if (curpos != -1) {
						progressBar.setProgress(curpos);
						setCurrentTimeText(TimeFormatter.format(curpos));
					} else {
						progressBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					curpos = audioService.getDuration();
					if (curpos != -1) {
						setTotalTimeText(TimeFormatter.format(curpos));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressRunnable,
								1000);
					}
				} else {
					progressBar.setProgress(0);
				}

					// Drags by the user seek only while the service plays this list, but the time
					// text follows the thumb regardless.
					progressBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(
										SeekBar seekBar,
										int progress,
										boolean fromUser
									) {
								if (fromUser) {
									if (audioService != null) {
										if (isPlayingOurPlaylist()) {
											audioService.seekTo(progress);
										}
										setCurrentTimeText(TimeFormatter.format(progress));
									}
								}
							}
							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}
							@Override
							public void onStopTrackingTouch(
									SeekBar seekBar) {
							}
						}
					);

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private boolean hasNewHtml(String url) {
		// True for any non-null URL other than the last one recorded as bad.
		return url != null &&
			!url.equals(lastBadHtml);
	}

	/**
	 * Runs or requests the storage grant for a ringtone action. If granted, the ringtone is set at
	 * once and the pending state cleared. Otherwise, after an optional rationale dialog, the
	 * system request is made with the action code as request code, and onRequestPermissionsResult
	 * finishes the work.
	 */
	private void requestStoragePermission(int code, int track) {
		pendingPermissionRequest = code;
		pendingPermissionTrack = track;
		if (ContextCompat.checkSelfPermission(
			this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
		   ) != PackageManager.PERMISSION_GRANTED
		 ) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE
				)
			 ) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
									DialogInterface dialog,
									int whichButton
								) {
							switch (whichButton) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
												Audio176961.this,
										new String[]
											{
											Manifest.permission
											.WRITE_EXTERNAL_STORAGE
											},
										pendingPermissionRequest
									);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingPermissionRequest = -1;
							pendingPermissionTrack = -1;
						}
					}
				);
			} else {
				ActivityCompat
					.requestPermissions(
						this,
						new String[]
							{
							Manifest.permission
							.WRITE_EXTERNAL_STORAGE
							},
						code
					);
			}
		} else {
			switch (code) {
				case 1:
					setRingtoneFor(track,
							RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtoneFor(track,
							RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtoneFor(track,
							RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	private void setRingtoneFor(int index, int type) {
		// External storage must be mounted. Live streams are refused, and the ringtone type also
		// needs telephony. Otherwise the item, the playlist folder and the type go to the ringtone
		// service.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent;
						intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra(
								"com.mivorio.dev627090.app651573.SetRingtoneService.AUDIO_ITEM",
								item
						);
						intent.putExtra(
								"com.mivorio.dev627090.app651573.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder
						);
						intent.putExtra(
								"com.mivorio.dev627090.app651573.SetRingtoneService.RINGTONE_TYPE",
								type
						);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		String result;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: "
						+ ringtoneType);
		}
		return result;
	}

	private boolean hasTelephony() {
		boolean result;
		TelephonyManager telephonyManager;
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE reports
		// none.
		result = telephonyManager == null
			|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return result;
	}

	/**
	 * Moves the local cursor, then, if the adapter has that row and the service is known, hands it
	 * the list and sends a play intent for that index.
	 */
	private void playTrackAt(int trackIndex) {
		int pos;
		pos = trackIndex;
		if (playlist != null) {
			playlist.setCurrentIndex(pos);
		}
		AudioListAdapter adapter;
		AudioItem item;
		item = null;
		adapter = (AudioListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(pos);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);

			Intent intent;
			intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra(
					"com.mivorio.dev627090.app651573.extra.TRACK_INDEX", pos);
			startService(intent);

			// Clearing the cached title view makes updateSeekBar refresh the title text.
			titleView = null;
			if (!connected) {
				bindPending = true;
				// If not yet connected, the same intent is used to bind, and onServiceConnected
				// then updates the bar.
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private boolean isPlayingOurPlaylist() {
		// True only when the service's list is the same list as the one shown here.
		return audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Reconciles cache records with the playlist off the main thread and returns true when
	 * anything changed, so onPostExecute redraws the list. Records marked downloaded whose file is
	 * missing, or with caching off, are cleared; queued items download when auto-download is on;
	 * PLAYING and STREAMING marks on non-current tracks become STOPPED; the current track gets the
	 * service's state.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio176961 activity;
		@Override
		protected Boolean doInBackground(Void... params) {
			String url;
			int trackCount;
			boolean useCache, downloadQueued, isCurrent, isPlaying, result, isTrackCached;
			if (activity.playlist != null &&
				activity.cacheService != null) {
				CacheItem cacheItem;
				CacheState itemState;

				useCache = CachePreferences.isCacheEnabled();
				downloadQueued = CachePreferences.isAutoDownloadEnabled();
				result = false;

				if (activity.audioService != null) {
					isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem item, currentItem;
					// When the service is not on this list, a placeholder item stands in as the
					// current one.
					currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++) {
						// The loop checks cancellation on every item, so the cancel in onStop
						// stops it between tracks.
						if (isCancelled()) {
							break;
						}

						item = activity.playlist.getItem(i);
						if (item != null) {
							url = item.uri;
							isCurrent = item.isSameAs(currentItem);
							isTrackCached = activity.cacheService.contains(url);
							if (isTrackCached) {
								cacheItem = activity.cacheService.getItem(url);
								boolean cached = false;

								if (cacheItem.downloaded) {
									if (useCache &&
										activity.cacheService != null &&
										!(
											url == null ||
											"".equals(url)
										) &&
										new File(activity.cacheService.getFilePath(url))
												.exists()
									) {
										cached = true;
									}

									if (!cached) {
										activity.cacheService.setDownloaded(url, false);
										result = true;
									}
								}
								itemState = cacheItem.state;
								if (downloadQueued && itemState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.type.isLiveStream()) {
											activity.cacheService.downloadAudio(item.uri, false, false);
										}
									}
								} else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
									// A playing or streaming mark is kept only on the track the
									// service is playing from this list.
									if (!(isPlaying && isCurrent)) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							if (isPlaying && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									result = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else { // Player not running
					// Without the player, only the downloaded flags are reconciled.
					trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item;
						item = activity.playlist.getItem(i);
						if (item != null) {
							url = item.uri;
							isTrackCached = activity.cacheService.contains(url);
							if (isTrackCached) {
								cacheItem = activity.cacheService.getItem(url);
								boolean cached = false;

								if (cacheItem.downloaded) {
									if (useCache &&
										activity.cacheService != null &&
										!(
											url == null ||
											"".equals(url)
										) &&
										new File(activity.cacheService.getFilePath(url))
												.exists()
									) {
										cached = true;
									}

									if (!cached) {
										activity.cacheService.setDownloaded(url, false);
										result = true;
									}
								}
							}
						}
					}
				}
			} else {
				result = false;
			}
			return new Boolean(result);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled task or one with no changes leaves the list alone.
			if (!isCancelled() &&
				result &&
				activity.recyclerView != null
			 ) {
				RecyclerView.Adapter adapter;
				adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;
			action = intent.getAction();
			if ("com.mivorio.dev627090.app651573.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
			} else if ("com.mivorio.dev627090.app651573.SetRingtoneService.ERROR"
					.equals(action)) {
			}
		}
	}

	/**
	 * Applies manager results. LOADED and EXPANDED both adopt the list, reapply saved modes, merge
	 * with the service and refresh; LOADED also saves and updates the seek bar, EXPANDED hides the
	 * spinner. NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING hides the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev627090.app651573.Audio176961.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				Playlist loaded;
				Playlist.RepeatMode repeatMode;
				Playlist.PlaylistMode shuffleMode;
				boolean isPlayingOurAudio;
				// Computed before the local list is replaced, so it compares the service against
				// the previous list; a service with no list counts as ours.
				isPlayingOurAudio =
					audioService != null &&
					(
						audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist)
					);
				repeatMode = loadRepeatMode();
				shuffleMode = loadShuffleMode();
				loaded = Audio176961_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;

					mergeWithServicePlaylist(playlist);

					refreshList();
					updateModeIndicators();

					savePlaylist();
					// The service switches to the new list only if it was playing ours or nothing.
					if (isPlayingOurAudio) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateSeekBar();
					if (audioService != null) {
						if (isPlayingOurPlaylist()) {
							if (audioService.getState() == PlaybackState.Paused) {
								startBlinking();
							}
						}
					}
				}
			} else if ("com.mivorio.dev627090.app651573.Audio176961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev627090.app651573.Audio176961.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				Playlist loaded;
				Playlist.RepeatMode repeatMode;
				Playlist.PlaylistMode shuffleMode;
				boolean isPlayingOurAudio;
				isPlayingOurAudio =
					audioService != null &&
					(
						audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist)
					);
				repeatMode = loadRepeatMode();
				shuffleMode = loadShuffleMode();
				loaded =
					Audio176961_PlaylistManager
						.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;

					mergeWithServicePlaylist(playlist);

					refreshList();
					updateModeIndicators();
					if (isPlayingOurAudio) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideRefreshProgress();
			} else if (!"com.mivorio.dev627090.app651573.Audio176961.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.mivorio.dev627090.app651573.Audio176961.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusStr;
				statusStr =
					intent
						.getStringExtra(
							"com.mivorio.dev627090.app651573.PlaylistManager.extra.STATUS"
						);
				if (statusStr != null) {
					PlaylistStatus status;
					// valueOf throws for a status name outside PlaylistStatus.
					status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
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
		/**
		 * Broadcasts from the service are ignored unless it is playing this activity's list.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;
			action = intent.getAction();
			if (isPlayingOurPlaylist()) {
				if ("com.mivorio.dev627090.app651573.broadcast.STATE_CHANGED".equals(action)) {
					String state;
					state =
							intent
							.getStringExtra("com.mivorio.dev627090.app651573.extra.STATE");
					intent.getIntExtra("com.mivorio.dev627090.app651573.extra.PLAYER_TYPE", 0);
					switch (PlaybackState.valueOf(state)) {
						// Preparing shows the new title and pause button and zeroes the bar;
						// Stopped resets the bar and blanks the title unless it reads "no track";
						// Playing restarts the bar poll; Paused shows play and blinks the time.
						case Preparing:
							if (audioService != null) {
								setTitleText(audioService
										.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (progressBar != null) {
								progressBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							resetProgress();
							updatePlayPauseButtons(false);
							stopBlinking();

							if (statusText != null &&
								!statusText
									.equals(
										getString(
											R
											.string
											.no_track
										)
									)
							 ) {
								setTitleText("");
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						default:
							break;
					}
					RecyclerView.Adapter adapter;
					adapter = recyclerView.getAdapter();
					if (adapter != null) {
						// Every state change redraws the rows so their state marks follow.
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev627090.app651573.broadcast.POSITION_CHANGED".equals(action)) {
					if (progressBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev627090.app651573.extra.SEEK_POSITION", 0);
						progressBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev627090.app651573.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.mivorio.dev627090.app651573.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the "no track" string; when stopped, text is blanked
					// unless the title already reads "no track".
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						if (audioService != null &&
							audioService.getState() == PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))
						) {
							text = "";
						}
					}
					setTitleText(text);
				} else if (!"com.mivorio.dev627090.app651573.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev627090.app651573.broadcast.ERROR".equals(action)) {
					String message;
					message = intent.getStringExtra("com.mivorio.dev627090.app651573.extra.ERROR_MESSAGE");
					// An error message replaces the title when one is given.
					if (message != null) {
						setTitleText(message);
					}
				}
			}
		}
	}
}
