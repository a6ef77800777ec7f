/*
 * Shows one fixed list of audio tracks and controls their playback through a bound AudioService,
 * with a second bound AudioCacheService for downloads. On create the list is either built at once
 * from resource arrays or, when Playlist.isExpandable says so, loaded or expanded in the
 * background by Audio176970_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into
 * the playlist field; syncServicePlaylist then lines the new list up with what the service is
 * playing. AudioServiceReceiver updates the title, seek bar, play/pause buttons and blinking time
 * label, but only while the service holds this activity's list. Shuffle and repeat modes live in
 * SharedPreferences and are mirrored into both the local and the service playlists. Services are
 * bound and receivers registered in onStart and released in onStop, so most handlers check
 * audioService and the cached views for null.
 */
package com.mivorio.dev627090.app651573;

import android.annotation.SuppressLint;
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

/**
 * Acts as click listener for the control buttons and as row-click and row-context-menu listener
 * for AudioListAdapter; refreshPlaylistView passes this activity to the adapter for all three
 * roles.
 */
public class Audio176970 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.TrackContextMenuListener {
	
	/**
	 * Set up in onCreate; the first fully visible row is saved by savePlaylistState and scrolled
	 * back to in refreshPlaylistView.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Last text passed to setTrackTitle, stored even when the view is missing; saved with the
	 * instance state, and compared with the no_track string to decide whether a Stopped state
	 * blanks the title.
	 */
	private String statusText;
	/**
	 * Looked up lazily by setTrackTitle; set to null in onStop and playTrack so the next use finds
	 * it again, and updateSeekBar only refreshes the title from the service while it is null.
	 */
	private TextView trackTitleView;
	/**
	 * Exactly one of the two is visible at a time; updatePlayPauseButtons switches them.
	 */
	private ImageButton playButton, pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Only set when needRefreshAction keeps the refresh item in the menu; showRefreshProgress puts
	 * a spinner in its action view and hideRefreshProgress removes it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * The activity's track list; replaced by lists arriving from the playlist manager, and swapped
	 * for the service's own instance in onServiceConnected when both represent the same list, so
	 * index changes are then seen by both.
	 */
	private Playlist playlist;
	
	/**
	 * Used as the id of both playlists this activity builds, in expandPlaylist and in onCreate.
	 */
	private static final String PLAYLIST_KEY = "Audio176970/playlist_651573_627090_176970";
	/**
	 * File name handed to the playlist manager for load, expand and save, so all three act on the
	 * same stored list.
	 */
	private static final String PLAYLIST_FILENAME = "Audio176970_playlist.json";

	/**
	 * Store for the PLAYLIST_MODE and REPEAT_MODE keys; list position and player state go to the
	 * separate getPreferences store used by savePlaylistState.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev627090.app651573.AudioActivity";
	
	/**
	 * Extra carrying the track index on every play intent sent to the service.
	 */
	private static final String TRACK_INDEX_EXTRA = "com.mivorio.dev627090.app651573.extra.TRACK_INDEX";
	
	/**
	 * Static, so one checker is shared by every instance; only isParentReachable uses it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	/*
	 * Which track options are offered in the menus.
	 */

	private boolean ringtoneMenuEnabled = true;
	/**
	 * Each of these flags gates both the context menu entry in onCreateTrackContextMenu and its
	 * handler in onContextItemSelected.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Decides whether onCreateOptionsMenu keeps the toolbar share item as an always-shown icon or
	 * removes it.
	 */
	private boolean shareInMenu = true;

	/**
	 * Registered in onStart and unregistered in onStop for the two result actions of the ringtone
	 * service; it reads the action and changes no state.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// No feedback is shown for either result
		    if (!"com.mivorio.dev627090.app651573.SetRingtoneService.RINGTONE_SET".equals(action)) {
		    	"com.mivorio.dev627090.app651573.SetRingtoneService.ERROR".equals(action);
		    }
	    }
	}

	/**
	 * Handles the manager's outcome broadcasts: a loaded list replaces playlist and is saved back,
	 * a failed load falls back to expansion, an expanded list replaces playlist and ends the
	 * refresh spinner, and an ERROR carrying ERROR_EXPANDING also ends the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
		    if ("com.mivorio.dev627090.app651573.Audio176970.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// True when the service is bound and either has no playlist or holds the same list
				// as the current field; it is worked out before playlist is replaced, so the
				// comparison is against the old list. With the service holding some other list the
				// value is false and the second setPlaylist below is skipped.
				boolean serviceHasThisList = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes come from preferences, not from the stored file, so the user's current
				// shuffle and repeat choices override whatever was saved with the list.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.PlaylistMode oldMode = getPlaylistMode();
				// The manager hands its result over through a static slot rather than the intent;
				// expandPlaylist and savePlaylist fill the same slot in the other direction. A
				// null result leaves the current list and UI untouched.
				Playlist newPlaylist = Audio176970_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.playlistMode = oldMode;
					
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateModeIndicators();
					// Writes the list back through the manager so the restored modes are stored
					// with it.
					savePlaylist();
					
					if (serviceHasThisList) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					
					updateSeekBar();
					
					// After the list is swapped, a paused track on this list restarts the blinking
					// time label.
					if (audioService != null && isPlaybackActive()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
		    } else {
		    	if ("com.mivorio.dev627090.app651573.Audio176970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
		    		// A load that produced nothing usable falls back to expanding from the
		    		// resource arrays, which also shows the refresh spinner.
		    		expandPlaylist();
		    	} else {
		    		if ("com.mivorio.dev627090.app651573.Audio176970.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
						boolean serviceHasThisList = !(audioService == null
								|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
						Playlist.RepeatMode oldRepeatMode = getRepeatMode();
						Playlist.PlaylistMode oldMode = getPlaylistMode();
						Playlist newPlaylist = Audio176970_PlaylistManager.getLoadedPlaylist();
						if (newPlaylist != null) {
							playlist = newPlaylist;
							playlist.repeatMode = oldRepeatMode;
							playlist.playlistMode = oldMode;
							
							syncServicePlaylist(playlist);
		
							refreshPlaylistView();
							updateModeIndicators();
							
							if (serviceHasThisList) {
								audioService.setPlaylist(playlist);
								audioService.retryCount = 0;
							}
						}
		    			// The spinner is hidden even when no expanded list was available, so an
		    			// expansion result never leaves it spinning.
		    			hideRefreshProgress();
		    		} else {
		    			// PLAYLIST_SAVED needs no UI change; only ERROR broadcasts reach the
		    			// status check.
		    			if (!"com.mivorio.dev627090.app651573.Audio176970.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
		    					&& "com.mivorio.dev627090.app651573.Audio176970.PlaylistManager.broadcast.ERROR".equals(action)) {
		    				String statusName = intent.getStringExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.STATUS");
		    				if (statusName != null) {
		    					// valueOf throws IllegalArgumentException if the extra is not a
		    					// PlaylistStatus constant name; of the statuses, only
		    					// ERROR_EXPANDING changes the UI here.
		    					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
		    }
	    }
	}

	/**
	 * Every broadcast is ignored unless isPlaybackActive holds, so while the service plays another
	 * list this screen's controls keep their state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlaybackActive()) {
			    if ("com.mivorio.dev627090.app651573.broadcast.STATE_CHANGED".equals(action)) {
					String strState = intent.getStringExtra("com.mivorio.dev627090.app651573.extra.STATE");
					intent.getIntExtra("com.mivorio.dev627090.app651573.extra.PLAYER_TYPE", 0);
					// The STATE extra must be the name of a PlaybackState constant; valueOf throws
					// otherwise.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
					switch (state) {
					// Preparing shows the pause button, stops the blink and resets the position to
					// 0:00 before the new track's duration is known.
					case Preparing:
						if (audioService != null) {
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is blanked only when it shows real text, so the no_track
						// placeholder survives a stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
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
					// Rows are redrawn after each state change so the adapter can mark the current
					// track's new state.
					RecyclerView.Adapter ad = recyclerView.getAdapter();
					if (ad != null) ad.notifyDataSetChanged();
			    } else {
				    if ("com.mivorio.dev627090.app651573.broadcast.POSITION_CHANGED".equals(action)) {
						if (seekBar != null) {
							// The position uses the same units as the seek bar's max, which
							// updateSeekBar takes from getDuration, and TimeFormatter turns it
							// into the label.
							int value = intent.getIntExtra("com.mivorio.dev627090.app651573.extra.SEEK_POSITION", 0);
							seekBar.setProgress(value);
							setCurrentTimeText(TimeFormatter.format(value));
						}
				    } else {
					    if ("com.mivorio.dev627090.app651573.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
							String nowPlayingText = intent.getStringExtra("com.mivorio.dev627090.app651573.extra.NOW_PLAYING_TEXT");
							// Empty text becomes the no_track string; non-empty text is blanked
							// while the service is Stopped and the title shows real text, matching
							// the Stopped branch above.
							if (nowPlayingText == null || nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.no_track);
							} else {
								if (audioService != null) {
									AudioService.PlaybackState ps = audioService.getState();
									if (ps == AudioService.PlaybackState.Stopped) {
										if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
											nowPlayingText = "";
										}
									}
								}
							}
							setTrackTitle(nowPlayingText);
					    } else {
				    		// TRACK_CHANGED is accepted by the filter but changes nothing; ERROR
				    		// shows its message in the title line when one is supplied.
				    		if (!"com.mivorio.dev627090.app651573.broadcast.TRACK_CHANGED".equals(action)
				    				&& "com.mivorio.dev627090.app651573.broadcast.ERROR".equals(action)) {
								String errorMsg = intent.getStringExtra("com.mivorio.dev627090.app651573.extra.ERROR_MESSAGE");
								if (errorMsg != null) {
									setTrackTitle(errorMsg);
								}
				    		}
					    }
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

	/**
	 * pendingRefresh is checked in onServiceConnected and refreshPlaylistView, which play track 0
	 * and clear it; retainingInstance is set in onRetainCustomNonConfigurationInstance and cleared
	 * in onPause.
	 */
	private boolean pendingRefresh, retainingInstance;
	/**
	 * needRefreshAction decides whether the options menu keeps the refresh item;
	 * playlistExpandable marks a list that comes through the manager rather than straight from
	 * resources. Both survive recreation through the instance state.
	 */
	private boolean needRefreshAction, playlistExpandable;
	
