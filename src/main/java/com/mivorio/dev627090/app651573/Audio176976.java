package com.mivorio.dev627090.app651573;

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
 * A screen for listening to a playlist of audio files
 */
public class Audio176976 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.TrackContextMenuListener
{
    private static boolean showHints = true;

    /** Decides whether the parent screen can be reached */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    /** Name of the shared preferences holding the shuffle and repeat modes */
    private static final String THIS_ACTIVITY = "com.mivorio.dev627090.app651573.AudioActivity";

    // Context menu groups
    private static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * Group ids 1, 2 and 3 double as the sound type codes passed to requestStoragePermission and
     * requestWriteSettingsPermission, and those codes come back later as permission request codes,
     * so these three values must stay in step with the literal 1, 2 and 3 used in those methods
     * and in onRequestPermissionsResult.
     */
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    /**
     * Each context menu item is added with one of these constants as its group id and the track
     * index as its item id, so onContextItemSelected switches on getGroupId for the action and
     * reads the track from getItemId; the values only need to be distinct from each other.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CACHE_ITEM = 11;
    private static final int CONTEXT_MENU_OFFLINE_ITEM = 12;
    private static final int CONTEXT_MENU_CANCEL_ITEM = 13;
    private static final int CONTEXT_MENU_START_ITEM = 14;
    private static final int CONTEXT_MENU_PLAY_NOW = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_GO_TO_START = 18;
    private static final int CONTEXT_MENU_CLEAR_ITEM = 19;

    /**
     * Last toolbar swatch colour from onToolbarSwatchReady, painted as the background of the
     * controls bar; it is unchanged when the swatch arrives as -1.
     */
    private int toolbarColor;
    /**
     * Text most recently passed to setTrackTitle, kept even when the title view cannot be found;
     * it is saved as StatusText for recreation and compared with the no_track string by the
     * service receiver to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Taken from the binder in playerConnection; null until the first connection and set back to
     * null in onDestroy, which is why almost every use in this class checks it first.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart creates and registers it, onStop unregisters it
     * and clears the field, so a repeated onStart never registers a second copy.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /** True if AudioCacheService is bound */
    private boolean cacheServiceBound;

    /** Provides access to shared streaming/downloading service if it's running */
    private AudioCacheService audioCacheService;

    /** Receives broadcast messages from the set ringtone service */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** Receives broadcasts from the playlist manager */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Checks for changes in cache status of files in the playlist */
    private CacheStateTask cacheSyncTask;

    /**
     * Content view of dialog 2, inflated once in onCreateDialog and then searched by
     * onPrepareDialog, showTrackInfoSection and onSaveInstanceState; it stays null until that
     * dialog has been created.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view, captured in onSaveInstanceState
     * only while the dialog is showing, reapplied by a posted scrollTo in onPrepareDialog, and
     * reset to 0 whenever fresh info is loaded so a new track starts at the top.
     */
    int trackInfoScrollY;
    /**
     * These fields hold the text for each section of the info dialog; a null or empty value makes
     * showTrackInfoSection hide that section. All of them are written to and read from the saved
     * instance state so an open dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while info for this item is being fetched; it is parcelled into the saved state
     * under GettingTrackInfo so a recreated screen knows a fetch was in flight and loads its
     * playlist without an age limit.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch; cancelled with interruption when the progress dialog is cancelled or
     * the activity is destroyed, and cleared whenever its result has been shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Marked volatile so a write on one thread is seen by reads on another; shouldFetchTrackInfo
     * compares a stream address against it and it is carried across recreation in the saved state.
     */
    volatile String lastTrackInfoHtml;

    /**
     * True when the resource arrays describe a list that the playlist manager must expand rather
     * than one built directly; it decides whether onStop saves the playlist file and whether
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as both the playlist and the service are
     * available, checked from both onServiceConnected and refreshPlaylistView; onCreate starts it
     * as false.
     */
    private boolean pendingRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfiguration;

    /** List of tracks */
    protected RecyclerView recyclerView;

    /** Lays out items for the recycler view */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action of the options menu, non-null only while the menu exists and keeps that item;
     * showProgress swaps a spinner layout into it and hideProgress removes it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before the menu existed, so onCreateOptionsMenu can show the
     * spinner once the refresh item is found; it is also saved across recreation.
     */
    private boolean progressActive;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item; it is set true
     * whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be open; both dialog buttons clear it, and
     * onCreate passes a zero age limit to loadPlaylist while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Playlist currently shown; it may be replaced by the service's copy on connection or by a
     * list loaded or expanded by the playlist manager, and the adapter is pointed at each new one.
     */
    private Playlist playlist;
    private AudioCacheStore playlistLoader;
    /**
     * These views are looked up lazily on first use; onStop clears seekBar and trackTitleView, so
     * the next update looks them up again, and clearing trackTitleView also makes updateSeekBar
     * re-read the now-playing text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved; onCreate fills it from AppColors, and it is later used to get the
     * app name for share text when a track has nothing to describe it.
     */
    int themeIndex = -1;

    /** Request for a permission to change settings or storage being handled */
    private int pendingPermissionType = -1;

    /** Index of track that needs to be set as sound */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is created on first use and reused, so a new message replaces the text of the same
     * toast instead of creating another.
     */
    private Toast toast = null;

    // Different colours for active and inactive controls as the toolbar colour may be dark
    private int accentColor = -536870913;
    /**
     * Both colours are overwritten by applyColors before the controls are tinted; inactiveColor is
     * derived from the accent colour and the toolbar theme's secondary text colour, and the
     * shuffle and repeat icons switch between the two to show whether a mode is on.
     */
    private int inactiveColor = -536870913;

    /**
     * serviceBinding prevents a second bindService while one is pending and stays true after
     * connection, so later playTrack calls only refresh the seek bar; onStop resets both flags
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches checked twice: once when the context or options menu is built and again
     * when a choice is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Visibility the blink runnable applies on its next tick; it flips after every tick.
     */
    private boolean blinkVisible = false;

    /** Posts UI updates from background callbacks */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Connection to the player service; each onStart and the first playTrack bind with it, and
     * onStop unbinds it when serviceBound is set.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries the service in serviceRef; the cast assumes the bound service is
            // an AudioService, which holds for the intents this class binds with.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Show current time and song name immediately after binding instead of after an interval
            updateSeekBar();

