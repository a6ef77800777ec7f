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

import com.mivorio.dev627090.app651573.Playlist.PlaylistMode;
import com.mivorio.dev627090.app651573.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons, and its own row-click and
 * row-context-menu listener for AudioListAdapter. Many view fields are looked up lazily and
 * cleared in onStop, so helpers look them up again on the next use instead of holding views from a
 * stopped screen.
 */
public class Audio176966 extends MivorioActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.TrackContextMenuListener {
    /**
     * Ids for the managed dialogs. The "getting" dialog is a spinner shown while a metadata task
     * runs, and showTrackInfo later removes it and shows the info dialog.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    private static boolean defaultsEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent can be
     * reached from this activity.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means not yet resolved; onCreate fills it once from AppColors.getThemeId, and the share
     * fallbacks pass it to AppColors.getAppName.
     */
    int defaultStyle = -1;

    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * in the instance bundle, and the Stopped handling compares it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;
    private int controlsColor;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still be non-null after a
     * disconnect; nearly every method checks it for null before use.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Launched each time the cache service connects, and cancelled and dropped in onStop so that
     * no sync runs against a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;

    private boolean cacheBound;

    /**
     * Set when the framework asks to retain a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * True while the track info dialog is open; cleared by its OK button or by cancel, and saved
     * so a recreated activity knows the dialog was showing.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. Non-null means a fetch is under way: it is saved as a
     * Parcelable, it makes onCreate choose the zero max-age playlist load, and onPrepareDialog
     * starts a task for it.
     */
    AudioItem pendingTrack;
    TrackInfoTask metadataTask;
    /**
     * Compared with a stream URL in hasNewHtml: when the two are equal, no stream info task starts
     * and empty info is shown. Being volatile, a write from any thread is seen by the main-thread
     * read.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the info dialog's ScrollView; captured on save and re-applied by a posted
     * scrollTo once the description is filled in.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo* strings are the dialog's content; showTrackInfo sets them,
     * onPrepareDialog reads them, and they survive recreation through the instance bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;

    /**
     * When true, the next service connection or refreshList starts playing track 0 and then clears
     * the flag.
     */
    private boolean pendingRefresh;
    /**
     * True when the playlist goes through the playlist manager rather than straight from
     * resources; it gates the save in onStop and the reload or re-expand in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it is set together with
     * playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * Null until the options menu is created, or when the refresh action was removed; the spinner
     * helpers check it before changing the action view.
     */
    private MenuItem refreshMenuItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    private AudioCacheStore playlistLoader;

