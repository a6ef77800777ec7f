/*
 * Drives a single-playlist audio screen: a RecyclerView of tracks, transport buttons, shuffle and
 * repeat toggles and a per-track context menu. Playback runs in AudioService and download state
 * lives in AudioCacheService; both are bound in onStart and unbound in onStop, and the audio
 * service connection reconciles the activity's playlist with the one the service already holds. A
 * playlist with online tracks goes through the Audio176954_PlaylistManager service via LOAD,
 * EXPAND and SAVE intents, whose broadcasts PlaylistManagerReceiver turns into the current list; a
 * purely local playlist is built directly in onCreate. Playback broadcasts update the seek bar,
 * title and buttons only while isPlayingPlaylist holds, and shuffle and repeat modes persist in
 * shared preferences. Setting a ringtone, notification or alarm sound passes through
 * write-settings and storage permission steps, carrying the request in pendingRequestCode and
 * pendingTrackIndex.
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
import com.mivorio.dev627090.app651573.Playlist.PlaylistMode;
import com.mivorio.dev627090.app651573.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity itself is the click listener for the transport buttons and mode indicators, and the
 * row-click and context-menu callback target of AudioListAdapter, so all of those paths end in
 * methods of this class.
 */
public class Audio176954 
    extends MivorioActivity
    implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.TrackContextMenuListener
{
    /**
     * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog builds and
     * onPrepareDialog fills the dialog for each id.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it to continue the ringtone flow.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Group ids of the per-track context menu entries. onCreateTrackContextMenu puts the action in
     * the group id and the track index in the item id, and onContextItemSelected switches on the
     * group to pick the action.
     */
    private static final int GROUP_ID_RINGTONE = 1;
    private static final int GROUP_ID_NOTIFICATION_TONE = 2;
    private static final int GROUP_ID_ALARM = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_TRACK_INFO = 6;
    private static final int GROUP_ID_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_ID_CACHE_DOWNLOAD = 12;
    private static final int GROUP_ID_CACHE_CANCEL = 13;
    private static final int GROUP_ID_PLAY = 14;
    private static final int GROUP_ID_RESUME = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_REWIND = 18;
    private static final int GROUP_ID_CACHE_DELETE = 19;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate so the track info
     * dialog, its scroll position and the pending fetch survive recreation.
     */
    private static final String KEY_SHOWING_TRACK_INFO =
            "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO =
            "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE =
            "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ARTIST =
            "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_ALBUM =
            "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_DESCRIPTION =
            "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_YEAR =
            "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SCROLL_Y =
            "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_SHOUTCAST =
            "TrackInfoShoutcast";
    private static final String KEY_LAST_BAD7_HTML =
            "LastBad7Html";
    /**
     * Keys inside the PREFERENCES_NAME preferences file; the modes are stored as enum names and
     * read back with valueOf in getRepeatMode and getPlaylistMode.
     */
    private static final String KEY_REPEAT_MODE =
            "REPEAT_MODE";
    private static final String KEY_PLAYLIST_MODE =
            "PLAYLIST_MODE";
    /**
     * Bundle keys for the title text and the refresh/progress state of the options menu, restored
     * in onCreate before the menu is built.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * Text shown by the track info dialog. showTrackInfo fills these, onPrepareDialog reads them,
     * and the bundle carries them across recreation so the dialog can be shown again without
     * refetching.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
	String trackInfoYear;
	String trackInfoShoutcast;
    /**
     * Vertical scroll offset of the info dialog's scroll view; captured in onSaveInstanceState and
     * reapplied by a post in onPrepareDialog once the view is laid out.
     */
    int trackInfoScrollY;
	/**
	 * -1 until onCreate resolves it through AppColors; used to fetch the app name for the fallback
	 * share text.
	 */
	int themeId = -1;
    /**
     * Keys for the activity-private preferences (getPreferences) written by savePlaybackState;
     * updateAdapter reads KEY_LIST_INDEX to scroll back to the saved row.
     */
    private static final String KEY_LIST_INDEX ="listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    /**
     * Name of the shared preferences file that holds the shuffle and repeat modes, separate from
     * the activity-private preferences used for scroll and playback state.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev627090.app651573.AudioActivity";
    /**
     * Backup file name handed to the playlist manager on every LOAD, EXPAND and SAVE request, so
     * all three operate on the same stored list.
     */
    private static final String PLAYLIST_BACKUP_FILENAME =
        "Audio176954_playlist.json";
    /**
     * Passed to the cache service's queueFile as soon as that service connects, before
     * CacheSyncTask runs.
     */
    private static final String AUDIO_CACHE_FILENAME =
        "Audio176954_cache.dat";


    /**
     * Track whose info is being fetched. It is set before showDialog(DIALOG_GETTING_TRACK_INFO),
     * read when that dialog is prepared, saved as a parcelable so a fetch in progress restarts
     * after recreation, and cleared by showTrackInfo or by cancelling the progress dialog.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a stream uri by isNewBadHtml and carried in the bundle; volatile makes a
     * write from another thread visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Ringtone request waiting on a permission step: code 1 ringtone, 2 notification, 3 alarm,
     * plus the track index. Both are -1 when nothing is pending and are reset to -1 when the
     * request completes, is declined or is cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one checker for isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    private AudioCacheStore cacheObserver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	private Toast toast = null;

    /**
     * True when the track resources contain online tracks. It decides whether onStop saves the
     * playlist and whether onRestart reloads or re-expands it, and it survives recreation through
     * the bundle.
     */
    private boolean playlistExpandable;

    /**
     * Set when a progress spinner is requested before refreshMenuItem exists; onCreateOptionsMenu
     * then shows the spinner. It is saved under KEY_START_PROGRESS_WHEN_ACTION_READY.
     */
    private boolean progressRunning;
    /**
     * When false, onCreateOptionsMenu removes the refresh item, so there is nowhere to show the
     * spinner.
     */
    private boolean needsRefreshAction;

    /**
     * When true, the next updateAdapter or audio service connection starts track 0; updateAdapter
     * clears it only when a list and a bound service were present.
     */
    private boolean pendingRefresh;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Last text given to setTrackTitle, kept even when the view is missing so it can be saved and
     * restored; playback handlers compare it with the no_track string.
     */
    private String statusText;

    /**
     * True while the track info dialog is open; cleared by its OK button or cancel. onCreate uses
     * it to force a zero-age reload of the playlist.
     */
    boolean showingTrackInfo;

    private int toolbarColor;
    /**
     * Initial tints, replaced by applyToolbarColors from the toolbar theme or the swatch text
     * color. The mode indicators use activeColor when the mode is on and inactiveColor when off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * These flags gate both adding the context menu entries and acting on them in
     * onContextItemSelected; shareButtonEnabled controls the toolbar share item.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;

    /**
     * Views looked up lazily with findViewById; onStop nulls trackTitleView and seekbar so they
     * are looked up again after restart.
     */
    private TextView trackTitleView;
    private SeekBar seekbar;
    private View trackInfoView;
    private MenuItem refreshMenuItem;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Toggled on every blinkRunnable run; its current value decides whether that run shows or
     * hides the time.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, so posts from task callbacks run on the
     * UI thread.
     */
    private final Handler handler = new Handler();
    private CacheSyncTask cacheSyncTask;

    /**
     * Set from the binder in onServiceConnected and nulled only in onDestroy. serviceBinding
     * blocks a second bindService in onStart while a bind is still waiting for its connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set from bindService's return value in onStart and again on connection, so onStop unbinds
     * only a bind that was accepted.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Display rotation read once in onCreate.
     */
    private int screenRotation = -1;