            // A paused player shows a blinking time so the pause is visible as soon as the screen
            // appears.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // When both lists exist, either the screen adopts the service's list or the service
            // adopts the screen's, so both act on one Playlist object afterwards.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service list counts as having no list, which sends control to
                // the else branch that hands over the screen's list.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Use the service's copy when it holds the same list
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Adopting the service's object keeps its current index and player state,
                        // and the adapter is switched to it so highlighting follows the service;
                        // if the lists differ nothing is handed over and the service keeps playing
                        // its own list.
                        playlist = servicePlaylist;
                        // The retry count is reset and auto-resume switched off each time a
                        // playlist is handed to or taken from the service, a pattern repeated
                        // before every play, pause, stop or seek command in this class.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service does not have a list yet
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // A play requested before the service was bound is carried out here once the
                // connection exists, then the flag is cleared so it runs only once.
                if (pendingRefresh)
                {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Icons are refreshed once connected so they match the stored modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag changes; onStop reads it to decide whether unbindService is needed.
            serviceBound = false;
        }
    };

    /**
     * Caching service connection
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cache service is reached through the same binder type as the player service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.queueFile("Audio176976_cache.dat");

            // An AsyncTask instance can be executed only once, so each connection creates a fresh
            // task; its activity field must be set before execute because doInBackground reads the
            // playlist and services through it.
            cacheSyncTask = new CacheStateTask();
            cacheSyncTask.activity = Audio176976.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // The sync task may still be reading audioCacheService after this point; onStop
            // cancels it.
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    /** Blinks the current time while the player is paused */
    private BlinkController blinkTimer = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            // BlinkController runs this runnable repeatedly; it does nothing until the current
            // time view has been found by setCurrentTimeText.
            if (currentTimeView != null)
            {
                // blinkVisible starts false, so the first tick hides the time and the next shows
                // it again; stopBlinking forces the view visible without resetting the flag.
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // The toggle is inside the null check, so the phase only advances while there is a
                // view to change.
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Stops without rescheduling when the service or seek bar is missing, for example
            // after onStop cleared seekBar.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means no position is known; the seek bar is given
                    // -1, which the platform clamps to its minimum of 0, and the time text shows
                    // 0:00.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Keep running for as long as the audio is playing
                    if (audioService.isPlaying())
                    {
                        // The runnable reschedules itself every 1000 ms only while the service
                        // reports playing, so pausing or stopping ends the chain on its next tick
                        // and updateSeekBar restarts it.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView()
    {
        // Supplies the layout resource used for this screen.
        setContentView(com.mivorio.dev627090.app651573.R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(com.mivorio.dev627090.app651573.R.string.Audio176976_activity_title);

        // The controls are inflated into the stub; with NO_ID as the inflated id, the inflated
        // root keeps the id it has in the controls layout.
        ViewStub viewStub = (ViewStub) findViewById(com.mivorio.dev627090.app651573.R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(com.mivorio.dev627090.app651573.R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);

            if (viewStub.inflate() == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The null checks allow these buttons to have been found already by updateControls, which
        // uses the same lazy lookup.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(com.mivorio.dev627090.app651573.R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev627090.app651573.R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(com.mivorio.dev627090.app651573.R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(com.mivorio.dev627090.app651573.R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        // Tapping the shuffle icon toggles between sequential and shuffled modes
        ImageButton shuffle = (ImageButton) findViewById(com.mivorio.dev627090.app651573.R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setOnClickListener(this);
        }
        // Tapping the repeat icon cycles through the repeat modes
        ImageButton repeat = (ImageButton) findViewById(com.mivorio.dev627090.app651573.R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setOnClickListener(this);
        }

        // The adapter is attached later by refreshPlaylistView, once a playlist exists;
        // setHasFixedSize tells the RecyclerView that adapter content changes do not alter its own
        // size.
        recyclerView = (RecyclerView) findViewById(com.mivorio.dev627090.app651573.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance; -1 is the field's initial value.
        if (themeIndex == -1)
        {
            themeIndex = AppColors.getThemeId(this);
        }

        boolean waitingForTrackInfo;
        if (savedInstanceState != null)
        {
            // Saved state holds both whether the info dialog was open and which item was being
            // fetched, and either one means track info is wanted again.
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Example: a fetch in flight with the dialog not yet shown gives a non-null item, so
            // waitingForTrackInfo is true even though wasShowingTrackInfo is false.
            waitingForTrackInfo = pendingTrackInfoItem != null ? true : wasShowingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is shown before any service is bound.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // These three flags were saved by onSaveInstanceState under the same keys.
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            waitingForTrackInfo = false;
        }

        // A fresh start never requests auto-play; only later code sets this flag.
        pendingRefresh = false;

        // Is the playlist manager service loading the playlist at this time?
        if (!Audio176976_PlaylistManager.isLoading(this))
        {
            // The track type and file arrays decide whether the list must be expanded by the
            // playlist manager or can be built from the resources here.
            playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev627090.app651573.R.array.Audio176976_track_types, com.mivorio.dev627090.app651573.R.array.Audio176976_track_files);
            if (playlistExpandable)
            {
                // loadPlaylist is given 86400000 ms, which is 24 × 60 × 60 × 1000, one day; while
                // track info is shown or being fetched the limit passed is 0.
                needRefreshAction = true;
                // Reload only if older than one day unless track info is being shown
                loadPlaylist(!showingTrackInfo && !waitingForTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Resource contains track details so load tracks now
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // The same id string is given to the builder in expandPlaylist.
                playlistBuilder.id = "Audio176976/playlist_651573_627090_176976";
                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.addTracks(this, com.mivorio.dev627090.app651573.R.array.Audio176976_track_files, com.mivorio.dev627090.app651573.R.array.Audio176976_track_titles, com.mivorio.dev627090.app651573.R.array.Audio176976_track_descriptions, com.mivorio.dev627090.app651573.R.array.Audio176976_track_types);
                // Modes come from the stored preferences so a rebuilt list keeps the user's last
                // shuffle and repeat choice.
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.playlistMode = currentPlaylistMode();
                tracksBuilder.repeatMode = currentRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                // Tracks built here come straight from the title, description, file and type
                // arrays, so no playlist manager round trip is needed.
                playlist = tracksBuilder.build();

                // Attaches or updates the adapter and restores the saved scroll row.
                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Without saved state the flags are recomputed; with saved state the values
                // restored above are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev627090.app651573.R.array.Audio176976_track_types, com.mivorio.dev627090.app651573.R.array.Audio176976_track_files);
            }

            // A running expansion shows the spinner now; PlaylistManagerReceiver hides it when the
            // expanded or error broadcast arrives.
            if (Audio176976_PlaylistManager.isExpanding(this))
            {
                // Wait for this to finish before displaying the complete playlist
                showProgress();
            }
        }

        // Set the hardware volume control buttons to adjust media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads are placed in the content ad layout.
        AdHelper.setupAds(this, (LinearLayout) findViewById(com.mivorio.dev627090.app651573.R.id.contentAdLayout));

        // The display can be null, in which case lastRotation stays -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 asks applyColors to derive the accent from the toolbar theme; onToolbarSwatchReady
        // may apply a swatch accent later.
        applyColors(-1);
    }


    /**
     * Apply colours to the player controls
     *
     * @param accentColor Colour to use for the controls, or -1 to derive it from the toolbar theme
     */
    private void applyColors(int accentColor)
    {
        // -1 is the sentinel for deriving the colour; when the toolbar theme attribute cannot be
        // resolved (0), the accent keeps its previous value.
        if (accentColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, com.mivorio.dev627090.app651573.R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                // The accent is the text colour of a context themed with the toolbar theme, so the
                // controls contrast with the toolbar background.
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            this.accentColor = accentColor;
        }

        // inactiveColor starts as the accent so it has a value even without a toolbar theme, then
        // becomes the theme's secondary text colour with the accent passed as the fallback.
        inactiveColor = this.accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, com.mivorio.dev627090.app651573.R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            // The same theme resource is resolved a second time because the first lookup only
            // happens on the -1 path.
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
        }

        ImageView play = (ImageView) findViewById(com.mivorio.dev627090.app651573.R.id.play);
        if (play != null)
        {
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(com.mivorio.dev627090.app651573.R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(com.mivorio.dev627090.app651573.R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(this.accentColor);
        }

        TextView timeCurrent = (TextView) findViewById(com.mivorio.dev627090.app651573.R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(this.accentColor);
        }

        ImageView prev = (ImageView) findViewById(com.mivorio.dev627090.app651573.R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(com.mivorio.dev627090.app651573.R.id.next);
        if (next != null)
        {
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start tinted inactive; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the accent when a mode is on.
        ImageView shuffle = (ImageView) findViewById(com.mivorio.dev627090.app651573.R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(com.mivorio.dev627090.app651573.R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(com.mivorio.dev627090.app651573.R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(this.accentColor);
        }
    }


    /**
     * Build the context menu for a track
     * @param menu	Menu to receive the items
     * @param track	Track index
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int track)
    {
        // No menu items are added for an invalid index, so a stale long press on a changed list
        // yields an empty menu.
        if (playlist != null && playlist.isValidIndex(track))
        {
            AudioItem item = playlist.getItem(track);
            if (item != null)
            {
                // The header uses the track title; a missing item falls back to a generic header
                // and leaves out the info entry and all per-item entries.
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, track, 0, com.mivorio.dev627090.app651573.R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(com.mivorio.dev627090.app651573.R.string.audio_context_menu_title);
            }

            // Ringtones are only offered on devices that can take calls
            if (ringtoneEnabled && hasTelephony())
            {
                // hasTelephony also returns true when there is no telephony manager at all.
                menu.add(CONTEXT_MENU_RINGTONE, track, 0, com.mivorio.dev627090.app651573.R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled)
            {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, track, 0, com.mivorio.dev627090.app651573.R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled)
            {
                menu.add(CONTEXT_MENU_ALARM_SOUND, track, 0, com.mivorio.dev627090.app651573.R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled)
            {
                menu.add(CONTEXT_MENU_SHARE, track, 0, com.mivorio.dev627090.app651573.R.string.audio_context_menu_share);
            }
            // Each per-item entry depends on the item itself: download entries only for
            // downloadable items, streaming only for items that are not assets.
            if (item != null)
            {
                // Download and play, download only and cancel appear together.
                if (item.isDownloadable())
                {
                    menu.add(CONTEXT_MENU_CACHE_ITEM, track, 0, com.mivorio.dev627090.app651573.R.string.audio_context_menu_download_and_play);
                    menu.add(CONTEXT_MENU_OFFLINE_ITEM, track, 0, com.mivorio.dev627090.app651573.R.string.audio_context_menu_download);
                    menu.add(CONTEXT_MENU_CANCEL_ITEM, track, 0, com.mivorio.dev627090.app651573.R.string.audio_context_menu_cancel_download);
                }
                menu.add(CONTEXT_MENU_START_ITEM, track, 0, com.mivorio.dev627090.app651573.R.string.audio_context_menu_play);
                // An asset already ships with the app, so there is nothing to stream.
                if (!item.isAsset())
                {
                    menu.add(CONTEXT_MENU_PLAY_NOW, track, 0, com.mivorio.dev627090.app651573.R.string.audio_context_menu_stream);
                }
                // Pause, stop and reset position are always offered; the handlers then act only on
                // the current track of the active list.
                menu.add(CONTEXT_MENU_PAUSE, track, 0, com.mivorio.dev627090.app651573.R.string.audio_context_menu_pause);
                menu.add(CONTEXT_MENU_STOP, track, 0, com.mivorio.dev627090.app651573.R.string.audio_context_menu_stop);
                menu.add(CONTEXT_MENU_GO_TO_START, track, 0, com.mivorio.dev627090.app651573.R.string.audio_context_menu_reset_position);
                if (item.isDownloadable())
                {
                    menu.add(CONTEXT_MENU_CLEAR_ITEM, track, 0, com.mivorio.dev627090.app651573.R.string.audio_context_menu_delete_download);
                }
            }
        }
    }


    /**
     * Handle a context menu item selected by the user
     * @param item Selected item, its ID is the track index
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Items added by onCreateTrackContextMenu carry the track index as their id; -1 marks an
        // item from elsewhere, which goes to the superclass.
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        // The switch selects the action from the group id; each handled case returns true at the
        // end.
        switch (item.getGroupId())
        {
            // Sound setting is a two-step permission chain: write-settings permission first, then
            // storage permission, after which setAsSound runs with the remembered type and track.
            case CONTEXT_MENU_RINGTONE:
            {
                // The enable flag is checked again because the menu may have been built while the
                // feature was on.
                if (ringtoneEnabled)
                {
                    // On API 23 and up we must check before saving settings
                    if (canWriteSettings())
                    {
                        // The break leaves the switch and skips the write-settings request.
                        requestStoragePermission(1, position);
                        break;
                    }
                    // The type and track are stored by requestWriteSettingsPermission and resumed
                    // by onActivityResult after the system settings screen returns.
                    requestWriteSettingsPermission(1, position);
                }
            }
            break;

            case CONTEXT_MENU_NOTIFICATION_SOUND:
            {
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(2, position);
                        break;
                    }
                    requestWriteSettingsPermission(2, position);
                }
            }
            break;

            case CONTEXT_MENU_ALARM_SOUND:
            {
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(3, position);
                        break;
                    }
                    requestWriteSettingsPermission(3, position);
                }
            }
            break;

            case CONTEXT_MENU_SHARE:
            {
                if (shareTrackEnabled)
                {
                    Intent intent;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // describeTrack produces the text; when it is empty, the share falls
                            // back to a message naming the app.
                            String description = describeTrack(audioItem);
                            String shareText = description.length() == 0
                                    ? getString(com.mivorio.dev627090.app651573.R.string.listening_to, AppColors.getAppName(this, themeIndex))
                                    : description;

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, com.mivorio.dev627090.app651573.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    }
                    else
                    {
                        Toast.makeText(this, com.mivorio.dev627090.app651573.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }

                    // A missing playlist or item has already shown a toast, so no share chooser is
                    // started.
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
            }
            break;

            case CONTEXT_MENU_TRACK_INFO:
            {
                // Get track info to display to the user
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // The item is stored before the dialog is shown because onPrepareDialog
                        // for dialog 3 reads it to decide which fetch to start.
                        pendingTrackInfoItem = audioItem;
                        // Dialog 3 is the progress dialog; its prepare step starts the background
                        // fetch, which later shows dialog 2.
                        showDialog(3);
                    }
                }
            }
            break;

            case CONTEXT_MENU_CACHE_ITEM:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    // Live streams and items that are not downloadable are ignored.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            // Service is running so send it a command directly
                            audioCacheService.downloadAudio(audioItem.uri, false, true);
                            break;
                        }

                        // When the cache service is not bound, the download is started through an
                        // intent with the same address and an AUTOPLAY extra.
                        Intent cacheIntent = new Intent("com.mivorio.dev627090.app651573.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev627090.app651573.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.mivorio.dev627090.app651573.extra.AUTOPLAY", true);
                        startService(cacheIntent);
                    }
                }
            }
            break;

            case CONTEXT_MENU_OFFLINE_ITEM:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            // This case differs from the download-and-play case only in the last
                            // downloadAudio argument and the AUTOPLAY extra, false here and true
                            // there.
                            audioCacheService.downloadAudio(audioItem.uri, false, false);
                            break;
                        }

                        Intent cacheIntent = new Intent("com.mivorio.dev627090.app651573.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev627090.app651573.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.mivorio.dev627090.app651573.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                }
            }
            break;

            case CONTEXT_MENU_CANCEL_ITEM:
            {
                // Cancelling needs the bound cache service; unlike download and delete there is no
                // intent fallback.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;

            case CONTEXT_MENU_START_ITEM:
            {
                // Play and stream both go through playTrack; the only difference between the two
                // entries is which items they are offered for.
                playTrack(position);
            }
            break;

            case CONTEXT_MENU_PLAY_NOW:
            {
                playTrack(position);
            }
            break;

            case CONTEXT_MENU_PAUSE:
            {
                // Pause is sent only when the shown list is the one the service is playing and the
                // chosen track is its current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    // Commands go to the service as started-service intents using the action
                    // string the service supplies.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            break;

            case CONTEXT_MENU_STOP:
            {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            break;

            case CONTEXT_MENU_GO_TO_START:
            {
                // Reset position has three outcomes: rewind the playing track and clear its saved
                // progress, only clear the saved progress, or do nothing without a cache service.
                if (audioService != null && playlist != null)
                {
                    boolean changed;
                    // Example: long press on the current track of the active list rewinds playback
                    // to 0; on any other track only the cache service's stored progress is set to
                    // 0.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        // The seek and the stored progress are both reset so a later resume does
                        // not jump back.
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        // This clears the stored progress of a track that is not playing, so it
                        // starts from the beginning next time.
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    else
                    {
                        changed = false;
                    }

                    // The list is redrawn so position indicators in the rows reflect the reset.
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            case CONTEXT_MENU_CLEAR_ITEM:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // With the cache service bound the file is deleted directly; otherwise a
                        // DELETE intent starts the service to do it.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteAudio(audioItem.uri);
                            break;
                        }

                        Intent cacheIntent = new Intent("com.mivorio.dev627090.app651573.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev627090.app651573.extra.FROM_URI", audioItem.uri);
                        startService(cacheIntent);
                    }
                }
            }
            break;

            // Groups not listed, such as the unused numbers between the constants, fall through to
            // the superclass.
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, including cases whose preconditions failed and did
        // nothing.
        return true;
    }


    /**
     * Called if an item in the list is clicked
     * @param track Index of the clicked track
     */
    @Override
    public final void onItemClick(int track)
    {
        // Negative indices, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (track >= 0)
        {
            playTrack(track);
        }
    }


    /**
     * Play the specified track
     *
     * @param track Index of track to play
     */
    private void playTrack(int track)
    {
        // The playlist's current index is moved even if the service is not yet bound, so the
        // selection survives until playback can start.
        if (playlist != null)
        {
            // The item is looked up through the adapter, which holds the same playlist once
            // refreshPlaylistView has run.
            playlist.setCurrentIndex(track);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(track) : null;

        // Nothing is sent without a bound service; the index change above is the only effect in
        // that case.
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            // The TRACK_INDEX extra tells the service which track to start in the playlist just
            // handed to it.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev627090.app651573.extra.TRACK_INDEX", track);
            startService(playIntent);

            // Clearing the cached title view makes updateSeekBar read the now-playing text again
            // instead of keeping the old title.
            trackTitleView = null;

            // Update UI when the player is bound
            if (!serviceBinding)
            {
                // The first call binds using the play intent, and onServiceConnected then
                // refreshes the seek bar; later calls refresh it at once.
                serviceBinding = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }


    /**
     * Handle responses to requests for on-screen permissions
     *
     * @param requestCode	Identifies the permission request
     * @param permissions	Permissions requested
     * @param grantResults	Granted or denied state of each permission
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the sound type codes used when requestStoragePermission asked
        // for storage access.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending values are cleared whatever the outcome, including denial and codes handled by
        // the superclass.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Handle the return from the system screen for changing settings permission
     *
     * @param requestCode	Identifies the request
     * @param resultCode	Result of the request
     * @param data			Returned data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used when opening the write-settings screen.
        if (requestCode == 50)
        {
            // The permission state is checked again rather than trusting resultCode.
            if (canWriteSettings())
            {
                // Writing settings is allowed so request storage permission next
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                {
                    // Both values must still be set; a cancelled dialog would have cleared them to
                    // -1.
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else
            {
                // Without the settings permission the chain ends here and the pending values are
                // dropped.
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /** Obtain permission needed to save files */
    private void requestStoragePermission(int type, int trackIndex)
    {
        // Save values to use when the permission request is handled
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        // Storage permission decides between asking, explaining first, or setting the sound at
        // once.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we explain why the request is needed?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // When the platform suggests a rationale, the request is made only after the user
                // confirms it in a dialog.
                showConfirmDialog(getString(com.mivorio.dev627090.app651573.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pendingPermissionType is used as the request
                                        // code, read when the dialog button is pressed.
                                        ActivityCompat.requestPermissions(Audio176976.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing the dialog in any other way
                                        // drops the pending request.
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else
            {
                // The request code is the sound type, so onRequestPermissionsResult can map it
                // back to ringtone, notification or alarm.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // Permission already given so set the sound now
            switch (type)
            {
                // Codes 1, 2 and 3 map to the RingtoneManager sound types; any other code does
                // nothing.
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Cleared because no asynchronous result is awaited on this path.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }


    /** Request on-screen permission to change settings */
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        // Save values to use when returned from the settings screen
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        // Type and track are stored before the dialog appears so onActivityResult can continue the
        // chain after the settings screen.
        showConfirmDialog(getString(com.mivorio.dev627090.app651573.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Go into the settings screen for this app
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI names this app's package so the system screen opens
                                // its own write-settings toggle.
                                intent.setData(Uri.parse("package:com.mivorio.dev627090.app651573"));
                                // The result returns to onActivityResult with request code 50.
                                startActivityForResult(intent, 50);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any choice other than OK ends the chain.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }


    /** Show a dialog asking the user to confirm */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener handles both buttons and tells them apart by the which argument; cancelling
        // with back or outside touch goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }


    /**
     * Display a message on-screen to give feedback to the user
     *
     * @param message The text to display
     */
    private void showToast(String message)
    {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0)
        {
            // The toast is created with empty text and filled in below.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }


    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        // These ids are managed by showDialog and removeDialog: 2 is the info dialog and 3 the
        // progress dialog shown while info loads.
        switch (id)
        {
            case 2:
                // Track info
                trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev627090.app651573.R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so a later recreation does not show
                // the dialog again.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
            {
                // Progress while getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                // An indeterminate progress dialog is used because the fetch reports no progress.
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.mivorio.dev627090.app651573.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling stops the fetch and drops the pending item; removeDialog
                        // discards the managed dialog so the next showDialog(3) builds a new one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Called on every showDialog, so fields filled after the dialog was created are applied
        // here each time.
        if (id == 2)
        {
            // The dialog is only filled while it is meant to be showing and its view exists.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView) trackInfoView.findViewById(com.mivorio.dev627090.app651573.R.id.title_text);
                if (titleView != null)
                {
                    // A null or empty title is replaced by a placeholder string, so the title line
                    // is never blank.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleView.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleView.setText(getString(com.mivorio.dev627090.app651573.R.string.track_has_no_title));
                    }
                }

                // Each call shows or hides one heading, rule line and text group depending on
                // whether its field has text.
                showTrackInfoSection(com.mivorio.dev627090.app651573.R.id.artist_heading, com.mivorio.dev627090.app651573.R.id.artist_line, com.mivorio.dev627090.app651573.R.id.artist_text, trackInfoArtist);
                showTrackInfoSection(com.mivorio.dev627090.app651573.R.id.album_heading, com.mivorio.dev627090.app651573.R.id.album_line, com.mivorio.dev627090.app651573.R.id.album_text, trackInfoAlbum);
                showTrackInfoSection(com.mivorio.dev627090.app651573.R.id.year_heading, com.mivorio.dev627090.app651573.R.id.year_line, com.mivorio.dev627090.app651573.R.id.year_text, trackInfoYear);
                showTrackInfoSection(com.mivorio.dev627090.app651573.R.id.shoutcast_heading, com.mivorio.dev627090.app651573.R.id.shoutcast_line, com.mivorio.dev627090.app651573.R.id.shoutcast_text, trackInfoShoutcast);
                showTrackInfoSection(com.mivorio.dev627090.app651573.R.id.description_heading, com.mivorio.dev627090.app651573.R.id.description_line, com.mivorio.dev627090.app651573.R.id.description_text, trackInfoDescription);

                // Restore the scroll position of a shown description
                if (trackInfoDescription != null && trackInfoDescription.length() > 0
                        && trackInfoView.findViewById(com.mivorio.dev627090.app651573.R.id.description_text) != null)
                {
                    // A scroll position is only restored when a description is shown, since that
                    // section makes the content scrollable.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.mivorio.dev627090.app651573.R.id.scrollview);
                    if (scrollView != null)
                    {
                        // scrollTo is posted so it runs after the current prepare and show step
                        // finishes.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Read into a local so the value in use cannot change while the fetch is being set up.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                // Live streams get stream status information; other items get tag metadata from an
                // asset file or from their address.
                if (item.type.isLiveStream())
                {
                    // A new stream fetch runs only when the address differs from
                    // lastTrackInfoHtml; otherwise the dialog is shown at once with an empty info
                    // object.
                    if (shouldFetchTrackInfo(item.uri))
                    {
                        pendingTrackInfoItem = item;
                        // The listener receives the result for this item; the task is stored so
                        // cancel and onDestroy can stop it.
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new TrackInfoItemListener(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        // TrackInfo2.empty() makes fillStreamInfo use only the item's own title
                        // and description.
                        showStreamInfo(item, TrackInfo2.empty());
                    }
                }
                else
                {
                    // Both metadata paths share one callback listener built for this item.
                    pendingTrackInfoItem = item;
                    TrackInfoCallbackListener tagListener = new TrackInfoCallbackListener(this, item);

                    // Assets are opened through the asset manager; other items are fetched by
                    // address.
                    if (item.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(tagListener);
                        trackInfoTask = assetTask;
                        try
                        {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd is called before execute, so a missing or unopenable asset
                            // throws here on the UI thread and goes to the catch below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            // On failure the fetch state is cleared and a runnable is posted that
                            // shows whatever info the item itself holds.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                // Posting lets the current prepare step finish before the next
                                // dialog work runs.
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Items that are not assets are read by address on a background task.
                        MetadataTask urlTask = new MetadataTask(tagListener);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null)
            {
                // Dialog 3 prepared without a pending item, for example after a cancel, posts an
                // error runnable instead of fetching.
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }


    /**
     * Show or hide one heading, line and text group of the track info dialog
     */
    private void showTrackInfoSection(int headingId, int lineId, int textId, String text)
    {
        // Any of the three views may be missing from the layout; each is updated only when found.
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        // One visibility is computed and applied to all three views so a section's heading and
        // rule never show without its text.
        boolean hasText = text != null && text.length() > 0;
        int visibility = hasText ? View.VISIBLE : View.GONE;

        if (heading != null)
        {
            heading.setVisibility(visibility);
        }
        if (line != null)
        {
            line.setVisibility(visibility);
        }
        if (textView != null)
        {
            // Text is only replaced when there is some, so a hidden section keeps its old text.
            if (hasText)
            {
                textView.setText(text);
            }
            textView.setVisibility(visibility);
        }
    }


    /**
     * Show the track info dialog for a stream
     */
    void showStreamInfo(final AudioItem item, final TrackInfo2 info)
    {
        // The fetch state is cleared straight away; the dialog work is posted to the handler,
        // which runs on the thread that created the activity.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            // Without a handler nothing is shown, but the fetch state is still cleared.
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed first, then the fields are filled before
                    // dialog 2 is shown, because onPrepareDialog reads them when showDialog(2)
                    // runs.
                    removeDialog(3);
                    fillStreamInfo(item, info);
                    // A new result starts at the top of the scroll view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldFetchTrackInfo(item.uri);
                }
            });
        }
    }


    /**
     * Fill the track info fields from stream status information
     */
    private void fillStreamInfo(AudioItem item, TrackInfo2 info)
    {
        // The identity check against TrackInfo2.empty() treats the shared empty instance as no
        // data.
        if (info != null && info != TrackInfo2.empty())
        {
            // The platform line separator joins the lines of the title and status text.
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Radio" and song title "Tune" give "Radio", a blank line, then
            // "Tune"; an empty song title leaves just "Radio".
            if (info.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            // Five lines: online or offline from a non-zero streamStatus, current and unique
            // listeners, peak listeners, maximum listeners and bitrate, each formatted by its
            // string resource.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.streamStatus != 0
                            ? getString(com.mivorio.dev627090.app651573.R.string.metadata_status_online)
                            : getString(com.mivorio.dev627090.app651573.R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(com.mivorio.dev627090.app651573.R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(com.mivorio.dev627090.app651573.R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(com.mivorio.dev627090.app651573.R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(com.mivorio.dev627090.app651573.R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        }
        else
        {
            // With no stream information only the item's own title is shown and the status section
            // is hidden by its empty text.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared on both paths so sections left from an earlier track
        // are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }


    /** True if track info for the given address differs from the last one */
    private boolean shouldFetchTrackInfo(String uri)
    {
        // A null address never triggers a fetch.
        return uri != null && !uri.equals(lastTrackInfoHtml);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu is inflated whole and items that are not wanted are removed afterwards.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev627090.app651573.R.menu.audio_list_options_menu, menu);

        // Share is shown as a toolbar action with its icon when enabled and removed otherwise.
        if (shareMenuEnabled)
        {
            MenuItem share = menu.findItem(com.mivorio.dev627090.app651573.R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(com.mivorio.dev627090.app651573.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // Removing the item hides it without affecting the other entries.
            menu.removeItem(com.mivorio.dev627090.app651573.R.id.share);
        }

        // Only offer to refresh if the playlist can be expanded
        if (needRefreshAction)
        {
            // The item is stored so showProgress and hideProgress can change its action view
            // later.
            refreshMenuItem = menu.findItem(com.mivorio.dev627090.app651573.R.id.refresh);

            // A spinner requested before the menu existed is shown now.
            if (progressActive)
            {
                showProgress();
            }
        }
        else
        {
            // With no refresh item, showProgress only records the request in progressActive.
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev627090.app651573.R.id.refresh);
        }

        // The superclass variant takes the inflater and a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entry that matches the stored shuffle mode before each display.
        MenuItem item = menu.findItem(com.mivorio.dev627090.app651573.R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                // Show the current setting with a tick
                MenuItem submenuItem = submenu.findItem(currentPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL ? com.mivorio.dev627090.app651573.R.id.shuffle_mode_off : com.mivorio.dev627090.app651573.R.id.shuffle_mode_on);
                // The entry chosen depends only on whether the mode is sequential; any other mode
                // ticks the on entry.
                if (submenuItem != null)
                {
                    submenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(com.mivorio.dev627090.app651573.R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null)
            {
                int resourceId;

                // The stored repeat mode picks which of the three entries gets the tick.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        resourceId = com.mivorio.dev627090.app651573.R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        resourceId = com.mivorio.dev627090.app651573.R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resourceId = com.mivorio.dev627090.app651573.R.id.repeat_mode_all;
                        break;

                    // Unknown modes show as off.
                    default:
                        resourceId = com.mivorio.dev627090.app651573.R.id.repeat_mode_off;
                        break;
                }
                MenuItem submenuItem = submenu.findItem(resourceId);
                if (submenuItem != null)
                {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Show refresh indeterminate progress in the ActionBar
     */
    private void showProgress()
    {
        // The spinner layout replaces the refresh item's normal action view.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, com.mivorio.dev627090.app651573.R.layout.actionbar_indeterminate_progress);
            // The request has been carried out, so nothing stays pending.
            progressActive = false;
        }
        else
        {
            // Show it once the menu has been created
            progressActive = true;
        }
    }


    /**
     * Remove indeterminate progress from the ActionBar
     */
    void hideProgress()
    {
        // Clearing the action view restores the item's normal refresh icon.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        // Also drops any request still pending from before the menu existed.
        progressActive = false;
    }

    /**
     * Clears the fetch state and scroll offset once new info has been put into the fields.
     */
    void updateTrackViews()
    {
        // The fetch is over once its result is in the fields.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog()
    {
        // The dialog's views are filled in onPrepareDialog.
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
            case com.mivorio.dev627090.app651573.R.id.share:
            {
                // Share text is built from what the service is playing when it has a track,
                // otherwise from the shown list's current item, and falls back to naming the app.
                String shareText = "";

                // The service path is tried first even if the service is playing a different list
                // than the one shown.
                if (audioService != null && audioService.hasTrack())
                {
                    String trackName = audioService.getNowPlayingText();
                    // The now-playing text is ignored when it equals the no_track placeholder.
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(com.mivorio.dev627090.app651573.R.string.no_track)))
                    {
                        shareText = getString(com.mivorio.dev627090.app651573.R.string.listening_to, trackName);
                    }
                    // A shareable address is appended after a space, or used alone when there is
                    // no title text.
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.hasShareableUri())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += trackItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // describeTrack already wraps its text in the listening_to string.
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                // Example: no service track and no current index leave shareText empty, so the
                // message names the app.
                String text = shareText.length() == 0
                        ? getString(com.mivorio.dev627090.app651573.R.string.listening_to, AppColors.getAppName(this, themeIndex))
                        : shareText;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
            }
            break;

            case com.mivorio.dev627090.app651573.R.id.stop:
            {
                // Stop is forwarded only when the service is bound; otherwise the item does
                // nothing.
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
            }
            break;

            case com.mivorio.dev627090.app651573.R.id.refresh:
            {
                // Save the scroll position and other state before refreshing
                saveListState();

                // The list position is saved first so refreshPlaylistView can scroll back to it
                // when the expanded list arrives.
                expandPlaylist();

                handled = true;
            }
            break;

            case com.mivorio.dev627090.app651573.R.id.shuffle_mode_on:
                // handled stays false, so the selection also reaches super.onOptionsItemSelected.
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;

            case com.mivorio.dev627090.app651573.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;

            case com.mivorio.dev627090.app651573.R.id.repeat_mode_off:
                // Repeat entries are handled only when a playlist exists; otherwise they fall
                // through to the superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case com.mivorio.dev627090.app651573.R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case com.mivorio.dev627090.app651573.R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            // This entry shows the no_current_track message.
            case com.mivorio.dev627090.app651573.R.id.goto_current_track:
                Toast.makeText(this, com.mivorio.dev627090.app651573.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // Unhandled items and those that leave handled false are passed to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }


    /**
     * Update other settings that are linked to changing the shuffle mode
     *
     * @param newMode A Playlist.PlaylistMode value
     * @param message A message to show or null/empty string for no message
     */
    private void setShuffleMode(Playlist.PlaylistMode newMode, String message)
    {
        // The mode is stored on the playlist before shuffling so the shuffle follows the new mode.
        if (playlist != null)
        {
            playlist.playlistMode = newMode;
            if (newMode == Playlist.PlaylistMode.SHUFFLE)
            {
                // Switching to sequential does not reorder the list; only shuffle changes the
                // order here.
                playlist.shuffle();
            }
        }

        // Also shuffle the service's playlist unless it has the same order
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        // The service keeps its own Playlist object, which may or may not be the same one shown
        // here.
        if (servicePlaylist != null)
        {
            servicePlaylist.playlistMode = newMode;
            // The service copy is shuffled separately only when its order differs from the shown
            // list or there is no shown list; a service list with the same order keeps it.
            if (newMode == Playlist.PlaylistMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(newMode);

        // The mode persists in the shared preferences file named by THIS_ACTIVITY, where
        // currentPlaylistMode reads it back.
        SharedPreferences sharedPreferences = getSharedPreferences(THIS_ACTIVITY, Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so an immediate read by currentPlaylistMode sees
                // the new value.
                editor.commit();
            }
        }

        // Menu selections pass null and show no message; icon taps pass a message.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }


    /**
     * Show the current shuffle mode to the user
     *
     * @param mode	The current shuffle mode
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode)
    {
        ImageButton shuffle = (ImageButton) findViewById(com.mivorio.dev627090.app651573.R.id.indicator_shuffle);
        if (shuffle != null)
        {
            // Only SHUFFLE tints the icon with the accent; sequential and any other mode restore
            // the plain icon in the inactive colour.
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(com.mivorio.dev627090.app651573.R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // This branch leaves the drawable as it is and only changes the tint.
                case SHUFFLE:
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(com.mivorio.dev627090.app651573.R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Update other settings that are linked to changing the repeat mode
     *
     * @param newMode A Playlist.RepeatMode value
     * @param message A message to show or null/empty string for no message
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message)
    {
        // The service is told first so the playing list follows the new mode even when the shown
        // list is a different one.
        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }

        // Icon and stored preference follow whether or not a service or playlist exists.
        updateRepeatIndicator(newMode);

        SharedPreferences sharedPreferences = getSharedPreferences(THIS_ACTIVITY, Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                // Stored as the enum name; currentRepeatMode reads it back with valueOf.
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }


    /**
     * Show the current repeat mode to the user
     * @param mode	The current repeat mode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeat = (ImageView) findViewById(com.mivorio.dev627090.app651573.R.id.indicator_repeat);
        if (repeat != null)
        {
            // Off uses the plain repeat icon in the inactive colour, one track uses the repeat-one
            // icon and all tracks the plain icon, both in the accent colour.
            switch (mode)
            {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(com.mivorio.dev627090.app651573.R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(com.mivorio.dev627090.app651573.R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(com.mivorio.dev627090.app651573.R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, com.mivorio.dev627090.app651573.R.attr.colorPrimary));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(com.mivorio.dev627090.app651573.R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /** Show the stored shuffle and repeat modes */
    private void updateModeIndicators()
    {
        // Both icons follow the stored preferences, not whatever modes the service holds.
        updateShuffleIndicator(currentPlaylistMode());
        updateRepeatIndicator(currentRepeatMode());
    }


    @Override
    protected void onToolbarSwatchReady(int swatch, int accent)
    {
        // -1 means no swatch, so the bar background is left unchanged.
        if (swatch != -1)
        {
            toolbarColor = swatch;

            // The controls layout is looked up by the id it keeps after ViewStub inflation in
            // onCreate.
            LinearLayout layout = (LinearLayout) findViewById(com.mivorio.dev627090.app651573.R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // The accent may itself be -1, in which case applyColors derives it from the toolbar
        // theme.
        applyColors(accent);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Save the first visible item of the list
        saveListState();

        // Cleared so a configuration change has to set it again through
        // onRetainCustomNonConfigurationInstance.
        retainingConfiguration = false;
    }


    /**
     * Save an expandable playlist and disconnect from the services
     */
    @Override
    protected void onStop()
    {
        // Teardown order: save, cancel the cache task, unbind services, unregister receivers, drop
        // cached views, hide the spinner.
        super.onStop();

        // The playlist is saved only when it is expandable and the manager is not already saving
        // one.
        if (playlistExpandable && !Audio176976_PlaylistManager.isSaving(this))
        {
            savePlaylistFile();
        }

        // The task is cancelled before the cache service is unbound because it reads that service
        // through the activity.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Each unbind is guarded by its flag, since unbinding a connection that is not bound
        // throws.
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // serviceBinding is reset as well, so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Each receiver is unregistered and cleared so onStart registers exactly one new copy.
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again on the next update.
        trackTitleView = null;
        seekBar = null;

        // Leaves no spinner in the menu and no pending spinner request.
        hideProgress();
    }


    /**
     * Binds to the audio service and registers the broadcast receivers
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Player type is reread on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped when a connection exists or a bind is already pending.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent newIntent = new Intent("com.mivorio.dev627090.app651573.audio.action.START", null, this, AudioService.class);
            // The START action with PLAYER_TYPE 0 is what the player service is bound with.
            newIntent.putExtra("com.mivorio.dev627090.app651573.extra.PLAYER_TYPE", 0);
            bindService(newIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service binds each start until its connection sets cacheServiceBound.
        if (!cacheServiceBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Register receiver to handle broadcasts from the audio service
        if (audioServiceReceiver == null)
        {
            // One receiver covers state, now-playing text, position, track change and error
            // broadcasts from the player service.
            IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev627090.app651573.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev627090.app651573.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev627090.app651573.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev627090.app651573.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev627090.app651573.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        // Register receiver to handle callbacks from the set ringtone service
        if (setRingtoneReceiver == null)
        {
            // Ringtone results arrive as two actions, set and error.
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev627090.app651573.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev627090.app651573.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        // Register receiver to handle callbacks from the playlist manager
        if (playlistManagerReceiver == null)
        {
            // Playlist manager results arrive as loaded, not loaded, saved, expanded and error
            // broadcasts.
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev627090.app651573.Audio176976.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev627090.app651573.Audio176976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev627090.app651573.Audio176976.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev627090.app651573.Audio176976.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev627090.app651573.Audio176976.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Called before binding completes, so with no service yet the seek bar is normally just
        // disabled; onServiceConnected updates it again.
        updateSeekBar();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Save the item if we're in the middle of getting its info
        if (pendingTrackInfoItem != null)
        {
            // Stored only while a fetch is pending, so onCreate reads null otherwise.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        // Stored under the LastBad7Html key, which onCreate reads back.
        savedInstanceState.putString("LastBad7Html", lastTrackInfoHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is shown; otherwise
        // the key is left out and onCreate defaults to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(com.mivorio.dev627090.app651573.R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Every info field is saved even when empty, matching the reads in onCreate.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Saved under StartProgressWhenActionReady and read back into progressActive.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }


    /** Called when the platform is returning to this activity */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed when the screen comes back.
        if (playlistExpandable)
        {
            // Ads are refreshed only on this expandable path.
            AdHelper.refresh();

            // Update the playlist in the background
            PlaylistStatus status = Audio176976_PlaylistManager.loadStatus(this);
            // EXPANDED re-runs the expansion; SAVED reloads the file only if it is more than one
            // day (86400000 ms) old; other states do nothing.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Reload a saved playlist that's older than one day
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * En route to rotated screen
     * @return Objects to be passed to new activity instance
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that this instance is being replaced for a configuration change; onPause clears it
        // again.
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The material theme is what the parent reachability check uses.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(com.mivorio.dev627090.app651573.R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * User tapped one of the buttons
     * @param v Tapped view
     */
    @Override
    public void onClick(View v)
    {
        // A null view is ignored; buttons without a case do nothing.
        if (v != null)
        {
            switch (v.getId())
            {
                case com.mivorio.dev627090.app651573.R.id.play:
                    // Play hands the shown list to the service and starts its current index, or
                    // index 0 without a playlist.
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;

                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // The service receives TRACK_INDEX and PLAYER_TYPE extras; PLAYER_TYPE 0
                        // matches the value used when binding in onStart.
                        playIntent.putExtra("com.mivorio.dev627090.app651573.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev627090.app651573.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                    }
                    break;

                case com.mivorio.dev627090.app651573.R.id.pause:
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case com.mivorio.dev627090.app651573.R.id.stop:
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Prev and next go to the service when the shown list is the one it plays;
                // otherwise they only move the shown list's current index and redraw it.
                case com.mivorio.dev627090.app651573.R.id.prev:
                    // isPlaylistActive ensures audioService is non-null before the intent uses it.
                    if (isPlaylistActive())
                    {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    }
                    else if (playlist != null)
                    {
                        // Moving the index without the service changes only what is marked as
                        // current; nothing starts playing.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, com.mivorio.dev627090.app651573.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case com.mivorio.dev627090.app651573.R.id.next:
                    if (isPlaylistActive())
                    {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    }
                    else if (playlist != null)
                    {
                        // MANUAL is the reason passed to the playlist for a user-requested step.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, com.mivorio.dev627090.app651573.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case com.mivorio.dev627090.app651573.R.id.indicator_shuffle:
                {
                    // Toggle between sequential and shuffled modes
                    if (currentPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(com.mivorio.dev627090.app651573.R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(com.mivorio.dev627090.app651573.R.string.audio_shuffle_is_off));
                    }
                }
                break;

                case com.mivorio.dev627090.app651573.R.id.indicator_repeat:
                {
                    // Cycle through the repeat modes: off, one track, all tracks
                    Playlist.RepeatMode repeatMode = currentRepeatMode();
                    switch (repeatMode)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev627090.app651573.R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev627090.app651573.R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev627090.app651573.R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                }
                break;

                default:
                    break;
            }
        }
    }


    /**
     * Play and pause swap places: while active, pause shows and play hides; otherwise play shows
     * and pause hides.
     */
    private void updateControls(boolean active)
    {
        // Controls count as active only when asked for and the shown list is the service's list,
        // so a different playing list keeps the play button visible.
        boolean controlsActive = active && isPlaylistActive();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(com.mivorio.dev627090.app651573.R.id.play);
        }
        if (playButton != null)
        {
            if (controlsActive)
            {
                // GONE rather than INVISIBLE lets the other button take the same slot.
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev627090.app651573.R.id.pause);
        }
        if (pauseButton != null)
        {
            if (controlsActive)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Update title and position bar for the current track
     */
    private void updateSeekBar()
    {
        // The seek bar is looked up again on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(com.mivorio.dev627090.app651573.R.id.seekbar);
        if (seekBar != null)
        {
            // Without a bound service playing this list, the bar is disabled and everything below
            // is skipped.
            if (audioService != null && isPlaylistActive())
            {
                seekBar.setEnabled(true);

                // The service may be bound to this list without a track loaded yet; the bar is
                // then reset to 0.
                if (audioService.hasTrack())
                {
                    // The bar's range is the track duration in the service's units, and positions
                    // below use the same units.
                    seekBar.setMax(audioService.getDuration());

                    // The title is only read when the cached view was cleared, for example by
                    // playTrack or onStop.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    // -1 means no position yet; the bar and time start at zero.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // Keep updating for as long as the audio is playing
                    if (audioService.isPlaying())
                    {
                        // Starts the progressUpdater chain, which keeps rescheduling itself while
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each update; it seeks only when the user drags and the
                // list is active, and always updates the time text for a drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int position, boolean fromUser)
                    {
                        // fromUser filters out the programmatic setProgress calls made by the
                        // updater and receivers.
                        if (fromUser && audioService != null)
                        {
                            if (isPlaylistActive())
                            {
                                audioService.seekTo(position);
                            }

                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });

                // The play and pause buttons follow the service's playing state.
                updateControls(audioService.isPlaying());
            }
            else
            {
                // Disabling blocks dragging while this screen does not control the player.
                seekBar.setEnabled(false);
            }
        }
    }

    /** Reset the position bar and time to the start */
    private void resetSeekBar()
    {
        // The field may be null after onStop, so it is looked up again.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(com.mivorio.dev627090.app651573.R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        // The time text is reset even if the seek bar is not found.
        setCurrentTimeText("0:00");
    }

    /**
     * Updates the total time text, looking the view up lazily on first use.
     */
    private void setTotalTimeText(String message)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(com.mivorio.dev627090.app651573.R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(message);
        }
    }


    /**
     * The view found here is also the one the blink runnable toggles.
     */
    private void setCurrentTimeText(String message)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(com.mivorio.dev627090.app651573.R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(message);
        }
    }


    /**
     * Shows a title and remembers it for saving and for the checks in the service receiver.
     */
    private void setTrackTitle(String message)
    {
        // Stored before the view lookup, so a missing view still leaves the text to be saved.
        statusText = message;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(com.mivorio.dev627090.app651573.R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(message);
        }
    }


    /** Start blinking the current time */
    private void startBlinking()
    {
        // BlinkController runs the blink runnable until stopped.
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }


    /** Stop blinking and leave the current time visible */
    private void stopBlinking()
    {
        // Both the timer and the time view must exist; the view is forced visible so the time is
        // not left hidden mid-blink.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void onDestroy()
    {
        // An outstanding info fetch is cancelled and the service reference dropped; binding was
        // already released in onStop.
        super.onDestroy();

        // Cancelling with interruption stops a fetch whose result would reach a destroyed
        // activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // Later null checks on audioService then skip any service call.
        audioService = null;
    }

    /**
     * Asks the playlist manager to write the current playlist to the JSON file used by load and
     * expand.
     */
    private void savePlaylistFile()
    {
        Intent saveIntent = new Intent("com.mivorio.dev627090.app651573.Audio176976.PlaylistManager.action.SAVE", null, this, Audio176976_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", "Audio176976_playlist.json");
        // The playlist is handed to the manager through a static setter before the service starts,
        // since the intent carries only the file name.
        Audio176976_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }


    /**
     * Asks the manager to load the saved JSON playlist; the result arrives as a loaded or
     * not-loaded broadcast.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent("com.mivorio.dev627090.app651573.Audio176976.PlaylistManager.action.LOAD", null, this, Audio176976_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", "Audio176976_playlist.json");
        // maxAge is a millisecond limit on the saved file's age, for example 86400000 for one day.
        loadIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(loadIntent);
    }


    /**
     * Starts a fresh expansion from the resource arrays and shows the spinner until the expanded
     * or error broadcast arrives.
     */
    private void expandPlaylist()
    {
        // The application context is used for the intent's component.
        Intent expandIntent = new Intent("com.mivorio.dev627090.app651573.Audio176976.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio176976_PlaylistManager.class);
        // The builder sets id and modes but no tracks; the manager receives the resource array ids
        // and fills in the tracks.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio176976/playlist_651573_627090_176976";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.playlistMode = currentPlaylistMode();
        playlistBuilder.repeatMode = currentRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio176976_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        // The four arrays are passed by resource id, matching the arrays used for the direct build
        // in onCreate.
        expandIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev627090.app651573.R.array.Audio176976_track_files);
        expandIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev627090.app651573.R.array.Audio176976_track_titles);
        expandIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev627090.app651573.R.array.Audio176976_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev627090.app651573.R.array.Audio176976_track_types);
        expandIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", "Audio176976_playlist.json");
        // The manager saves the result itself, so the expanded broadcast handler does not save
        // again.
        expandIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // If the menu does not exist yet, the spinner request is kept in progressActive.
        showProgress();
    }


    /**
     * Show the current playlist in the list and restore the scroll position
     */
    private void refreshPlaylistView()
    {
        // Nothing happens before onCreate has set up the recycler view.
        if (recyclerView != null)
        {
            // The adapter is created once and later only given the new playlist, so its listeners
            // stay attached.
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                        com.mivorio.dev627090.app651573.R.layout.audio_list_row_audio176976));
            }
            else
            {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences(MODE_PRIVATE) is private to this activity; the saved first row is
            // restored after the adapter is set.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                // The saved row is restored from listIndex, written by saveListState, defaulting
                // to 0.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending auto-play needs a playlist and a bound service; the flag is cleared
            // whether or not a track starts.
            if (pendingRefresh && playlist != null && audioService != null)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Java precedence makes this stopped, or paused on a different list: a player
                // paused on this same list is left paused.
                if (audioService.isStopped() || audioService.isPaused() && !sameList)
                {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }


    /**
     * Stores the list scroll row and, with a playlist, its player state name and current index.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            // Save the first completely visible item of the list
            int selectedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, when no row is fully visible, is stored as 0.
            if (selectedIndex == RecyclerView.NO_POSITION)
            {
                selectedIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", selectedIndex);
                    // The player state and current track are saved only when a playlist exists.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously before the method returns.
                    editor.commit();
                }
            }
        }
    }


    /**
     * Give the service the loaded playlist, keeping the current track when the lists match
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Makes the service play newPlaylist while keeping its current track where the lists
        // describe the same tracks.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // In this class's calls, playlist already refers to newPlaylist, so this asks
                // whether the service's list equals the one being handed over.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // A service list for other tracks is left untouched: the method returns before
                    // calling setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service list's index is kept only when it still points at the item the
                    // service says is current.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // Example: index 3 whose item is not the service's current item triggers a
                    // search of the new list for that item.
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            // The item is searched first as an item, then by its address when that
                            // fails.
                            currentTrack = newPlaylist.indexOf(serviceItem);
                            if (currentTrack == -1)
                            {
                                // Try to find the item by its address instead
                                currentTrack = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else
                        {
                            currentTrack = -1;
                        }
                    }

                    // An index of -1 from a failed search leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(currentTrack))
                    {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // Copy the player's state to the new playlist
                newPlaylist.playerState = audioService.getState();
            }

            // Reached whenever there is a service list of the same tracks, or no service list at
            // all.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }


    /** True if a downloaded copy of the file exists */
    private boolean downloadedFileExists(String uri)
    {
        // Needs a bound cache service and a non-empty address; the check is on the file path the
        // service maps the address to.
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Set the specified track as a sound
     *
     * @param	index		Position of selected track in the playlist
     * @param	soundType	Ringtone, notification or alarm
     */
    private void setAsSound(int index, int soundType)
    {
        // Setting a sound requires mounted external storage; otherwise the message names the sound
        // type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem playItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (playItem != null)
                {
                    // Live streams, and ringtones on devices without telephony, are refused with a
                    // message.
                    if (playItem.type.isLiveStream())
                    {
                        // A live stream cannot be set as a sound
                        Toast.makeText(this, getString(com.mivorio.dev627090.app651573.R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Ringtones need a device that reports a phone type.
                        Toast.makeText(this, com.mivorio.dev627090.app651573.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The item, playlist folder and RingtoneManager type are passed to
                        // SetRingtoneService, whose result comes back to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev627090.app651573.SetRingtoneService.AUDIO_ITEM", playItem);
                        intent.putExtra("com.mivorio.dev627090.app651573.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev627090.app651573.SetRingtoneService.RINGTONE_TYPE", soundType);

                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, com.mivorio.dev627090.app651573.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, com.mivorio.dev627090.app651573.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(com.mivorio.dev627090.app651573.R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Translate a sound type to a name for use in user messages
     *
     * @param	soundType	Ringtone, notification or alarm
     * @return	User-friendly name of requested type
     */
    private String soundTypeName(int soundType)
    {
        // Only the three RingtoneManager types have names; setAsSound, the only caller, passes
        // just those three.
        String result;

        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(com.mivorio.dev627090.app651573.R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(com.mivorio.dev627090.app651573.R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(com.mivorio.dev627090.app651573.R.string.alarm_sound);
                break;

            // Any other type is rejected with an exception.
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return result;
    }

    /**
     * Find out if settings may be written
     * @return	True if we may write settings, false otherwise
     */
    private boolean canWriteSettings()
    {
        // No explicit permission needed before API level 23
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Find out if the device can take phone calls
     * @return	True if there is no telephony manager or the device has a phone type
     */
    private boolean hasTelephony()
    {
        // A missing telephony manager counts as having telephony; PHONE_TYPE_NONE is the only
        // value reported as false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Build a description of a track for sharing
     *
     * @param	item	Audio item to describe
     * @return	Text describing the track
     */
    private String describeTrack(AudioItem item)
    {
        // Builds the share text: title plus available artist, album and year in parentheses, then
        // a shareable address, wrapped in the listening_to string.
        String description;

        if (item != null)
        {
            // A title is required for the detailed form; without one only the address is used.
            description = item.title;
            if (description != null && description.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                // Example: title "Song", artist "A", no album, year "2001" gives "Song (A, 2001)";
                // with no artist, album or year the parentheses are left out.
                if (showArtist || showAlbum || showYear)
                {
                    // Items in parentheses are joined by ", " in the order artist, album, year.
                    String text = description + " (";
                    if (showArtist)
                    {
                        text = text + artist;
                        if (showAlbum)
                        {
                            text = text + ", " + album;
                        }
                        if (showYear)
                        {
                            text = text + ", " + year;
                        }
                    }
                    else if (showAlbum)
                    {
                        text = text + album;
                        if (showYear)
                        {
                            text = text + ", " + year;
                        }
                    }
                    else if (showYear)
                    {
                        text = text + year;
                    }
                    description = text + ")";
                }

                // The address is only appended when the item reports it as shareable.
                if (item.hasShareableUri())
                {
                    if (description.length() > 0)
                    {
                        description = description + " ";
                    }
                    description = description + item.uri;
                }
            }
            else
            {
                // Without a title the address is used whether or not it is shareable; with neither
                // the description is empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    // No title, show the address instead
                    description = item.uri;
                }
                else
                {
                    description = "";
                }
            }
        }
        else
        {
            description = "";
        }

        // The result is always the listening_to string filled with the description, including when
        // it is empty.
        return getString(com.mivorio.dev627090.app651573.R.string.listening_to, description);
    }

    /**
     * Find out if the playlist shown is the one used by the audio service
     * @return	True if the player controls act on the shown playlist
     */
    private boolean isPlaylistActive()
    {
        // True only when a service is bound, a list is shown and the service is playing the same
        // list; most controls and all service broadcasts depend on it.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Reads the repeat mode from the preferences file, defaulting to OFF when nothing is stored.
     */
    private Playlist.RepeatMode currentRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(THIS_ACTIVITY, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // A stored name that matches no constant makes valueOf throw.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // Because the preferences default keeps mode non-null, this fallback applies only when no
        // preferences object is returned.
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Reads the shuffle mode from the preferences file, defaulting to SEQUENTIAL when nothing is
     * stored.
     */
    private Playlist.PlaylistMode currentPlaylistMode()
    {
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = getSharedPreferences(THIS_ACTIVITY, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // valueOf throws when the stored name matches no constant.
            mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.playlistMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getPlaylistMode();
            }
            else
            {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return mode;
    }


    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev627090.app651573.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev627090.app651573.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Broadcast receiver for Playlist Manager service
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Applies playlist manager results: a loaded or expanded list replaces the shown one, a
         * missing file triggers expansion, and an expansion error hides the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // sameList stays true only when a service is bound and its list is missing or matches
            // the shown one, so the branches below that use audioService can rely on it.
            boolean sameList = true;
            String action = intent.getAction();

            if ("com.mivorio.dev627090.app651573.Audio176976.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The check is made before the shown list is replaced, so it compares with the
                // list that was on screen.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    sameList = false;
                }

                // Keep the current modes for the loaded playlist
                Playlist.RepeatMode lastRepeatMode = currentRepeatMode();
                // Modes are read before the new list is taken so the loaded list keeps the user's
                // current choice rather than the saved file's.
                Playlist.PlaylistMode lastPlaylistMode = currentPlaylistMode();

                // The manager passes the loaded list through its static getter, not in the
                // broadcast.
                Playlist loadedPlaylist = Audio176976_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // The stored modes override whatever was saved in the file.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = lastRepeatMode;
                    playlist.playlistMode = lastPlaylistMode;
                    // Hands the list to the service while keeping its current track where the
                    // lists match.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded list is written back at once, so the file holds the modes just
                    // applied.
                    savePlaylistFile();

                    // sameList implies a bound service, so audioService is non-null here.
                    if (sameList)
                    {
                        // The service is given the list again even after syncServicePlaylist, so
                        // it holds the loaded object whatever path that call took.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // The bar is refreshed for the new list, and a paused player on this list
                    // starts the blinking time.
                    updateSeekBar();

                    // Blinking starts only when the list is active and the player is paused.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev627090.app651573.Audio176976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist was found so expand it from the resources
                expandPlaylist();
            }
            else if ("com.mivorio.dev627090.app651573.Audio176976.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same check as for a loaded list, against the list on screen before the expanded
                // one arrives.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    sameList = false;
                }

                Playlist.RepeatMode lastRepeatMode = currentRepeatMode();
                Playlist.PlaylistMode lastPlaylistMode = currentPlaylistMode();

                // The expanded list is read from the manager the same way, but not saved here
                // because the expand intent asked the manager to save it.
                Playlist loadedPlaylist = Audio176976_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = lastRepeatMode;
                    playlist.playlistMode = lastPlaylistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    // As in the loaded case, audioService is non-null whenever sameList is true.
                    if (sameList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner is hidden even when no list came back.
                hideProgress();
            }
            else if (!"com.mivorio.dev627090.app651573.Audio176976.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev627090.app651573.Audio176976.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status arrives as an enum name; without one the broadcast is ignored.
                String statusString = intent.getStringExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws when the name matches no PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        // Only an expansion error hides the spinner; other statuses leave the
                        // screen as it is.
                        case ERROR_EXPANDING:
                            hideProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for audio cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handle changes reported by the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts are ignored unless the shown list is the one the service plays.
            String action = intent.getAction();

            // Checked first, so a broadcast about another list never changes this screen's
            // controls or title.
            if (isPlaylistActive())
            {
                // Each playback state sets the title, buttons, blinking and seek bar, and then the
                // list is redrawn.
                if ("com.mivorio.dev627090.app651573.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.mivorio.dev627090.app651573.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev627090.app651573.extra.PLAYER_TYPE", 0);

                    // A missing STATE extra or a name that matches no state makes valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(stateName))
                    {
                        // Preparing shows the new title, shows pause, stops blinking and resets
                        // the time to 0:00.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControls(true);
                            stopBlinking();
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Stopped resets the bar, shows play and stops blinking; the title is
                        // blanked unless it already shows the no_track text.
                        case Stopped:
                            resetSeekBar();
                            updateControls(false);
                            stopBlinking();
                            // Example: title "Song" becomes empty; a title equal to no_track
                            // stays.
                            if (statusText != null && !statusText.equals(getString(com.mivorio.dev627090.app651573.R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;

                        // Playing refreshes the whole bar, which also restarts the progress
                        // updater.
                        case Playing:
                            updateSeekBar();
                            updateControls(true);
                            stopBlinking();
                            break;

                        // Paused shows play and blinks the time without touching the position.
                        case Paused:
                            updateControls(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // The rows are redrawn so the current track's state shows in the list.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev627090.app651573.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The position comes in the SEEK_POSITION extra, 0 when absent.
                        int currentPosition = intent.getIntExtra("com.mivorio.dev627090.app651573.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                }
                else if ("com.mivorio.dev627090.app651573.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // Empty text shows no_track; text arriving while the player is stopped is
                    // blanked unless the title already shows no_track.
                    String trackDescription = intent.getStringExtra("com.mivorio.dev627090.app651573.extra.NOW_PLAYING_TEXT");

                    // A null extra counts as empty.
                    if (trackDescription != null && trackDescription.length() != 0)
                    {
                        // Clear the title once the player has stopped
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(com.mivorio.dev627090.app651573.R.string.no_track)))
                        {
                            trackDescription = "";
                        }
                    }
                    else
                    {
                        // The placeholder is shown when the service has nothing playing.
                        trackDescription = getString(com.mivorio.dev627090.app651573.R.string.no_track);
                    }

                    setTrackTitle(trackDescription);
                }
                else if (!"com.mivorio.dev627090.app651573.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev627090.app651573.broadcast.ERROR".equals(action))
                {
                    // Error messages replace the title; a broadcast without a message changes
                    // nothing.
                    String message = intent.getStringExtra("com.mivorio.dev627090.app651573.extra.ERROR_MESSAGE");
                    if (message != null)
                    {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /** Checks for changes in cache status of files in the playlist */
    final class CacheStateTask extends AsyncTask<Object, Void, Object>
    {
        /** Activity we may need to update */
        Audio176976 activity;

        /**
         * Update the cache status of audio files in the playlist
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Runs off the UI thread and reads the activity's playlist and services through the
            // activity field; the result is a Boolean that tells onPostExecute whether rows
            // changed.
            boolean changed;

            // Nothing is checked without both a playlist and a bound cache service.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Both cache preferences are read once per run and applied to every item.
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();

                // With a player service the task also keeps play states in step; without one it
                // only checks downloaded files.
                if (activity.audioService != null)
                {
                    // When the service plays another list, a placeholder stands in for the current
                    // track.
                    boolean activeList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = activeList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled, for example by onStop.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            // Worked out once per item and used both for resetting stale play
                            // states and for updating the current one.
                            boolean itemIsCurrent = item.isSameAs(currentTrack);

                            // Only items the cache service already knows are checked for downloads
                            // and stale states.
                            if (activity.audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // Reset the state of downloads whose files no longer exist
                                if (cacheItem.downloaded && !(cacheEnabled && activity.downloadedFileExists(uri)))
                                {
                                    // Example: an item marked downloaded whose file was deleted,
                                    // or any downloaded item while caching is off, is marked not
                                    // downloaded and the list will redraw.
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when automatic download is
                                // allowed and the item is downloadable and not a live stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadAudio(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!activeList || !itemIsCurrent))
                                {
                                    // An item still marked playing or streaming that is not the
                                    // current track of the active list is marked stopped.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Update the state of the current item
                            if (activeList && itemIsCurrent)
                            {
                                // The current item's state follows the service: streaming or
                                // playing while playing, paused while paused, and unchanged
                                // otherwise.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    // Each state write sets changed so the rows are redrawn.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player service only the downloaded flags are checked, with the
                    // same rule as above.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            // The check needs the item known to the cache, marked downloaded, and
                            // its file missing or caching off.
                            if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).downloaded
                                    && !(cacheEnabled && activity.downloadedFileExists(uri)))
                            {
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }

            // The flag is boxed for the Object result type.
            return new Boolean(changed);
        }


        @Override
        protected final void onCancelled()
        {
        }


        /**
         * Update the list to show state changes
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the UI thread after doInBackground; the result is always the Boolean
            // returned there.
            Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged result leaves the list alone; otherwise every row
            // is redrawn.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
