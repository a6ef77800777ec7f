/*
 * Activity that lists a fixed set of audio tracks and controls their playback by binding to
 * AudioService and sending it play, pause, stop, previous and next intents. The playlist is either
 * built straight from the track resource arrays or, when expandable, obtained from
 * Audio176979_PlaylistManager, whose broadcasts PlaylistManagerReceiver handles. Service state
 * reaches the UI through AudioServiceReceiver, the progressUpdater poll and playerConnection, and
 * CacheSyncTask reconciles AudioCacheService entries with playback. Services and receivers are
 * attached in onStart and released in onStop. Shuffle and repeat modes persist in shared
 * preferences and are read back through getShuffleMode and getRepeatMode.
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

public class Audio176979 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.TrackContextMenuListener {
    private static boolean adsEnabled = true;
    /**
     * Shared by every instance. isParentReachable passes it this activity and the string material.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    ///
    /// Controls and displayed data
    ///

    private int toolbarSwatchColor;
    /**
     * Last text handed to setTrackTitle, kept so it survives recreation through
     * onSaveInstanceState. The stop and now-playing handlers compare it with the no_track string:
     * a label other than that string is blanked when playback stops, while a no_track label is
     * left in place.
     */
    private String statusText;
    /**
     * Service instance taken from the binder in playerConnection and nulled in onDestroy. Binding
     * finishes asynchronously after onStart, so callers check it for null, and the UI treats a
     * null service like one that is not playing this playlist.
     */
    private AudioService audioService;
    /**
     * True once bindService succeeds or the connection reports in. False after
     * onServiceDisconnected or the unbind in onStop; onStart binds only while it is false.
     */
    private boolean cacheServiceBound;
    /**
     * Cache service from cacheConnection. While it is null, the download and delete menu actions
     * fall back to starting AudioCacheService with an intent, and cancel-download and
     * reset-position leave the cache untouched.
     */
    private AudioCacheService audioCacheService;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The most recent reconciliation task. It is created each time the cache service connects and
     * cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Info display
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the live
     * dialog and onCreate restores it. onPrepareDialog scrolls back to it, and showTrackInfo and
     * updateTrackViews reset it to 0 for fresh content.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track info dialog, where each row appears only when its string is
     * non-empty. trackGenre fills the row under the year heading, trackComment the shoutcast row,
     * and trackUrl the row whose heading onCreateDialog relabels as the address. All six are saved
     * and restored with the instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackGenre;
    String trackComment;
    String trackUrl;
    /**
     * Item whose details are being fetched for DIALOG_GETTING_TRACK_INFO. onPrepareDialog reads it
     * to start the fetch, so it must be set before showDialog. It is parcelled into the saved
     * state so that a recreated activity can resume the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, if any. It is cancelled when the progress dialog is cancelled or
     * the activity is destroyed. It is cleared when results arrive through showTrackInfo or
     * prepareTrackInfoDialog.
     */
    TrackInfoTask currentTask;
    /**
     * isNewBadHtml reports a URL equal to this value as not new, which makes live-stream info skip
     * the fetch and show empty info. The field is volatile and is saved and restored with the
     * instance state.
     */
    volatile String statusMessage;

    // State
    private boolean playlistExpandable;
    /**
     * Requests that track 0 start once both the service and the list are ready. playerConnection
     * and refreshTrackList consult it and set it back to false, and onCreate starts it at false.
     */
    private boolean needsReload;
    private boolean retainingInstance;

    // List adapter view and state
    protected RecyclerView recyclerView;
    /**
     * savePlaylistState stores its first fully visible position as listIndex, and refreshTrackList
     * scrolls back to that position.
     */
    protected LinearLayoutManager layoutManager;

    // Action bar actions
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh spinner requested before the options menu exists. showRefreshProgress
     * sets it when refreshMenuItem is null, and onCreateOptionsMenu shows the spinner when it
     * finds it set. It is also saved in the instance state.
     */
    private boolean progressStarted;
    /**
     * Keeps the refresh item in the options menu. onCreate sets it for expandable playlists, and
     * onCreateOptionsMenu removes the item when it is false.
     */
    private boolean needRefreshAction;

    // Status
    boolean trackInfoAvailable;
    /**
     * Theme id, looked up once in onCreate while it is still -1. Share text uses it to name the
     * app when no track text is available.
     */
    int themeIndex = -1;
    /**
     * Permission flow state: the request code (1 ringtone, 2 notification sound, 3 alarm sound)
     * and the list position that wait for a rationale dialog, a system permission prompt or the
     * write-settings screen. Both return to -1 when the flow finishes, is declined or is
     * cancelled. onActivityResult continues only when both are set.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    // Options
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showStatusToast, which only replaces its text before showing it again.
     */
    private Toast statusToast = null;
    /**
     * Tint for the playback controls, the title and time labels, and the active shuffle and repeat
     * indicators. applyThemeColors replaces this starting value.
     */
    private int accentColor = -536870913;
    /**
     * Tint for inactive indicators. applyThemeColors derives it from the toolbar theme's secondary
     * text color.
     */
    private int iconColor = -536870913;
    /**
     * serviceBound tracks an established player binding, and serviceBindRequested blocks a second
     * bindService while one is outstanding. onStop resets both after unbinding, so the next
     * onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * These switches decide which context-menu actions and share action-bar item are offered. The
     * context-menu handler checks the same flags again before acting.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;
    /**
     * Phase of the paused-time blink. blinkTimer's runnable shows the label when this is true,
     * hides it when false, and flips it on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it. Track info
     * results go through it before they touch dialogs.
     */
    private final Handler handler=new Handler();
    private Playlist playlist;
    private int lastDisplayRotation = -1;
    private AudioCacheStore listAdapterCache;

    ///
    /// Service setup (AudioService, AudioCacheService, receivers, etc.)
    ///

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so playback started elsewhere never moves this seek bar, these buttons or this
            // title.
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev627090.app651573.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev627090.app651573.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev627090.app651573.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or names no PlaybackState
                    // constant, so the extra must carry an enum name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    switch (state) {
                        case Playing:
                            // Playing refreshes the bar and restarts polling through
                            // updateSeekBar. It then stops the pause blink and forces the label
                            // visible, because the blink may have left it INVISIBLE.
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        case Paused:
                            // Paused starts the blink of the current-time label. Playing, Stopped
                            // and Preparing each stop it again.
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }

                            break;
                        case Stopped:
                            // onStop clears the cached seek bar, so it is looked up again before
                            // being reset to 0.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Clears the title only when it shows real text, leaving a no_track
                            // label untouched.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        case Preparing:
                            // Preparing shows the service's now-playing text, shows the pause
                            // button at once, and resets the bar and time to the start of the new
                            // track.
                            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Reset seek bar
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                    }

                    // Every state change redraws all rows so their display follows the new
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev627090.app651573.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Moves the bar to the broadcast position (0 when absent) and formats the
                        // same value for the time label. Nothing happens while the seek bar is not
                        // cached.
                        int progress = intent.getIntExtra("com.mivorio.dev627090.app651573.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                } else if ("com.mivorio.dev627090.app651573.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.mivorio.dev627090.app651573.extra.NOW_PLAYING_TEXT");
                    // An empty or missing title becomes the no_track string. A real title that
                    // arrives while the service is stopped is blanked when the current label is
                    // not no_track. For example, label Song A plus a late title while Stopped
                    // gives an empty label.
                    if (title == null || title.length() == 0) title = getString(R.string.no_track);
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) title = "";
                    }
                    setTrackTitle(title);

                } else if ("com.mivorio.dev627090.app651573.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev627090.app651573.broadcast.ERROR".equals(action)) {
                    // An error message replaces the track title. An error broadcast without a
                    // message changes nothing.
                    String error = intent.getStringExtra("com.mivorio.dev627090.app651573.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev627090.app651573.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev627090.app651573.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev627090.app651573.Audio176979.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Measured before playlist is replaced, because isSamePlaylist compares with the
                // old object. A service with no playlist counts as playing, so it adopts the
                // loaded list too.
                boolean playing = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes come from preferences and are written onto the loaded list, so the
                // stored choices override whatever the loaded list carries.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaylistMode shuffle = getShuffleMode();

                // The manager hands over its result through its static current playlist. When that
                // is null, this broadcast changes nothing.
                Playlist current = Audio176979_PlaylistManager.getCurrentPlaylist();

                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeat;
                    playlist.playlistMode = shuffle;

                    // setActivePlaylist first aligns the list's current index and player state
                    // with the service, and refreshTrackList then shows the list.
                    setActivePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Only this branch saves here. The expand request asks for saving through
                    // SAVE_AFTER_EXPANDING instead.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // updateSeekBar re-reads the bar for the new list, and a service that is
                    // paused on this list restarts the time blink.
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev627090.app651573.Audio176979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is rebuilt from the resource arrays
                // through expandPlaylist.
                expandPlaylist();
            } else if ("com.mivorio.dev627090.app651573.Audio176979.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED, but without the save, and the refresh spinner
                // is hidden afterwards whether or not a list arrived.
                boolean playing = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaylistMode shuffle = getShuffleMode();

                Playlist current = Audio176979_PlaylistManager.getCurrentPlaylist();

                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeat;
                    playlist.playlistMode = shuffle;

                    setActivePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshProgress();
            } else if ("com.mivorio.dev627090.app651573.Audio176979.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev627090.app651573.Audio176979.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText shadows the field. Only ERROR_EXPANDING is acted on, by
                // ending the spinner, and valueOf throws on a status name with no constant.
                String statusText = intent.getStringExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass over the playlist that reconciles each track's cache entry with the files on
     * disk and, when the player service is bound, with what it is playing. It returns a Boolean
     * that tells onPostExecute whether the list must be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute. The task reads the playlist and both services
         * through it.
         */
        Audio176979 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refreshNeeded = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // The cache and auto-download settings are read once per pass, so a change during
                // the pass takes effect on the next run.
                boolean enabled = CachePreferences.isCacheEnabled();
                boolean preload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // The current track counts only when the service plays this list. Otherwise
                    // currentTrack is AudioItem.empty(), and both later checks on isCurrent also
                    // require playingCurrent.
                    boolean playingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = playingCurrent ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    boolean isCurrent;
                    int count = activity.playlist.size();

                    // The loop checks isCancelled between items, so the cancel in onStop ends it
                    // at the next track.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            isCurrent = item.isSameAs(currentTrack);

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A downloaded flag is cleared when caching is off, the uri is
                                // empty, or no file exists at getFilePath(uri). For example, a
                                // cached track whose file was deleted loses its downloaded mark
                                // and triggers a redraw.
                                if (cacheItem.downloaded) {
                                    if (!enabled || activity.audioCacheService == null || uri == null || uri.length() <= 0 || !new File(activity.audioCacheService.getFilePath(uri)).exists()) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        refreshNeeded = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download off, or for any entry not QUEUED, a PLAYING
                                // or STREAMING mark is reset to STOPPED unless the entry is the
                                // track now playing from this list. With auto-download on, a
                                // QUEUED entry starts a download unless the item is not
                                // downloadable or is a live stream.
                                if (!preload || state != CacheItem.CacheState.QUEUED) {
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!playingCurrent || !isCurrent) {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            refreshNeeded = true;
                                        }
                                    }
                                } else if (!item.isDownloadable() || item.type.isLiveStream()) { }
                                else {
                                    // Same arguments as the download-without-play context-menu
                                    // action.
                                    activity.audioCacheService.downloadAudio(item.uri, false, false);
                                }
                            }

                            // The current track is marked STREAMING or PLAYING while the service
                            // plays and PAUSED while it is paused. Each of these writes asks for a
                            // redraw.
                            if (playingCurrent && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        refreshNeeded = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        refreshNeeded = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    refreshNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only drop cache entries whose files are gone.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    if (!enabled || activity.audioCacheService == null || uri == null || uri.length() <= 0 || !new File(activity.audioCacheService.getFilePath(uri)).exists()) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        refreshNeeded = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(refreshNeeded);
        }

        @Override
        protected final void onCancelled () {

        }

        @Override
        protected final void onPostExecute(Object param) {
            // The redraw is skipped once the task is cancelled, and it happens only when some
            // cache state changed during the pass.
            Boolean refreshNeeded = (Boolean) param;

            if (!isCancelled() && refreshNeeded) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Runs when the player binding completes and reconciles playlists once the service is known.
     * An idle service, with no playlist or an empty one, adopts this activity's list. A service
     * already on the same list keeps its own object, which becomes the activity's list. A service
     * on another list is left alone.
     */
    private ServiceConnection playerConnection=new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is a ServiceBinder, and its serviceRef holds the AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateSeekBar();
            // A service that is already paused starts the time blink right away.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) blinkTimer.start();
            }

            // Apply active playlist, if appropriate
            if (playlist != null && audioService != null) {
                Playlist playing = audioService.getPlaylist();

                if (playing == null || playing.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(playing)) {
                    // Taking the service's object keeps its current index and order, and the
                    // adapter is repointed so the rows follow that object.
                    playlist = playing;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(playing);
                    }
                }

                // A pending reload starts track 0 now that the service exists, then clears the
                // request.
                if (needsReload) {
                    playTrackAt(0);
                    needsReload = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection=new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Each connection queues the cache data file Audio176979_cache.dat and starts a new
            // CacheSyncTask. The field keeps only the newest task, which onStop cancels.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.queueFile("Audio176979_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio176979.this;
            cacheSyncTask.execute();
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Disconnection clears the flag and listAdapterCache, while audioCacheService keeps
            // its reference.
            cacheServiceBound = false;
            listAdapterCache = null;
        }
    };

    /**
     * Each tick of the controller runs this runnable, which alternates the current-time label
     * between VISIBLE and INVISIBLE while playback is paused. The state receiver starts the blink
     * on Paused. It stops it on Playing, Stopped and Preparing and forces the label visible again.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second. It re-posts itself on the seek bar only while the
     * service is playing, so polling ends after a pause or stop until updateSeekBar starts it
     * again. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater=new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    ///
    /// Internal-use methods
    ///

    private final void setPlaylistMode(
            Playlist.PlaylistMode mode,
            final String toastMessage) {

        // Update current playlist object (if any)
        if (playlist != null) {
            // Applies the mode to the local playlist and to the service's playlist, reshuffling
            // when the mode is SHUFFLE. It then updates the indicator, stores the mode under
            // PLAYLIST_MODE and toasts the message when one is given.
            playlist.playlistMode = mode;

            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update audioService's playlist (if any)
        Playlist audioPlaylist =
                audioService != null ? audioService.getPlaylist() : null;

        if (audioPlaylist != null) {
            audioPlaylist.playlistMode = mode;

            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                // If current shuffled playlist is the audioService's, don't re-shuffle
                if (playlist != null ? audioPlaylist.hasSameOrder(playlist) : false) {

                } else {
                    // With no local playlist the order check is false, so the service list is
                    // shuffled on its own.
                    audioPlaylist.shuffle();
                }
            }
        }

        // Update UI
        updateShuffleIndicator(mode);

        // Save state
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app651573.AudioActivity", Context.MODE_PRIVATE);

        // getShuffleMode reads the name back from this same preferences file. commit writes
        // synchronously, before the toast.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // The menu callers pass null, so only the shuffle indicator button shows a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showStatusToast(toastMessage);
        }
    }

    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        // SHUFFLE only tints the current drawable with accentColor. SEQUENTIAL and any other mode
        // restore the shuffle icon and tint it with iconColor.
        ImageButton shuffleImageView = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleImageView != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF and unknown modes show the plain repeat icon in iconColor. ONE_TRACK shows the
        // repeat-one icon in accentColor, and ALL_TRACKS the plain icon in accentColor.
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatImageView != null) {
            switch (mode) {
                case OFF:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private final void setRepeatMode(
            Playlist.RepeatMode mode,
            final String toastMessage) {

        // Update current audioService (if any)
        if (audioService != null) {
            // Repeat goes through the service's setRepeatMode, whereas shuffle is written onto the
            // service's playlist object.
            audioService.setRepeatMode(mode);
        }

        // Update current playlist object (if any)
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update UI
        updateRepeatIndicator(mode);

        // Save state

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app651573.AudioActivity", Context.MODE_PRIVATE);

        // Stored under REPEAT_MODE for getRepeatMode. The menu callers pass no toast text, so only
        // the repeat indicator button shows one.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showStatusToast(toastMessage);
        }
    }

    private void updateSeekBar() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The bar is disabled unless the bound service is playing this activity's playlist.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                // The duration becomes the bar's maximum, so the positions the service reports map
                // directly onto the bar. A value of -1 from getCurrentPosition or getDuration
                // shows as 0:00.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the title view is not cached,
                    // as after onStop or playTrackAt, so a title set by a broadcast is not
                    // overwritten.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int total = audioService.getDuration();

                    if (total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second poll while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Each call installs a new listener, which replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        // Programmatic setProgress calls reach this listener with fromUser false.
                        // As a result, only user drags seek, and the poll does not feed back into
                        // seeking.
                        if (fromUser) {
                            if (audioService != null) {
                                // The label follows the drag whenever a service is bound, but the
                                // service seeks only while it is playing this list.
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void savePlaylist() {
        // The intent carries only the file name. The list itself travels through the manager's
        // static current playlist, which is set just before startService.
        Intent saveIntent = new Intent("com.mivorio.dev627090.app651573.Audio176979.PlaylistManager.action.SAVE", null, this, Audio176979_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", "Audio176979_playlist.json");
        Audio176979_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // Saves the first fully visible row (0 when none is fully visible), together with the
            // list's player state and current index, in this activity's own preferences. Nothing
            // is saved before layoutManager exists.
            int savedListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (savedListIndex == RecyclerView.NO_POSITION) {
                savedListIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", savedListIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void refreshTrackList() {
        if (recyclerView != null) {
            // The first call creates the adapter, with this activity as click and context-menu
            // listener. Later calls only give the existing adapter the new list.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio176979));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore scroll position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                // Scrolls back to the row saved by savePlaylistState, or to 0 if none was saved.
                int listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending reload starts track 0 only when the service is stopped, or is paused on
            // another playlist. For example, a service paused on this list is left as it is. The
            // request is cleared either way.
            if (needsReload && playlist != null && audioService != null) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrackAt(0);
                }

                needsReload = false;
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // Shared test for whether the bound service is playing this activity's list. Broadcast
        // handling, the seek bar, the play/pause buttons and previous/next all depend on it.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void expandPlaylist() {
        // Publishes an empty list, carrying this id, the stored modes and this class as owner, as
        // the manager's current playlist. It then asks the manager to fill that list from the four
        // track arrays and save it to the JSON file. The spinner shown here ends on
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        Intent expandIntent = new Intent("com.mivorio.dev627090.app651573.Audio176979.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio176979_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio176979/playlist_651573_627090_176979";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio176979_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILES_RES_ID", R.array.Audio176979_track_files);
        expandIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio176979_track_titles);
        expandIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio176979_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio176979_track_types);
        expandIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", "Audio176979_playlist.json");
        expandIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    void showTrackInfo(
            final AudioItem item,
            final TrackInfo2 trackInfo) {

        // Task state is cleared at once, and the dialog work is posted to handler so that callers
        // on other threads can use this method.
        currentTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String eol = System.getProperty("line.separator");

                    // TrackInfo2.empty() is compared by reference and means no metadata. Null is
                    // treated the same way.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        // A song title is appended after a blank line. For example, item Station
                        // and song Tune give Station, two line separators, then Tune. An empty
                        // song title leaves the item title alone.
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackTitle = item.title + eol + eol + trackInfo.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        String statusText;

                        // A non-zero streamStatus is reported as online and zero as offline.
                        if (trackInfo.streamStatus != 0) {
                            statusText = getString(R.string.metadata_status_online);
                        } else {
                            statusText = getString(R.string.metadata_status_offline);
                        }

                        String currentListenersText = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        String peakListenersText = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        String maxListenersText = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        String bitrateText = getString(R.string.metadata_bitrate, trackInfo.bitrate);

                        // The status, listener, peak, maximum and bitrate lines, joined by the
                        // line separator, fill the shoutcast row.
                        trackComment = statusText + eol + currentListenersText + eol + peakListenersText + eol + maxListenersText + eol + bitrateText;
                    } else {
                        trackTitle = item.title;
                        trackComment = "";
                    }

                    // Artist, album and genre are blanked so their rows are hidden, and the stream
                    // URL fills the row relabeled as the address.
                    trackArtist = "";
                    trackAlbum = "";
                    trackGenre = "";
                    trackUrl = item.uri;
                    trackInfoScrollY = 0;
                    // trackInfoAvailable lets onPrepareDialog fill the rows before the dialog
                    // shows.
                    trackInfoAvailable = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The result is not used, and nothing here assigns statusMessage.
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void showStatusToast(final String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    private void setTrackAsSound(int clickedTrack, final int ringtoneType) {
        // Checks run in this order: storage mounted, playlist present, valid position, not a live
        // stream, and for ringtones a phone service. Each failure shows a long toast. On success,
        // SetRingtoneService receives the item, the playlist folder and the sound type.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(clickedTrack) ?
                        playlist.getItem(clickedTrack) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev627090.app651573.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev627090.app651573.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev627090.app651573.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }
    
    private String getSoundTypeName(int ringtoneType) {
        // Maps the three RingtoneManager types to display names for the error toasts. Any other
        // value throws IllegalArgumentException.
        String typeName = "";

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    /**
     * Ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on these
     * values.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private Playlist.RepeatMode getRepeatMode() {
        // The stored REPEAT_MODE wins, defaulting to OFF when nothing is stored. The playlist, the
        // service and finally OFF are consulted only if mode is still null after that. A stored
        // name that matches no constant makes valueOf throw.
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app651573.AudioActivity", Context.MODE_PRIVATE);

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

    private Playlist.PlaylistMode getShuffleMode() {
        // Same lookup as getRepeatMode, but for PLAYLIST_MODE and defaulting to SEQUENTIAL.
        Playlist.PlaylistMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app651573.AudioActivity", Context.MODE_PRIVATE);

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

    private final void setActivePlaylist(Playlist playlist) {
        // Gives the service this playlist while keeping its playback position. With no service
        // playlist, the list is simply set. If the service list differs from the field and is not
        // the same playlist as the argument, the method returns without changes. Otherwise the
        // argument takes over the service's current index and player state before it is set.
        if (audioService != null && playlist != null) {
            Playlist current = audioService.getPlaylist();

            if (current != null) {
                Playlist.prepare();

                if (!current.isEqualTo(this.playlist)) {
                    if (!current.isSamePlaylist(playlist)) {
                        return;
                    }

                    int index = current.getCurrentIndex();

                    // The service list's index is reused when its item matches the item the
                    // service is playing. Otherwise the playing item is searched for in the new
                    // list, first by indexOf and then by uri. For example, index 4 whose item no
                    // longer matches, with the playing item now at position 2, gives 2.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        index = -1;

                        if (item != null) {
                            index = playlist.indexOf(item);

                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        }
                    }

                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }

                }

                // Copying the state keeps the list's playerState, which savePlaylistState saves,
                // in line with the service.
                playlist.playerState = audioService.getState();
            }

            // Reached when the service list was null, equal to the field, or the same playlist.
            // The retry count restarts with the handover.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    private boolean canWriteSettings() {
        // From Android M on, changing system sound settings needs the write-settings grant;
        // earlier versions always allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void checkStoragePermission(final int reqCode, int clickedTrack) {
        // Stores the request code and track first, so the rationale dialog and
        // onRequestPermissionsResult know which sound to set for which position.
        pendingPermissionRequest = reqCode;
        pendingPermissionTrack = clickedTrack;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the user declined before, a confirm dialog explains the request. OK requests
            // the permission with the stored code, while Cancel or back clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // The same listener serves both buttons, so it branches on which.
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio176979.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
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
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        reqCode);
            }
        } else {
            // When the permission is already granted, codes 1, 2 and 3 set the ringtone,
            // notification sound and alarm sound at once. The pending state is then cleared.
            switch (reqCode) {
                case 1:
                    setTrackAsSound(clickedTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(clickedTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(clickedTrack, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void requestWriteSettingsPermission(final int reqCode, int clickedTrack) {
        // Stores the request, then offers to open the system write-settings screen for this
        // package with request code 50. onActivityResult handles the return and continues into
        // checkStoragePermission with the stored values.
        pendingPermissionRequest = reqCode;
        pendingPermissionTrack = clickedTrack;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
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
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager is treated as having a phone; only PHONE_TYPE_NONE counts as
        // no phone.
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void playTrackAt(int index) {
        // Moves the current index first, then reads the item at the same position from the
        // adapter, which shows the same list. Without an adapter item or a service nothing starts,
        // though the index has already moved.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Get next item from the Playlist
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem current = adapter != null ? adapter.getItem(index) : null;

        if (current != null && audioService != null) {
            // Prepare UI for new track
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            // Start service for track
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev627090.app651573.extra.TRACK_INDEX", index);

            startService(i);

            // Dropping the cached title view lets updateSeekBar take the new track's title from
            // the service.
            trackTitleView = null;

            // When not yet bound, binding with the play intent later runs playerConnection, which
            // refreshes the UI. Otherwise the seek bar is refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(i, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void showConfirmDialog(
            final String message,
            DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {

        // The OK and Cancel buttons share okListener, so callers branch on which. Dismissing with
        // back or by touching outside goes to cancelListener.
        new AlertDialog.Builder(this).setMessage(message).
                setPositiveButton(android.R.string.ok, okListener).
                setNegativeButton(android.R.string.cancel, okListener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    private void showRefreshProgress() {
        // With the menu item present, the indeterminate action view replaces the refresh icon.
        // Otherwise progressStarted defers the spinner until onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressStarted = false;
        } else {
            progressStarted = true;
        }
    }

    void hideRefreshProgress() {
        // Clears the spinner as well as any deferred spinner request.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressStarted = false;
    }

    void updateTrackViews() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        currentTask = null;
        pendingTrackItem = null;
    }

    private boolean isNewBadHtml(final String url) {
        // A null URL is never new. Any other URL is new unless it equals statusMessage; for
        // example, with statusMessage null every non-null URL is new.
        return url != null && !url.equals(statusMessage);
    }

    private void setTrackTitle(final String title) {
        // The text is kept in statusText for the saved state even when the view cannot be found.
        statusText = title;

        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    private void setCurrentTimeText(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // The pause button shows only while playing and while the service is on this list;
        // otherwise the play button shows. When both views exist, exactly one of them is visible.
        final boolean visible = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void applyThemeColors(final int cTabColor) {
        // -1 means no swatch color. The accent then comes from the toolbar theme's text color, or
        // keeps its previous value when no toolbar theme resolves.
        if (cTabColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = cTabColor;
        }

        // iconColor starts as the accent. When a toolbar theme exists, it becomes that theme's
        // secondary text color derived from the accent.
        iconColor = accentColor;

        int toolbar = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbar != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbar), accentColor);
        }

        // Apply to control button icons
        ImageView imageView;

        // Playback controls, the title and both time labels take the accent. The shuffle and
        // repeat indicators take iconColor until the indicator update methods retint them.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(accentColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(accentColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // Apply to top toolbar indicators and context-relevant icons
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(accentColor);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's group id selects the action, and its item id carries the list position,
        // which onContextItemSelected reads back. Invalid positions get no entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info, group 6, is offered only when the item exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and a phone service.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // The download entries (groups 11, 12, 13 and 19) appear only for downloadable items.
            if (item != null && item.isDownloadable()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }

            menu.add(14, position, 0, R.string.audio_context_menu_play);
            // Streaming is offered only for items that are not app assets.
            if (item != null && !item.isAsset()) {
                menu.add(15, position, 0, R.string.audio_context_menu_stream);
            }
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
        }
    }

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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int cTabColor, int cAppColor) {
        // -1 means no tab color, which leaves the controls background unchanged. The app color
        // always reaches applyThemeColors.
        if (cTabColor != -1) {
            toolbarSwatchColor = cTabColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(cAppColor);
    }


    ///
    /// Activity override methods
    ///

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 come from checkStoragePermission. A grant sets the matching sound for
        // the stored track, and a denial does nothing. The pending state is cleared for every
        // code, including codes passed on to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 is the return from the write-settings screen. resultCode is not consulted; the
        // grant is re-checked instead, and the stored request continues only if both pending
        // values are still set.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    checkStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();

            // Play hands this list to the service even when it was playing another one. Playback
            // starts at the list's current index, or at 0 without a list.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Prepare UI for new track
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    // Start service for track
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.mivorio.dev627090.app651573.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev627090.app651573.extra.PLAYER_TYPE", 0);
                    startService(i);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                // When the service is on this list, the previous action goes to the service.
                // Otherwise only the local index moves and the rows redraw. Next works the same
                // way.
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.PlaylistMode shuffle = getShuffleMode();

                // The indicator toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
                if (shuffle == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = getRepeatMode();

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // new mode.
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The item id is the list position and the group id is the action, as set in
        // onCreateTrackContextMenu.
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: // Ringtone
                    if (ringtoneAllowed) {
                        // Sound actions first need write-settings access and then storage
                        // permission. Either step may end in a dialog, and the flow resumes from
                        // its callbacks.
                        if (canWriteSettings()) {
                            checkStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }

                    handled = true;
                    break;
                case 2: // Notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }

                    handled = true;
                    break;
                case 3: // Alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }

                    handled = true;
                    break;
                case 4: // Share
                    if (shareAllowed) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                String text = buildListeningText(audioItem);

                                // Falls back to naming the app when the track text is empty.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppColors.getAppName(
                                            this, themeIndex));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    handled = true;
                    break;
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // pendingTrackItem is set before showDialog because onPrepareDialog
                            // starts the fetch from it.
                            pendingTrackItem = audioItem;

                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    handled = true;
                    break;
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        // Live streams and items that are not downloadable are skipped.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // With the cache service bound, the download starts directly.
                            // Otherwise a DOWNLOAD intent carries the uri with AUTOPLAY true.
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(audioItem.uri, false, true);
                            } else {
                                Intent i = new Intent("com.mivorio.dev627090.app651573.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev627090.app651573.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.mivorio.dev627090.app651573.extra.AUTOPLAY", true);
                                startService(i);
                            }
                        }
                    }

                    handled = true;
                    break;
                case 12: // Download without playing
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(audioItem.uri, false, false);
                            } else {
                                Intent i = new Intent("com.mivorio.dev627090.app651573.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev627090.app651573.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.mivorio.dev627090.app651573.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }

                    handled = true;
                    break;
                case 13: // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    handled = true;
                    break;
                // Play and Stream both start the track through playTrackAt.
                case 14:
                    playTrackAt(position);
                    handled = true;
                    break;
                case 15:
                    playTrackAt(position);
                    handled = true;
                    break;
                case 16: // Pause
                    // Pause and Stop act only on the row that is current in the list the service
                    // is playing; other rows leave playback alone.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);
                                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(i);
                            }
                        }
                    }

                    handled = true;
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);
                                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(i);
                            }
                        }
                    }

                    handled = true;
                    break;
                case 18: // Rewind to start
                    // For the current track, the service seeks to 0 and the stored progress
                    // resets. For any other track, only the stored progress resets, which needs
                    // the cache service. The rows redraw only when something changed.
                    if (playlist != null && audioService != null) {
                        boolean notify = false;
                        String uri = playlist.getUri(position);

                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);

                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(uri, 0);
                                }

                                notify = true;
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(uri, 0);
                                    notify = true;
                                }
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(uri, 0);
                                notify = true;
                            }
                        }

                        if (notify) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    handled = true;
                    break;
                case 19: // Delete cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // Deletes directly through the bound cache service, or through a
                            // DELETE intent when it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteAudio(audioItem.uri);
                            } else {
                                Intent i = new Intent("com.mivorio.dev627090.app651573.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev627090.app651573.extra.FROM_URI", audioItem.uri);
                                startService(i);
                            }
                        }
                    }

                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            // Items without a position go to the default handling.
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the UI, restores saved state and obtains the playlist: from the manager when it is
     * expandable, or from the resource arrays otherwise. Service binding and receivers wait for
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Call parent class's method before doing anything
        super.onCreate(savedInstanceState);

        // Set title
        setToolbarTitle(R.string.Audio176979_activity_title);

        // Define and restore state variables.
        boolean startPlaylistAgain = false;

        // Connect UI
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Inflates the music controls into the stub, or hides the stub when inflation yields no
        // view.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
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

        // The layout must provide R.id.recycler, because it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppColors.getThemeId(this);
        }

        // Restores the track info, the title and the menu state. The title is put back through
        // setTrackTitle so that its view shows it again.
        if (savedInstanceState != null) {
            // Restore some UI state

            trackInfoAvailable = savedInstanceState.getBoolean("TrackInfoAvailable");
            statusMessage = savedInstanceState.getString("StatusMessage");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending info fetch or an open info dialog sets startPlaylistAgain, which makes the
            // load below pass a maximum age of 0.
            startPlaylistAgain = pendingTrackItem != null || trackInfoAvailable;
            trackTitle = savedInstanceState.getString("TrackTitle");
            trackAlbum = savedInstanceState.getString("TrackAlbum");
            trackArtist = savedInstanceState.getString("TrackArtist");
            trackGenre = savedInstanceState.getString("TrackGenre");
            trackComment = savedInstanceState.getString("TrackComment");
            trackUrl = savedInstanceState.getString("TrackUrl");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Create main playlist
        needsReload = false;

        // Avoid starting PlaylistManager when already busy
        if (!Audio176979_PlaylistManager.isLoading(this)) {
            // Set up expandable playlist, if applicable
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio176979_track_types,
                    R.array.Audio176979_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // An expandable list loads from the JSON file with a maximum age of 86400000 ms,
                // that is 24 hours, or 0 when a fetch or info dialog is being restored. The result
                // arrives later by broadcast.
                startPlaylistLoad(!trackInfoAvailable && !startPlaylistAgain ?
                        86400000L : 0L);
            } else {
                // No playlist expansion, but maybe still user-reorderable
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // A non-expandable list is built here from the four track arrays with the stored
                // modes and shown at once.
                builder.id = "Audio176979/playlist_651573_627090_176979";
                builder = builder.addTracks(this,
                        R.array.Audio176979_track_files,
                        R.array.Audio176979_track_titles,
                        R.array.Audio176979_track_descriptions,
                        R.array.Audio176979_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.playlistMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        } else { // PlaylistManager is busy loading
            // While the manager is busy, the expandable flag is recomputed only on a fresh start;
            // after recreation the saved value holds. A running expansion shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio176979_track_types, R.array.Audio176979_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio176979_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad support
        AdHelper.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastDisplayRotation = display.getRotation();
        }

        // Tints the controls before any swatch color arrives.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case DIALOG_TRACK_INFO:
                // The info layout is reused with two headings relabeled: the year row shows the
                // genre, and the description row shows the address.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.track_info_genre);
                ((TextView) trackInfoView.findViewById(R.id.description_heading)).setText(R.string.track_info_address);
                return new AlertDialog.Builder(this).setCancelable(true).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                // Closing the dialog either way clears trackInfoAvailable. Since
                                // that flag is saved, a recreated activity then knows no info
                                // dialog is open.
                                trackInfoAvailable = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                trackInfoAvailable = false;
                            }
                        }).
                        create();
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate progress shown while metadata loads. Cancelling it cancels the
                // running task and removes the dialog, but only when a task exists.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return dialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is shown as an action with the share icon, or removed when shareMenuShown
        // is false.
        if (shareMenuShown) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set, and a deferred spinner is
        // shown as soon as the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressStarted) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();

        // Cancels any metadata fetch and drops the service reference; unbinding has already
        // happened in onStop.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        switch (id) {
            case R.id.share:
                // Share text prefers the service's now-playing text wrapped in the listening_to
                // string, followed by a space and the uri when the item has a shareable one.
                // Otherwise the list's current item is described, and an empty result names the
                // app.
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {

                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppColors.getAppName(this, themeIndex));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }

                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position, then rebuilds the list through the manager.
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat menu choices count as handled only when a playlist exists.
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
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll position, player state and current index each time the activity leaves
        // the foreground.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Rows are filled from the fields, and each is shown only when its text is non-empty;
            // the heading, divider and value are hidden together.
            if (trackInfoAvailable && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleText.setText(trackTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackGenre != null && trackGenre.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackGenre);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackComment != null && trackComment.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackComment);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackUrl != null && trackUrl.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackUrl);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so that it runs after the new text is laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the fetch for the pending item according to its type. A live stream uses
            // StreamInfoTask, unless its URL is not new, in which case empty info shows at once.
            // An asset uses AssetMetadataTask on an asset descriptor, and anything else uses
            // MetadataTask on the uri.
            final AudioItem item = pendingTrackItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Extended Shoutcast metadata
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;

                        StreamInfoTask task = new StreamInfoTask(new Audio176979ArtworkListener(this, item));
                        currentTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = item;

                    Audio176979TrackInfoListener listener = new Audio176979TrackInfoListener(this, item);

                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        currentTask = task;

                        // Get track metadata from AssetFileDescriptor
                        try {
                            // Asset paths get the playlist folder as a prefix; for example, folder
                            // audio and uri a.mp3 open audio/a.mp3.
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + '/' + uri;
                            }

                            AssetFileDescriptor fd =
                                    getAssets().openFd(uri);
                            task.execute(fd);
                        } catch (IOException exc) {
                            exc.printStackTrace();
                            currentTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio176979ItemInfoTask(this, item));
                            }
                        }
                    } else {
                        MetadataTask task = new MetadataTask(listener);
                        currentTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio176979ErrorTask(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
        // shows the current choice.
        MenuItem sub = menu.findItem(R.id.shuffle_mode);

        if (sub != null) {
            SubMenu parent = sub.getSubMenu();

            if (parent != null) {
                Playlist.PlaylistMode mode = getShuffleMode();
                int id = (mode == Playlist.PlaylistMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem child = parent.findItem(id);

                if (child != null) {
                    child.setChecked(true);
                }
            }
        }

        sub = menu.findItem(R.id.repeat_mode);

        if (sub != null) {
            SubMenu parent = sub.getSubMenu();

            if (parent != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;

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

                MenuItem child = parent.findItem(id);

                if (child != null) {
                    child.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable lists, a manager status of EXPANDED triggers a new expansion, and SAVED
        // triggers a reload with the 24-hour maximum age. Other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio176979_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records the configuration change in retainingInstance; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Only a pending fetch item is parcelled; otherwise onCreate reads it back as null.
        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        state.putString("StatusMessage", statusMessage);
        state.putBoolean("TrackInfoAvailable", trackInfoAvailable);

        // The scroll offset is read from the open info dialog so it survives recreation.
        if (trackInfoAvailable && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackTitle", trackTitle);
        state.putString("TrackAlbum", trackAlbum);
        state.putString("TrackArtist", trackArtist);
        state.putString("TrackGenre", trackGenre);
        state.putString("TrackComment", trackComment);
        state.putString("TrackUrl", trackUrl);
        state.putBoolean("StartProgressWhenActionReady", progressStarted);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is refreshed from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to audio service
        if (!serviceBound && !serviceBindRequested) {
            // Binds with the START action and PLAYER_TYPE 0 unless a binding already exists or is
            // pending; playerConnection completes the setup.
            serviceBindRequested = true;
            Intent i = new Intent("com.mivorio.dev627090.app651573.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev627090.app651573.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            // cacheServiceBound takes bindService's result, so a failed bind is tried again on the
            // next start.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Set up broadcast receivers
        if (audioServiceReceiver == null) {
            // Receivers are registered only when absent. onStop unregisters and nulls them, so
            // each start registers a fresh set.
            IntentFilter ifMediaPlayer = new IntentFilter("com.mivorio.dev627090.app651573.broadcast.STATE_CHANGED");
            ifMediaPlayer.addAction("com.mivorio.dev627090.app651573.broadcast.NOW_PLAYING_TEXT_CHANGED");
            ifMediaPlayer.addAction("com.mivorio.dev627090.app651573.broadcast.POSITION_CHANGED");
            ifMediaPlayer.addAction("com.mivorio.dev627090.app651573.broadcast.TRACK_CHANGED");
            ifMediaPlayer.addAction("com.mivorio.dev627090.app651573.broadcast.ERROR");
            ifMediaPlayer.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, ifMediaPlayer);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ifCreator = new IntentFilter("com.mivorio.dev627090.app651573.SetRingtoneService.RINGTONE_SET");
            ifCreator.addAction("com.mivorio.dev627090.app651573.SetRingtoneService.ERROR");
            ifCreator.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ifCreator);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter ifPlaylistLoaded = new IntentFilter("com.mivorio.dev627090.app651573.Audio176979.PlaylistManager.broadcast.PLAYLIST_LOADED");
            ifPlaylistLoaded.addAction("com.mivorio.dev627090.app651573.Audio176979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            ifPlaylistLoaded.addAction("com.mivorio.dev627090.app651573.Audio176979.PlaylistManager.broadcast.PLAYLIST_SAVED");
            ifPlaylistLoaded.addAction("com.mivorio.dev627090.app651573.Audio176979.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            ifPlaylistLoaded.addAction("com.mivorio.dev627090.app651573.Audio176979.PlaylistManager.broadcast.ERROR");
            ifPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, ifPlaylistLoaded);
            }
        }

        // The seek bar is refreshed now, and again once the service connects.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving.
        if (playlistExpandable && !Audio176979_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelling makes the sync loop stop at its next item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both binding flags, so onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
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

        // Cached views are dropped and looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private final String buildListeningText(final AudioItem item) {
        // Builds the share line: the title, then artist, album and year in parentheses with empty
        // parts skipped, then the uri when shareable. For example, title Song, artist Band, no
        // album and year 1999 give Song (Band, 1999). A missing title uses the uri or an empty
        // string, and the result is wrapped in the listening_to string.
        String trackTitle = "";

        if (item != null) {
            trackTitle = item.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;

                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";

                    if (hasArtist) {
                        trackTitle += trackArtist;

                        if (hasAlbum) {
                            trackTitle += ", " + trackAlbum;
                        }

                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        trackTitle += trackAlbum;

                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackTitle += trackYear;
                    }

                    trackTitle += ")";
                }

                if (item.hasShareableUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }

                    trackTitle += item.uri;
                }
            } else {
                trackTitle = item.uri;

                if (trackTitle == null || trackTitle.length() <= 0) {
                    trackTitle = "";
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    private void startPlaylistLoad(final long maxAge) {
        // Asks the manager to load the JSON file, passing maxAge as MAX_AGE_MILLISECS.
        // PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED answers.
        Intent loadIntent = new Intent("com.mivorio.dev627090.app651573.Audio176979.PlaylistManager.action.LOAD", null, this, Audio176979_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", "Audio176979_playlist.json");
        loadIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }
}
