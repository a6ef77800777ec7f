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

public class Audio176958 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.TrackContextMenuListener {

    /**
     * One checker is shared by every instance of this activity; isParentReachable hands it this
     * activity and the "material" key on each call.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Ids for the two managed dialogs built in onCreateDialog: DIALOG_TRACK_INFO shows the
     * collected track fields, and DIALOG_TRACK_INFO_WAIT is the progress dialog whose
     * onPrepareDialog step is where the metadata lookup is started.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_WAIT = 3;

    /**
     * Registered in onStart for the service's state, position, now-playing, track and error
     * broadcasts and unregistered in onStop. Because it is registered without a handler, onReceive
     * runs on the main thread and can touch the views directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The service broadcasts about whatever playlist it holds; when that is not this
            // screen's playlist, or no service is bound yet, every broadcast is dropped so the
            // controls here keep showing this list's own state.
            if (!isPlayingPlaylist())
                return;

            if ("com.mivorio.dev627090.app651573.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be the exact name of a PlaybackState constant, because
                // valueOf throws for a null or unknown name.
                String state = intent.getStringExtra("com.mivorio.dev627090.app651573.extra.STATE");
                intent.getIntExtra("com.mivorio.dev627090.app651573.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is starting: its title is shown, the pause button replaces play,
                    // any pause blink stops, and the position is reset to 0:00 before the service
                    // starts reporting progress.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // updateSeekBar reads duration and position from the service and, while it
                        // is playing, posts progressUpdater so the bar keeps moving between
                        // POSITION_CHANGED broadcasts.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Paused shows the play button and starts blinker, which flashes the
                        // current-time label until a later state calls stopBlinking.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    case Stopped:
                        // After a stop the title is cleared, except when it already reads
                        // no_track, so that message stays visible.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the whole list through notifyDataSetChanged, so rows
                // drawn from the service state are refreshed together.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev627090.app651573.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the bar's max, which updateSeekBar
                    // takes from getDuration; a missing extra moves the bar back to 0.
                    int position = intent.getIntExtra("com.mivorio.dev627090.app651573.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev627090.app651573.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev627090.app651573.extra.NOW_PLAYING_TEXT");
                // A null or empty text shows no_track. Otherwise, when the service is stopped and
                // the label holds anything but no_track, the title is blanked, which keeps this
                // branch in line with the Stopped case above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev627090.app651573.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            }
            else if ("com.mivorio.dev627090.app651573.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev627090.app651573.extra.ERROR_MESSAGE");
                // A missing error message leaves the current title in place.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev627090.app651573.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.mivorio.dev627090.app651573.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles results from Audio176958_PlaylistManager while the activity is started. The playlist
     * itself is not in the intent; it is picked up from the manager's static getCurrentPlaylist
     * slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev627090.app651573.Audio176958.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check whether the service is using our playlist before replacing it
                boolean matchingExpandedList = audioService != null;
                if (audioService != null && audioService.getPlaylist() != null) {
                    matchingExpandedList = audioService.getPlaylist().isSamePlaylist(playlist);
                }

                // -- read preferences
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Both modes come from preferences, so a loaded file cannot override the user's
                // global shuffle and repeat choice.
                Playlist.PlaylistMode playlistMode = loadShuffleMode();

                Playlist temp = Audio176958_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves the current list and controls untouched.
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    // syncServicePlaylist copies the service's current index and player state into
                    // the new list before the view is refreshed, so the highlighted row matches
                    // what the service is playing.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // savePlaylist puts this list back into the manager's slot and asks it to
                    // write Audio176958_playlist.json, now carrying the modes read above.
                    savePlaylist();

                    if (matchingExpandedList) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();
                    // A service paused on this playlist gets the blinking time label back, since
                    // updateSeekBar only refreshes the numbers and buttons.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev627090.app651573.Audio176958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager could not give a saved list, so it is asked to build the list from
                // the resources instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev627090.app651573.Audio176958.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, except the list is not saved here, because
                // expandPlaylist already asked the manager to save after expanding, and the
                // refresh spinner is stopped even when no playlist came back.
                boolean matchingExpandedList = audioService != null;
                if (audioService != null && audioService.getPlaylist() != null) {
                    matchingExpandedList = audioService.getPlaylist().isSamePlaylist(playlist);
                }

                // -- read preferences
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.PlaylistMode playlistMode = loadShuffleMode();

                Playlist temp = Audio176958_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (matchingExpandedList) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev627090.app651573.Audio176958.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            }
            else if ("com.mivorio.dev627090.app651573.Audio176958.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion failure changes the UI: it stops the spinner that
                // expandPlaylist started. The STATUS extra must name a PlaylistStatus constant for
                // valueOf to accept it.
                String playlistStatusStr = intent.getStringExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.STATUS");
                if (playlistStatusStr != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusStr);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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

    /**
     * -1 means not yet read; onCreate fills it from AppColors.getThemeId, and both share paths
     * pass it to AppColors.getAppName for their fallback text.
     */
    int themeIndex = -1;