    /**
     * On connection the activity takes the service object from the binder, refreshes the seek bar,
     * and starts blinking if playback is paused. Then it reconciles playlists: a non-empty service
     * list with the same identity replaces the activity's, a different non-empty list is left
     * alone, and an empty or missing one is replaced by the activity's.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciliation needs an activity playlist; before the manager delivers one this
            // block is skipped and the indicators are still refreshed.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Example: the service already holds this playlist at track 4. The activity adopts
                // that object so list and service share its current index and state, instead of
                // overwriting it with a fresh copy that would start at the saved index.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Handing the list over in either branch resets the retry count and turns
                        // auto-resume off, the same reset done before every other explicit
                        // playback request in this class.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // A refresh waiting for the service starts the first track now that the service is
                // available.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, its cache file is queued and a CacheSyncTask reconciles
     * cache records with the playlist and playback state; onServiceDisconnected drops the cache
     * flag and cacheObserver.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.queueFile(AUDIO_CACHE_FILENAME);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio176954.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };


    /**
     * Background pass over the playlist that fixes cache records: downloaded flags whose files are
     * gone, queued items to auto-download, and playing states that are stale or missing. The
     * activity field must be set before execute. It returns true when any record changed so
     * onPostExecute redraws the list.
     */
    final class CacheSyncTask
        extends AsyncTask<Void, Void, Boolean>
    {
    	Audio176954 activity;

        @Override
        protected Boolean doInBackground(Void... dummy) {
         	boolean changed = false;
        	// Nothing is checked until both a playlist and the cache service are present; the
        	// result is then false.
        	if (activity.playlist != null && activity.audioCacheService != null) {
        		boolean cacheEnabled = CachePreferences.isCacheEnabled();
         		boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
         		// With the audio service bound, states are also matched against playback; without
         		// it only the downloaded flags are checked, in the else branch.
         		if (activity.audioService != null) {
            		// onPlaylist is true when the service is playing this playlist. Otherwise
            		// playingItem is AudioItem.empty(), and the onPlaylist checks below keep
            		// playing states from being set on any row.
            		boolean onPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
            		AudioItem playingItem = onPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
         			int trackCount = activity.playlist.size();
             		// The loop checks isCancelled on every track, so the cancel in onStop stops it
             		// between items.
             		for (int i = 0; i < trackCount && !isCancelled(); i++) {
             			AudioItem item = activity.playlist.getItem(i);
             			if (item == null) {
             				continue;
             			}
             			String uri = item.uri;
             			boolean itemIsPlayingItem = item.isSameAs(playingItem);
             			if (activity.audioCacheService.contains(uri)) {
                 			CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                 			if (cacheItem.downloaded) {
                     			boolean fileExists;
                     	        // A record marked downloaded whose file is gone, or while caching
                     	        // is off, is marked not downloaded. An empty uri also
                     	        // counts as a missing file.
                     	        fileExists = cacheEnabled && activity.audioCacheService != null
                     	            && uri != null && uri.length() > 0
                     	            && new File(activity.audioCacheService.getFilePath(uri)).exists();
                     			if (!fileExists) {
                         			changed = true;
                         			activity.audioCacheService.setDownloaded(uri, false);
                     			}
                 			}
                 			// The state read here is from the record fetched before setDownloaded,
                 			// so the decisions below use the state at the start of this pass.
                 			CacheItem.CacheState oldState = cacheItem.state;
                 			// A queued record is downloaded only when auto-download is on and the
                 			// item is downloadable and not a live stream.
                 			if (autoDownload && oldState == CacheItem.CacheState.QUEUED) {
                 				if (item.isDownloadable() && !item.type.isLiveStream()) {
                     				activity.audioCacheService.downloadAudio(item.uri, false, false);
                 				}
                 			} else if (
                 				oldState == CacheItem.CacheState.PLAYING
                 				|| oldState == CacheItem.CacheState.STREAMING
                 			) {
                     			if (
                     				!onPlaylist
                    						|| !itemIsPlayingItem
                 				) {
                         			changed = true;
                         			activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                     			}
                 			}
             			}
             			// The service's current track gets a state matching playback, whether or
             			// not a cache record was found above. Example: a track streaming now was
             			// left as PLAYING by an earlier pass; it is not reset above because it is
             			// the playing item, and here it becomes STREAMING and changed is true.
             			if (onPlaylist && itemIsPlayingItem) {
                 			if (activity.audioService.isPlaying()) {
                 				if (activity.audioService.isStreaming()) {
                        			changed = true;
                        			activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                 				} else {
                        			changed = true;
                        			activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                 				}
                 			} else if (activity.audioService.isPaused()) {
                    			changed = true;
                    			activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
             				}
             			}
             		}
         		} else {
         			// Without a bound audio service only the downloaded flags are corrected;
         			// playback states stay as they are.
         			int trackCount = activity.playlist.size();
             		for (int i = 0; i < trackCount && !isCancelled(); i++) {
             			AudioItem item = activity.playlist.getItem(i);
             			if (item == null) {
             				continue;
             			}
             			String uri = item.uri;
             			CacheItem cacheItem = null;
             			if (activity.audioCacheService.contains(uri)) {
                 			cacheItem = activity.audioCacheService.getItem(uri);
             			}
             			if (cacheItem != null && cacheItem.downloaded) {
                 			boolean fileExists;
                 	        fileExists = cacheEnabled && activity.audioCacheService != null
                 	            && uri != null && uri.length() > 0
                 	            && new File(activity.audioCacheService.getFilePath(uri)).exists();
                 			if (!fileExists) {
                     			changed = true;
                     			activity.audioCacheService.setDownloaded(uri, false);
                 			}
             			}
         			}
         		}
         	}
             // True if any setDownloaded or setStatus call was made in this pass.
             return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
        	// The whole list is redrawn only for an uncancelled pass that changed something.
        	if (!isCancelled() && changed) {
        		if (activity.recyclerView != null) {
            		RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            		if (adapter != null) {
            			adapter.notifyDataSetChanged();
            		}
        		}
        	}
        }

        /**
         * Empty, so a cancelled pass never touches the views.
         */
        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Run by blinkTimer while playback is paused. Each run applies the current blinkVisible and
     * then flips it, so the first run hides the time and the next shows it; stopBlinking leaves
     * the time visible.
     */
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    };

    private BlinkController blinkTimer = new BlinkController(blinkRunnable);