	/**
	 * Asks the manager service to read PLAYLIST_FILENAME, passing maxAge as the MAX_AGE_MILLISECS
	 * extra; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent managerIntent = new Intent("com.mivorio.dev627090.app651573.Audio176970.PlaylistManager.action.LOAD", null, this, Audio176970_PlaylistManager.class);
		managerIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		managerIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(managerIntent);
	}

	/**
	 * Builds a playlist with no tracks added but with the current id, modes and owner class, parks
	 * it in the manager's static slot, and asks the manager to fill it from the four resource
	 * arrays and save it afterwards. setLoadedPlaylist runs before startService so the list is in
	 * place before the request is sent. Completion arrives as PLAYLIST_EXPANDED or ERROR, both of
	 * which hide the spinner shown at the end.
	 */
	private void expandPlaylist() {
		Intent managerIntent = new Intent("com.mivorio.dev627090.app651573.Audio176970.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio176970_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.id = PLAYLIST_KEY;
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.playlistMode = getPlaylistMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();
		Playlist plist = playlistBuilder.build();
		Audio176970_PlaylistManager.setLoadedPlaylist(plist);
		managerIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILES_RES_ID", R.array.Audio176970_track_files);
		managerIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio176970_track_titles);
		managerIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio176970_track_descriptions);
		managerIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio176970_track_types);
		managerIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		managerIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(managerIntent);
		
		showRefreshProgress();
	}
	
	/**
	 * Publishes the current list through the manager's static slot and then requests a save to
	 * PLAYLIST_FILENAME; the slot is filled first so the save request finds this list.
	 */
	private void savePlaylist() {
		Intent managerIntent = new Intent("com.mivorio.dev627090.app651573.Audio176970.PlaylistManager.action.SAVE", null, this, Audio176970_PlaylistManager.class);
		managerIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio176970_PlaylistManager.setLoadedPlaylist(playlist);
		startService(managerIntent);
	}
	
	/*
	 * Makes the service's playlist and the given one agree on the
	 * current track and playback state, then hands the list to the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens until the service is bound; when the service has no list yet, the new
		// list is handed over as it is.
		if (audioService != null && newPlaylist != null) {
			Playlist existingPlaylist = audioService.getPlaylist();
			if (existingPlaylist != null) {
				Playlist.prepare();
				// When the service's list is not equal to the current field but represents the
				// same list, the current track carries over to the new list before it is handed to
				// the service.
				if (!existingPlaylist.isEqualTo(playlist)) {
					// A different list means the service is playing something else, so the method
					// returns without giving it the new list.
					if (!existingPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = existingPlaylist.getCurrentIndex();
					// If the service's index still names the item being played, that index is
					// reused; for example index 3 pointing at the playing item gives the new list
					// index 3. Otherwise the playing item is found in the new list by identity,
					// then by URI, and a result that fails isValidIndex leaves the new list's
					// index as it was.
					if (currentIndex == -1 || !AudioItem.areSame(existingPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentAudioItem = audioService.getCurrentItem();
						if (currentAudioItem != null) {
							currentIndex = newPlaylist.indexOf(currentAudioItem);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) newPlaylist.setCurrentIndex(currentIndex);
				}

				// Make sure the playlist knows how
				// the player reacted
				newPlaylist.playerState = audioService.getState();
			}

			// Take the new list and make the service aware of it
			audioService.setPlaylist(newPlaylist);
			// The retry counter starts again whenever the service receives a list from this
			// activity.
			audioService.retryCount = 0;
		}
	}
	
	/**
	 * Started when the cache service connects and cancelled in onStop.
	 */
	private CacheRefreshTask cacheTask;
	
	/**
	 * Vertical scroll of the track info dialog; captured in onSaveInstanceState, reapplied in
	 * onPrepareDialog, and reset to 0 for each newly shown track.
	 */
	int trackInfoScrollY;
	
	/**
	 * Values shown by the track info dialog, filled by showTrackInfo and restored in onCreate
	 * after recreation.
	 */
	String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;

	/**
	 * Item whose info is being fetched while the progress dialog is up; parcelled into the saved
	 * state so a recreated activity can prepare the dialog again, and cleared once showTrackInfo
	 * runs or the fetch is cancelled.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * The running metadata or stream info task; cancelled when the progress dialog is cancelled
	 * and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	
	/**
	 * When a stream URL equals this value, no stream info fetch is started and the dialog shows
	 * empty header info. volatile makes a write from any thread visible to reads on the UI thread;
	 * the value is kept in the saved state.
	 */
	volatile String lastBadHtml;
	
	private boolean isDifferentFromLastHtml(String url) {
		// False for a null URL, so a live stream without a URL goes straight to the empty-info
		// path in onPrepareDialog.
		return url != null && !url.equals(lastBadHtml);
	}
	
	/**
	 * True from the moment showTrackInfo shows the dialog until it is dismissed or cancelled;
	 * onCreate uses it to reload the list with a 0 age value.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Reads the persisted mode, defaulting to SEQUENTIAL when nothing is stored; a stored name
	 * that is not a PlaylistMode constant makes valueOf throw. The later fallbacks run only if
	 * mode is still null, trying the local list, then the service, then SEQUENTIAL.
	 */
	private Playlist.PlaylistMode getPlaylistMode() {
		Playlist.PlaylistMode mode = null;
		
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playlistMode;
			} else {
				if (audioService != null) {
					mode = audioService.getPlaylistMode();
				} else {
					mode = Playlist.PlaylistMode.SEQUENTIAL;
				}
			}
		}
		
		return mode;
	}
	
	/**
	 * Same lookup as getPlaylistMode for the REPEAT_MODE key, with OFF as the default and as the
	 * last fallback.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		
		return mode;
	}
	
	/**
	 * Re-reads both modes from preferences; called after the service connects and after a loaded
	 * list arrives.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		// SHUFFLE only re-tints the current drawable with accentColor; SEQUENTIAL and any other
		// value reset the drawable and use the dimmer iconColor.
		if (shuffleIndicator != null) {
			// Update the tint colour regardless, so if
			// the mode is already set the correct colour
			// is applied at startup.
			switch (mode) {
			case SHUFFLE:
				shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Applies the mode to the local list and the service's list, shuffling each when SHUFFLE is
	 * chosen. The service list is reshuffled only when its order differs from the just-shuffled
	 * local list, or there is no local list, so a single instance shared by both (see
	 * onServiceConnected) is not shuffled twice. The mode is then persisted and toastMsg shown
	 * only when non-empty.
	 */
	private void setPlaylistMode(Playlist.PlaylistMode mode, String toastMsg) {
		if (playlist != null) {
			playlist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE && 
					(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);
		
		// Persist setting
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the next getPlaylistMode call reads the new
				// value.
				editor.commit();
			}
		}
		
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		// ALL_TRACKS and ONE_TRACK both use accentColor and differ by drawable; OFF and any other
		// value use iconColor with the plain repeat drawable.
		if (repeatIndicator != null) {
			// Update the tint colour regardless, so if
			// the mode is already set the correct colour
			// is applied at startup.
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
			    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
			    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Unlike setPlaylistMode, the service gets the mode through its own setRepeatMode rather than
	 * by editing its playlist; the local list, indicator and REPEAT_MODE preference follow.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		
		// Persist setting
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}
	
	/**
	 * Remembers type and track so the permission callbacks can resume. Without storage permission
	 * it shows a rationale dialog first or asks directly, passing type as the request code so
	 * onRequestPermissionsResult can tell ringtone, notification and alarm apart. With permission
	 * already held it sets the sound at once and clears the pending pair.
	 */
	private void requestRingtonePermission(int type, int trackIndex) {
		pendingRequestType = type;
		pendingTrackIndex = trackIndex;
		
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
		    // Should we show an explanation?
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
		            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		    	
			    DialogInterface.OnClickListener dlistener = new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			            // Positive asks the system with pendingRequestType as the request code;
			            // negative and any other button clear the pending pair so a later result
			            // cannot act on it.
			            switch (which) {
			            case DialogInterface.BUTTON_NEGATIVE:
			    		    pendingRequestType = -1;
			    		    pendingTrackIndex = -1;
			                break;
			            case DialogInterface.BUTTON_POSITIVE:
			            	ActivityCompat.requestPermissions(Audio176970.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
			                break;
			            default:
			    		    pendingRequestType = -1;
			    		    pendingTrackIndex = -1;
			                break;
			            }
			        }
			    };
		    	// Cancelling the dialog by back or outside tap clears the pending pair the same
		    	// way as the negative button.
		    	showPermissionDialog(getString(R.string.file_save_permission_request), dlistener, 
		    			new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
		    		    pendingRequestType = -1;
		    		    pendingTrackIndex = -1;
					}
				});
		    } else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
		    }
		} else {
		    // permission has been granted, continue as usual
			switch (type) {
			case MENU_RINGTONE:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case MENU_NOTIFICATION:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MENU_ALARM:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
		    pendingRequestType = -1;
		    pendingTrackIndex = -1;
		}
	}
	
	/**
	 * These constants serve as context menu group ids and as permission request codes; each menu
	 * entry's item id carries the track index.
	 */
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;
	private static final int MENU_SHARE = 4;
	
	private static final int MENU_TRACK_INFO = 6;
	
	// Cache actions
	
	private static final int MENU_PRELOAD_AUTOPLAY = 11;
	private static final int MENU_PRELOAD_NO_AUTOPLAY = 12;
	private static final int MENU_STOP_PRELOAD = 13;
	
	// Playback control actions
	
	private static final int MENU_PLAY = 14;
	private static final int MENU_SKIP = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_RESET = 18;
	private static final int MENU_DELETE = 19;
	
	/**
	 * DIALOG_TRACK_INFO has the same value 2 as MENU_NOTIFICATION, which is harmless because
	 * dialog ids and menu groups are looked up separately.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	@SuppressLint("NewApi")
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			canWrite = android.provider.Settings.System.canWrite(this);
		}
		return canWrite;
	}
	
	/**
	 * Stores the pending action, then explains and opens the system write-settings screen for this
	 * package with request code 50; onActivityResult continues with requestRingtonePermission once
	 * access is granted. Negative, other buttons and cancel clear the pending pair.
	 */
	private void handleWriteSettingsPermission(int type, int trackIndex) {
		pendingRequestType = type;
		pendingTrackIndex = trackIndex;
    	
	    DialogInterface.OnClickListener dlistener = new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            switch (which) {
	            case DialogInterface.BUTTON_NEGATIVE:
	    		    pendingRequestType = -1;
	    		    pendingTrackIndex = -1;
	                break;
	            case DialogInterface.BUTTON_POSITIVE:
	                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	                intent.setData(Uri.parse("package:com.mivorio.dev627090.app651573"));
	                startActivityForResult(intent, 50);
	                break;
	            default:
	    		    pendingRequestType = -1;
	    		    pendingTrackIndex = -1;
	                break;
	            }
	        }
	    };
	    
    	showPermissionDialog(getString(R.string.write_settings_permission_request), dlistener, 
				new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
	    		    pendingRequestType = -1;
	    		    pendingTrackIndex = -1;						
			}
		});
	}
	
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart through the which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	protected void onActivityResult(int req, int result, Intent data) {
		if (req == 50) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(pendingRequestType, pendingTrackIndex);
				}
			} else {
			    pendingRequestType = -1;
			    pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(req, result, data);
	}
	
	// Pending actions etc.
	
	private int pendingRequestType = -1, pendingTrackIndex = -1;
	
	/**
	 * -1 means not yet resolved; onCreate fills it from AppColors, and it selects the app name
	 * used in share text.
	 */
	int colorTheme = -1;
	/**
	 * accentColor tints active controls and text, iconColor the shuffle and repeat indicators;
	 * applyToolbarColors recomputes both.
	 */
	private int toolbarColor, accentColor = 0xDFFFFFFF, iconColor = 0xDFFFFFFF;

	@Override
	protected void onToolbarSwatchReady(int color, final int colorText) {
		if (color != 0xffffffff) {
			toolbarColor = color;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		} 
		applyToolbarColors(colorText);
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
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		
		// Saved under StartProgressWhenActionReady so onCreateOptionsMenu in the new instance can
		// show the spinner again.
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * True when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
	 * checks it and shows the spinner then.
	 */
	private boolean progressActive;
	/**
	 * serviceBindPending stops onStart from binding a second time before onServiceConnected sets
	 * serviceBound; onStop clears both after unbinding.
	 */
	private boolean serviceBound = false, serviceBindPending = false;
	private AudioService audioService;
	
	@Override
	protected void onStart() {
		super.onStart();
		
        playerType = PodcastPreferences.getPlayerType(this);
        
		// The start intent doubles as the bind intent, so the service is bound with the START
		// action on it.
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent startIntent = new Intent("com.mivorio.dev627090.app651573.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev627090.app651573.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app651573.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev627090.app651573.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev627090.app651573.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev627090.app651573.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev627090.app651573.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter2 = new IntentFilter("com.mivorio.dev627090.app651573.SetRingtoneService.RINGTONE_SET");
			filter2.addAction("com.mivorio.dev627090.app651573.SetRingtoneService.ERROR");
			filter2.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter2);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter3 = new IntentFilter("com.mivorio.dev627090.app651573.Audio176970.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter3.addAction("com.mivorio.dev627090.app651573.Audio176970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter3.addAction("com.mivorio.dev627090.app651573.Audio176970.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter3.addAction("com.mivorio.dev627090.app651573.Audio176970.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter3.addAction("com.mivorio.dev627090.app651573.Audio176970.PlaylistManager.broadcast.ERROR");
			filter3.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter3);
			}
		}
		
		// Update seek bar
		updateSeekBar();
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

	/**
	 * Stores the first fully visible row, with -1 (none fully visible) stored as 0, plus the
	 * list's player state and current index when a list exists, in the activity-private store read
	 * by refreshPlaylistView.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topIndex == -1) topIndex = 0;
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", topIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Persist the top item
		savePlaylistState();
		
		retainingInstance = false;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio176970_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (status == PlaylistStatus.SAVED) {
					loadPlaylist(86400000L);
				}
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable) {
			if (!Audio176970_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		trackTitleView = null;
		seekBar = null;
        
		hideRefreshProgress();
	}

	/**
	 * Removes the spinner view and clears progressActive; onStop calls it so no spinner carries
	 * into the next start.
	 */
	void hideRefreshProgress() {	
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressActive = false;
	}
	
	private void showRefreshProgress() {
		// With the refresh item present the spinner layout is installed immediately.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressActive = false;
		} else {
			// Show it once the menu item exists
			progressActive = true;
		}		
	}
	
	/**
	 * Created on the UI thread, so the runnables showTrackInfo and onPrepareDialog post to it run
	 * there.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Polls the service once per second while it reports playing, re-posting itself on the seek
	 * bar; it ends on its own when playback stops, the service reference is gone or onStop drops
	 * the seek bar. A position of -1 is still passed to setProgress, but the label reads 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
	    public void run()
	    {
	    	if (audioService != null) {
		    	if (seekBar != null) {
		    		int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
			
					boolean playing = audioService.isPlaying();
					if (playing) seekBar.postDelayed(progressUpdater, 1000);
		    	}
	    	}
	    }
	};
	
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            
            // Make the seek bar reflect the state of the audio
			updateSeekBar();
			
			// Reconnecting to a paused player restarts the blinking time label.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						AudioListAdapter ad = (AudioListAdapter) recyclerView.getAdapter();
						if (ad != null) ad.setPlaylist(currentPlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}
				
				// A pending refresh starts the first track as soon as the list and service are
				// both available.
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	private AudioCacheStore serviceHelper;
	
	private AudioCacheService audioCacheService;
	
	private boolean cacheServiceBound;
	
	/**
	 * On connect, queues this list's cache file with the service and starts a CacheRefreshTask
	 * that checks the cache entries against the playlist on a background thread; the task holds a
	 * reference back to this activity.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // Each playlist has its own cache file
            audioCacheService.queueFile("Audio176970_cache.dat");
            cacheTask = new CacheRefreshTask();
            cacheTask.activity = Audio176970.this;
            cacheTask.execute();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			serviceHelper = null;
		}
	};
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
			case MENU_RINGTONE:
				// Ringtone, notification and alarm all check write-settings access first; only
				// with it do they move on to the storage permission step.
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(MENU_RINGTONE, index);
					} else {
						handleWriteSettingsPermission(MENU_RINGTONE, index);
					}
				}
				break;
			case MENU_NOTIFICATION:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(MENU_NOTIFICATION, index);
					} else {
						handleWriteSettingsPermission(MENU_NOTIFICATION, index);
					}
				}
				break;
			case MENU_ALARM:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(MENU_ALARM, index);
					} else {
						handleWriteSettingsPermission(MENU_ALARM, index);
					}
				}
				break;
			case MENU_SHARE:
				// Share text comes from buildNowPlayingText, with the app name used if that text
				// is empty; a missing item or playlist shows a toast and no share sheet is opened.
				if (shareMenuEnabled) {
					String text = "";
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(index);
						if (shareItem != null) {
							text = buildNowPlayingText(shareItem);
							if (text.length() == 0) {
								String appName = AppColors.getAppName(this, colorTheme);
								text = getString(R.string.listening_to, appName);
							}
		
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(Audio176970.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio176970.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) startActivity(shareIntent);
				}
				break;
			case MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem infoItem = playlist.getItem(index);
					if (infoItem != null) {
						infoItem.type.isLiveStream();
	                    pendingTrackInfoItem = infoItem;
	                    showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Preloading applies only to downloadable items that are not live streams. With the
			// cache service bound the request is a direct call; otherwise an intent starts the
			// service with the same URI. The two preload entries differ only in the autoplay flag.
			case MENU_PRELOAD_AUTOPLAY:
				if (playlist != null) {
					AudioItem ai = playlist.getItem(index);
					if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadAudio(ai.uri, false, true);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev627090.app651573.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev627090.app651573.extra.FROM_URI", ai.uri);
							downloadIntent.putExtra("com.mivorio.dev627090.app651573.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
					}
				}
				break;
			case MENU_PRELOAD_NO_AUTOPLAY:
				if (playlist != null) {
					AudioItem ai = playlist.getItem(index);
					if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadAudio(ai.uri, false, false);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev627090.app651573.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev627090.app651573.extra.FROM_URI", ai.uri);
							downloadIntent.putExtra("com.mivorio.dev627090.app651573.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case MENU_STOP_PRELOAD:
				// Cancelling needs the bound cache service; without it the entry does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem ai = playlist.getItem(index);
					if (ai != null) {
						audioCacheService.cancelDownload(ai.uri);
					}
				}
				break;
			case MENU_PLAY:
				playTrack(index);
				break;
			// MENU_SKIP, labelled as the stream entry, plays the track the same way as MENU_PLAY.
			case MENU_SKIP:
				playTrack(index);
				break;
			case MENU_PAUSE:
				// Pause and stop act only when the service holds this list and the row is its
				// current track, so this menu cannot interrupt another list's playback.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			case MENU_STOP:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			case MENU_RESET:
				// Reset seeks to 0 when the row is the playing track, and clears the stored cache
				// progress whenever the cache service is bound; rows are redrawn only when one of
				// these happened.
				if (audioService != null && playlist != null) {
					boolean contentChanged; // Will we need to update recyclerview?
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
						contentChanged = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
						contentChanged = true;
					} else {
						contentChanged = false;
					}
					if (contentChanged) {
						RecyclerView.Adapter ad = recyclerView.getAdapter();
						if (ad != null) {
							ad.notifyDataSetChanged();
						}								
					}
				}
				break;
			case MENU_DELETE:
				// Deleting goes through the bound cache service when possible, otherwise through a
				// DELETE intent carrying the item's URI.
				if (playlist != null) {
					AudioItem ai = playlist.getItem(index);
					if (ai != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteAudio(ai.uri);
						} else {
							Intent deleteIntent = new Intent("com.mivorio.dev627090.app651573.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev627090.app651573.extra.FROM_URI", ai.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio176970_activity_title);
		
		ViewStub s = (ViewStub) findViewById(R.id.music_controls);
		if (s != null) {
			s.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking the
			// stub's.
			s.setInflatedId(ViewStub.NO_ID);
			View v = s.inflate();
			if (v == null) s.setVisibility(View.GONE);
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The row count is not expected to change the RecyclerView's own size, which lets layout
        // passes be skipped.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Figure out which colour theme applies        
        if (colorTheme == -1) colorTheme = AppColors.getThemeId(this);

		// Is track info already being loaded when we got re-created?
		boolean showingTrackInfoOnCreate = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// Either a fetch in progress or an open info dialog counts, so the list below is
			// reloaded with a 0 age value.
			showingTrackInfoOnCreate = (pendingTrackInfoItem != null) || showingTrackInfo;
			
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Restores the title line before any broadcast arrives.
				setTrackTitle(statusText);
			}
			
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		pendingRefresh = false;
		
		// While the manager is busy, its broadcast will deliver the list; the expandable flag is
		// only recomputed on a fresh start because a recreated instance restored it above.
		if (Audio176970_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio176970_track_types, R.array.Audio176970_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Only an expansion shows the spinner; a plain load does not.
			if (Audio176970_PlaylistManager.isExpanding(this)) showRefreshProgress();
		} else {
			
	    	// Is this playlist expandable?
			
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio176970_track_types, R.array.Audio176970_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;

				// Load playlist on background thread; reload
				// without age limit when track info is being shown
				loadPlaylist(showingTrackInfo || showingTrackInfoOnCreate ? 0L : 86400000L);
				
			} else {
				// A non-expandable list is built synchronously from the four resource arrays and
				// shown immediately.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.id = PLAYLIST_KEY;
				Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.addTracks(this, R.array.Audio176970_track_files, R.array.Audio176970_track_titles, R.array.Audio176970_track_descriptions, R.array.Audio176970_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.playlistMode = getPlaylistMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
		
				refreshPlaylistView();
			}

		}
		
		// Let the music volume keys control the music volume
		// always
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdHelper.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// Records the current rotation in lastRotation.
		if (display != null) lastRotation = display.getRotation();
		
		// -1 tells applyToolbarColors to take colours from the toolbar theme until a swatch
		// arrives.
		applyToolbarColors(-1);
	}
	
    private boolean hasPhoneService() {
        // PHONE_TYPE_NONE marks a device without voice telephony; such devices get no ringtone
        // menu entry, and setRingtone refuses TYPE_RINGTONE there.
        boolean hasCellular = true; // Without a telephony manager, assume the device can ring
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            hasCellular = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasCellular;
    }
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
    @Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
    	if (playlist != null && playlist.isValidIndex(index)) {
    		AudioItem item = playlist.getItem(index);
    		if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
    		} else {
    			menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}
    		if (ringtoneMenuEnabled) {
    			if (hasPhoneService()) menu.add(MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
    		}
    		if (notificationMenuEnabled) {
    			menu.add(MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
    		}
    		if (alarmMenuEnabled) {
    			menu.add(MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
    		}
    		if (shareMenuEnabled) {
    			menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
    		}
    		if (item != null && item.isDownloadable()) {
    			menu.add(MENU_PRELOAD_AUTOPLAY, index, 0, R.string.audio_context_menu_download_and_play);
    			menu.add(MENU_PRELOAD_NO_AUTOPLAY, index, 0, R.string.audio_context_menu_download);
    			menu.add(MENU_STOP_PRELOAD, index, 0, R.string.audio_context_menu_cancel_download);
    			menu.add(MENU_DELETE, index, 0, R.string.audio_context_menu_delete_download);
    		}
    		menu.add(MENU_PLAY, index, 0, R.string.audio_context_menu_play);
    		if (item != null && !item.isAsset()) menu.add(MENU_SKIP, index, 0, R.string.audio_context_menu_stream);
    		menu.add(MENU_PAUSE, index, 0, R.string.audio_context_menu_pause);
    		menu.add(MENU_STOP, index, 0, R.string.audio_context_menu_stop);
    		menu.add(MENU_RESET, index, 0, R.string.audio_context_menu_reset_position);
    	}
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareInMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				// The inner check repeats the outer one, so both calls run together whenever the
				// item exists.
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem groupItem = menu.findItem(R.id.shuffle_mode);
		if (groupItem != null) {
			SubMenu sm = groupItem.getSubMenu();
			if (sm != null) {
				MenuItem item;
				if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
					item = sm.findItem(R.id.shuffle_mode_off);
				} else {
					item = sm.findItem(R.id.shuffle_mode_on);
				}
				if (item != null) item.setChecked(true);
			}
		}
		groupItem = menu.findItem(R.id.repeat_mode);
		if (groupItem != null) {
			SubMenu sm = groupItem.getSubMenu();
			if (sm != null) {
				MenuItem item = null;
				switch (getRepeatMode()) {
				case OFF:
					item = sm.findItem(R.id.repeat_mode_off);
					break;
				case ONE_TRACK:
					item = sm.findItem(R.id.repeat_mode_single);
					break;
				case ALL_TRACKS:
					item = sm.findItem(R.id.repeat_mode_all);
					break;
				default:
					item = sm.findItem(R.id.repeat_mode_off);
					break;
				}
				if (item != null) item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean handled = false;
		
        switch(item.getItemId()) {
		// The scroll position is saved before expanding so the rebuilt list can scroll back to it.
		case R.id.refresh:
			
			savePlaylistState();
			
			// Show cached items while retrieving new items is happening
			expandPlaylist();
			
			handled = true;
			break;
        case R.id.share:
        	// With a loaded track, the service's now-playing text is wrapped in listening_to and
        	// its shareable URI appended; for example text T with URI U gives the formatted T, a
        	// space, then U. Without one, the list's current item is described by
        	// buildNowPlayingText, and empty text falls back to the app name.
        	String nowPlayingText = "";
        	if (audioService != null && audioService.hasTrack()) {
            	nowPlayingText = audioService.getNowPlayingText();
            	if (nowPlayingText == null || nowPlayingText.length() == 0 || nowPlayingText.equals(getString(R.string.no_track))) {
            		nowPlayingText = "";
            	} else {
            		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
            	}
            	AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					if (nowPlayingText.length() > 0) nowPlayingText += " ";
					nowPlayingText += currentItem.uri;
				}
        	} else {
        		if (playlist != null) {
        			int currentTrack = playlist.getCurrentIndex();
    				if (currentTrack != -1) {
    					AudioItem currentItem = playlist.getCurrentItem();
    					nowPlayingText = buildNowPlayingText(currentItem);
    				}
        		}
        	}
        	if (nowPlayingText.length() == 0) nowPlayingText = getString(R.string.listening_to, AppColors.getAppName(this, colorTheme));
        	
        	Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

			startActivity(shareIntent);
	        handled = true;
        	break;
        case R.id.stop:
        	if (audioService != null) {
				Intent intentStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intentStop);
        	}
        	handled = true;
        	break;
        case R.id.shuffle_mode_on:
        	setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
        	// The shuffle entries return false so the framework keeps handling the submenu after
        	// the mode has been changed here.
        	handled = false;	// For sub-menus etc., leave this status to system
        	break;
        case R.id.shuffle_mode_off:
        	setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
        	handled = false;
        	break;
        case R.id.repeat_mode_off:
        	// Repeat entries need a list; without one they fall through to super.
        	if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.OFF, null);
        		handled = true;
        	}
        	break;
        case R.id.repeat_mode_single:
        	if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        		handled = true;
        	}
        	break;
        case R.id.repeat_mode_all:
        	if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        		handled = true;
        	}
        	break;
        case R.id.goto_current_track:
			// This entry only shows a toast and does not scroll the list.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	handled = true;
        	break;
        default:
        	break;
        }

        if (!handled) {
        	handled = super.onOptionsItemSelected(item);
        }

        return handled;
	}
	
    /**
     * Creates the adapter on first use and otherwise swaps its list, then scrolls back to the row
     * saved by savePlaylistState, 0 when nothing was saved. With pendingRefresh set, track 0
     * starts only if the service is stopped, or paused on another list.
     */
    private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(Audio176970.this, Audio176970.this, Audio176970.this, playlist, R.layout.audio_list_row_audio176970));
			} else {
				AudioListAdapter ad = (AudioListAdapter) recyclerView.getAdapter();
				if (ad != null) ad.setPlaylist(playlist);
			}
			// Restore the list position saved on pause
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int topItem = prefs.getInt("listIndex", 0);
				if (layoutManager != null) layoutManager.scrollToPosition(topItem);
			}
			if (pendingRefresh && playlist != null && audioService != null) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}		
	}
	
	private int lastRotation = -1;

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is underway; onPause clears the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	private boolean isPlaybackActive() {
		// True only when the service is bound and holds the same list as this activity; gates the
		// receivers, the seek bar and prev/next.
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			// Play hands the local list to the service first, then asks it to start the list's
			// current index, or 0 when there is no list.
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Make sure audio service is aware of the current
					// playlist
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent intentPlay = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intentPlay.putExtra(TRACK_INDEX_EXTRA, playlist != null ? playlist.getCurrentIndex() : 0);
					intentPlay.putExtra("com.mivorio.dev627090.app651573.extra.PLAYER_TYPE", 0);
					startService(intentPlay);
				}
			} else {
				if (viewId == R.id.pause) {
					if (audioService != null) {
						Intent intentPause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intentPause);
					}
				} else {
					if (viewId == R.id.stop) {
						if (audioService != null) {
							Intent intentStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intentStop);
						}
					} else {
						if (viewId == R.id.prev) {
							// When this list is not the one playing, prev and next only move its
							// current index and redraw rows, without starting playback.
							if (isPlaybackActive()) {
								Intent intentSkip = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
								startService(intentSkip);								
							} else if (playlist != null) {
								playlist.previous();
								RecyclerView.Adapter ad = recyclerView.getAdapter();
								if (ad != null) {
									ad.notifyDataSetChanged();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
						} else {
							if (viewId == R.id.next) {
								if (isPlaybackActive()) {
									Intent intentSkip = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
									startService(intentSkip);
								} else if (playlist != null) {
									playlist.next(Playlist.AdvanceReason.MANUAL);
									RecyclerView.Adapter ad = recyclerView.getAdapter();
									if (ad != null) {
										ad.notifyDataSetChanged();
									}
								} else {
									Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								}
							} else {
								if (viewId == R.id.indicator_shuffle) {
									// Any mode other than SEQUENTIAL counts as shuffle on, so the
									// toggle switches it to SEQUENTIAL.
									if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
										setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
									} else {
										setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
									}
								} else {
									if (viewId == R.id.indicator_repeat) {
										// Check current REPEAT MODE setting and change the setting,
										// then toast the new setting
										Playlist.RepeatMode rm = getRepeatMode();
										// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back
										// to OFF, with a toast naming the new setting.
										switch (rm) {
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
						}
					}
				}
			}
		}
	}

	/**
	 * Formats the title with album, artist and year in parentheses, comma separated in that order
	 * and skipping empty ones, then appends the URI when shareable. For example album A and year Y
	 * with no artist gives "T (A, Y)", and only artist R gives "T (R)". An item with no title uses
	 * its URI alone, and the result always goes through the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			nowPlaying = item.title;
			if (nowPlaying != null && nowPlaying.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					nowPlaying += " ("; 
					if (hasAlbum) {
						nowPlaying += album;
						if (hasArtist) {
							nowPlaying += ", " + artist;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else {
						if (hasArtist) {
							nowPlaying += artist;
							if (hasYear) {
								nowPlaying += ", " + year;
							}								
						} else {
							if (hasYear) {
								nowPlaying += year;
							}
						}
					}
					nowPlaying += ")";
				}
				if (item.hasShareableUri()) {
					if (nowPlaying.length() > 0) nowPlaying += " ";
					nowPlaying += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					nowPlaying = item.uri;
				} else {
					nowPlaying = "";
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}
	
	/**
	 * A single toast is reused so quick taps replace its text instead of queueing several toasts.
	 */
	private Toast toast = null;
	
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Each tick flips the time label's visibility; BlinkController decides the timing.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		
		@Override
		public void run() {
			// Make the current time label flash
			if (currentTimeView != null) {
				// Starting from blinkVisible false, the first tick hides the label and the next
				// shows it.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	private boolean blinkVisible = false;
	private PlayerType playerType = PlayerType.STREAM;
	
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}
	
	private void stopBlinking() {
		// Stopping also forces the label visible so it never stays hidden mid-blink.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indexes from the adapter are ignored.
		if (index >= 0) {
			playTrack(index);
		}
	}
	
	/**
	 * Sets the local list's index, then needs an adapter item at that index and a bound service
	 * before the list goes to the service with a play intent for that index. If the binding has
	 * dropped it is made again with the play intent; otherwise the seek bar is refreshed at once.
	 */
	private void playTrack(int index) {
		if (playlist != null) playlist.setCurrentIndex(index);
		AudioListAdapter ad = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem ai = null;
		if (ad != null) {
			ai = ad.getItem(index);
		}
		if (ai != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoResume(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra(TRACK_INDEX_EXTRA, index);
				// Now send the actual onclick intent so the track plays
				startService(playIntent);
				// Clearing the cached view makes updateSeekBar fetch the new title from the
				// service.
				trackTitleView = null;
				if (!serviceBound) {
					serviceBindPending = true;
					bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}
	
    private View trackInfoView;
    
    private void setCurrentTimeText(String s) {
		// Looks the view up on first use and caches it; a missing view makes the call do nothing.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
    }
    
    private void setTotalTimeText(String s) {
    	if (totalTimeView == null) {
    		totalTimeView = (TextView) findViewById(R.id.time_total);
    	}
    	if (totalTimeView != null) {
    		totalTimeView.setText(s);
    	}
    }
    
    private void setTrackTitle(String title)  {
    	// statusText is recorded before the view check so the text survives recreation even when
    	// the view is absent.
    	statusText = title;
    	if (trackTitleView == null) {
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
    	} 
    }
    
    private void updatePlayPauseButtons(boolean playing) {
    	// A true argument counts only if the service plays this list; otherwise the play button
    	// shows.
    	boolean actuallyPlaying = playing;
    	
    	// If we're playing something else, force the
    	// state to not playing
    	if (playing) {
    		actuallyPlaying = isPlaybackActive();
    	}
    	if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
    	if (playButton != null) {
			if (actuallyPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
    	}
    	if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
    	}
    	if (pauseButton != null) {
			if (actuallyPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
    	}
    }    
	
	/**
	 * In the background, walks the playlist and brings the cache service's entries in line with
	 * playback: downloaded entries are unflagged when no file is confirmed, queued entries
	 * download when auto-download is on, stray PLAYING or STREAMING marks on other tracks become
	 * STOPPED, and the current track gets PLAYING, STREAMING or PAUSED. The returned flag tells
	 * onPostExecute whether rows need redrawing.
	 */
	final class CacheRefreshTask extends AsyncTask<Object, Integer, Object> {

		/**
		 * Must be set before execute; the background loop reads this activity's fields directly.
		 */
		Audio176970 activity;
		
		@Override
		protected final Object doInBackground(Object... params) {
			boolean saved;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean verifyDownloads = CachePreferences.isCacheEnabled();
				boolean preloadAudio = CachePreferences.isAutoDownloadEnabled();
				
				if (activity.audioService != null) {
					boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// The empty item stands in when another list is playing; isCurrentTrack only
					// matters together with isCurrentList below.
					AudioItem currentAudioItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int trackCount = activity.playlist.size();
					saved = false;
					
					// The loop checks for cancellation before each track so onStop can end it
					// early.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentAudioItem);
							if (activity.audioCacheService.contains(url)) {
								CacheItem ci = activity.audioCacheService.getItem(url);
								
								// A downloaded item whose file is gone is
								// flagged as not downloaded
								if (ci.downloaded) {
									// hasCachedFile is false whenever verifyDownloads is off, so
									// with the cache setting disabled every downloaded entry is
									// unflagged; with it on, only entries whose file is missing.
									boolean hasCachedFile = verifyDownloads && activity.audioCacheService != null && url != null && url.length() > 0 && new File(activity.audioCacheService.getFilePath(url)).exists();
									if (!hasCachedFile) {
										activity.audioCacheService.setDownloaded(url, false);
										saved = true;
									}
								}
								
								// Start queued downloads
								CacheItem.CacheState cs = ci.state;
								// The stale-state check below runs only for entries not started
								// here as queued downloads.
								if (preloadAudio && cs == CacheItem.CacheState.QUEUED) {
		        					if (item.isDownloadable() && !item.type.isLiveStream()) {
	        							activity.audioCacheService.downloadAudio(item.uri, false, false);
		        					}
								} else {
									if (cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING) {
										if (!isCurrentList || !isCurrentTrack) {
											activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
											saved = true;
										}								
									}
								}
							}
							if (isCurrentList && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										saved = true;
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										saved = true;
									}
								} else {
									if (activity.audioService.isPaused()) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
										saved = true;
									}
								}
							}
						}
					}
				} else {
					// Without a bound player only the downloaded-file check applies.
					int trackCount = activity.playlist.size();
					saved = false;
						
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.contains(url) && activity.audioCacheService.getItem(url).downloaded) {
								boolean hasCachedFile = verifyDownloads && activity.audioCacheService != null && url != null && url.length() > 0 && new File(activity.audioCacheService.getFilePath(url)).exists();
								if (!hasCachedFile) {
									activity.audioCacheService.setDownloaded(url, false);
									saved = true;
								}
							}
						}
					}
				}
			} else {
				saved = false;
			}
			return new Boolean(saved);
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			// A cancelled task leaves the rows alone.
			if (!isCancelled()) {
				if (updated.booleanValue()) {
		        	if (activity.recyclerView != null) {
		        		RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
		        		if (adapter != null) {
		        			adapter.notifyDataSetChanged();
		        		}
		        	}
				}
			}
		}
		
		@Override
		protected final void onCancelled() {
		}
	}
	
	/**
	 * Looks the seek bar up on every call and enables it only while this list is playing, setting
	 * its max from the duration and filling position and labels. Each call while playing posts
	 * another progressUpdater run. A user drag seeks the service only while this list is active;
	 * the label follows the drag whenever the service is bound.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaybackActive()) {
				seekBar.setEnabled(true);
				
				// Fill in seekbar info if Prepared
				if (audioService.hasTrack()) { 
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					} else {
						setTotalTimeText("0:00");
					}
					
					boolean playing = audioService.isPlaying();
					if (playing) seekBar.postDelayed(progressUpdater, 1000);
				} else {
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
						if (fromUser) {
							if (audioService != null) {
								if (isPlaybackActive()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
				});
				// The buttons follow the service's actual playing state after the seek bar is
				// filled.
				boolean activatePlayPause = audioService.isPlaying();
				updatePlayPauseButtons(activatePlayPause);
			} else {
				seekBar.setEnabled(false);
			}
		}		
	}
	
	/**
	 * Puts the bar and the time label back to zero.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	private void applyToolbarColors(int color) {
		// -1 takes the accent from the toolbar theme's text colour, keeping the previous value
		// when the theme attribute is missing; any other value is used as the accent directly.
		// iconColor then becomes the theme's secondary colour derived from the accent, or the
		// accent itself without the attribute.
		if (color == -1) {
			// Take the colour from the toolbar theme
			int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		    if (toolbarThemeResId != 0) {
				this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
			}
		} else {
			this.accentColor = color;
		}
		
		// Next, work out a less bright color to use
		// for inactive items
		
		iconColor = this.accentColor;
	    int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
	    if (toolbarThemeResId != 0) {
			iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), this.accentColor);
		}
		
	    // Buttons and time labels take accentColor; only the shuffle and repeat indicators take
	    // iconColor.
	    ImageView play = (ImageView) findViewById(R.id.play);
	    if (play != null) {
	    	play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
	    }
	    ImageView pause = (ImageView) findViewById(R.id.pause);
	    if (pause != null) {
	    	pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
	    }
	    TextView track = (TextView) findViewById(R.id.track_title);
	    if (track != null) {
	    	track.setTextColor(this.accentColor);
	    }
	    TextView current = (TextView) findViewById(R.id.time_current);
	    if (current != null) {
	    	current.setTextColor(this.accentColor);
	    }
	    ImageView prev = (ImageView) findViewById(R.id.prev);
	    if (prev != null) {
	    	prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
	    }
	    ImageView next = (ImageView) findViewById(R.id.next);
	    if (next != null) {
	    	next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
	    }
	    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
	    if (shuffle != null) {
	    	shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
	    }
	    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
	    if (repeat != null) {
	    	repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
	    }
	    TextView total = (TextView) findViewById(R.id.time_total);
	    if (total != null) {
	    	total.setTextColor(this.accentColor);
	    }
	}

    /**
     * Needs mounted external storage and a valid track. Live streams, and phone ringtones on
     * devices without telephony, are refused with a toast naming the sound type. Otherwise the
     * item, the list's folder and the RingtoneManager type go to SetRingtoneService, whose result
     * actions SetRingtoneReceiver listens for.
     */
    private void setRingtone(int trackIndex, int type) {
    	// See if SD card enabled etc.
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    		if (playlist != null) {
    			AudioItem ai = null;
    			if (playlist.isValidIndex(trackIndex)) {
    				ai = playlist.getItem(trackIndex);
    			}
    			if (ai != null) {
    				if (ai.type.isLiveStream()) {
    					String liveStreamError = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
    					Toast.makeText(this, liveStreamError, Toast.LENGTH_LONG).show();
    				} else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
    					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        			} else {
    					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
    					ringtoneIntent.putExtra("com.mivorio.dev627090.app651573.SetRingtoneService.AUDIO_ITEM", ai);
    					ringtoneIntent.putExtra("com.mivorio.dev627090.app651573.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    					ringtoneIntent.putExtra("com.mivorio.dev627090.app651573.SetRingtoneService.RINGTONE_TYPE", type);
    					startService(ringtoneIntent);
        			}
    			} else {
    				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    			}
    		} else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    	} else {
			String noStorageError = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, noStorageError, Toast.LENGTH_LONG).show();
		}
    }

    /**
     * Names only the three RingtoneManager types used here; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
		String ringtoneType;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneType = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneType = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneType = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return ringtoneType;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	private static boolean initialized = true;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
		switch (requestCode) {
		case MENU_RINGTONE:
			// An empty result array counts as a denial.
			if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
	        }
			break;
		case MENU_NOTIFICATION:
			if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
	        }
			break;
		case MENU_ALARM:
			if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
	        }
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
    }
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Only the info view created in onCreateDialog is filled, and only while
			// showingTrackInfo is set.
			if (showingTrackInfo && trackInfoView != null) {
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					if (trackTitle != null && trackTitle.length() > 0)
						title.setText(trackTitle);
					else
						title.setText(getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artist != null) {
						artist.setText(trackArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artist != null) artist.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (album != null) {
						album.setText(trackAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (album != null) album.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (year != null) {
						year.setText(trackYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (year != null) year.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcast != null) {
						shoutcast.setText(trackShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcast != null) shoutcast.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (description != null) {
						description.setText(trackDescription);
						description.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the new text has been laid out;
							// scrolling earlier could be clamped to the old content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() { 
									scrollView.scrollTo(0, trackInfoScrollY); 
								} 
							});
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (description != null) description.setVisibility(View.GONE);
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// Live streams fetch stream info unless their URL matches lastBadHtml; assets read
			// metadata from the asset file; other items read metadata from their URI. Without a
			// pending item an error task is posted instead.
			AudioItem pendingItem = pendingTrackInfoItem;
			if (pendingItem != null) {
				if (pendingItem.type.isLiveStream()) {
					String url = pendingItem.uri;
	        		if (isDifferentFromLastHtml(url)) {
						pendingTrackInfoItem = pendingItem;
						Audio176970ArtworkListener statusCallback = new Audio176970ArtworkListener(this, pendingItem); 
						StreamInfoTask downloader = new StreamInfoTask(statusCallback);
						
						trackInfoTask = downloader;
			        	downloader.execute(new String[]{url});
					} else {
				        showTrackInfo(pendingItem, TrackInfo2.empty());
					}
				} else {
					pendingTrackInfoItem = pendingItem;
					Audio176970TrackInfoListener loadedCallback = new Audio176970TrackInfoListener(this, pendingItem);
					if (pendingItem.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(loadedCallback);
						trackInfoTask = assetTask;
						try {
							String filename = pendingItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Asset paths are relative to the list's folder when one is set; for
							// example folder "audio" and uri "a.mp3" give "audio/a.mp3", while a
							// null or empty folder leaves "a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
							    			
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
				    		if (handler != null) handler.post(new Audio176970ItemInfoTask(this, pendingItem));
						}
					} else {
						MetadataTask metaTask = new MetadataTask(loadedCallback);
						trackInfoTask = metaTask;
						
						metaTask.execute(new String[]{pendingItem.uri});
					}
				}
			} else {
	    		if (handler != null) handler.post(new Audio176970ErrorTask(this));
			}
			break;
		default:
			break;
		}
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        
        switch(id) {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            
        	dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
        	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            // Cancelling the progress dialog cancels the fetch and removes the dialog so the next
            // request builds it afresh; with no task running, nothing is cleared.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
	}
	
	/**
	 * Takes the item and either fetched stream header info or TrackInfo2.empty(). The fetch state
	 * is cleared at once and the rest is posted to the UI handler, which removes the progress
	 * dialog, fills the info fields and shows the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 header) {
		class RunnableCompat implements Runnable {
			
			AudioItem item;
			TrackInfo2 header;
			
			public RunnableCompat(AudioItem item, TrackInfo2 header) {
				this.item = item;
				this.header = header;
			}
		
			@Override
			public void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				// A real header puts its song title under the item title after a blank line, and
				// builds the status text from stream status, listener counts and bitrate;
				// streamStatus 0 reads as offline and any other value as online.
				if (header != null && header != TrackInfo2.empty()) {		
					String lineBreak = System.getProperty("line.separator");
					if (header.getSongTitle().length() > 0) {
						trackTitle = item.title + lineBreak + lineBreak + header.getSongTitle();
					} else {
						trackTitle = item.title;
					}
					
					trackShoutcast = (header.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + 
					lineBreak + getString(R.string.metadata_current_listeners, header.currentListeners, header.uniqueListeners) + lineBreak +
					getString(R.string.metadata_peak_listeners, header.peakListeners) + lineBreak + getString(R.string.metadata_max_listeners, header.maxListeners) + lineBreak +
					getString(R.string.metadata_bitrate, header.bitrate);
				} else {
					trackTitle = item.title;
					trackShoutcast = "";
				}
				// Artist, album and year are always emptied here, so the dialog shows only title,
				// status text and description.
				trackArtist = "";
				trackAlbum = "";
				trackYear = "";
				trackDescription = item.description;
				
		    	trackInfoScrollY = 0;
		    	showingTrackInfo = true;
		        showDialog(DIALOG_TRACK_INFO);		
		        
		        isDifferentFromLastHtml(item.uri);
			}
		}
		
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		
		if (handler != null)
			handler.post(new RunnableCompat(item, header));
	}

	/**
	 * Resets the stored scroll so the next info dialog opens at the top.
	 */
	void updateTrackViews() {
		trackInfoScrollY = 0;
	}

	// The dialog is filled in onPrepareDialog, so nothing is needed before it is shown.
	void prepareTrackInfoDialog() {
	}
}