    private static boolean initialized = true;
    /**
     * The last text given to setTrackTitle, kept apart from the view so the receivers can compare
     * it with no_track and onSaveInstanceState can store it.
     */
    private String statusText;

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Support for pending ringtone requests.
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, holds a context-menu sound action (1 ringtone, 2
     * notification, 3 alarm) and its list position while the settings screen or a permission
     * dialog is up; -1 in either means no request is waiting.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // -- Toast handling to allow updating toast text
    private Toast toast = null;

    // -- Info for dialog that shows track info
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the info dialog shows: showTrackInfo fills them,
     * onPrepareDialog copies them into the dialog views, and they survive rotation through the
     * saved-state bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // -- Track shown in track info dialog
    AudioItem pendingTrackItem;
    /**
     * The running metadata lookup; it is cancelled when the wait dialog is cancelled or the
     * activity is destroyed, and set back to null once results arrive.
     */
    TrackInfoTask trackInfoTask;
    volatile String lastStatusHtml;
    /**
     * True while the info dialog is meant to be open; its OK and cancel handlers reset it,
     * onPrepareDialog fills views only while it is set, and onCreate uses it to ask for a zero-age
     * playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Swatch color last given to onToolbarSwatchReady and used as the controls' background.
     */
    private int toolbarBackground;

    /**
     * Set in onCreate from Playlist.isExpandable; when true the list comes from the manager,
     * onRestart refreshes it and onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshPlaylistView or service connection starts track 0; onCreate always
     * clears it.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Both colors start equal until applyThemeColors replaces them; highlightColor marks the main
     * controls and active mode icons, normalColor the inactive mode icons.
     */
    private int highlightColor = 0xdfffffff;
    private int normalColor = 0xdfffffff;

    /**
     * These views are looked up lazily by the setters that use them; onStop clears trackTitleView
     * and seekBar so the next start looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Flags that gate the track context-menu entries and their handlers; all start true and no
     * code in this class changes them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean shareActionEnabled = true;

    /**
     * The refresh spinner can be asked for before the options menu exists; progressPending records
     * such a request so onCreateOptionsMenu can start it once refreshMenuItem is found.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved and restored with
     * the instance state.
     */
    private boolean needRefreshAction;

    private AudioCacheService cacheService;
    /**
     * cacheBound and serviceBound follow the two bindings made in onStart and are cleared in
     * onStop and by the disconnect callbacks.
     */
    private boolean cacheBound;
    private AudioCacheStore pendingTask;
    private Playlist playlist;
    /**
     * The CacheUpdateTask started when the cache service connects; onStop cancels it.
     */
    private Audio176958.CacheUpdateTask cacheTask;
    /**
     * Current phase of the blink runnable, flipped on each run.
     */
    private boolean blinkVisible = false;
    /**
     * Set as soon as a bind of AudioService is requested, so a second onStart before the
     * connection arrives does not bind again; onStop clears it after unbinding.
     */
    private boolean bindRequested = false;