    /**
     * Shows the service's position every second through postDelayed on the seek bar and
     * reschedules itself only while the service reports playing, so the chain ends once playback
     * stops or pauses. A position of -1 means none is known and is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekbar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekbar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekbar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekbar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text of the form "Title (Artist, Album, Year) uri", leaving out empty parts and
     * their commas, and wraps it in the listening_to string. Example: title "Song", artist "A",
     * year "Y", no album, shareable uri "u" gives "Song (A, Y) u". Without a title only the uri is
     * used, and a null item passes an empty string to listening_to.
     */
    private String describeTrack(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                shareText = title;
            } else {
                String streamIdentifier = item.uri;
                if (streamIdentifier != null && streamIdentifier.length() > 0) {
                    shareText = item.uri;
                }
            }
        }
        shareText = getString(R.string.listening_to, shareText);
        return shareText;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * a phone for the ringtone type. It then hands the item, the playlist folder and the type to
     * SetRingtoneService. Any failed check ends in a long toast instead; the service's result
     * comes back as a SetRingtoneReceiver broadcast.
     */
    private void setRingtone(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();
        String errorMessage = null;
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						errorMessage = getString(
							R.string.unable_to_set_live_stream,
							ringtoneTypeName(ringtoneType)
						);
					} else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev627090.app651573.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev627090.app651573.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev627090.app651573.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
                    }
				} else {
					errorMessage = getString(
						R.string.error_could_not_get_selected_item
					);
				}
			} else {
				errorMessage = getString(R.string.error_no_playlist);
			}
			
		} else {
			// External storage is not available for writing
			errorMessage = getString(
				R.string.unable_to_set_no_external_storage,
				ringtoneTypeName(ringtoneType)
			);
		}
		// errorMessage stays null only on the path that started the service.
		if (errorMessage != null) {
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

    /**
     * statusText is stored even when the view cannot be found yet, so onSaveInstanceState can
     * carry the title across recreation.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

	/**
	 * Saves the first fully visible row (0 when none is), the player state name and the current
	 * index in the activity-private preferences; commit writes synchronously. Called from onPause
	 * and before a manual refresh, and updateAdapter scrolls back to the saved row.
	 */
	private void savePlaybackState() {
        if (layoutManager != null) {
    		int visible = layoutManager.findFirstCompletelyVisibleItemPosition();
    		if (visible == RecyclerView.NO_POSITION) {
    			visible = 0;
    		}
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, visible);
                    if (playlist != null) {
                        editor.putString(
                            KEY_PLAYER_STATE,
                            playlist.playerState.name()
                        );
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
	}

	/**
	 * Gives the label for a RingtoneManager type used in error messages; any other type throws
	 * IllegalArgumentException, so callers pass only the three types used in this class.
	 */
	private String ringtoneTypeName(int ringtoneType) {
        String ringtoneName = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException(
                    "Invalid type: " + ringtoneType
                );
        }
        return ringtoneName;
	}

	/**
	 * Delegates to the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
    protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

    /**
     * True only for a non-null value that differs from lastBadHtml; a null value gives false.
     * onPrepareDialog fetches stream info only when this returns true.
     */
    private boolean isNewBadHtml(String html) {
        boolean newBadHtml = false;
        if (html != null && !html.equals(lastBadHtml)) {
            newBadHtml = true;
        }
        return newBadHtml;
    }

    /**
     * Records the pending request first, since a dialog or the permission callback finishes it
     * later. If the storage permission is already granted the ringtone is set at once and the
     * pending values cleared. Otherwise it shows a rationale dialog before requesting, or requests
     * directly; onRequestPermissionsResult receives the same request code.
     */
    private void ensureStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED) {
            // We already have permission to write to external data storage
            switch (requestCode) {
                // The request code picks the RingtoneManager type: 1 ringtone, 2 notification, 3
                // alarm; other codes do nothing here.
                case 1:
                	setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            // Should we show an explanation?
            if (
                ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                // Explain first; the permission is requested once the user confirms.
                showConfirmDialog(
                	getString(R.string.file_save_permission_request),
        			new DialogInterface.OnClickListener() { 
                		@Override
                		public void onClick(DialogInterface dialog, int which) {
                			switch (which) {
                			    // The code is read from the field when the button is pressed, so a
                			    // later request that overwrote it is the one sent;
                			    // onRequestPermissionsResult clears the pending values afterwards.
                			    case DialogInterface.BUTTON_POSITIVE:
                			        ActivityCompat.requestPermissions(
                			            Audio176954.this,
                			            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                			            pendingRequestCode
                			        );
                			        break;
                			    // showConfirmDialog routes both buttons to this listener, so
                			    // anything but OK abandons the request.
                			    case DialogInterface.BUTTON_NEGATIVE:
                			    default:
                			        pendingRequestCode = -1;
                			        pendingTrackIndex = -1;
                			        break;
                			}
                		}
                	},
                	new DialogInterface.OnCancelListener() { 
						@Override
						public void onCancel(
							DialogInterface dialog
						) {
		                    // Back or a touch outside the dialog abandons the request the same way
		                    // as Cancel.
		                    pendingRequestCode = -1;
		                    pendingTrackIndex = -1;
						}
                	}
                );

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode
                );
            }
        }
    }

    /**
     * Asks the user to confirm, then opens the system write-settings screen for this package.
     * onActivityResult with REQUEST_WRITE_SETTINGS continues with ensureStoragePermission when the
     * permission was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The package uri makes the settings screen show this app's own toggle
                            // rather than a list of apps.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev627090.app651573"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
     * ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
        	playTrack(position);
        }
    }

    /**
     * Asks the playlist manager service to load the backup file with the given maximum age. The
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * triggers expandPlaylist. Example: the one-day value passed in onCreate is 1000 * 60 * 60 *
     * 24 = 86,400,000 ms.
     */
    private void loadPlaylist(long maxAgeMillis) {
    	Intent intent = new Intent(
			"com.mivorio.dev627090.app651573.Audio176954.PlaylistManager.action.LOAD",
			null,
			this,
			Audio176954_PlaylistManager.class
		);
    	intent.putExtra(
    		"com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME",
    		PLAYLIST_BACKUP_FILENAME
		);
        intent.putExtra(
            "com.mivorio.dev627090.app651573.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis
        );
        startService(intent);
    }

    /**
     * Called by the fetch listeners when metadata arrives, possibly off the UI thread. It clears
     * the task and pending item right away so cancel and save no longer see a fetch, then posts
     * the dialog work to the handler so the views are touched on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    	trackInfoTask = null;
    	pendingTrackItem = null;
        if (handler != null) {
        	handler.post(new Runnable() {
    			@Override
    			public void run() {
             		// The progress dialog is removed before the info dialog is shown, so the two
             		// never stay on screen together.
             		removeDialog(DIALOG_GETTING_TRACK_INFO);
             		// A null result or the object returned by TrackInfo2.empty(), compared by
             		// reference, means no data: only the item title is shown and the listener
             		// section stays hidden.
             		if (info == null || info == TrackInfo2.empty()) {
             			// Unobtainable track info. Just show title
             			trackInfoTitle = item.title;
             			trackInfoShoutcast = "";
             		} else {
                   		String linefeed = System.getProperty("line.separator");
             			// Example: item title "Radio" and song title "Tune" give "Radio", two line
             			// separators, then "Tune"; an empty song title leaves just "Radio".
             			if (info.getSongTitle().length() > 0) {
             				trackInfoTitle = item.title + linefeed + linefeed + info.getSongTitle();
             			} else {
                 			trackInfoTitle = item.title;
              			}
             			// Five lines: online or offline from streamStatus (non-zero means online),
             			// current and unique listeners, peak, maximum and bitrate, joined with the
             			// platform line separator.
             			trackInfoShoutcast = 
             				(info.streamStatus != 0 ? getString(R.string.metadata_status_online)
             					: getString(R.string.metadata_status_offline)
             				) + linefeed
             				+ getString(
             					R.string.metadata_current_listeners,
             					info.currentListeners,
             					info.uniqueListeners
             				) + linefeed
         					+ getString(R.string.metadata_peak_listeners, info.peakListeners) + linefeed
         					+ getString(R.string.metadata_max_listeners, info.maxListeners) + linefeed
         					+ getString(R.string.metadata_bitrate, info.bitrate);
             		}
         			// Artist, album and year are cleared so onPrepareDialog hides those sections;
         			// only title, description and listener data come from this path.
         			trackInfoArtist = "";
         			trackInfoAlbum = "";
         			trackInfoYear = "";
             		trackInfoDescription = item.description;
             		// The dialog starts at the top for a new result; the saved offset applies only
             		// when recreating an open dialog.
             		trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
    			}
    		});
        }
    }

    /**
     * Resets only the stored scroll offset.
     */
    void updateTrackViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops the fetch references without cancelling the task.
     */
    void prepareTrackInfoDialog() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Before API 23 (M) apps hold this permission from install, so only M and later need
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Both buttons share one click listener, so the listener has to switch on which; back or an
     * outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(
		String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener
	) {
        new AlertDialog.Builder(this)
			.setMessage(message)  
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
    }

    /**
     * A missing TelephonyManager counts as having a phone; otherwise PHONE_TYPE_NONE, as on a
     * Wi-Fi-only device, means no phone. Both the ringtone menu entry and setRingtone depend on
     * this.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = false;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager == null) {
            hasPhone = true;
        } else {
            int phoneType = manager.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE ) {
                hasPhone = true;
            }
        }
        return hasPhone;
    }

    /**
     * Builds the menu only for a valid index. Every entry carries the track index as its item id
     * and the action as its group id. Track info needs a non-null item, the four cache entries
     * need a downloadable item, and the stream entry is left out for asset tracks.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
    	if (playlist != null && playlist.isValidIndex(trackIndex)) {
    		AudioItem item = playlist.getItem(trackIndex);
    		if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_ID_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
    		} else {
    			menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(GROUP_ID_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(GROUP_ID_NOTIFICATION_TONE, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(GROUP_ID_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(GROUP_ID_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isDownloadable()) {
                menu.add(GROUP_ID_CACHE_DOWNLOAD_AND_PLAY, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                menu.add(GROUP_ID_CACHE_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_download);
                menu.add(GROUP_ID_CACHE_CANCEL, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                menu.add(GROUP_ID_CACHE_DELETE, trackIndex, 0, R.string.audio_context_menu_delete_download);
            }
            menu.add(GROUP_ID_PLAY, trackIndex, 0, R.string.audio_context_menu_play);
            if (item != null && !item.isAsset()) {
                menu.add(GROUP_ID_RESUME, trackIndex, 0, R.string.audio_context_menu_stream);
            }
            menu.add(GROUP_ID_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
            menu.add(GROUP_ID_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
            menu.add(GROUP_ID_REWIND, trackIndex, 0, R.string.audio_context_menu_reset_position);
    	}
    }

    /**
     * An item id of -1 or an unknown group goes to the superclass. Every group handled here
     * reports the event handled, even when a check inside it skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case GROUP_ID_RINGTONE:
                    // Write-settings access is checked first, then storage. Example: on API 23 or
                    // later without write access, requestWriteSettingsPermission(1, i) opens
                    // settings, onActivityResult calls ensureStoragePermission(1, i), and that
                    // ends in setRingtone(i, TYPE_RINGTONE).
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case GROUP_ID_NOTIFICATION_TONE:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case GROUP_ID_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                // The share text comes from describeTrack, with the app name as fallback when it
                // is empty; a missing item or playlist gives a toast and no share intent.
                case GROUP_ID_SHARE:
                    if (shareMenuEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                String shareText = describeTrack(item);
                                shareText = shareText.length() == 0
                                    ? getString(R.string.listening_to, AppColors.getAppName(this, themeId))
                                    : shareText;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Only remembers the item and shows the progress dialog; the fetch itself starts
                // in onPrepareDialog when that dialog is prepared.
                case GROUP_ID_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLiveStream();
                            pendingTrackItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // A bound cache service is called directly; otherwise a DOWNLOAD intent with
                // AUTOPLAY true starts the service so the download works while unbound. Live
                // streams and non-downloadable items are skipped.
                case GROUP_ID_CACHE_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(item.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                    "com.mivorio.dev627090.app651573.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );
                                intent.putExtra("com.mivorio.dev627090.app651573.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev627090.app651573.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Same as download-and-play except that the third downloadAudio argument and the
                // AUTOPLAY extra are false.
                case GROUP_ID_CACHE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(item.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                    "com.mivorio.dev627090.app651573.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );
                                intent.putExtra("com.mivorio.dev627090.app651573.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev627090.app651573.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; there is no intent path for it.
                case GROUP_ID_CACHE_CANCEL:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Play and stream both start the track through playTrack; they differ only in
                // which items get the menu entry.
                case GROUP_ID_PLAY:
                    playTrack(itemId);
                    break;
                case GROUP_ID_RESUME:
                    playTrack(itemId);
                    break;
                // Pause and stop act only when the service is playing this playlist and the chosen
                // row is its current track; otherwise they do nothing.
                case GROUP_ID_PAUSE:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case GROUP_ID_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // For the service's current track this seeks to 0 and clears the cached progress.
                // For any other track only the cached progress is cleared, which needs the cache
                // service. The list is redrawn when either was done.
                case GROUP_ID_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes through the bound cache service or, when unbound, with a DELETE intent
                // that starts the service.
                case GROUP_ID_CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteAudio(item.uri);
                            } else {
                                Intent intent = new Intent(
                                    "com.mivorio.dev627090.app651573.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );
                                intent.putExtra("com.mivorio.dev627090.app651573.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Registers an empty playlist carrying the id, modes and owner as the manager's current
	 * playlist before starting EXPAND, so the service finds it when it handles the intent. The
	 * intent names the track resource arrays and asks the manager to save after expanding;
	 * PLAYLIST_EXPANDED or an ERROR broadcast later hides the spinner shown here.
	 */
	private void expandPlaylist() {
        Intent intent = new Intent(
            "com.mivorio.dev627090.app651573.Audio176954.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio176954_PlaylistManager.class
        );
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id string as the stock playlist built in onCreate.
        builder.id = "Audio176954/playlist_651573_627090_176954";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio176954_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(
    		"com.mivorio.dev627090.app651573.PlaylistManager.extra.FILES_RES_ID",
    		R.array.Audio176954_track_files
		);
        intent.putExtra(
			"com.mivorio.dev627090.app651573.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio176954_track_titles
		);
        intent.putExtra(
        	"com.mivorio.dev627090.app651573.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        	R.array.Audio176954_track_descriptions
		);
        intent.putExtra(
        	"com.mivorio.dev627090.app651573.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        	R.array.Audio176954_track_types
		);
        intent.putExtra(
    		"com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME",
    		PLAYLIST_BACKUP_FILENAME
        );
        intent.putExtra(
    		"com.mivorio.dev627090.app651573.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
    		true
        );
        startService(intent);
        showProgressIndicator();
	}

    /**
     * With a refresh item the spinner replaces its action view; without one progressRunning
     * records the request so onCreateOptionsMenu shows the spinner once the menu exists.
     */
    private void showProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    /**
     * Clears the deferred flag as well, so a spinner requested before the menu existed is not
     * shown later.
     */
    void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressRunning = false;
    }

    /**
     * Prepares an incoming playlist before handing it to the bound service. If the service holds a
     * list equal to the current one, only the player state is copied. If it holds a different list
     * with the same identity, the service's current track is looked up in the new list. If it
     * holds another playlist entirely, the method returns without handing anything over. Callers
     * assign playlist to the new list before calling.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service reports as current. Example: the service plays X at index 3 but the
                    // reloaded list has X at 5; the lookup finds 5, by object first and then by
                    // uri, and that index is set.
                    if (
                        index == -1
                        || !AudioItem.areSame(
                            servicePlaylist.getItem(index),
                            audioService.getCurrentItem()
                        )
                    ) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service state keeps the rows and buttons consistent with what is
                // actually playing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Both indicators read the modes from preferences, not from a playlist object.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Restores visibility after stopping, so the time is never left hidden mid-blink; nothing
     * happens before the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike updateSeekBar this only zeroes the bar and the time label; it does not disable the
     * bar or change its maximum.
     */
    private void resetSeekBar() {
        if (seekbar == null) {
            seekbar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekbar != null) {
            seekbar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Applies playlist manager broadcasts. LOADED and EXPANDED take the manager's current
     * playlist, reapply the stored modes, sync it with the service and redraw. NOT_LOADED starts
     * an expand, and an ERROR whose status is ERROR_EXPANDING hides the spinner. SAVED needs no
     * action.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (
            	"com.mivorio.dev627090.app651573.Audio176954.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)
        	) {
                // Computed before playlist is replaced, so it compares the service with the old
                // list; a service without a playlist counts as being on it.
                boolean onPlaylist =
                	audioService != null ? 
                	audioService.getPlaylist() == null
                	|| audioService.getPlaylist().isSamePlaylist(playlist)
                	: false
            	;
                RepeatMode repeat = getRepeatMode();
                PlaylistMode mode = getPlaylistMode();
                Playlist newPlaylist = Audio176954_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.playlistMode = mode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeIndicators();
                    // A loaded list is saved again to the backup file; the expanded branch does
                    // not, because the EXPAND intent asks the manager to save after expanding.
                    savePlaylist();
                    // When the service was on the old list it is given the new object directly,
                    // even if syncServicePlaylist returned early.
                    if (onPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    // A paused playback of this list restarts the blinking that a fresh activity
                    // would not otherwise have.
                    if (
                        audioService != null
                        && isPlayingPlaylist()
                        && audioService.getState()
                           == PlaybackState.Paused
                    ) {
                        startBlinking();
                    }
                }
            } else if (
            	"com.mivorio.dev627090.app651573.Audio176954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            	.equals(action)
        	) {
            	expandPlaylist();
            } else if (
            	"com.mivorio.dev627090.app651573.Audio176954.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            	.equals(action)
        	) {
                boolean onPlaylist =
                	audioService != null ? 
                	audioService.getPlaylist() == null
                	|| audioService.getPlaylist().isSamePlaylist(playlist)
                	: false
            	;
                RepeatMode repeat = getRepeatMode();
                PlaylistMode mode = getPlaylistMode();
                Playlist newPlaylist = Audio176954_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.playlistMode = mode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeIndicators();
                    if (onPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner is hidden even when the manager has no current playlist.
                hideProgressIndicator();
            } else if (
            	"com.mivorio.dev627090.app651573.Audio176954.PlaylistManager.broadcast.PLAYLIST_SAVED"
            	.equals(action)
            )
            {
            } else if (
            	"com.mivorio.dev627090.app651573.Audio176954.PlaylistManager.broadcast.ERROR"
            	.equals(action)
        	) {
                String playlistStatusName = intent.getStringExtra(
                	"com.mivorio.dev627090.app651573.PlaylistManager.extra.STATUS"
                );
                if (playlistStatusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status =
                        PlaylistStatus.valueOf(playlistStatusName);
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

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row saved by savePlaybackState. A pending refresh starts track 0 only when the service is
     * stopped, or paused on another playlist; pendingRefresh is cleared only when a list and a
     * bound service were present.
     */
    private void updateAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                    new AudioListAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio176954
                    )
                );
            } else {
                AudioListAdapter adapter =
                    (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs =
                getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex =
                    prefs.getInt(KEY_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean onPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (
                    (audioService.isStopped()
                        || (audioService.isPaused() && !onPlaylist))
                ) {
                	playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView =
                (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView =
                (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Sets the mode on the activity's list and shuffles it for SHUFFLE, then does the same to the
     * service's list. The service list is reshuffled only when its order differs from the
     * activity's, so a list that already matches is not shuffled a second time. The mode name is
     * then persisted and the toast shown.
     */
    private void setShuffleMode(
        PlaylistMode mode,
        String toastMessage
    ) {
        if (playlist != null) {
        	playlist.playlistMode = mode;
	        if (mode == PlaylistMode.SHUFFLE) {
	        	playlist.shuffle();
	        }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
        	servicePlaylist.playlistMode = mode;
            if (
            	mode == PlaylistMode.SHUFFLE
            	&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)
            )
            {
        		servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(
            PREFERENCES_NAME,
            MODE_PRIVATE
        );
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                    KEY_PLAYLIST_MODE,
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
     * Unlike shuffle, the service is told through setRepeatMode rather than by editing its
     * playlist; the mode name is persisted under KEY_REPEAT_MODE.
     */
    private void setRepeatMode(
        RepeatMode mode,
        String toastMessage
    ) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
        	playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(
            PREFERENCES_NAME,
            MODE_PRIVATE
        );
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                    KEY_REPEAT_MODE,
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
     * Returns the stored mode, defaulting to OFF when nothing is stored; valueOf throws
     * IllegalArgumentException for an unknown stored name. The playlist and service fallbacks
     * apply only when no preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(
            PREFERENCES_NAME,
            MODE_PRIVATE
        );
        if (prefs != null) {
            mode = RepeatMode.valueOf(
                prefs.getString(KEY_REPEAT_MODE, RepeatMode.OFF.name())
            );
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
     * Same as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private PlaylistMode getPlaylistMode() {
        PlaylistMode mode = null;
        SharedPreferences prefs = getSharedPreferences(
            PREFERENCES_NAME,
            MODE_PRIVATE
        );
        if (prefs != null) {
            mode = PlaylistMode.valueOf(
                prefs.getString(KEY_PLAYLIST_MODE, PlaylistMode.SEQUENTIAL.name())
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
     * OFF and unknown modes show the repeat icon in inactiveColor; ONE_TRACK shows the repeat-one
     * icon and ALL_TRACKS the repeat icon, both in activeColor.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp
                        )
                    );
                    repeatView.setColorFilter(
                        inactiveColor,
                        PorterDuff.Mode.SRC_IN
                    );
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp
                        )
                    );
                    repeatView.setColorFilter(
                        activeColor,
                        PorterDuff.Mode.SRC_IN
                    );
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp
                        )
                    );
                    repeatView.setColorFilter(
                        ThemeUtils.getAttrColor(
                            this,
                            R.attr.colorPrimary
                        )
                    );
                    repeatView.setColorFilter(
                        activeColor,
                        PorterDuff.Mode.SRC_IN
                    );
                    break;
                default:
                    repeatView.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp
                        )
                    );
                    repeatView.setColorFilter(
                        inactiveColor,
                        PorterDuff.Mode.SRC_IN
                    );
                    break;
            }
        }
	}

    /**
     * SHUFFLE only retints the current icon; SEQUENTIAL and unknown modes reset the shuffle icon
     * in inactiveColor.
     */
    private void updateShuffleIndicator(PlaylistMode mode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp
                        )
                    );
                    shuffleView.setColorFilter(
                        inactiveColor,
                        PorterDuff.Mode.SRC_IN
                    );
                    break;
                case SHUFFLE:
                    shuffleView.setColorFilter(
                        activeColor,
                        PorterDuff.Mode.SRC_IN
                    );
                    break;
                default:
                    shuffleView.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp
                        )
                    );
                    shuffleView.setColorFilter(
                        inactiveColor,
                        PorterDuff.Mode.SRC_IN
                    );
                    break;
            }
        }
	}

    /**
     * One Toast object is reused, so quick taps on the mode buttons replace its text instead of
     * queueing a toast per tap.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

	/**
	 * Inflates the controls, wires the buttons and the list, restores saved dialog and menu state,
	 * then either asks the playlist manager for the list or builds a local one. A load already
	 * running in the manager is left alone, and its broadcasts deliver the list later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setToolbarTitle(R.string.Audio176954_activity_title);
		
		ViewStub controlsStub =  (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(
				R.layout.music_controls
			);
			// NO_ID keeps the id from the inflated layout's root instead of replacing it with a
			// stub-assigned id.
			controlsStub.setInflatedId(View.NO_ID);
			View controls = controlsStub.inflate();
			if (controls == null)
			{
				controlsStub.setVisibility(View.GONE);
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
        // setHasFixedSize lets adapter changes skip relaying out the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager =
            new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1)
		{
			themeId = AppColors.getThemeId(this);
		}

        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // A dialog that was open, or a fetch that was running, when the activity was destroyed
            // both count as pending track info.
            trackInfoPending = showingTrackInfo || pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = 
                savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning =
                savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needsRefreshAction =
                savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable =
                savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }
        // Unless the manager is already loading or expanding, online tracks are loaded through it,
        // and local-only tracks are built directly. While a track info dialog is pending, maxAge 0
        // forces a fresh expand.
        pendingRefresh = false;
        // When the manager is not busy, the track resources decide whether the list needs online
        // expansion.
        if (!Audio176954_PlaylistManager.isLoading(this))
        {
        	boolean onlineTracksExist = Playlist.isExpandable(
        		this,
        		R.array.Audio176954_track_types,
        		R.array.Audio176954_track_files
            );
            playlistExpandable =
            	onlineTracksExist;
            if (onlineTracksExist) {
            	// load the online playlist
                needsRefreshAction = true;
                // Zero maximum age makes any backup too old, so the list is expanded fresh when
                // track info is involved; otherwise a backup up to 86,400,000 ms (one day) old is
                // accepted.
                long maxAgeMillis =
                	showingTrackInfo || trackInfoPending
                		? 0
                		: 1000 * 60 * 60 * 24; // 1 day
                loadPlaylist(maxAgeMillis);
            } else {
                // build the stock playlist
	            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
	            // A list with no online tracks is built synchronously from the resource arrays and
	            // shown at once, without the manager or a backup file.
	            builder.id = "Audio176954/playlist_651573_627090_176954";
	            Playlist.PlaylistBuilder playlistBuilder =
	            	builder.addTracks(this,
	                    R.array.Audio176954_track_files,
	                    R.array.Audio176954_track_titles,
	                    R.array.Audio176954_track_descriptions,
	                    R.array.Audio176954_track_types
	                );
	            playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
	            playlistBuilder.playlistMode = getPlaylistMode();
	            playlistBuilder.repeatMode = getRepeatMode();
	            playlistBuilder.ownerClassName = getClass().getName();
	            playlist = playlistBuilder.build();
            	updateAdapter();
            }
        } else {
            // On a fresh start the flags are computed from the resources; after recreation they
            // already came from the bundle.
            if (savedInstanceState == null)
            {
            	boolean onlineTracksExist = Playlist.isExpandable(
            		this,
            		R.array.Audio176954_track_types,
            		R.array.Audio176954_track_files
                );
                playlistExpandable = onlineTracksExist;
                needsRefreshAction = onlineTracksExist;
            }
        	// An expand still in progress shows the spinner now; its PLAYLIST_EXPANDED broadcast
        	// hides it.
        	if (Audio176954_PlaylistManager.isExpanding(this))
            {
        		// playlist is still being expanded
                showProgressIndicator();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			screenRotation = display.getRotation();
		}
        // -1 means no swatch text color yet, so the colors come from the toolbar theme.
        applyToolbarColors(-1);
	}

    /**
     * Binds the audio service with its START action and player type 0, and binds the cache
     * service. It registers the three receivers only when they are not already registered, then
     * refreshes the seek bar from any service already bound.
     */
    @Override
	protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (
            !serviceBound
            && !serviceBinding
        ) {
        	// Set before bindService so a second onStart before the connection arrives does not
        	// bind again; onStop resets it together with serviceBound.
        	serviceBinding = true;
            Intent intent = new Intent(
    				"com.mivorio.dev627090.app651573.audio.action.START",
    				null,
    				this,
    				AudioService.class
				);
            intent.putExtra("com.mivorio.dev627090.app651573.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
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
	        IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app651573.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.mivorio.dev627090.app651573.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null) {
	            registerReceiver(setRingtoneReceiver, filter);
	        }
        }
        if (playlistManagerReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app651573.Audio176954.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.mivorio.dev627090.app651573.Audio176954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.mivorio.dev627090.app651573.Audio176954.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.mivorio.dev627090.app651573.Audio176954.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.mivorio.dev627090.app651573.Audio176954.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null) {
	            registerReceiver(playlistManagerReceiver, filter);
	        }
        }
        updateSeekBar();
	}

	/**
	 * Saves an expandable list unless the manager is saving it already, stops the cache pass,
	 * unbinds both services and unregisters the receivers, so no broadcast reaches a stopped
	 * activity. The cached views are then dropped and the spinner hidden.
	 */
	@Override
	protected void onStop() {
	    super.onStop();
        // An expandable list is saved before the activity stops, unless the manager is already
        // saving or expanding it.
        if (playlistExpandable && !Audio176954_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
	    if (cacheSyncTask != null) {
	        // Cancelling with interrupt ends the loop at its next isCancelled check, and
	        // onPostExecute then skips the redraw.
	        cacheSyncTask.cancel(true);
	        cacheSyncTask = null;
	    }
	    if (serviceBound) {
	        unbindService(audioServiceConnection);
	        serviceBound = false;
	        serviceBinding = false;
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
        seekbar = null;
		hideProgressIndicator();

	}

    @Override
    protected void onResume() {
        super.onResume();
    }

	/**
	 * Playback state and list position are saved on every pause, the earliest point at which the
	 * activity may be killed.
	 */
	@Override
	protected void onPause() {
	    super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For an expandable list the manager's stored status decides the refresh: EXPANDED re-runs the
     * expand, SAVED reloads the backup with a one-day maximum age, and any other status leaves the
     * list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
        	AdHelper.refresh();
            PlaylistStatus expanderState = Audio176954_PlaylistManager.readStatus(this);
            if (expanderState == PlaylistStatus.EXPANDED) {
            	expandPlaylist();
            } else if (expanderState == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24); // 1 day
            }
        }
    }

	@Override
	protected void onUserLeaveHint() {
	}
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	/**
	 * The pending fetch item is written only when one exists. The dialog scroll offset is read
	 * from the live view only while the dialog is showing; otherwise the last stored offset is not
	 * written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
        	outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(KEY_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
        	View scroll = trackInfoView.findViewById(R.id.scrollview);
        	if (scroll != null) {
        		trackInfoScrollY = scroll.getScrollY();
        		outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
        	}
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressRunning);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needsRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
	}

	/**
	 * Marks that the instance is being retained for a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main); 
	}

	@Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	/**
	 * Registers the activity's playlist as the manager's current playlist before starting SAVE, so
	 * the service saves this exact list to the backup file.
	 */
	private void savePlaylist() {
        Intent intent = new Intent(
            "com.mivorio.dev627090.app651573.Audio176954.PlaylistManager.action.SAVE",
            null,
            this,
            Audio176954_PlaylistManager.class
        );
    	intent.putExtra(
    		"com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME",
    		PLAYLIST_BACKUP_FILENAME
		);
        Audio176954_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}

	/**
	 * Looks the seek bar up again on each call. It is enabled only while the service plays this
	 * playlist; then its range, time labels and the one-second updater follow the service, a
	 * listener is installed, and the play/pause buttons are synced. The title is filled only when
	 * the title view was dropped, after onStop or playTrack.
	 */
	private void updateSeekBar() {
        seekbar = (SeekBar) findViewById(R.id.seekbar);
        if (seekbar != null) {
            if (
            	audioService != null
            	&& isPlayingPlaylist()
            ) {
                seekbar.setEnabled(true);
                // Without a loaded track the bar stays enabled at 0 and the time labels keep their
                // previous text.
                if (audioService.hasTrack()) {
                    seekbar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekbar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekbar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekbar.postDelayed(
                            progressUpdater,
                            1000
                        );
                    }
                } else {
                    seekbar.setProgress(0);
                }
                seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while this playlist is still the
                        // service's; the label follows the drag either way.
                        if (fromUser) {
                            if (audioService != null) {
                            	if (isPlayingPlaylist()) {
                            		audioService.seekTo(progress);
                            	}
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekbar.setEnabled(false);
            }
        }
	}

	/**
	 * Cancels a running fetch and drops the service reference; the unbind itself happened in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
	}

    /**
     * Play hands this playlist to the service and starts it at the list's current index, or 0
     * without a list. Previous and next use the service's actions while it plays this playlist;
     * otherwise they only move the list's current index and redraw. The shuffle indicator toggles
     * between the two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
     */
    @Override
    public void onClick(View view) {
    	if (view != null) {
    		switch (view.getId()) {
    			case R.id.play:
    				if (audioService != null) {
    			    	audioService.setPlaylist(playlist);
    			        audioService.retryCount = 0;
    		            Intent intent = new Intent(
    		                audioService.getPlayAction(),
    		                null,
    		                this,
    		                audioService.getClass()
    		            );
    		            intent.putExtra(
    		                "com.mivorio.dev627090.app651573.extra.TRACK_INDEX",
    		                playlist != null ? playlist.getCurrentIndex() : 0
    		            );
    		            intent.putExtra(
    		                "com.mivorio.dev627090.app651573.extra.PLAYER_TYPE",
    		                0
    		            );
    		            startService(intent);
    		        }
        			break;
    			case R.id.pause:
    				if (audioService != null) {
    	            	startService(
    	                    new Intent(audioService.getPauseAction(), null, this, audioService.getClass())
    	                );
    			    }
        			break;
    			case R.id.stop:
    				if (audioService != null) {
    	            	startService(
    	                    new Intent(audioService.getStopAction(), null, this, audioService.getClass())
    	                );
    			    }
        			break;
    			case R.id.prev:
    		    	if (isPlayingPlaylist()) {
    					startService(
    		    			new Intent(audioService.getPreviousAction(), null, this, audioService.getClass())
    					);
		    		} else if (playlist != null) {
		    			playlist.previous();
		    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    		    		if (adapter != null) {
    		    			adapter.notifyDataSetChanged();
    		    		}
		    		} else {
    					Toast.makeText(
			    			this,
			    			R.string.error_no_playlist,
			    			Toast.LENGTH_LONG
						).show();
		    		}
        			break;
    			case R.id.next:
    		    	if (isPlayingPlaylist()) {
    					startService(
		    				new Intent(audioService.getNextAction(), null, this, audioService.getClass())
    					);
		    		} else if (playlist != null) {
		    			playlist.next(Playlist.AdvanceReason.MANUAL);
		    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    		    		if (adapter != null) {
    		    			adapter.notifyDataSetChanged();
    		    		}
		    		} else {
    					Toast.makeText(
			    			this,
			    			R.string.error_no_playlist,
			    			Toast.LENGTH_LONG
						).show();
		    		}
    				break;
    			case R.id.indicator_shuffle:
					if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
    					setShuffleMode(
				    		PlaylistMode.SHUFFLE,
				    		getString(R.string.audio_shuffle_is_on)
    					);
    				} else {
    					setShuffleMode(
		    				PlaylistMode.SEQUENTIAL,
		    				getString(R.string.audio_shuffle_is_off)
    					);
    				}
    				break;
    			case R.id.indicator_repeat:
                    RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                    	case OFF:
           					setRepeatMode(
	           					RepeatMode.ONE_TRACK,
	           					getString(R.string.repeating_current_song)
           					);
           					break;
                    	case ONE_TRACK:
           					setRepeatMode(
	           					RepeatMode.ALL_TRACKS,
	           					getString(R.string.repeating_all_songs)
           					);
           					break;
                    	case ALL_TRACKS:
           					setRepeatMode(
	           					RepeatMode.OFF,
	           					getString(R.string.repeat_is_off)
           					);
           					break;
                    	default:
                    		break;
                    }
    				break;
    		}
    	}
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when the service is playing this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
    	boolean showPause =
    		isPlaying && isPlayingPlaylist();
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

	/**
	 * Marks the row current, then starts playback only when the adapter has an item there and the
	 * service is bound. The play intent carries the track index. trackTitleView is cleared so the
	 * next updateSeekBar refills the title, and the same intent is used to bind when the
	 * connection was lost.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
	    	playlist.setCurrentIndex(position);
		}
		AudioListAdapter adapter = 
			(AudioListAdapter) recyclerView.getAdapter();
	    AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null) {
	    	audioService.setPlaylist(playlist);
	        audioService.retryCount = 0;
	        audioService.setAutoResume(false);
            Intent intent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass()
            );
            intent.putExtra("com.mivorio.dev627090.app651573.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound)
            {
            	serviceBinding = true;
		        bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else
            {
	            updateSeekBar();
            }
		}
	}

    /**
     * The share item is forced into the toolbar when enabled. The refresh item is kept only for
     * expandable lists and its reference stored so the spinner can attach to it, and a spinner
     * requested earlier is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

    	if (shareButtonEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
    	} else {
    		menu.removeItem(R.id.share);
    	}
    	
        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
	    	if (progressRunning) {
	            showProgressIndicator();
	    	}
        } else {
        	refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * opens; an unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
            SubMenu shuffleMenu = menuItem.getSubMenu();
		    if (shuffleMenu != null) {
		        menuItem = shuffleMenu.findItem(
		        	(getPlaylistMode() == PlaylistMode.SEQUENTIAL)
    					? R.id.shuffle_mode_off
    					: R.id.shuffle_mode_on
    			);
			    if (menuItem != null) {
			        menuItem.setChecked(true);
			    }
		    }
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
            SubMenu repeatMenu = menuItem.getSubMenu();
            if (repeatMenu != null) {
                int resId = 0;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId =
                            R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId =
                            R.id.repeat_mode_all;
                        break;
                    default:
                    	resId = R.id.repeat_mode_off;
                        break;
                }
            	menuItem = repeatMenu.findItem(resId);
            	if (menuItem != null) {
            		menuItem.setChecked(true);
            	}
            }
		}

		return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share uses the service's now-playing text, unless it is empty or the no_track string, plus a
     * shareable uri. Without a loaded track it describes the list's current item, and it falls
     * back to the app name. Refresh saves the scroll position first, since the expanded list is
     * redrawn.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
            	Intent intent = null;
            	String shareText = "";
            	if (audioService != null && audioService.hasTrack()) {
	            	String trackTitle = audioService.getNowPlayingText();
	            	if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
	            	{
	            		shareText = getString(R.string.listening_to, trackTitle);
	            	}
	            	AudioItem streamItem = audioService.getCurrentItem();
	            	if (streamItem != null && streamItem.hasShareableUri()) {
	            		if (shareText.length() > 0) {
	            			shareText = shareText + " ";
	            		}
	            		shareText =	shareText + streamItem.uri;
	            	}
	        	} else if (playlist != null) {
	        		if (playlist.getCurrentIndex() != -1) {
	                	shareText = describeTrack(playlist.getCurrentItem());
	        		}
	        	}
				// Example: playing "Song" from a shareable uri "u" gives the listening_to text for
				// "Song" followed by " u"; with no title and no uri the app name is used.
				shareText = shareText.length() != 0
					? shareText
					: getString(R.string.listening_to, AppColors.getAppName(this, themeId));
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
	            handled = true;
                break;
            case R.id.stop:
				if (audioService != null) {
	            	startService(
	                    new Intent(audioService.getStopAction(), null, this, audioService.getClass())
	                );
			    }
	            handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
            	expandPlaylist();
	            handled = true;
                break;
            // The shuffle entries leave handled false, so the superclass also receives them after
            // the mode is set.
            case R.id.shuffle_mode_on:
            	setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
            	setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;
            // Repeat changes from the menu need a playlist; without one the item is passed to the
            // superclass.
            case R.id.repeat_mode_off:
            	if (playlist != null) {
                	setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
            	}
                break;
            case R.id.repeat_mode_single:
            	if (playlist != null) {
                	setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
            	}
                break;
            case R.id.repeat_mode_all:
            	if (playlist != null) {
                	setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
            	}
            	break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	            handled = true;
            	break;
        }
        handled = handled || super.onOptionsItemSelected(item);
        
        return handled;
    }

    /**
     * Both ringtone result broadcasts are received and left without visible effect.
     */
    public class SetRingtoneReceiver
	    extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(
	    	Context context,
	    	Intent intent
	    )
	    {
	        String action = intent.getAction();
	        if (
	        	"com.mivorio.dev627090.app651573.SetRingtoneService.RINGTONE_SET".equals(action)
	    	) {
	        } else if (
	        	"com.mivorio.dev627090.app651573.SetRingtoneService.ERROR"
	        	.equals(action)
	    	) {
	        }
	    }
	}

	/**
	 * True when the bound service's playlist is this activity's playlist by isSamePlaylist; it
	 * gates seeking, previous and next, the pause button and all playback broadcasts.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null
			&& playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

    public class AudioCacheServiceReceiver
	    extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    }
    }

	/**
	 * For the info dialog, each section (artist, album, year, listener data, description) shows
	 * its heading, rule and text when the value is non-empty and hides all three otherwise; an
	 * empty title shows track_has_no_title. Preparing the progress dialog starts the fetch
	 * described below.
	 */
	@Override
	protected void onPrepareDialog(
		int id,
		Dialog dialog
	)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
	    	case DIALOG_TRACK_INFO :
	    		if (showingTrackInfo && trackInfoView != null)
	    		{
                    TextView titleView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
		            View heading = trackInfoView.findViewById(R.id.artist_heading);
		            View headingLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
			            if (heading != null) {
			            	heading.setVisibility(View.VISIBLE);
			            }
			            if (headingLine != null) {
			            	headingLine.setVisibility(View.VISIBLE);
			            }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
			            if (heading != null) {
			            	heading.setVisibility(View.GONE);
			            }
			            if (headingLine != null) {
			            	headingLine.setVisibility(View.GONE);
			            }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
		            heading = trackInfoView.findViewById(R.id.album_heading);
		            headingLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
			            if (heading != null) {
			            	heading.setVisibility(View.VISIBLE);
			            }
			            if (headingLine != null) {
			            	headingLine.setVisibility(View.VISIBLE);
			            }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
			            if (heading != null) {
			            	heading.setVisibility(View.GONE);
			            }
			            if (headingLine != null) {
			            	headingLine.setVisibility(View.GONE);
			            }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
		            heading = trackInfoView.findViewById(R.id.year_heading);
		            headingLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
			            if (heading != null) {
			            	heading.setVisibility(View.VISIBLE);
			            }
			            if (headingLine != null) {
			            	headingLine.setVisibility(View.VISIBLE);
			            }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
			            if (heading != null) {
			            	heading.setVisibility(View.GONE);
			            }
			            if (headingLine != null) {
			            	headingLine.setVisibility(View.GONE);
			            }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
		            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
		            headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
			            if (heading != null) {
			            	heading.setVisibility(View.VISIBLE);
			            }
			            if (headingLine != null) {
			            	headingLine.setVisibility(View.VISIBLE);
			            }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
			            if (heading != null) {
			            	heading.setVisibility(View.GONE);
			            }
			            if (headingLine != null) {
			            	headingLine.setVisibility(View.GONE);
			            }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
		            heading = trackInfoView.findViewById(R.id.description_heading);
		            headingLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
			            if (heading != null) {
			            	heading.setVisibility(View.VISIBLE);
			            }
			            if (headingLine != null) {
			            	headingLine.setVisibility(View.VISIBLE);
			            }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
	                        // restore the saved scroll position once laid out
	        	            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
	        	            if (scroll != null) {
	        					scroll.post(new Runnable() {
	        					    @Override
	        					    public void run() {
	        					        scroll.scrollTo(0, trackInfoScrollY);
	        					    }
	        					});
	        	            }
                        }
                    } else {
			            if (heading != null) {
			            	heading.setVisibility(View.GONE);
			            }
			            if (headingLine != null) {
			            	headingLine.setVisibility(View.GONE);
			            }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
	    		}
	    		break;
	        // Preparing the progress dialog starts the fetch. Live streams use StreamInfoTask
	        // only for a uri not already marked in lastBadHtml, asset files read metadata from the
	        // asset, and the rest use MetadataTask. Each path ends in showTrackInfo.
	        case DIALOG_GETTING_TRACK_INFO : {
	        	// A missing item posts an error task instead of fetching, so the progress dialog
	        	// does not stay open with nothing running.
	        	final AudioItem item = pendingTrackItem;
	        	if (item != null) {
	        		if (item.type.isLiveStream()) {
	        			if (isNewBadHtml(item.uri)) {
	        				pendingTrackItem = item;
	        				StreamInfoTask htmlTask = new StreamInfoTask(new Audio176954ArtworkListener(this, item));
	        				trackInfoTask = htmlTask;
	        				htmlTask.execute(new String[]{ item.uri });
	        			} else {
	        				showTrackInfo(item, TrackInfo2.empty());
	        			}
	        		} else {
	        			pendingTrackItem = item;
	        			TrackInfoListener trackInfoListener = new Audio176954TrackInfoListener(this, item);
	        			if (item.isAsset()) {
	        				AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoListener);
	        				trackInfoTask = assetTask;
	        				try {
	        					String fileName = item.uri;
	        					String folder = playlist != null ? playlist.folder : null;
	        					String fullFilename;
	        					// A non-empty playlist folder is prefixed to the asset name.
	        					// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; with
	        					// no folder "a.mp3" is opened from the asset root.
	        					if (folder != null && !"".equals(folder)) {
	        						fullFilename = folder + "/" + fileName;
	        					} else {
	        						fullFilename = fileName;
	        					}
	        					assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(fullFilename) });
	        				} catch (IOException e) {
	        					// When the asset cannot be opened the fetch state is cleared and
	        					// an item info task is posted, so the dialog path still completes
	        					// without metadata.
	        					e.printStackTrace();
	        					trackInfoTask = null;
	        					pendingTrackItem = null;
	        					if (handler != null) {
	        						handler.post(new Audio176954ItemInfoTask(this, item));
	        					}
	        				}
	        			} else {
	        				MetadataTask metadataTask = new MetadataTask(trackInfoListener);
	        				trackInfoTask = metadataTask;
	        				metadataTask.execute(new String[]{ item.uri });
	        			}
	        		}
	        	} else if (handler != null) {
	        		handler.post(new Audio176954ErrorTask(this));
	        	}
	        	break;
	        }
		}
	}

    /**
     * The info dialog inflates trackInfoView once and keeps it for onPrepareDialog; OK and cancel
     * both clear showingTrackInfo. The progress dialog is indeterminate, and cancelling it cancels
     * the fetch and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
			case DIALOG_TRACK_INFO :
	            LayoutInflater factory = LayoutInflater.from(this);
	            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				
	            dialog = new AlertDialog.Builder(this)
	                .setCancelable(true)
	                .setView(trackInfoView)
                	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
							DialogInterface dialog,
							int which
						) {
		                    showingTrackInfo = false;
						}})
	                .setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
		                    showingTrackInfo = false;
						}})
	                .create();
        		break;
            case DIALOG_GETTING_TRACK_INFO:
            	ProgressDialog progressDialog = new ProgressDialog(this);
            	dialog = progressDialog;
            	progressDialog.setMessage(getString(R.string.getting_track_info));
            	progressDialog.setIndeterminate(true);
    			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    				@Override
    				public void onCancel(DialogInterface dialog) {
	                    // Without a running task the cancel leaves the fetch state unchanged.
	                    if (trackInfoTask != null) {
	                    	trackInfoTask.cancel(true);
	                    	trackInfoTask = null;
	                        pendingTrackItem = null;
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
     * When the user returns from the write-settings screen with access granted, the pending
     * ringtone request continues to the storage check; without access it is abandoned.
     */
    @Override
    protected void onActivityResult(
        int requestCode,
        int resultCode,
        Intent data
    ) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 set the matching ringtone type for the pending track when the first result is a
     * grant; an empty result array means the request was interrupted. The pending values are
     * cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    /**
     * With -1 the active color is the toolbar theme's text color, if the theme attribute resolves;
     * otherwise the swatch color is used. The inactive color is the theme's secondary text color
     * derived from the active one, or the active color itself without a theme. Controls are tinted
     * active and the mode indicators inactive, until updateModeIndicators recolors them.
     */
    private void applyToolbarColors(int swatchTextColor) {
        if (swatchTextColor == -1) {
			int toolbarTextStyle = ThemeUtils.resolveResourceId(
				Audio176954.this,
				R.attr.toolbar_theme
			);
			if (toolbarTextStyle != 0) {
				Context themed = ThemeUtils.getThemedContext(
					this,
					toolbarTextStyle
				);
				activeColor = ThemeUtils.getTextColor(themed);
			}
		} else {
			activeColor = swatchTextColor;
		}
        inactiveColor = activeColor;
		int toolbarTextStyle = ThemeUtils.resolveResourceId(
			Audio176954.this,
			R.attr.toolbar_theme
		);
		if (toolbarTextStyle != 0) {
			Context themed = ThemeUtils.getThemedContext(
				this,
				toolbarTextStyle
			);
			inactiveColor = ThemeUtils.getSecondaryTextColor(themed, activeColor);
		}
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(
                activeColor,
                PorterDuff.Mode.SRC_IN
            );
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(
                activeColor,
                PorterDuff.Mode.SRC_IN
            );
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(
                activeColor,
                PorterDuff.Mode.SRC_IN
            );
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(
                activeColor,
                PorterDuff.Mode.SRC_IN
            );
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(
                inactiveColor,
                PorterDuff.Mode.SRC_IN
            );
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(
                inactiveColor,
                PorterDuff.Mode.SRC_IN
            );
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * -1 leaves the controls' background unchanged; the text color is passed on, where -1 again
     * means the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int newToolbarColor, int textColor) {
        if (newToolbarColor != -1) {
            this.toolbarColor = newToolbarColor;
            LinearLayout controlsLayout =
                (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Every broadcast is ignored unless the service plays this playlist, so another list's
     * playback never changes this screen. STATE_CHANGED drives buttons, blinking and the seek bar,
     * then redraws the rows. POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED and ERROR
     * set the title, and TRACK_CHANGED needs no action.
     */
    public class AudioServiceReceiver
	    extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();

            if (isPlayingPlaylist()) {
		        if (
	    		"com.mivorio.dev627090.app651573.broadcast.STATE_CHANGED"
	            	.equals(action)
        		) {
	            	String statusName =
	            		intent.getStringExtra("com.mivorio.dev627090.app651573.extra.STATE");
	                intent.getIntExtra("com.mivorio.dev627090.app651573.extra.PLAYER_TYPE", 0);
	                // valueOf throws for an unknown name and for a missing STATE extra.
	                PlaybackState status =
	                    PlaybackState.valueOf(statusName);
	                switch (status) {
	                    case Preparing: {
	                        if (audioService != null) {
	                            setTrackTitle(audioService.getNowPlayingText());
	                        }
							// Preparing shows pause at once, before the service reports Playing,
							// and zeroes the time.
							updatePlayPauseButtons(true);
							stopBlinking();
	                        if (seekbar != null) {
	                            seekbar.setProgress(0);
	                        }
	                        setCurrentTime("0:00");
	                        break;
	                    }
	                    case Stopped: {
	                        resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
	                        if (
	                    		statusText != null
	                    		&& !statusText.equals(getString(R.string.no_track))
	                		)
	                        {
	                            // Stopping clears the title unless it is already the no_track
	                            // text.
	                            setTrackTitle("");
	                        }
	                        break;
	                    }
	                    case Playing: {
	                        // Playing re-runs updateSeekBar, which sets the new duration and
	                        // restarts the one-second updater.
	                        updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
	                        break;
	                    }
	                    case Paused: {
							updatePlayPauseButtons(false);
							startBlinking();
	                        break;
	                    }
	                    default:
	                        break;
	                }
	            	RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
		    		if (adapter != null) {
		    			adapter.notifyDataSetChanged();
		    		}
	            } else if (
	            	"com.mivorio.dev627090.app651573.broadcast.POSITION_CHANGED".equals(action)
	            ) {
	                if (seekbar != null) {
		                int position = intent.getIntExtra(
		                	"com.mivorio.dev627090.app651573.extra.SEEK_POSITION",
		                	0
	            		);
	                    seekbar.setProgress(position);
	                    setCurrentTime(TimeFormatter.format(position));
	                }
	            } else if (
	            	"com.mivorio.dev627090.app651573.broadcast.NOW_PLAYING_TEXT_CHANGED"
	            	.equals(action)
	            ) {
	                String messageText = intent.getStringExtra(
						"com.mivorio.dev627090.app651573.extra.NOW_PLAYING_TEXT"
	        		);
	                // An empty text becomes no_track. A non-empty text is blanked when playback is
	                // stopped and the title is not already no_track, matching what the Stopped
	                // handler shows.
	                if (messageText != null && messageText.length() != 0) {
	                    if (
	                        audioService != null
		                    && audioService.getState()
		                       == PlaybackState.Stopped
		                    && statusText != null
		                    && !statusText.equals(getString(R.string.no_track))
		                )
	                    {
	                        messageText = "";
	                    }
	                } else {
	                	messageText = getString(R.string.no_track);
	                }
                    setTrackTitle(messageText);
	            } else if ("com.mivorio.dev627090.app651573.broadcast.TRACK_CHANGED".equals(action)) {
	            } else if (
	            	"com.mivorio.dev627090.app651573.broadcast.ERROR"
	            	.equals(action)
	            ) {
	                String message = intent.getStringExtra(
						"com.mivorio.dev627090.app651573.extra.ERROR_MESSAGE"
					);
	                if (message != null) {
	                	setTrackTitle(message);
	                }
	            }
            }
	    }
    }

	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	}

    /**
     * Parent activity class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return
            getResources().getStringArray(
                R.array.activity_000_classes
            );
    }
}