    /**
     * Cached controls. seekBar and trackTitleView are nulled in onStop, and updateSeekBar looks up
     * the seek bar again on every call.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private boolean shareMenuVisible = true;
    /**
     * Blink phase for the current-time label: each blinker tick applies it and then flips it.
     */
    private boolean textBlinkVisible = false;
    /**
     * True means a spinner was asked for before refreshMenuItem existed; onCreateOptionsMenu shows
     * it once the item is found.
     */
    private boolean refreshSpinnerShown;
    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) and track position, carried across
     * permission dialogs and the settings screen; -1 in both means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Start values for the control tints; applyColors replaces both before they are used for the
     * indicators.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBound turns true only once the connection reports in, so bindRequested stops a second
     * bindService while the first is still pending; onStop clears both together.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These four flags gate which context menu entries are added and whether their handlers act.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    /**
     * Display rotation recorded in onCreate; stays -1 if no display is returned.
     */
    private int rotation = -1;

    /**
     * Connection to the playback service; on connect it syncs the UI and reconciles the service's
     * playlist with this screen's.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // get a reference to the actual service from the binder.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The seek bar is enabled and sized only now that the service is known, and only if it
            // is playing this screen's playlist.
            updateSeekBar();

            // A paused service gets a blinking time label right away instead of waiting for the
            // next state broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Three cases. If the service has a non-empty playlist that is the same list, this
            // screen adopts the service's object so index and state match. If the service's list
            // is null or empty, this screen's list is handed to it. If the service holds a
            // different non-empty list, neither side changes and the service keeps its own.
            if (playlist != null && audioService != null) {
                Playlist savedPlaylist = audioService.getPlaylist();
                if (savedPlaylist != null && savedPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(savedPlaylist)) {
                        playlist = savedPlaylist;
                        // Hand-overs reset the retry counter and turn auto-resume off, the same
                        // pair used wherever this activity gives the service a playlist.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(savedPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // A refresh that was waiting for the service starts from the first track once the
                // playlist is in place.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // Indicators come from the stored preferences, not from the service, so they show what
            // the user last chose.
            Playlist.PlaylistMode playlistMode = loadShuffleMode();
            updateShuffleIndicator(playlistMode);

            Playlist.RepeatMode repeatMode = loadRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; on connect it queues the cache data file and starts a
     * background sync of cache states with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // get a reference to the actual service from the binder.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The cache service is told about this activity's own cache file name each time it
            // connects.
            cacheService.queueFile("Audio176966_cache.dat");

            // The task reads this activity's playlist and services through the activity field, so
            // it must be set before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio176966.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The loader is dropped along with the cache connection.
            playlistLoader = null;
        }
    };

    /**
     * Handles playback broadcasts registered in onStart. Every broadcast is dropped unless the
     * service is playing this screen's playlist, so a list playing from elsewhere does not move
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev627090.app651573.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev627090.app651573.extra.STATE");
                intent.getIntExtra("com.mivorio.dev627090.app651573.extra.PLAYER_TYPE", 0);

                // valueOf throws if the extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Paused: show play instead of pause and start the time label blinking.
                    case Paused:
                        Audio176966.this.updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Preparing means a new track is starting: the title is taken from the
                    // service, pause is shown, blinking stops with the label forced visible, and
                    // the position resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        Audio176966.this.updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing: updateSeekBar re-reads the duration and position and restarts the
                    // one-second progress updates.
                    case Playing:
                        updateSeekBar();
                        Audio176966.this.updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Stopped: the seek bar may have been nulled in onStop, so it is looked up
                    // again before being reset to zero.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        Audio176966.this.updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only if it is not already the no_track text, so a
                        // "no track" message stays on screen.
                        if (statusText != null && !statusText.equals(Audio176966.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after any state change so each row's appearance matches the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev627090.app651573.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int milliSecs = intent.getIntExtra("com.mivorio.dev627090.app651573.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(milliSecs);
                    setCurrentTime(TimeFormatter.format(milliSecs));
                }
            } else if ("com.mivorio.dev627090.app651573.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev627090.app651573.extra.NOW_PLAYING_TEXT");

                // Handle special cases when there's no track
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio176966.this.getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(Audio176966.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev627090.app651573.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev627090.app651573.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Reacts to the playlist manager's results. LOADED and EXPANDED swap in the manager's current
     * playlist, NOT_LOADED falls back to expanding from resources, and ERROR ends the spinner when
     * expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev627090.app651573.Audio176966.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service
                // with the list shown until now: true when the service has no playlist or is
                // playing that list.
                boolean newPlaylistPlaying = false;
                if (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    newPlaylistPlaying = true;
                }

                // Stored modes are laid over the loaded playlist, so a file saved with other modes
                // does not override the user's current shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.PlaylistMode playlistMode = loadShuffleMode();

                // The manager passes the result through its static current playlist; when that is
                // null, nothing on screen changes.
                Playlist newPlaylist = Audio176966_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    applyPlaylistToService(playlist);

                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // A loaded playlist is saved back right away through the manager.
                    savePlaylist();

                    // If the service was idle or on the old copy of this list, it gets the new
                    // object, so later index changes reach both.
                    if (newPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // The seek bar and blinking are refreshed here because a load can finish while
                    // the service is already paused on this list.
                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev627090.app651573.Audio176966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing could be loaded from the file, so the playlist is rebuilt from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev627090.app651573.Audio176966.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean newPlaylistPlaying = false;
                if (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    newPlaylistPlaying = true;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.PlaylistMode playlistMode = loadShuffleMode();

                Playlist newPlaylist = Audio176966_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    applyPlaylistToService(playlist);

                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (newPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshSpinner();
            } else if ("com.mivorio.dev627090.app651573.Audio176966.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status travels as an enum name; only ERROR_EXPANDING ends the spinner, and
                // other statuses change nothing.
                String statusString = intent
                        .getStringExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev627090.app651573.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev627090.app651573.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    ///////////////////////////////////////////////////////////////
    // Open Blinker
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the label when textBlinkVisible is true and hides it otherwise, then
            // flips the flag, so the label alternates on every tick for as long as the controller
            // runs.
            if (currentTimeView != null) {
                if (textBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });
    // Close Blinker
    ///////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////
    // Open MivorioActivity overrides
    @Override
    protected void setContentView() {
        // The base class calls this hook to set the screen's layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array, not from the code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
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
        // The parent counts as reachable only when the shared checker allows it for "material".
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    // Close MivorioActivity overrides
    ///////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////
    // Open TrackContextMenuListener
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry uses its group id as the action and its item id as the track position, and
        // onContextItemSelected reads both back. An invalid position gets no menu entries at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row's item exists; otherwise a generic
                // header is used.
                menu.add(6 /* properties */, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and a telephony-capable device, the same rule
            // setRingtone applies.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1 /* ringtone */, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2 /* notification */, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3 /* alarm */, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4 /* share */, position, 0,
                        R.string.audio_context_menu_share);
            }
            // Download entries appear only for downloadable items, and streaming is offered only
            // for items that are not bundled assets.
            if (item != null) {
                if (item.isDownloadable()) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                menu.add(14, position, 0, R.string.audio_context_menu_play);
                if (!item.isAsset()) {
                    menu.add(15, position, 0, R.string.audio_context_menu_stream);
                }
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
                if (item.isDownloadable()) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }
    // Close TrackContextMenuListener
    ///////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////
    // Open AudioListAdapter.ItemClickListener
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored before playback starts.
        if (position >= 0) {
            playTrackAt(position);
        }
    }
    // Close AudioListAdapter.ItemClickListener
    ///////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////
    // Open OnCreate
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio176966_activity_title);

        // The controls stub is inflated with NO_ID as its inflated id, so the inflated root keeps
        // the id set in its own layout; when inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control that exists in the inflated layout routes its clicks to onClick here.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById (R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById (R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById (R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the list, so the RecyclerView may skip re-measuring itself
        // when the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme id is resolved once per instance and reused for the share fallback text.
        if (this.defaultStyle == -1) {
            this.defaultStyle = AppColors.getThemeId(this);
        }

        boolean gettingTrackInfo = false;
        // State restored after recreation; the keys match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            // gettingTrackInfo is true when a fetch was in progress or the info dialog was open;
            // either case picks the zero max-age load below.
            gettingTrackInfo = pendingTrack != null ? true
                    : showingTrackInfo;
            trackInfoTitle = savedInstanceState
                    .getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState
                    .getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState
                    .getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState
                    .getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The stored key names differ from the field names: StartProgressWhenActionReady
            // restores refreshSpinnerShown.
            refreshSpinnerShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every create, so no automatic play is left over from an earlier instance.
        pendingRefresh = false;

        // The source is chosen only when the manager is idle; if it is still loading or expanding,
        // its broadcast will deliver the playlist later.
        if (!Audio176966_PlaylistManager
                .isLoadingOrExpanding(Audio176966.this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio176966_track_types,
                    R.array.Audio176966_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load playlist file
                loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0
                        : 86400000L);
            } else {
                // Load playlist from filenames in string array
                Playlist.PlaylistBuilder builder = new Playlist
                        .PlaylistBuilder(this);
                // The same id string is used in expandPlaylist, so a list built here and one
                // expanded by the manager carry the same id.
                builder.id = "Audio176966/playlist_651573_627090_176966";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio176966_track_files, R.array.Audio176966_track_titles,
                        R.array.Audio176966_track_descriptions, R.array.Audio176966_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.playlistMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();

                // Creates the adapter for the new playlist and restores the saved scroll position.
                refreshList();
            }
        } else {
            // With the manager busy, expandability is worked out again only on a fresh start;
            // after recreation the restored bundle values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio176966_track_types,
                        R.array.Audio176966_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the refresh spinner; a plain load does not.
            if (Audio176966_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Allow user to adjust playback volume with +/- buttons, even when
        // nothing is currently playing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.setupAds(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // getDefaultDisplay may be null here, in which case rotation keeps -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyColors take the accent from the toolbar theme until onToolbarSwatchReady
        // supplies one.
        applyColors(-1);
    }
    // Close OnCreate
    ///////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////
    // OnPause Override
    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list scroll position, player state and current index so refreshList can scroll
        // back later.
        savePlaylistState();

        retainingInstance = false;
    }
    // Close OnPause Override
    ///////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////
    // Open OnResume override
    @Override
    protected void onResume() {
        super.onResume();
    }
    // Close OnResume override
    ///////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////////////////
    // OnStart
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a preference change takes effect the next time the screen is
        // shown.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to playback service
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev627090.app651573.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev627090.app651573.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is rebound on each start after onStop has unbound it.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so starts and stops stay paired.
        if (audioReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev627090.app651573.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev627090.app651573.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev627090.app651573.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev627090.app651573.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev627090.app651573.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                this.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev627090.app651573.SetRingtoneService.RINGTONE_SET");
            intentFilter
                    .addAction("com.mivorio.dev627090.app651573.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Every playlist manager action this screen listens for, including saves, is in this one
        // filter.
        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev627090.app651573.Audio176966.PlaylistManager.broadcast" +
                            ".PLAYLIST_LOADED");
            intentFilter
                    .addAction("com.mivorio.dev627090.app651573.Audio176966.PlaylistManager.broadcast" +
                            ".PLAYLIST_NOT_LOADED");
            intentFilter
                    .addAction("com.mivorio.dev627090.app651573.Audio176966.PlaylistManager.broadcast" +
                            ".PLAYLIST_SAVED");
            intentFilter
                    .addAction("com.mivorio.dev627090.app651573.Audio176966.PlaylistManager.broadcast" +
                            ".PLAYLIST_EXPANDED");
            intentFilter
                    .addAction("com.mivorio.dev627090.app651573.Audio176966.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Brings the controls up to date for a service that is already bound.
        updateSeekBar();
    }
    // Close OnStart
    ////////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////////////////
    // OnStop
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist file
        if (playlistExpandable
                && !Audio176966_PlaylistManager
                .isSavingOrExpanding(Audio176966.this)) {
            savePlaylist();
        }

        // Cancelling lets the sync loop stop early, and onPostExecute skips the list refresh for a
        // cancelled task.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // If we have a bound Service, unbind it
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again on next use, for example by setTrackTitle and
        // updateSeekBar.
        trackTitleView = null;
        seekBar = null;

        // The spinner's action view is cleared; onCreateOptionsMenu can show it again later.
        hideRefreshSpinner();
    }
    // Close OnStop
    ////////////////////////////////////////////////////////////////////////

    /////////////////////////////////////////////////////////////////
    // OnDestroy Override
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running metadata task is cancelled so its result cannot post a dialog for a destroyed
        // activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;

        audioService = null;
    }
    // Close OnDestroy Override
    ///////////////////////////////////////////////////////////////

    /////////////////////////////////////////////////////////////////
    // OnSaveInstanceState
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys that onCreate reads back; pendingTrack is stored only when a fetch is in
        // progress.
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // key is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
                refreshSpinnerShown);
        outState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    // Close OnSaveInstanceState
    ////////////////////////////////////////////////////////////////////////

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        // Coming back to an expandable list, the manager's recorded status decides the next step:
        // EXPANDED re-expands from resources, SAVED reloads the file with the 24-hour max age, and
        // any other status does nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio176966_PlaylistManager
                    .readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Open Handler
    private final Handler handler = new Handler();
    // Close Handler

    ////////////////////////////////////////////////////////////////////////
    // Progress updater - runs asychronously as long as the service is
    // playing, updating the seek bar and the current time indicators
    ////////////////////////////////////////////////////////////////////////
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs on the seek bar's handler and posts itself again after 1000 ms only while the
            // service is playing, so pausing ends the loop and updateSeekBar starts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // -1 means the service has no position; the label then shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        Audio176966.this.setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        Audio176966.this.setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    // Close progressUpdater
    ////////////////////////////////////////////////////////////////////////

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    ////////////////////////////////////////////////////////////////////////
    // OnClick
    @Override
    public void onClick(View sender) {
        // Clicks on the inflated controls. Play and next/prev with the service on this list go
        // through service intents; otherwise next/prev only move the local selection.
        if (sender != null) {
            int senderId = sender.getId();
            // Play first hands this playlist to the service, then starts the play action at the
            // playlist's current index, or 0 when there is no playlist.
            if (senderId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev627090.app651573.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev627090.app651573.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (senderId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (senderId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (senderId == R.id.prev) {
                // If the service is not on this list, previous/next only move the local index and
                // redraw the rows, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (senderId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (senderId == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes, starting from the stored preference
                // rather than from the playlist.
                PlaylistMode playlistMode = loadShuffleMode();
                if (playlistMode == PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(PlaylistMode.SHUFFLE, Audio176966.this.getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlaylistMode.SEQUENTIAL, Audio176966.this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (senderId == R.id.indicator_repeat) {
                // Repeat steps through OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // with a toast for each step.
                RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, Audio176966.this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, Audio176966.this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, Audio176966.this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
    // Close onClick
    ////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////
    // Context Menu support
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position set in onCreateTrackContextMenu, and the group id
        // picks the action. Every known group returns true even when its guards skip the work, so
        // the base class only sees unknown groups.
        boolean result = false;
        int id = item.getItemId();
        int position = id;
        if (id != -1) {
            boolean canWrite = true;
            Intent intent;

            switch (item.getGroupId()) {
                // Records the item and opens the progress dialog; onPrepareDialog then starts the
                // fetch for pendingTrack.
                case 6: /* properties */
                    if (playlist != null) {
                        AudioItem audioItem = playlist
                                .getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrack = audioItem;
                            showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                    result = true;
                    break;

                // Ringtone, notification and alarm share one chain: without write-settings access
                // the user is sent to grant it first, otherwise the storage permission is checked
                // next, and setRingtone runs at the end. The numbers 1, 2 and 3 travel with it as
                // the type.
                case 1: /* ringtone */
                    if (ringtoneAllowed) {
                        canWrite = canWriteSettings();
                        if (canWrite) {
                            checkStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    result = true;
                    break;

                case 2: /* notification sound */
                    if (notificationAllowed) {
                        canWrite = canWriteSettings();
                        if (canWrite) {
                            checkStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    result = true;
                    break;

                case 3: /* alarm sound */
                    if (alarmAllowed) {
                        canWrite = canWriteSettings();
                        if (canWrite) {
                            checkStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    result = true;
                    break;

                // describeTrack always wraps its text in listening_to, so its result is not empty
                // and the app-name fallback is kept for an empty result.
                case 4: /* share */
                    if (shareAllowed) {
                        if (playlist == null) {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        } else {
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem == null) {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            } else {
                                String shareText = describeTrack(shareItem);
                                if (shareText.length() == 0) {
                                    String appName =
                                            AppColors.getAppName(this, defaultStyle);
                                    shareText = this.getString(R.string.listening_to, appName);
                                }

                                // Creating and starting the Intent
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                                startActivity(intent);
                            }
                        }
                    }
                    result = true;
                    break;

                // Live streams and non-downloadable items are skipped. With the cache service
                // bound the download goes straight to it; otherwise a DOWNLOAD intent carries the
                // URI, and AUTOPLAY true here is the only difference from the download-only case.
                case 11: // download and autoplay
                    if (playlist != null) {
                        AudioItem audioItem = playlist
                                .getItem(position);

                        // Live streams are not downloaded
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(audioItem.uri,
                                        false, true);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev627090.app651573.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev627090.app651573.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev627090.app651573.extra.AUTOPLAY",
                                        true);
                                startService(downloadIntent);
                            }
                        }
                    }
                    result = true;
                    break;
                case 12: // Download Only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        // Live streams are not downloaded
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(audioItem.uri,
                                        false, false);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev627090.app651573.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev627090.app651573.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev627090.app651573.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    result = true;
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback for this
                // action.
                case 13: // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    result = true;
                    break;

                // Play and stream both go through playTrackAt; no other path is chosen here.
                case 14: // Play item
                    playTrackAt(position);
                    result = true;
                    break;

                case 15: // Play item
                    playTrackAt(position);
                    result = true;
                    break;

                // Pause and stop act only when the service is playing this list and the chosen row
                // is its current track; on any other row they do nothing.
                case 16: // Pause item
                    if (this.audioService != null && this.playlist != null) {
                        position = id;

                        boolean playingWanted = this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(position);

                        if (playingWanted) {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoResume(false);

                            Intent pauseIntent = new Intent(
                                    this.audioService
                                            .getPauseAction(),
                                    null, this,
                                    this.audioService
                                            .getClass());
                            this.startService(pauseIntent);
                        }
                    }
                    result = true;
                    break;
                case 17: // Stop item
                    if (this.audioService != null && this.playlist != null) {
                        position = id;

                        boolean playingWanted = this.playlist.isSamePlaylist(
                                this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);

                        if (playingWanted) {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoResume(false);

                            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this,
                                    this.audioService.getClass());
                            this.startService(stopIntent);
                        }
                    }
                    result = true;
                    break;
                // Rewind seeks the service to 0 only for the current track, but with the cache
                // bound it resets the saved progress for any chosen track, and the rows are
                // redrawn only in that case.
                case 18: // Rewind item
                    if (this.audioService != null && this.playlist != null) {
                        position = id;

                        boolean playingWanted = this.playlist.isSamePlaylist(
                                this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);

                        boolean resetCache = false;

                        if (playingWanted) {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                        }

                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(position), 0);

                            resetCache = true;
                        }

                        if (resetCache) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                // Deletes the downloaded copy, directly when the cache is bound and through a
                // DELETE intent when it is not.
                case 19:    // Remove from Downloads
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteAudio(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.mivorio.dev627090.app651573.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra(
                                        "com.mivorio.dev627090.app651573.extra.FROM_URI",
                                        audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    result = true;
                    break;
            }
        }

        return result || super.onContextItemSelected(item);
    }
    // Close Context Menu support
    ///////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////
    // Open OptionsMenu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Options menu actions; the shuffle items return false, so the base class also receives
        // them.
        boolean result = false;

        switch (item.getItemId()) {
            // The scroll position is saved first, then expansion starts, which shows the spinner
            // until EXPANDED or ERROR_EXPANDING arrives.
            case R.id.refresh:
                savePlaylistState();

                expandPlaylist();

                result = true;

                break;

            case R.id.goto_current_track:
                String msg = getString(R.string.no_current_track);
                Toast.makeText(this, msg, Toast.LENGTH_LONG)
                        .show();
                result = true;
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            // With a track in the service, the text is listening_to around the now-playing title
            // (unless it is the no_track text), then a space and the item's URI when it can be
            // shared. Without one, the local current item is described, and an empty result falls
            // back to listening_to with the app name.
            case R.id.share:
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        String no_track_text = getString(R.string.no_track);
                        if (!trackTitle.equals(no_track_text)) {
                            shareText = this.getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(this.playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    String appName =
                            AppColors.getAppName(this, defaultStyle);

                    shareText = this.getString(R.string.listening_to, appName);
                }

                // Creating and starting the Intent
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                result = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                result = false;
                break;

            // Repeat items apply only when a playlist exists; otherwise they fall through to the
            // base class.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            default:
                result = false;
        }

        return result || super.onOptionsItemSelected(item);
    }
    // Close OptionsMenu handling
    ///////////////////////////////////////////////////////////////

    //////////////////////////////////////////////////////////////////////////
    // OnRetainCustomNonConfigurationInstance
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as retained before the base class returns its object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    // Close OnRetainCustomNonConfigurationInstance
    //////////////////////////////////////////////////////////////////////////

    //////////////////////////////////////////////////////////////////////////
    // Open onCreateDialog
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id until removeDialog is called, while
        // onPrepareDialog runs on every showDialog; the view and listeners are therefore set up
        // here and the content is filled there.
        Dialog result = null;

        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                result = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Closing the dialog either way clears the flag, so a
                                        // recreated activity does not reopen it.
                                        Audio176966.this.showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        Audio176966.this.showingTrackInfo = false;
                                    }
                                }
                        ).create();
                break;

            case DIALOG_ID_GETTING_TRACK_INFO:
                // Cancelling the spinner cancels the fetch and removes the dialog so it is rebuilt
                // the next time; with no task running, cancel leaves the state alone.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;

                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });

                result = dialog;
                break;

            default:
                result = super.onCreateDialog(id);
        }

        return result;
    }
    // Close onCreateDialog
    //////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////
    // Open onPrepareDialog
    @Override
    protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case DIALOG_ID_TRACK_INFO:
                // Each section (artist, album, year, stream info, description) shows its heading,
                // divider and text only when its string is non-empty; a missing title shows the
                // track_has_no_title text instead.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleText.setText(trackInfoTitle);
                            } else {
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistline = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistline != null) {
                                artistline.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistline != null) {
                                artistline.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                final ScrollView scrollView =
                                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the new text is laid
                                    // out; scrolling before layout has no content height to scroll
                                    // into.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, Audio176966.this.trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            // Picks the fetch by item kind: a live stream gets a StreamInfoTask unless its URL
            // equals lastBadHtml, an asset gets an AssetMetadataTask on its file descriptor, and
            // anything else gets a MetadataTask on its URI. Each task is stored in metadataTask so
            // cancel can reach it.
            case DIALOG_ID_GETTING_TRACK_INFO:
                if (pendingTrack != null) {
                    final AudioItem desiredItem = pendingTrack;
                    if (desiredItem.type.isLiveStream()) {
                        String url = desiredItem.uri;
                        if (hasNewHtml(url)) {
                            pendingTrack = desiredItem;

                            StreamInfoTask streamTask = new StreamInfoTask(new ArtworkItemListener(this, desiredItem));
                            metadataTask = streamTask;

                            String sourceUrl = desiredItem.uri;

                            streamTask.execute(sourceUrl);
                        } else {
                            // The stream URL matched lastBadHtml, so empty info is shown at once
                            // instead of a network fetch.
                            showTrackInfo(desiredItem, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrack = desiredItem;

                        TrackInfoDialogListener listener = new TrackInfoDialogListener(this, desiredItem);
                        if (desiredItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            metadataTask = assetTask;
                            AssetFileDescriptor afd = null;
                            try {
                                String sourceUrl = desiredItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The asset path joins the playlist folder and the URI, so folder
                                // "music" and URI "a.mp3" open "music/a.mp3", while a null or
                                // empty folder opens "a.mp3".
                                String afdPath = (folder != null && !"".equals(folder))
                                        ? folder + "/" + sourceUrl
                                        : sourceUrl;
                                afd = this.getAssets().openFd(afdPath);

                                assetTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();

                                metadataTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoDisplayTask(this, desiredItem));
                                }
                            }
                        } else {
                            MetadataTask remoteTask = new MetadataTask(listener);
                            metadataTask = remoteTask;
                            String sourceUrl = desiredItem.uri;

                            remoteTask.execute(sourceUrl);
                        }
                    }
                } else {
                    // With no pending track there is nothing to fetch, so an error task is posted
                    // instead.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorTask(this));
                    }
                }
                break;

            default:
                break;
        }
    }
    // Close onPrepareDialog
    ///////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////
    // Open Options menu preparation
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the checkbox of the current shuffle mode on
        MenuItem itemShuffleModes = menu.findItem(R.id.shuffle_mode);
        if (itemShuffleModes != null) {
            SubMenu shuffleMenu = itemShuffleModes.getSubMenu();
            if (shuffleMenu != null) {
                PlaylistMode playlistMode = loadShuffleMode();
                MenuItem item = shuffleMenu
                        .findItem(playlistMode == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R
                                .id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Set the checkbox of the current repeat mode on
        MenuItem itemRepeatModes = menu.findItem(R.id.repeat_mode);
        if (itemRepeatModes != null) {
            SubMenu repeatMenu = itemRepeatModes.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode repeatMode = loadRepeatMode();
                int repeatModeMenuId = R.id.repeat_mode_off;
                // Any repeat mode not named here checks the OFF entry.
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeMenuId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        repeatModeMenuId = R.id.repeat_mode_off;
                        break;
                    default:
                        repeatModeMenuId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatItem = repeatMenu.findItem(repeatModeMenuId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    // Close Options menu preparation
    ///////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////
    // Open OnCreateOptionsMenu override
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item is forced into the toolbar with its icon; otherwise it
        // is removed.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeping the refresh item also shows a spinner that was requested before the menu
        // existed.
        if (this.needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinnerShown) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false /* not read only */);
    }
    // Close OnCreateOptionsMenu override
    ///////////////////////////////////////////////////////////////

    @Override
    protected void onToolbarSwatchReady(int primaryDark, int accentColor) {
        // -1 means no dark colour was found, and the controls background then stays as it is; the
        // accent goes to applyColors, where -1 falls back to the toolbar theme.
        if (primaryDark != -1) {
            controlsColor = primaryDark;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsColor);
            }
        }

        applyColors(accentColor);
    }

    /*
     * Methods
     */

    private void refreshList() {
        // The adapter is created on the first call and reused afterwards with the new playlist set
        // on it. The scroll position comes from the listIndex saved in savePlaylistState.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                AudioListAdapter adapter = new AudioListAdapter(
                        this, this,
                        this, playlist,
                        R.layout.audio_list_row_audio176966);
                recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh starts track 0 only when the service is stopped, or paused on a
            // different list, so a paused copy of this list keeps its place.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean newPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !newPlaylistPlaying)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Hands the newly loaded playlist to the playback service, keeping the
     * service's current track selected when the playlists match.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist savedPlaylist = audioService.getPlaylist();
            if (savedPlaylist != null) {
                Playlist.prepare();

                // When the service holds another copy of the same list, the current index is
                // carried over: the service's index is used if it still points at the service's
                // current item, otherwise that item is looked up in the new list, first as an item
                // and then by URI. For example, a playing track that moved to position 4 after
                // expansion becomes index 4 in the new list.
                if (!savedPlaylist.isEqualTo(playlist)) {
                    if (!savedPlaylist.isSamePlaylist(newPlaylist)) {
                        // The service is on an unrelated list, so it is left untouched.
                        return;
                    }
                    // make sure currentIndex valid
                    int currIdx = savedPlaylist.getCurrentIndex();
                    if (currIdx == -1 ||
                            !AudioItem.areSame(savedPlaylist.getItem(currIdx), audioService.getCurrentItem())) {
                        // try to get index of currently playing item
                        AudioItem item = audioService.getCurrentItem();
                        currIdx = (item != null) ? newPlaylist.indexOf(item) : -1;
                        if (currIdx == -1 && item != null) {
                            currIdx = newPlaylist.indexOfUri(item.uri);
                        }
                    }
                    if (newPlaylist.isValidIndex(currIdx)) {
                        newPlaylist.setCurrentIndex(currIdx);
                    }
                }

                // The new list copies the service's playback state before it is handed over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * With -1, the accent is the text colour of the toolbar theme; the inactive colour is the
     * theme's secondary text colour derived from that accent. Transport buttons and time labels
     * get the accent, and both indicators are tinted with the inactive colour.
     */
    private void applyColors(int accentColorParam) {
        if (accentColorParam == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = accentColorParam;
        }

        inactiveColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * Asks the playlist manager to load the playlist file, passing the file name and the maximum
     * age in milliseconds; the outcome comes back as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.mivorio.dev627090.app651573.Audio176966.PlaylistManager.action" +
                ".LOAD",
                null, this, Audio176966_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME",
                "Audio176966_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist goes to the manager through its static setter, not through the intent, and is
     * set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev627090.app651573.Audio176966.PlaylistManager.action" +
                ".SAVE",
                null, this, Audio176966_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME",
                "Audio176966_playlist.json");
        Audio176966_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Publishes an empty playlist shell with the fixed id, the stored modes and the owner class,
     * then passes the resource array ids and the file name with SAVE_AFTER_EXPANDING set. The
     * spinner runs until the EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev627090.app651573.Audio176966.PlaylistManager.action" +
                ".EXPAND", null,
                this.getApplicationContext(), Audio176966_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio176966/playlist_651573_627090_176966";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playlistMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        Audio176966_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio176966_track_files);
        intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio176966_track_titles);
        intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array
                .Audio176966_track_descriptions);
        intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio176966_track_types);
        intent.putExtra(
                "com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME",
                "Audio176966_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        showRefreshSpinner();
    }

    /**
     * Stores the pending request. Without storage permission it either shows a rationale dialog
     * first or asks straight away, using the type (1, 2 or 3) as the request code so
     * onRequestPermissionsResult can map it back. With permission, the ringtone is set at once and
     * the pending fields are cleared.
     */
    private void checkStoragePermission(int type, int listIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = listIndex;
        int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(Audio176966.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio176966.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        (dialog, which) -> {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code comes from the field, since the lambda runs
                                    // after the dialog is dismissed.
                                    ActivityCompat.requestPermissions(Audio176966.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                            }
                        },
                        (dialog) -> {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        });
            } else {
                ActivityCompat.requestPermissions(Audio176966.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other
            // value sets nothing.
            switch (type) {
                case 1:
                    setRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(listIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Request codes equal the ringtone types chosen in checkStoragePermission; a denial or an
        // empty result skips setRingtone, and the pending fields are cleared either way.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Runs off the main thread to bring cache entries in line with the preferences and with what
     * the service is playing, then redraws the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio176966 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;

            // Nothing is checked unless both the playlist and the cache service are present.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepCached = CachePreferences
                        .isCacheEnabled();
                boolean downloadWhilePlaying = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean newPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // If the service is on another list, the empty item is used so no track here
                    // counts as playing.
                    AudioItem playingItem = newPlaylistPlaying ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String itemUri = track.uri;

                            boolean trackIsPlaying = track.isSameAs(playingItem);

                            if (activity.cacheService.contains(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                if (cacheItem.downloaded == true) {
                                    // The downloaded flag is cleared when caching is off or the
                                    // cached file no longer exists on disk, as isCacheable checks.
                                    if (!keepCached || !activity.isCacheable(itemUri)) {
                                        activity.cacheService
                                                .setDownloaded(itemUri, false);
                                        changed = true;
                                    }
                                }

                                // QUEUED entries start downloading only with auto-download on and
                                // for downloadable non-live tracks. PLAYING or STREAMING entries
                                // that are not the track actually playing are set to STOPPED.
                                switch (cacheItem.state) {
                                    // If downloads are queued, start the
                                    // downloading
                                    case QUEUED:
                                        if (downloadWhilePlaying) {
                                            if (track.isDownloadable() && !track.type.isLiveStream()) {
                                                activity.cacheService.downloadAudio(track.uri, false, false);
                                            }
                                        }
                                        break;
                                    // If the track is not playing, stop it
                                    case PLAYING:
                                    case STREAMING:
                                        if (!newPlaylistPlaying
                                                || !trackIsPlaying) {
                                            activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                        break;
                                }
                            }

                            // If the current track is playing, sync it
                            if (newPlaylistPlaying && trackIsPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService
                                            .isStreaming()) {
                                        activity.cacheService.setStatus(itemUri,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(itemUri,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService
                                        .isPaused()) {
                                    activity.cacheService.setStatus(itemUri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the downloaded-flag check runs.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String itemUri = track.uri;

                            if (activity.cacheService.contains(itemUri)) {
                                if (activity.cacheService.getItem(itemUri).downloaded == true) {
                                    if (!keepCached
                                            || !activity.isCacheable(itemUri)) {
                                        activity.cacheService
                                                .setDownloaded(itemUri,
                                                        false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String typeStr;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeStr = Audio176966.this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeStr = Audio176966.this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeStr = Audio176966.this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeStr;
    }

    /**
     * Requires mounted external storage. It then refuses with a toast when there is no playlist,
     * an invalid position, a live stream, or a ringtone on a device without telephony; otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int listPosition, int type) {
        if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment
                .getExternalStorageState())) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                AudioItem item = playlist.isValidIndex(listPosition) ? playlist.getItem(listPosition) : null;
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                } else {
                    if (item.type.isLiveStream()) {
                        String typeStr = ringtoneTypeName(type);

                        Toast toast = Toast.makeText(this, getString(R.string
                                .unable_to_set_live_stream,
                                new Object[]{typeStr}),
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast toast = Toast.makeText(
                                    this, R.string.unable_to_set_ringtone_on_wifi, Toast
                                            .LENGTH_LONG);
                            toast.show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService
                                    .class);
                            intent.putExtra(
                                    "com.mivorio.dev627090.app651573.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev627090.app651573.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra(
                                    "com.mivorio.dev627090.app651573.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                    }
                }
            }
        } else {
            String typeStr = ringtoneTypeName(type);

            Toast toast = Toast.makeText(this,
                    Audio176966.this.getString(R.string.unable_to_set_no_external_storage, new
                            Object[]{typeStr}),
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private boolean hasTelephony() {
        // Without a TelephonyManager the device still counts as a phone; only PHONE_TYPE_NONE
        // reports no telephony.
        boolean result = true;    // Assume first this is a phone
        TelephonyManager tm =
                (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    private boolean canWriteSettings() {
        // Write-settings access is a runtime check only from API 23 on; older versions always
        // allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Audio176966.this);        // API v23 and above
        }
        return true;
    }

    /**
     * Stores the pending request and asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, and cancel or dismiss clears the pending
     * fields.
     */
    private void requestWriteSettingsPermission(int type, int listIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = listIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                (dialog, which) -> {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev627090.app651573"));

                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                },
                (dialog) -> {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                });
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent intent) {
        // The result code is not used; write access is checked again on return, and if granted,
        // the chain goes on to the storage permission with the stored type and track.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    checkStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(prompt);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * If a playlist has been selected, begin playing the list at the given
     * track.
     */
    private void playTrackAt(int position) {
        // The local index moves even without a service, but playback starts only when the adapter
        // has an item at the position and the service is known. trackTitleView is nulled so the
        // next seek bar update takes the title from the service.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev627090.app651573.extra.TRACK_INDEX", position);
            this.startService(intent);

            this.trackTitleView = null;

            // If the service is not bound yet, it is bound with the same play intent and the UI
            // syncs in onServiceConnected; otherwise the seek bar is updated at once.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The seek bar is looked up again on every call and stays disabled unless the service is
     * playing this list. Its maximum is the track duration in ms, for example 180000 for a
     * three-minute track, and progress updates are scheduled only while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int maxTrackLength = audioService.getDuration();

                    seekBar.setMax(maxTrackLength);

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        Audio176966.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        Audio176966.this.setCurrentTime("0:00");
                    }

                    int totalMilliSecs = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total time.
                    if (totalMilliSecs != -1) {
                        Audio176966.this.setTotalTime(TimeFormatter.format(totalMilliSecs));
                    } else {
                        Audio176966.this.setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every update. Only user drags are acted on: they
                // seek the service when it is on this list, and the time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar,
                                                  int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            Audio176966.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The text is stored even when the view is missing, so it still reaches the saved state.
     */
    private void setTrackTitle(String newStatusText) {
        this.statusText = newStatusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newStatusText);
        }
    }

    private void setTotalTime(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    private void setCurrentTime(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    /**
     * True for a URL that differs from lastBadHtml; a null URL is never new, so with lastBadHtml
     * "u1", "u2" gives true and "u1" gives false.
     */
    private boolean hasNewHtml(final String currentUrl) {
        return currentUrl != null && !currentUrl.equals(lastBadHtml);
    }

    /**
     * Read from the shared preferences with OFF as the default name; valueOf throws on a stored
     * name that is not a constant. The playlist, service and OFF fallbacks are used only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences prefs = Audio176966.this.getSharedPreferences("com.mivorio.dev627090.app651573.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeString = prefs
                    .getString("REPEAT_MODE",
                            RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeString);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup for shuffle, with SEQUENTIAL as both the default name and the final fallback.
     */
    private Playlist.PlaylistMode loadShuffleMode() {
        PlaylistMode playlistMode = null;

        SharedPreferences prefs = Audio176966.this.getSharedPreferences("com.mivorio.dev627090.app651573.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            String playlistModeString = prefs
                    .getString(
                            "PLAYLIST_MODE",
                            PlaylistMode.SEQUENTIAL
                                    .name());
            playlistMode = PlaylistMode.valueOf(playlistModeString);
        }

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playlistMode;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playback is on and the service is on this list, so while another
        // list plays this screen keeps showing play.
        boolean hidePlay = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hidePlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hidePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // The service is treated as playing this list when its playlist counts as the same under
        // isSamePlaylist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            // SHUFFLE keeps the current drawable and tints it with the accent; every other mode
            // restores the shuffle icon with the inactive tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    view.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            // ONE_TRACK uses the repeat-one icon, ALL_TRACKS the plain icon with the accent, and
            // OFF the plain icon with the inactive tint.
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the service, the local playlist and the indicator, then commits the preference
     * synchronously so that loadRepeatMode reads the new value right away.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Store the value of the preference
        SharedPreferences prefs = Audio176966.this.getSharedPreferences("com.mivorio.dev627090.app651573.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The local list is shuffled first. The service's list is shuffled only if it does not already
     * have the same order, so when both hold the same object, the one shuffle above is enough.
     */
    private void setShuffleMode(Playlist.PlaylistMode playlistMode, String toastMessage) {
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            if (playlistMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;
            if (playlistMode == PlaylistMode.SHUFFLE) {
                if (playlist == null
                        || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);

        // Store the value of the preference
        SharedPreferences prefs = Audio176966.this.getSharedPreferences(
                "com.mivorio.dev627090.app651573.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        playlistMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One Toast is reused, so a quick second toggle replaces the text instead of queueing another
     * toast.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toastMessage);
                this.toast.show();
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) for refreshList, plus the
     * playlist's player state and current index.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * A URL counts as cacheable only when the cache service is bound and the file at its cache
     * path exists.
     */
    private boolean isCacheable(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * With the menu item present, its action view becomes the progress layout and nothing is left
     * pending; without it, the flag records the request for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(
                    refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);
            refreshSpinnerShown = false;
        } else {
            refreshSpinnerShown = true;
        }
    }

    void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            // Clearing the action view brings back the normal refresh icon; the pending flag is
            // cleared as well.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinnerShown = false;
    }

    /**
     * Ends the fetch state and resets the dialog scroll once new info is stored in the fields.
     */
    void updateTrackViews() {
        // The fetch is over once its result is in the fields.
        metadataTask = null;
        pendingTrack = null;
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        // The dialog's views are filled in onPrepareDialog.
    }

    /**
     * Clears the fetch state at once, then posts the dialog work to the main handler: the spinner
     * is removed, the fields are filled, and the info dialog is shown from the top.
     */
    void showTrackInfo(AudioItem item, TrackInfo2 info) {
        metadataTask = null;
        pendingTrack = null;

        final TrackInfo2 finalInfo = info;
        final AudioItem desiredItem = item;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

                    // Missing or empty info shows only the item's own title and description.
                    if (finalInfo == null || finalInfo == TrackInfo2.empty()) {
                        trackInfoTitle = desiredItem.title;
                        trackInfoAlbum = "";
                        trackInfoArtist = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = desiredItem.description;
                    } else {
                        String lineSeparator = System
                                .getProperty("line.separator");

                        // With a song title, the dialog title becomes the item title, two line
                        // separators, then the song title, so "Radio" and "Song" give "Radio", a
                        // blank line, then "Song".
                        if (finalInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = desiredItem.title
                                    + lineSeparator + lineSeparator
                                    + finalInfo.getSongTitle();
                        } else {
                            trackInfoTitle = desiredItem.title;
                        }

                        trackInfoAlbum = "";
                        trackInfoArtist = "";
                        trackInfoYear = "";

                        // A non-zero stream status reads as online.
                        String onlineString = (finalInfo.streamStatus != 0) ?
                                Audio176966.this.getString(R.string.metadata_status_online) :
                                Audio176966.this.getString(R.string.metadata_status_offline);

                        String listenerCountString = Audio176966.this.getString(R.string.metadata_current_listeners,
                                new Object[]{
                                        finalInfo.currentListeners,
                                        finalInfo.uniqueListeners});

                        String peakListenersString = Audio176966.this.getString(R.string.metadata_peak_listeners,
                                new Object[]{finalInfo.peakListeners});
                        String maxListenersString = Audio176966.this.getString(R.string.metadata_max_listeners,
                                new Object[]{finalInfo.maxListeners});
                        String bitrateString = Audio176966.this.getString(R.string.metadata_bitrate,
                                new Object[]{finalInfo.bitrate});

                        // The stream section is five lines: status, listener counts, peak, maximum
                        // and bitrate.
                        trackInfoShoutcast = onlineString
                                + lineSeparator + listenerCountString
                                + lineSeparator + peakListenersString
                                + lineSeparator + maxListenersString
                                + lineSeparator + bitrateString;

                        trackInfoDescription = desiredItem.description;
                    }

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);

                    hasNewHtml(desiredItem.uri);
                }
            });
        }
    }

    /**
     * Builds "title (album, artist, year)" with only the parts present, so title "Song", artist
     * "A" and year "2001" give "Song (A, 2001)", and a shareable URI is appended after a space.
     * With no title, the URI alone is used. The result is always wrapped in listening_to, even
     * when the item is null.
     */
    private String describeTrack(AudioItem item) {
        String desc = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                desc = item.title;

                if (hasAlbum || hasArtist || hasYear) {
                    desc += " (";

                    if (hasAlbum) {
                        desc += album;
                        if (hasArtist) {
                            desc += ", " + artist;
                        }
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasArtist) {
                        desc += artist;
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasYear) {
                        desc += year;
                    }

                    desc += ")";
                }

                if (item.hasShareableUri()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    desc = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, desc);
    }
}