    /**
     * A value of -1 takes the highlight from the toolbar theme's text color, and any other value
     * is used as it is. normalColor is then derived from highlightColor through the toolbar
     * theme's secondary text color. Both are applied with SRC_IN, so each icon takes the color
     * fully while keeping its own shape.
     */
    private void applyThemeColors(int int_color)
    {
        if (int_color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                highlightColor = ThemeUtils.getTextColor(toolbarContext);
            }
        }
        else {
            highlightColor = int_color;
        }
        // Now make the normal color a color that contrasts with the toolbar
        normalColor = highlightColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            normalColor = ThemeUtils.getSecondaryTextColor(toolbarContext, highlightColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

        // Also set color of track title in music controls view
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(highlightColor);

        // And make the times the same color as the title
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(highlightColor);

        // And set the colors for the prev/next indicators
        view = (ImageView) findViewById(R.id.prev);
        if (view != null)
            view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.next);
        if (view != null)
            view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        // Shuffle and repeat start in normalColor; updateShuffleIcon and updateRepeatIcon switch
        // them to highlightColor when a mode is on.
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(highlightColor);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 leaves the controls' background alone, while the text color always goes
        // through applyThemeColors, where -1 again means use the toolbar theme.
        if (color != -1) {
            toolbarBackground = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarBackground);
            }
        }
        applyThemeColors(textColor);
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
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Reads REPEAT_MODE from the shared AudioActivity preferences file, defaulting to OFF when the
     * key is absent. Because valueOf either returns a constant or throws, the fallback chain below
     * is reached only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeat = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app651573.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(mode);
        }
        // Fall back to the playlist, then the service, then a default (off)
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            }
            else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Same pattern as loadRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default for a
     * missing key.
     */
    private Playlist.PlaylistMode loadShuffleMode() {
        Playlist.PlaylistMode shuffle = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app651573.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            shuffle = Playlist.PlaylistMode.valueOf(mode);
        }
        // Fall back to the playlist, then the service, then a default (sequential)
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.playlistMode;
            }
            else if (audioService != null) {
                shuffle = audioService.getPlaylistMode();
            }
            else {
                shuffle = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Stores the scroll position and, when a playlist exists, its player state and current index
     * in this activity's own preferences from getPreferences, separate from the shared mode file.
     * refreshPlaylistView reads listIndex back. commit writes at once, so the values are on disk
     * before onPause returns.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example a single row taller than the list, and
            // is saved as 0.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when the service and a local playlist both exist and isSamePlaylist matches
        // them; prev, next, seeking and the play and pause buttons use this to decide whether to
        // act on the service or only on the local list.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib == null) {
            return;
        }

        // SEQUENTIAL and any other mode reset the drawable and use normalColor; SHUFFLE keeps the
        // current drawable and only switches to highlightColor.
        switch (mode) {
            case SEQUENTIAL:
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                ib.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                ib.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                ib.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv == null) {
            return;
        }

        // OFF and ALL_TRACKS share the plain repeat drawable and ONE_TRACK uses repeat-one; OFF
        // ends in normalColor, the two repeating modes in highlightColor.
        switch (mode) {
            case OFF:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                iv.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                iv.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIcons() {
        // Icons follow the stored preferences rather than the playlist fields.
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist the new list is handed over as it is. If the service holds a
        // list that is not isEqualTo the local one, the method returns unless isSamePlaylist
        // matches it with the new list; in that case the service's current track is located in the
        // new list. Example: the service plays the item with uri X, which sat at index 4 in its
        // list and sits at index 6 in the new list, so index 6 becomes current.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list equals the local one, the index search is skipped and
                // only the player state below is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's own index is used only when the item there is the one the
                    // service is playing; otherwise the new list is searched by item first and
                    // then by uri, and with no current item index becomes -1.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index not valid in the new list, such as -1, leaves the new list's own
                    // current index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so the text still reaches
        // onSaveInstanceState and the receivers' no_track checks.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The view is looked up on first use and kept; a missing view makes the call do nothing.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void resetSeekBar() {
        // The bar is looked up again when onStop has cleared it, then both the bar and the time
        // label go back to zero.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        // blinker runs the toggle runnable declared further down, which flips currentTimeView's
        // visibility on each run.
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // The label is forced visible because the blink may stop on its invisible phase. Nothing
        // happens until setCurrentTimeText has looked up currentTimeView.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean cacheFileExists(String uri) {
        // True only with a bound cache service, a non-empty uri and an existing file at the path
        // the service gives for that uri; CacheUpdateTask uses it to drop downloaded flags whose
        // files are gone.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    @Override
    protected void onStart() {
        // Both bindings use BIND_AUTO_CREATE, so the services are created if needed; the
        // references arrive later in serviceConnection and cacheConnection. The audio bind uses an
        // explicit START action with PLAYER_TYPE 0.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent audioURLIntent = new Intent("com.mivorio.dev627090.app651573.audio.action.START", null, this, AudioService.class);
            audioURLIntent.putExtra("com.mivorio.dev627090.app651573.extra.PLAYER_TYPE", 0);
            bindService(audioURLIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop sets the fields
        // back to null after unregistering, so a second onStart does not register twice.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev627090.app651573.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev627090.app651573.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev627090.app651573.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev627090.app651573.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev627090.app651573.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Audio176958.AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter rrIntentFilter = new IntentFilter("com.mivorio.dev627090.app651573.SetRingtoneService.RINGTONE_SET");
            rrIntentFilter.addAction("com.mivorio.dev627090.app651573.SetRingtoneService.ERROR");
            rrIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio176958.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, rrIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev627090.app651573.Audio176958.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev627090.app651573.Audio176958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev627090.app651573.Audio176958.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev627090.app651573.Audio176958.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev627090.app651573.Audio176958.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio176958.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the controls from whatever service reference is already held, before the
        // connection callback runs updateSeekBar again.
        updateSeekBar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio176958_activity_title);

        // The music controls layout is inflated into the stub; with NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout.
        ViewStub playerViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerViewStub != null) {
            playerViewStub.setLayoutResource(R.layout.music_controls);
            playerViewStub.setInflatedId(View.NO_ID);
            View playerView = playerViewStub.inflate();
            if (playerView == null) {
                playerViewStub.setVisibility(View.GONE);
            }
        }

        // Handle control buttons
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

        // Attach the layout manager to the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes do not alter the RecyclerView's own size, so it can skip
        // remeasuring itself when rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppColors.getThemeId(this);
        }

        // -- Restore instance data
        boolean trackInfoPending;
        // Restores the info-dialog fields, the title and the spinner flags written by
        // onSaveInstanceState; trackInfoPending becomes true when a lookup was in flight or the
        // dialog was open.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastStatusHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingTrackItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        // A refresh request never survives a re-creation; only later code may set it.
        pendingRefresh = false;

        // Attach the data to the view.
        if (!Audio176958_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio176958_track_types, R.array.Audio176958_track_files);

            if (playlistExpandable) {
                // Expandable lists keep the refresh action in the options menu.
                needRefreshAction = true;

                // Use the saved playlist if it is less than a day old; reload it
                // right away while track info is being shown.
                long checkCacheAgeMillis = 24 * 3600 * 1000;
                // 24 * 3600 * 1000 is 86,400,000 ms, one day, which still fits in an int before it
                // is widened to long. A pending or open info dialog drops the limit to 0.
                if (showingTrackInfo || trackInfoPending) {
                    checkCacheAgeMillis = 0;
                }
                // The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
                // makes the receiver call expandPlaylist.
                startPlaylistLoad(checkCacheAgeMillis);
            }
            else {
                // NOTE Shuffle modes and repeat modes are a global setting.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id string is used by expandPlaylist, so both paths build lists with one
                // identity.
                builder.id = "Audio176958/playlist_651573_627090_176958";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio176958_track_files,
                        R.array.Audio176958_track_titles, R.array.Audio176958_track_descriptions,
                        R.array.Audio176958_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.playlistMode = loadShuffleMode();
                trackBuilder.repeatMode = loadRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                // A resource-built list is attached to the view right away, with no manager round
                // trip.
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // Without saved state the expandable flag has to be worked out again; with saved state
            // it was restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio176958_track_types, R.array.Audio176958_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion still running gets its spinner back; PLAYLIST_EXPANDED or an ERROR
            // broadcast will stop it.
            if (Audio176958_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.setupAds(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Kept for reference; it is read from the display once, during creation.
            lastRotation = display.getRotation();
        }

        // -1 applies the toolbar theme's colors until onToolbarSwatchReady supplies swatch colors.
        applyThemeColors(-1);
    }

    private int lastRotation = -1;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareActionEnabled the share item is pinned to the toolbar with its icon; otherwise
        // it is removed from the menu.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Save the refresh menu item so the progress spinner can be shown on it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show the current shuffle state
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        // Runs each time the menu is about to show, so the checked shuffle and repeat items match
        // the stored preferences whatever changed them; any mode other than SEQUENTIAL checks the
        // shuffle-on item.
        if (shuffleModeItem != null) {
            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.PlaylistMode playlistMode = loadShuffleMode();
                int checkedItem = (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = shuffleSubMenu.findItem(checkedItem);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int checkedItem = R.id.repeat_mode_off;
                // ONE_TRACK maps to the single item and ALL_TRACKS to the all item; OFF and any
                // other mode check the off item.
                switch (repeatMode) {
                    case OFF:
                        checkedItem = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        checkedItem = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedItem = R.id.repeat_mode_all;
                        break;

                    default:
                        checkedItem = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedItem = repeatSubMenu.findItem(checkedItem);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = true;
        switch (item.getItemId()) {
            // With a track loaded in the service, the share text is listening_to of its
            // now-playing text (left out if it reads no_track) plus the item's shareable uri.
            // Example: title "Song" and uri U give listening_to("Song") + " U". Otherwise the
            // local list's current item is formatted by buildNowPlayingText.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem track = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(track);
                }

                // An empty share text falls back to a generic "listening to" line built from
                // AppColors.getAppName.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppColors.getAppName(this, themeIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    // The stop action string comes from the service itself and is delivered as a
                    // start command to the service's class.
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved first so refreshPlaylistView can scroll back to it
                // when PLAYLIST_EXPANDED arrives.
                savePlaylistState();
                expandPlaylist();
                break;
            }

            case R.id.shuffle_mode_on: {
                // Shuffle items leave result false, so super.onOptionsItemSelected also receives
                // them after the mode changes.
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                result = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                result = false;
                break;
            }

            case R.id.repeat_mode_off: {
                // Repeat items count as handled only when a playlist exists; without one they go
                // to the superclass unchanged.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    result = false;
                }
                break;
            }
            case R.id.goto_current_track: {
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            default: {
                result = false;
            }
        }

        // Only fall back to the superclass when the item wasn't handled here
        return result || super.onOptionsItemSelected(item);
    }

    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String toastMessage) {
        // Apply the change to the activity's playlist instance first.
        if (playlist != null) {
            playlist.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Then to the service's playlist
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = shuffleMode;
            boolean sharePlaylist = playlist != null && servicePlaylist.hasSameOrder(playlist);
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE && !sharePlaylist) {
                servicePlaylist.shuffle();
            }
        }

        // Update the ui
        updateShuffleIcon(shuffleMode);

        // The stored value is what loadShuffleMode, the icons and the menu read back; commit
        // writes it at once.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app651573.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Post a toast message
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Unlike shuffle, repeat goes to the service through setRepeatMode and no list order
        // changes.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the ui
        updateRepeatIcon(repeatMode);

        // REPEAT_MODE is written to the same shared file loadRepeatMode reads, so the icons and
        // menu follow it.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app651573.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Post a toast message
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void startRefreshSpinner() {
        // Sets a spinner for the refresh action
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    void stopRefreshSpinner() {
        // Remove the spinner
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    void updateTrackViews() {
        // Resets the stored dialog scroll so the next info dialog opens at the top.
        trackInfoScrollY = 0;
    }

    /**
     * The lookup is over, so its task and pending track are cleared; onPrepareDialog fills the
     * dialog's views.
     */
    void prepareTrackInfoDialog() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    private void showToast(String message) {
        // One Toast is kept and reused, so each new message updates that toast rather than
        // creating another; empty messages are ignored.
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

    private void expandPlaylist() {
        // Seeds the manager's slot with a playlist built without tracks, carrying only the id,
        // modes and owner, then sends the four resource array ids and the file name. Because
        // SAVE_AFTER_EXPANDING is true the manager also saves the result; it answers with
        // PLAYLIST_EXPANDED or ERROR, and the spinner started here runs until then.
        Intent intent = new Intent("com.mivorio.dev627090.app651573.Audio176958.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio176958_PlaylistManager.class);
        // NOTE Shuffle modes and repeat modes are a global setting.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio176958/playlist_651573_627090_176958";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playlistMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio176958_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILES_RES_ID", R.array.Audio176958_track_files);
        intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio176958_track_titles);
        intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio176958_track_descriptions);
        intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio176958_track_types);
        intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", "Audio176958_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    private void startPlaylistLoad(long checkCacheAgeMillis) {
        // The age limit travels in MAX_AGE_MILLISECS: onCreate passes 0 while track info is
        // pending and 86,400,000 otherwise, and onRestart passes 86,400,000.
        Intent intent = new Intent("com.mivorio.dev627090.app651573.Audio176958.PlaylistManager.action.LOAD", null, this, Audio176958_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", "Audio176958_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.MAX_AGE_MILLISECS", checkCacheAgeMillis);
        startService(intent);
    }

    private void refreshPlaylistView() {
        // The adapter is created on first use with this activity as context, click listener and
        // context-menu listener; later calls swap the playlist into the existing adapter. The list
        // then scrolls to the listIndex saved by savePlaylistState, or 0 when none is stored.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio176958));
            }
            else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Scroll to saved index
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // A pending refresh starts track 0 only when the service is stopped, or paused on
            // another playlist, so a track already playing or paused here is not restarted; it
            // stays pending until both a playlist and a service exist.
            if (pendingRefresh) {
                if (playlist != null && audioService != null) {
                    boolean sharePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sharePlaylist)) {
                        playTrack(0);
                    }
                    pendingRefresh = false;
                }
            }
        }
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, a
        // device without a phone radio, counts as none.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds "title (album, artist, year)" with empty parts and their commas dropped, appends the
     * shareable uri, and wraps the result in listening_to. Example: title "Intro", no album,
     * artist "Band", year "1999" gives "Intro (Band, 1999)". With no title only the uri is used,
     * and a null track yields listening_to of an empty string.
     */
    private String buildNowPlayingText(AudioItem track) {
        String nowPlaying = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The uri is added only when hasShareableUri allows it, giving for example "Intro
                // (Band, 1999) U".
                if (track.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }
                nowPlaying = title;
            }
            else {
                nowPlaying = track.uri;
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = "";
                }
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Clears the lookup state, then posts the rest to the handler so the dialog fields are set and
     * the dialog shown on the main thread. A null or empty info shows only the track title;
     * otherwise the info's song title follows after a blank line, and the status text lists online
     * state, listeners, peak, maximum and bitrate on separate lines.
     */
    void showTrackInfo(final AudioItem track, final TrackInfo2 info) {
        // Done with the track info task; get rid of the progress dialog and show the info
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog drops the managed wait dialog entirely, so it is not brought
                    // back with the saved activity state.
                    removeDialog(DIALOG_TRACK_INFO_WAIT);

                    String EOL = System.getProperty("line.separator");
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String infoTitle = info.getSongTitle();
                        if (infoTitle.length() > 0) {
                            trackInfoTitle = track.title + EOL + EOL + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = track.title;
                        }

                        // A streamStatus of 0 reads as offline and any other value as online.
                        String currentStatus = info.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        currentStatus += EOL
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + EOL
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + EOL
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + EOL
                                + getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = currentStatus;
                    }
                    // Artist, album and year are emptied on this path, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStatusHtml(track.uri);
                }
            });
        }
    }

    /**
     * True when url is non-null and differs from lastStatusHtml; while lastStatusHtml is null, any
     * non-null url counts as new.
     */
    private boolean isNewStatusHtml(String url) {
        boolean result = false;
        if (url != null) {
            result = !url.equals(lastStatusHtml);
        }
        return result;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Each managed dialog is built once by this method and reused by showDialog until
        // removeDialog discards it. The info dialog's OK and cancel both clear showingTrackInfo,
        // so later prepares and saved state treat it as closed.
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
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
            }

            case DIALOG_TRACK_INFO_WAIT: {
                // The wait dialog is indeterminate because the lookup reports no progress;
                // cancelling it stops the running task.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the task and remove the dialog so it isn't shown again later.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_WAIT);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For DIALOG_TRACK_INFO the stored fields are copied into the views; for
        // DIALOG_TRACK_INFO_WAIT this is where the lookup is actually started, chosen by the kind
        // of track.
        super.onPrepareDialog(id, dialog);
        // executes right before showDialog displays the dialog
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title falls back to track_has_no_title.
                    String infoTitle = trackInfoTitle;
                    if (infoTitle != null && infoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section (artist, album, year, trackInfoShoutcast, description) shows its
                // heading, divider line and text only when its field is non-empty, and hides all
                // three with GONE otherwise so no blank gap is left.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The scroll is posted so it runs after the new text is laid out,
                            // bringing back the offset saved in onSaveInstanceState.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, Audio176958.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_TRACK_INFO_WAIT) {
            if (pendingTrackItem != null) {
                final AudioItem track = pendingTrackItem;
                // Live streams start StreamInfoTask when isNewStatusHtml reports a new uri;
                // otherwise showTrackInfo runs at once with empty info.
                if (track.type.isLiveStream()) {
                    if (isNewStatusHtml(track.uri)) {
                        pendingTrackItem = track;
                        StreamInfoTask streamTask = new StreamInfoTask(new Audio176958ArtworkListener(this, track));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] {track.uri});
                    }
                    else {
                        showTrackInfo(track, TrackInfo2.empty());
                    }
                }
                else {
                    // Other tracks use AssetMetadataTask for bundled assets and MetadataTask for
                    // everything else; trackInfoTask keeps whichever runs so it can be cancelled.
                    pendingTrackItem = track;
                    TrackInfoListener listener = new Audio176958TrackInfoCallback(this, track);
                    if (track.isAsset()) {
                        boolean result = true;
                        AssetMetadataTask metaTask = new AssetMetadataTask(listener);
                        trackInfoTask = metaTask;
                        try {
                            String assetPath = track.uri;
                            // Asset uris are relative to the playlist folder: folder "audio" and
                            // uri "a.mp3" open "audio/a.mp3", while a null or empty folder leaves
                            // the uri as it is.
                            String folder = playlist != null ? playlist.folder : null;
                            if (!(folder == null || "".equals(folder))) {
                                assetPath = folder + "/" + assetPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            metaTask.execute(new AssetFileDescriptor[] {(afd)});
                        } catch (IOException e1) {
                            result = false;
                            e1.printStackTrace();
                        }
                        // When the asset cannot be opened the task never runs; the lookup state is
                        // cleared and Audio176958ShowInfoRunnable is posted in its place.
                        if (!result) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio176958ShowInfoRunnable(this, track));
                            }
                        }
                    }
                    else {
                        MetadataTask metaTask = new MetadataTask(listener);
                        trackInfoTask = metaTask;
                        metaTask.execute(new String[] {track.uri});
                    }
                }
            }
            else {
                // With no pending track there is nothing to look up, so Audio176958ToastRunnable
                // is posted instead.
                if (handler != null) {
                    handler.post(new Audio176958ToastRunnable(this));
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes the keys onCreate reads back: the pending lookup item, the dialog fields, the
        // spinner flags and the title text. The scroll offset is read live from the dialog's
        // ScrollView only while the dialog is showing.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastStatusHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and current track are stored on each pause, so they survive the process
        // being ended while the activity is in the background.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running lookup is cancelled so its result is not delivered to this destroyed activity;
        // the service reference is dropped as well.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from stopped, an expandable list is refreshed: an EXPANDED status expands
        // again, a SAVED status reloads the file with the one-day limit, and any other status
        // leaves the current list.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus playlistStatus = Audio176958_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 3600 * 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless the PlaylistManager is already saving or expanding it.
        if (playlistExpandable && !Audio176958_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Unbinding also clears bindRequested so the next onStart binds again; the receiver fields
        // go back to null for the same reason, since onStart registers only null ones.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // Cached views are forgotten so the next start looks them up again; updateSeekBar relies
        // on trackTitleView being null to set the title from the service.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    private void savePlaylist() {
        // The manager reads the list from its static slot, so the slot is filled before the SAVE
        // command is sent.
        final Intent intent = new Intent("com.mivorio.dev627090.app651573.Audio176958.PlaylistManager.action.SAVE", null, this, Audio176958_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", "Audio176958_playlist.json");
        Audio176958_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play always hands the local playlist to the service and starts at its current index,
            // or 0 when there is no playlist, even if the service held another list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int track = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev627090.app651573.extra.TRACK_INDEX", track);
                    playIntent.putExtra("com.mivorio.dev627090.app651573.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // With the service on this playlist, prev and next are sent to it; otherwise only
                // the local current index moves and the list is redrawn, without starting
                // playback.
                if (isPlayingPlaylist()) {
                    final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a
                // toast naming the new state.
                Playlist.PlaylistMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (repeatMode) {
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

    // On return from the write-settings screen, continue a pending ringtone request.
    static public final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * On return from the write-settings screen, a granted permission resumes the waiting request
     * with the stored code and index; a refusal drops the pending pair.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    // Permission rejected
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's group id is its action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share, 11 to 13 download, 14 play, 15 stream, 16 pause, 17 stop, 18 reset position, 19
        // delete) and its item id is the list position, which onContextItemSelected takes apart
        // again.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with phone service, matching the check
            // setAsSound makes.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isDownloadable()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            if (item != null && !item.isAsset()) {
                menu.add(15, position, 0, R.string.audio_context_menu_stream);
            }
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
            if (item != null && item.isDownloadable()) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        // item id is the list index, group id is the menu action
        int listIndex = item.getItemId();
        // An item id of -1 is passed straight to the superclass.
        if (listIndex != -1) {
            handled = true;
            switch (item.getGroupId()) {
                case 1:
                    // Sound actions go directly to requestRingtonePermission when WRITE_SETTINGS
                    // is allowed and through the settings screen first otherwise; the same code,
                    // 1, 2 or 3, is carried through both steps.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, listIndex);
                        }
                        else {
                            requestSettingsPermission(1, listIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, listIndex);
                        }
                        else {
                            requestSettingsPermission(2, listIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, listIndex);
                        }
                        else {
                            requestSettingsPermission(3, listIndex);
                        }
                    }
                    break;

                case 4:
                    // Shares the chosen row rather than the playing track, using the same text
                    // format as the options-menu share.
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        String nowPlaying = "";
                        if (playlist != null) {
                            AudioItem current = playlist.getItem(listIndex);
                            if (current != null) {
                                nowPlaying = buildNowPlayingText(current);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppColors.getAppName(this, themeIndex));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case 6:
                    // Track info only records the item and shows the wait dialog; onPrepareDialog
                    // starts the actual lookup.
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(listIndex);
                        if (currentItem != null) {
                            currentItem.type.isLiveStream();
                            pendingTrackItem = currentItem;
                            showDialog(DIALOG_TRACK_INFO_WAIT);
                        }
                    }
                    break;

                case 11:
                    // Downloads use the bound cache service when available and otherwise start
                    // AudioCacheService with a DOWNLOAD intent; 11 asks to play after downloading,
                    // 12 does not, and both skip live streams.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(listIndex);
                        if (trackItem != null && trackItem.isDownloadable()) {
                            if (!trackItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadAudio(trackItem.uri, false, true);
                                }
                                else {
                                    final Intent cacheIntent = new Intent("com.mivorio.dev627090.app651573.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev627090.app651573.extra.FROM_URI", trackItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev627090.app651573.extra.AUTOPLAY", true);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(listIndex);
                        if (trackItem != null && trackItem.isDownloadable()) {
                            if (!trackItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadAudio(trackItem.uri, false, false);
                                }
                                else {
                                    final Intent cacheIntent = new Intent("com.mivorio.dev627090.app651573.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev627090.app651573.extra.FROM_URI", trackItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev627090.app651573.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; without it the request is dropped.
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(listIndex);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;

                case 14:
                    // Play and stream both go through playTrack with the chosen position.
                    playTrack(listIndex);
                    break;

                case 15:
                    playTrack(listIndex);
                    break;

                case 16:
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing; other rows are ignored. Auto-resume is
                    // switched off first.
                    if ((audioService != null) && (playlist != null)) {
                        boolean useListIndex = false;
                        boolean sharePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (sharePlaylist && playlist.isCurrentIndex(listIndex)) {
                            useListIndex = true;
                        }
                        if (useListIndex) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        boolean useListIndex = false;
                        boolean sharePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (sharePlaylist && playlist.isCurrentIndex(listIndex)) {
                            useListIndex = true;
                        }
                        if (useListIndex) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case 18:
                    // Reset position seeks the service to 0 only for the current row; for any row,
                    // with a cache service bound, the stored progress for its uri is set to 0, and
                    // the list is redrawn when either happened.
                    if ((audioService != null) && (playlist != null)) {
                        boolean useListIndex = false;
                        boolean didUpdate;
                        boolean sharePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (sharePlaylist && playlist.isCurrentIndex(listIndex)) {
                            useListIndex = true;
                        }
                        if (useListIndex) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(listIndex), 0);
                            }
                            didUpdate = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(listIndex), 0);
                            didUpdate = true;
                        }
                        else {
                            didUpdate = false;
                        }
                        if (didUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Deletion uses the bound cache service when available and otherwise starts
                    // AudioCacheService with a DELETE intent carrying the uri.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(listIndex);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteAudio(trackItem.uri);
                            }
                            else {
                                final Intent cacheIntent = new Intent("com.mivorio.dev627090.app651573.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev627090.app651573.extra.FROM_URI", trackItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups return the superclass result directly.
                    return super.onContextItemSelected(item);
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite is available from API 23
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the pending pair, then asks for confirmation. OK opens the system write-settings
     * screen for this package and the answer comes back through onActivityResult with
     * REQUEST_WRITE_SETTINGS (50); the negative button, any other choice or cancelling the dialog
     * clears the pair.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev627090.app651573"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // canceled; clear the pending variables
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }}, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }});
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, so it has to switch on which.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Runs once WRITE_SETTINGS is settled and checks WRITE_EXTERNAL_STORAGE next. Without it, a
     * rationale dialog comes first when the platform asks for one, otherwise the system request is
     * made at once; requestCode doubles as the permission request code, so
     * onRequestPermissionsResult maps 1, 2 and 3 back to the sound type. With the permission
     * already granted, setAsSound runs immediately.
     */
    private void requestRingtonePermission(int requestCode, int listIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = listIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission hasn't been requested or is denied
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio176958.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    }
                                    break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // canceled; clear the pending variables
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                    }
                                    break;
                                }
                            }}, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }});
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Permission is available; go for it.
            switch (requestCode) {
                case 1:
                    setAsSound(listIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(listIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // done; clear the pending variables
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Needs mounted external storage and a valid index; live streams, and ringtones on devices
     * without phone service, are refused with a toast. Otherwise SetRingtoneService receives the
     * item, the playlist folder and the RingtoneManager type and does the work.
     */
    private void setAsSound(int listIndex, int soundKind) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            // Get the AudioItem at the pending index
            AudioItem track = null;
            if (playlist != null) {
                if (playlist.isValidIndex(listIndex)) {
                    track = playlist.getItem(listIndex);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundKind)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasPhoneService() && soundKind == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // Let the service store the file and set the sound
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev627090.app651573.SetRingtoneService.AUDIO_ITEM", track);
                            serviceIntent.putExtra("com.mivorio.dev627090.app651573.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.mivorio.dev627090.app651573.SetRingtoneService.RINGTONE_TYPE", soundKind);
                            startService(serviceIntent);
                        }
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundKind)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int soundType) {
        String result;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                result = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                result = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                result = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Uses pendingTrackIndex stored before the request was made; the sound is set only when
        // the first result is a grant. The pending pair is cleared after every request code,
        // including ones handed to the superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void playTrack(int index) {
        // Moves the local index first, then looks the item up through the adapter; with no such
        // item or no service nothing plays.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                // The play intent starts the service and, when it is not bound, is reused to bind;
                // trackTitleView is cleared so the next updateSeekBar sets the new title from the
                // service.
                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev627090.app651573.extra.TRACK_INDEX", index);
                startService(playIntent);
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    private void updateSeekBar() {
        // The bar is looked up on each call since onStop clears it. With the service on this
        // playlist and a track loaded, max is the duration and progress the current position, and
        // -1 from either is shown as 0:00; while playing, progressUpdater is posted one second
        // later.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int newPosition = audioService.getCurrentPosition();
                    if (newPosition != -1) {
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    String formattedTime = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(formattedTime);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the service, and only when it is on this playlist;
                        // setProgress calls from code arrive with fromUser false. The time label
                        // follows the drag either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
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
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Disable the seek bar
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Created with the activity on the main thread, so runnables posted to it run there.
     */
    private final Handler handler = new Handler();

    // Service can be bound but not started
    private boolean serviceBound = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder must be a ServiceBinder whose serviceRef holds the AudioService. After
            // refreshing the controls, the playlists are reconciled: a service already holding the
            // same non-empty playlist wins and its instance replaces the local one, also in the
            // adapter, so both sides share one object; a service with no or an empty playlist
            // receives the local one; a different non-empty service playlist is left alone.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service's instance when it holds the same playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // A refresh waiting for the service starts track 0 once the playlists are
                // reconciled.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder must be a ServiceBinder holding the AudioCacheService. On connect, this
            // screen's cache file is queued and a CacheUpdateTask brings the cache flags in line
            // with the playlist; onStop cancels that task.
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;
            cacheService.queueFile("Audio176958_cache.dat");
            cacheTask = new CacheUpdateTask();
            cacheTask.activity = Audio176958.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The reference in cacheService stays set; only the bound flag and pendingTask are
            // cleared.
            pendingTask = null;
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible and records the phase in
     * blinkVisible; nothing happens before the label has been looked up.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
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
     * Reschedules itself every 1000 ms only while the service reports playing, so it stops by
     * itself after a pause or stop. A position of -1 is passed to the bar and shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only when the service is on this playlist, so playback of another list
        // still shows the play button here; exactly one of play and pause is visible afterwards.
        boolean isPlaying = playing ? isPlayingPlaylist() : false;

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // AsyncTask that brings the cache states of the playlist's tracks up to date.
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads and writes through it from the worker
         * thread.
         */
        Audio176958 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object... params) {
            boolean didUpdate;

            // Without a playlist or a bound cache service there is nothing to compare, and the
            // result is false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean doCache = CachePreferences.isCacheEnabled();
                boolean autocache = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean sharePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, each row is compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem playingItem = sharePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    didUpdate = false;
                    // The loop checks isCancelled on every track so onStop's cancel ends it early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromURI = item.uri;
                            boolean isCurrent = item.isSameAs(playingItem);
                            if (activity.cacheService.contains(fromURI)) {
                                CacheItem info = activity.cacheService.getItem(fromURI);
                                // Clear the saved flag when its file is gone or caching is off
                                if (info.downloaded && !(doCache && activity.cacheFileExists(fromURI))) {
                                    activity.cacheService.setDownloaded(fromURI, false);
                                    didUpdate = true;
                                }

                                CacheItem.CacheState state = info.state;
                                // With auto-download on, queued items that are downloadable and
                                // not live streams start downloading; otherwise a row still marked
                                // PLAYING or STREAMING that is not the current track of the
                                // service's playlist is set to STOPPED.
                                if (autocache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadAudio(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!sharePlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(fromURI, CacheItem.CacheState.STOPPED);
                                    didUpdate = true;
                                }
                            }

                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused; a stopped service leaves it as it
                            // is.
                            if (sharePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fromURI, CacheItem.CacheState.STREAMING);
                                        didUpdate = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(fromURI, CacheItem.CacheState.PLAYING);
                                        didUpdate = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fromURI, CacheItem.CacheState.PAUSED);
                                    didUpdate = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the downloaded flags are checked against caching and
                    // the files.
                    int trackCount = activity.playlist.size();
                    didUpdate = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromURI = item.uri;
                            if (activity.cacheService.contains(fromURI) && activity.cacheService.getItem(fromURI).downloaded
                                    && !(doCache && activity.cacheFileExists(fromURI))) {
                                activity.cacheService.setDownloaded(fromURI, false);
                                didUpdate = true;
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                didUpdate = false;
            }
            // The Boolean tells onPostExecute whether any cache entry changed and the list needs a
            // redraw.
            return new Boolean(didUpdate);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean didUpdate = (Boolean) result;

            // A cancelled task, or one that changed nothing, leaves the list alone.
            if (!isCancelled() && didUpdate && activity.recyclerView != null) {
                // Force cache state updates
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
