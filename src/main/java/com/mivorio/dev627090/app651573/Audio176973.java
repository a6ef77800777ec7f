/*
 * Runs an audio playlist screen: a RecyclerView of tracks, a control bar (play, pause, previous,
 * next, shuffle, repeat, seek bar) and per-track context menus, while playback happens in a bound
 * AudioService and download state lives in a bound AudioCacheService. An expandable playlist is
 * loaded, expanded and saved as JSON through Audio176973_PlaylistManager, whose broadcasts swap in
 * a new Playlist and push it to the service; otherwise onCreate builds it from resource arrays.
 * Service broadcasts drive title, seek bar and blinking time only while the service holds this
 * same playlist. Shuffle and repeat modes persist in shared preferences and are mirrored onto both
 * playlists.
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

import com.mivorio.dev627090.app651573.Playlist.PlaylistMode;
import com.mivorio.dev627090.app651573.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the row-click and track-context-menu listener handed to AudioListAdapter,
 * and the single click listener wired to every control bar button in onCreate.
 */
public class Audio176973
    extends MivorioActivity
    implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.TrackContextMenuListener
{
    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it whether the parent can be reached, passing the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Last toolbar background colour from onToolbarSwatchReady, also painted onto the music
     * controls layout; a -1 background from that callback leaves it unchanged.
     */
    private int toolbarColor;
    /**
     * Mirror of the text last put in the title view by setTrackTitle. It is saved and restored
     * with the instance state so the title survives recreation, and the Stopped handling compares
     * it against R.string.no_track.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart, set again when the connection arrives, and
     * cleared on disconnect or in onStop; it guards both the bind and the unbind of the cache
     * service.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Reconciliation task started each time the cache service connects; onStop cancels and drops
     * it.
     */
    private CacheStateTask cacheStateTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog's ScrollView, saved across recreation and reapplied
     * after the description is set; it is reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Track info dialog contents. showTrackInfo or the asset fallback fills them, onPrepareDialog
     * renders them with each null or empty section hidden, and the instance state carries them
     * over a recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. A non-null value restored
     * after recreation makes onCreate treat the screen as waiting for track info.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Fetch in progress for dialog 3; cancelled when that dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Url compared by hasNewHtml: a live stream whose url equals it skips the stream info fetch
     * and shows empty info. Volatile, so a write from another thread is seen by the main thread;
     * it is kept in the saved instance state.
     */
    volatile String lastBad7Html;
    /**
     * True when the resource arrays describe a playlist that needs the manager to load or expand
     * it; it enables the refresh action, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist view refresh starts track 0 and then
     * clears it; onCreate sets it false.
     */
    private boolean needsPlaylistRefresh;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item found in onCreateOptionsMenu, or null when the menu has none;
     * showRefreshProgress and hideRefreshProgress swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Deferred request to show the refresh spinner once refreshMenuItem exists;
     * onCreateOptionsMenu honours it, and it is saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item; it follows playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be visible; its OK and cancel handlers clear it, and
     * when restored true, onCreate loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheStore playlistLoadTask;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppColors once, and the share fallbacks
     * use it to look up the app name.
     */
    int themeId = -1;
    /**
     * Pending ringtone, notification or alarm request carried across the asynchronous permission
     * steps: the context menu group (1 to 3) and the playlist position, both -1 when nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single toast reused by showToast, so rapid mode changes replace the visible message instead
     * of queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Tint for controls and active indicators, and the tint for inactive indicators;
     * applyThemeColors, called from onCreate, overwrites these start values when the toolbar theme
     * attribute resolves or a colour is passed.
     */
    private int activeIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;
    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop; serviceStarted
     * marks a bind request already sent, so onStart does not bind a second time before the
     * connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Switches for the context menu entries and the share action; all start true and nothing here
     * changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Display rotation read in onCreate; stays -1 if no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Connection to the playback service; once the binder arrives it syncs the playlist, seek bar,
     * blink timer and mode indicators with the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            // The binder carries the service through serviceRef, so the cast requires the
            // service's binder to be a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist sync below, so the seek bar reflects whichever playlist the
            // service held when it connected.
            updateSeekBar();

            // A paused service shows the time text blinking; other states leave the blinking as it
            // is.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTask != null)
                {
                    blinkTask.start();
                }
            }

            // Set the playlist on the audio service
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                
                // If the service already has this playlist, use its copy; if it has none, give it ours
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // When the service's non-empty playlist is a different one, nothing is
                    // swapped: the activity keeps its list and the service keeps its own. Adopting
                    // the service's object keeps its current index and state, and the adapter is
                    // pointed at it so rows highlight the playing track.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                
                // Reached only after the sync above, so track 0 is played from the playlist the
                // service now holds.
                if (needsPlaylistRefresh)
                {
                    playTrack(0);
                    needsPlaylistRefresh = false;
                }
            }

            // Indicators are redrawn from the saved preferences, since loadShuffleMode and
            // loadRepeatMode read preferences before consulting the playlist or the service.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; on connect it queues the cache data file and launches
     * CacheStateTask to reconcile each row's cache state with the files on disk and the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.queueFile("Audio176973_cache.dat");
            cacheStateTask = new CacheStateTask();
            // The task reads playlist, services and recyclerView through this field, so it must be
            // set before execute is called.
            cacheStateTask.activity = Audio176973.this;
            cacheStateTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            cacheServiceBound = false;
            playlistLoadTask = null;
        }
    };

    /**
     * Each run flips currentTimeText between visible and invisible. The state handlers start the
     * controller on pause and stop it on other states, forcing the text visible again so it never
     * stays hidden.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {

                if (timeTextBlinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }

                timeTextBlinkOn = !timeTextBlinkOn;
            }
        }
    });

    /**
     * Visibility the next blink tick applies; it starts false so the first tick hides the text.
     */
    private boolean timeTextBlinkOn = false;
    /**
     * Handler created with the activity on the main thread; used to defer dialog work out of
     * onPrepareDialog and to run showTrackInfo's updates.
     */
    private final Handler handler = new Handler();
    /**
     * Self-rescheduling tick: copies the service position to the seek bar and the time text, then
     * posts itself again one second later only while the service reports playing, so it stops on
     * its own after pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    final int position = audioService.getCurrentPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Row tap from AudioListAdapter; negative positions are ignored, any other position is played.
     */
    @Override
    public final void onItemClick(int i)
    {
        if (i >= 0)
        {
            playTrack(i);
        }
    }

    /**
     * Builds the long-press menu for row i. Each entry's item id is the row position and its group
     * id is the action code read by onContextItemSelected: 6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share, 11 to 13 and 19 download actions, 14 to 18 playback. Rows
     * outside the playlist get no menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int i)
    {
        if (playlist != null && playlist.isValidIndex(i))
        {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null)
            {
                // A null item still gets the generic title, the sound and share entries and the
                // playback entries, but no track info, download or stream entries.
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio; hasTelephony is false only when the
            // device reports PHONE_TYPE_NONE.
            if (ringtoneEnabled && hasTelephony())
            {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled)
            {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled)
            {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }

            // Cache and playback entries, handled in onContextItemSelected.
            if (audioItem != null && audioItem.isDownloadable())
            {
                contextMenu.add(11, i, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, i, 0, R.string.audio_context_menu_download);
                contextMenu.add(13, i, 0, R.string.audio_context_menu_cancel_download);
                contextMenu.add(19, i, 0, R.string.audio_context_menu_delete_download);
            }

            contextMenu.add(14, i, 0, R.string.audio_context_menu_play);
            // Asset items are packaged with the app, so the stream entry is offered only for other
            // items.
            if (audioItem != null && !audioItem.isAsset())
            {
                contextMenu.add(15, i, 0, R.string.audio_context_menu_stream);
            }

            contextMenu.add(16, i, 0, R.string.audio_context_menu_pause);
            contextMenu.add(17, i, 0, R.string.audio_context_menu_stop);
            contextMenu.add(18, i, 0, R.string.audio_context_menu_reset_position);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Control bar buttons. Play hands the whole playlist to the service before sending the play
     * action with the current index. Previous and next go through the service only when it holds
     * this playlist; otherwise they just move the local current index and redraw the list. Shuffle
     * toggles two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
     */
    @Override
    public void onClick(View view) 
    {
        if (view != null)
        {
            int viewId = view.getId();

            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // Ensure the audio service has the full playlist
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the intent still asks for track 0.
                    int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev627090.app651573.extra.TRACK_INDEX", currentTrack);
                    // The player type extra is fixed at 0 here and in onStart, independent of the
                    // playerType field.
                    playIntent.putExtra("com.mivorio.dev627090.app651573.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else
                {
                    // If audio service isn't playing, manually adjust the current track
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else
                {
                    // If audio service isn't playing, manually adjust the current track
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                Playlist.PlaylistMode shuffle = loadShuffleMode();

                if (shuffle == PlaylistMode.SEQUENTIAL)
                {
                    setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs the action picked from onCreateTrackContextMenu: the group id selects the action and
     * the item id is the playlist position. Unknown groups and a -1 item id go to the superclass;
     * every known group reports the event handled even when its preconditions fail and nothing
     * happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean handled = false;
        int itemId = menuItem.getItemId();

        if (itemId != -1)
        {
            switch (menuItem.getGroupId())
            {
                case 6: // track info
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();

                            // The item is parked in pendingTrackInfoItem for onPrepareDialog,
                            // which starts the fetch when progress dialog 3 is shown.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                case 1: // ringtone
                    // Settings writing is checked first, then storage permission; when the system
                    // settings screen is needed, onActivityResult with request 50 resumes the
                    // chain from where it stopped.
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            saveTrackWithStoragePermission(1, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    handled = true;
                    break;
                case 2: // notification sound
                    if (notificationSoundEnabled)
                    {
                        if (canWriteSettings())
                        {
                            saveTrackWithStoragePermission(2, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    handled = true;
                    break;
                case 3: // alarm sound
                    if (alarmSoundEnabled)
                    {
                        if (canWriteSettings())
                        {
                            saveTrackWithStoragePermission(3, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    handled = true;
                    break;
                case 4: // share
                    if (shareEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                // Build string for sharing
                                String shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0)
                                {
                                    String appTypeName = AppColors.getAppName(this, themeId);
                                    shareText = getString(R.string.listening_to, appTypeName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                        else
                        {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                // Groups 14 and 15 both call playTrack with the same argument; the stream entry
                // does not change how the track is played here.
                case 14: // play
                    playTrack(itemId);
                    handled = true;
                    break;
                case 15: // play now
                    playTrack(itemId);
                    handled = true;
                    break;
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track; for any other row they do nothing.
                case 16: // pause
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    handled = true;
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    handled = true;
                    break;
                // Rewinds to 0: when the row is the service's current track of this playlist, the
                // player seeks and the cached progress is cleared; otherwise only the cached
                // progress is cleared, and only if the cache service is bound. The list is redrawn
                // only when something changed.
                case 18: // reset playlist position
                    if (audioService != null && playlist != null)
                    {
                        RecyclerView.Adapter adapter;
                        boolean changed = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            // If playing, seek the current track
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }

                            changed = true;
                        }
                        else
                        {
                            // Not playing this playlist, so just set the cached position
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                changed = true;
                            }
                        }

                        if (changed)
                        {
                            adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Live streams and non-downloadable items are skipped. With the cache service
                // bound the call is direct; otherwise a DOWNLOAD intent starts the service with
                // the uri and an AUTOPLAY flag. The last downloadAudio argument differs between
                // groups 11 and 12 just as the AUTOPLAY extra does.
                case 11: // download and play
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadAudio(audioItem.uri, false, true);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.mivorio.dev627090.app651573.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev627090.app651573.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev627090.app651573.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 12: // download
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadAudio(audioItem.uri, false, false);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.mivorio.dev627090.app651573.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev627090.app651573.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev627090.app651573.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling needs the bound cache service; without it nothing is sent.
                case 13: // remove download
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                // Deletion works either way: directly through the bound service, or through a
                // DELETE intent that starts it.
                case 19: // delete cached file
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteAudio(audioItem.uri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.mivorio.dev627090.app651573.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev627090.app651573.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * permission is now granted and a request is pending, the storage step continues with it; if
     * still refused, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write settings screen
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingPosition != -1)
                {
                    saveTrackWithStoragePermission(pendingRequestCode, pendingPosition);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the screen and the playlist. The controls stub is inflated before its buttons are
     * looked up, the RecyclerView and layout manager exist before refreshPlaylistView can attach
     * an adapter, and saved state is read before choosing the playlist's max age. When the
     * playlist manager is already busy, no new load starts and a running expand just shows
     * progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set this activity's title
        setToolbarTitle(R.string.Audio176973_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root's own id in place instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1)
        {
            themeId = AppColors.getThemeId(this);
        }

        boolean waitingForTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Waiting is true if the dialog was showing or a fetch was underway; either makes the
            // load below pass a max age of 0.
            waitingForTrackInfo = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                waitingForTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // The restored title is applied at once so it shows before the service reconnects.
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsPlaylistRefresh = false;

        // Playlist work starts only when the manager is idle; otherwise the running job's
        // broadcast delivers the playlist to PlaylistManagerReceiver.
        if (!Audio176973_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Track if playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio176973_track_types, R.array.Audio176973_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Load the playlist from its JSON file
                // Use a max age of 0 if track info is showing or pending
                long maxAge = 86400000L;
                if (showingTrackInfo || waitingForTrackInfo)
                {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the same id and owner that expandPlaylist uses, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio176973/playlist_651573_627090_176973";
                builder = builder.addTracks(this, R.array.Audio176973_track_files, R.array.Audio176973_track_titles, R.array.Audio176973_track_descriptions, R.array.Audio176973_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.playlistMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                // Use the activity as the unique ID
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // After recreation the expandable flag and refresh action come from the saved state,
            // so they are recomputed only on a first launch.
            if (savedInstanceState == null)
            {
                // Check if the playlist is expandable
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio176973_track_types, R.array.Audio176973_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio176973_PlaylistManager.isExpanding(this))
            {
                // Show progress
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info; dialog 3 is the indeterminate progress shown while it is fetched.
     * Both are managed dialogs, so onPrepareDialog fills them each time they are shown and
     * removeDialog forces them to be rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
            }
            break;

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog so it is rebuilt and prepared
                // again next time; with no task running, cancel only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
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

    /**
     * Inflates the options menu and drops share or refresh when they do not apply. A refresh
     * spinner requested before the menu existed is shown here, once refreshMenuItem has been
     * found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshInProgress)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any track info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * Options menu actions. Refresh saves list position and player state, then re-expands the
     * playlist. Share prefers the service's now-playing text and shareable uri, then the
     * playlist's current item, and falls back to naming the app. Repeat entries apply only with a
     * playlist loaded.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // Only shows a toast; the list is not scrolled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;

            case R.id.share:
            {
                String nowPlayingString = "";
                // E.g. now-playing text "Song" and a shareable uri U give listening_to("Song"), a
                // space, then U; a title equal to R.string.no_track is dropped and only U remains.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    // Make sure we have an actual title, not something like "No Track Selected"
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        nowPlayingString = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri())
                    {
                        if (nowPlayingString.length() > 0)
                        {
                            nowPlayingString += " ";
                        }
                        nowPlayingString += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Build string for sharing
                    nowPlayingString = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Could be empty if app isn't playing anything
                String shareText = nowPlayingString;
                if (shareText.length() == 0)
                {
                    String appName = AppColors.getAppName(this, themeId);
                    shareText = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
            }
            break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * List position, player state and current track are saved on every pause, so
     * refreshPlaylistView can scroll back after recreation.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistState();

        configChanging = false;
    }

    /**
     * Dialog 2: each section is filled from the trackInfo fields and hidden along with its heading
     * and divider when the value is null or empty. Dialog 3: starts the fetch for
     * pendingTrackInfoItem, choosing stream info, asset metadata or remote metadata by item type,
     * with errors routed back through the handler.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView;
                View divider;
                ScrollView scrollView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        textView.setText( getString(R.string.track_has_no_title) );
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                divider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new description text has been
                        // laid out.
                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                // Live streams fetch stream info only when the url differs from lastBad7Html; a
                // matching url goes straight to empty info.
                if (item.type.isLiveStream())
                {
                    if (hasNewHtml(item.uri))
                    {
                        pendingTrackInfoItem = item;
                        Audio176973ArtworkListener observer = new Audio176973ArtworkListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(observer);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else
                    {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = item;
                    Audio176973TrackInfoListener observer = new Audio176973TrackInfoListener(this, item);

                    // Asset items are opened from the package assets, prefixed with the playlist
                    // folder when one is set: folder "audio" and uri "a.mp3" open "audio/a.mp3".
                    if (item.isAsset())
                    {
                        // Get metadata from asset
                        AssetMetadataTask task = new AssetMetadataTask(observer);
                        trackInfoTask = task;

                        try
                        {
                            String filepath = item.uri;
                            String basePath = (this.playlist != null) ? this.playlist.folder : null;
                            if (basePath != null && !"".equals(basePath))
                            {
                                filepath = basePath + "/" + filepath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filepath);
                            task.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the dialog still appears with the
                            // item's own title and description; posting lets this onPrepareDialog
                            // call finish before dialog 3 is removed.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;

                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        MetadataTask task = new MetadataTask(observer);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else
            {
                // No pending item, as after a cancel: the progress dialog is removed and an error
                // toast shown, again posted to run after preparation.
                if (handler != null)
                {
                    handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                            Toast toast = Toast.makeText(Audio176973.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the saved modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                PlaylistMode shuffleMode = loadShuffleMode();

                int shuffleItem = (shuffleMode == PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem check = subMenu.findItem(shuffleItem);

                if (check != null)
                {
                    check.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                int repeatButton = R.id.repeat_mode_off;
                RepeatMode repeatModeSelected = loadRepeatMode();

                switch (repeatModeSelected)
                {
                    case OFF:
                        repeatButton = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatButton = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatButton = R.id.repeat_mode_all;
                        break;
                }

                MenuItem check = subMenu.findItem(repeatButton);

                if (check != null)
                {
                    check.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Storage permission result. The request code is the context menu group (1 ringtone, 2
     * notification, 3 alarm), mapped to setAsMedia's type 1, 2 or 4. A denial does nothing; the
     * pending request is cleared in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    int type = 1;
                    setAsMedia(pendingPosition, type);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    int type = 2;
                    setAsMedia(pendingPosition, type);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    int type = 4;
                    setAsMedia(pendingPosition, type);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Coming back from stopped: for an expandable playlist, ads are refreshed and the manager's
     * last status decides the follow-up, re-expanding if it was expanded or reloading with a
     * one-day max age if it was saved; other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio176973_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state, the pending fetch, refresh flags and title under the keys
     * onCreate reads back. The scroll offset is taken from the live view only while the dialog is
     * showing; otherwise the key is left out and onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three receivers, each guarded so a repeated onStart
     * does not bind or register twice; onStop undoes them. The seek bar is synced again in
     * onServiceConnected once the binder arrives.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Determine preferred player type
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted)
        {
            serviceStarted = true;
            Intent startIntent = new Intent("com.mivorio.dev627090.app651573.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev627090.app651573.extra.PLAYER_TYPE", 0);
            // The START action and player type travel in the bind intent; BIND_AUTO_CREATE creates
            // the service if it is not running.
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound)
        {
            // Storing bindService's result means a failed bind is tried again on the next onStart.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app651573.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev627090.app651573.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev627090.app651573.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev627090.app651573.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev627090.app651573.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app651573.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev627090.app651573.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app651573.Audio176973.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev627090.app651573.Audio176973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev627090.app651573.Audio176973.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev627090.app651573.Audio176973.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev627090.app651573.Audio176973.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Tears down what onStart set up, after saving an expandable playlist unless the manager is
     * already saving or expanding. View references are dropped so they are looked up again later,
     * and any refresh spinner is hidden.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            boolean savingOrExpanding = Audio176973_PlaylistManager.isSavingOrExpanding(this);
            if (!savingOrExpanding)
            {
                savePlaylist();
            }
        }

        if (cacheStateTask != null)
        {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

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

        titleText = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Toolbar colours from a palette swatch; a -1 background leaves the controls' background as it
     * is, and the title colour becomes the active icon colour, with -1 falling back to the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor)
    {
        if (backgroundColor != -1)
        {
            this.toolbarColor = backgroundColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that reconciles the cache service's record for each playlist item with the
     * files on disk and with the player, returning whether anything changed so onPostExecute can
     * redraw the list. It reads activity fields off the main thread and stops early once
     * cancelled.
     */
    final class CacheStateTask extends AsyncTask {
        Audio176973 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean resumeQueued = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // If audio service is playing this playlist, get its current track once instead of for every track
                    AudioItem serviceCurrentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {

                            String fromUri = audioItem.uri;
                            boolean isPlayingCurrentTrack = audioItem.isSameAs(serviceCurrentTrack);

                            if (activity.audioCacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                                // Clear cached flag from the item if its file can't be used
                                if (cacheItem.downloaded && !(cacheEnabled && activity.cacheFileExists(fromUri))) {
                                    activity.audioCacheService.setDownloaded(fromUri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-download on, items left QUEUED are requested again; a
                                // PLAYING or STREAMING status left on a track the service is not
                                // playing from this playlist is reset to STOPPED.
                                if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadAudio(audioItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isPlayingCurrentTrack)) {
                                    // Reset caching mode if it was saved as Playing or Streaming and service isn't playing it
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // If audio service is playing this playlist and we found the current item, set its status
                            if (isCurrentPlaylist && isPlayingCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a connected player only the downloaded flags are checked.
                    int playlistSize = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String fromUri = audioItem.uri;

                            if (activity.audioCacheService.contains(fromUri)
                                    && activity.audioCacheService.getItem(fromUri).downloaded
                                    && !(cacheEnabled && activity.cacheFileExists(fromUri)))
                            {
                                activity.audioCacheService.setDownloaded(fromUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }

            return new Boolean(changed);
        }

        /**
         * Redraws the whole list only when a change was made and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (! isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives playback broadcasts from the service; every action is dropped unless the service
     * holds this activity's playlist, so playback of another list never touches these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            // Ignore these messages unless playlist is playing
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev627090.app651573.broadcast.STATE_CHANGED".equals(action))
            {
                String playbackState = intent.getStringExtra("com.mivorio.dev627090.app651573.extra.STATE");
                intent.getIntExtra("com.mivorio.dev627090.app651573.extra.PLAYER_TYPE", 0);

                // The STATE extra must be an exact PlaybackState constant name, since valueOf
                // rejects anything else. Each state ends with a full list redraw so row
                // highlighting follows the player.
                switch (AudioService.PlaybackState.valueOf(playbackState))
                {
                    // Preparing resets the time to 0:00, shows the new title and the pause button,
                    // and stops blinking with the time made visible.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkTask != null && currentTimeText != null)
                        {
                            blinkTask.stop();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    // Playing re-syncs the seek bar, which schedules the progress ticks again, and
                    // stops the blinking.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        if (blinkTask != null)
                        {
                            if (currentTimeText != null)
                            {
                                blinkTask.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        // Paused shows the play button and starts the time blinking.
                        updatePlayPauseButtons(false);

                        if (blinkTask != null)
                        {
                            blinkTask.start();
                        }
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before being reset.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTask != null)
                        {
                            if (currentTimeText != null)
                            {
                                blinkTask.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                        }

                        // If there's no track, clear the text so we don't have a line with the prefix but no text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev627090.app651573.broadcast.POSITION_CHANGED".equals(action))
            {
                // Seek positions from the service are applied only when the seek bar reference is
                // set.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev627090.app651573.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev627090.app651573.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev627090.app651573.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes R.string.no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    // While stopped, a non-empty text is blanked unless the title already shows
                    // R.string.no_track, matching the Stopped branch above.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if (!"com.mivorio.dev627090.app651573.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev627090.app651573.broadcast.ERROR".equals(action))
            {
                // Reached only for ERROR; TRACK_CHANGED is registered but runs no branch here. A
                // null message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev627090.app651573.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded playlists replace the
     * activity's playlist, get the saved shuffle and repeat modes, are handed to the service, and
     * redraw list and indicators; not-loaded triggers an expand, and an expand error hides the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app651573.Audio176973.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist; a service with no playlist counts as a match.
                boolean sameAsPlayer = false;

                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    sameAsPlayer = true;
                }
                RepeatMode repeatMode = loadRepeatMode();
                PlaylistMode playlistMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio176973_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    updateServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // A freshly loaded playlist is written back at once through the manager.
                    savePlaylist();

                    // If this playlist was playing, update the service's playlist
                    if (sameAsPlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTask != null)
                            {
                                blinkTask.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev627090.app651573.Audio176973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the playlist
                expandPlaylist();
            }
            else if ("com.mivorio.dev627090.app651573.Audio176973.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean sameAsPlayer = false;

                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    sameAsPlayer = true;
                }
                RepeatMode repeatMode = loadRepeatMode();
                PlaylistMode playlistMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio176973_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    updateServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // If this playlist was playing, update the service's playlist
                    if (sameAsPlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Hidden even when no playlist was returned, so the spinner ends with the expand.
                hideRefreshProgress();
            }
            else if (!"com.mivorio.dev627090.app651573.Audio176973.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev627090.app651573.Audio176973.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must be a PlaylistStatus name for valueOf; only ERROR_EXPANDING
                // has an effect, hiding the spinner.
                String statusName = intent.getStringExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev627090.app651573.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev627090.app651573.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    /**
     * Builds share text for an item: the title, then whichever of artist, album and genre are
     * present inside parentheses separated by commas, then the uri if the item reports a shareable
     * one; with no title the uri alone is used. The result always goes through
     * R.string.listening_to. E.g. title "Song", artist "A", no album, genre "G" gives "Song (A,
     * G)".
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String shareText;

        if (audioItem != null)
        {
            shareText = audioItem.title;
            if (shareText != null && shareText.length() > 0)
            {
                // Include artist, album and genre in parentheses when available
                String artist = audioItem.artist;
                String album = audioItem.album;
                String genre = audioItem.genre;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                if (hasArtist || hasAlbum || hasGenre)
                {
                    String details = shareText + " (";
                    if (hasArtist)
                    {
                        details += artist;
                        if (hasAlbum)
                        {
                            details += ", " + album;
                        }
                        if (hasGenre)
                        {
                            details += ", " + genre;
                        }
                    }
                    else if (hasAlbum)
                    {
                        details += album;
                        if (hasGenre)
                        {
                            details += ", " + genre;
                        }
                    }
                    else if (hasGenre)
                    {
                        details += genre;
                    }
                    shareText = details + ")";
                }

                if (audioItem.hasShareableUri())
                {
                    if (shareText.length() > 0)
                    {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }
            }
            else
            {
                // If there's no title, use the URL
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                {
                    shareText = audioItem.uri;
                }
                else
                {
                    shareText = "";
                }
            }
        }
        else
        {
            shareText = "";
        }

        return getString(R.string.listening_to, shareText);
    }

    /**
     * Writing system settings needs explicit permission only from API 23; earlier versions always
     * report true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= 23)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and the service's file path
     * for it exists on disk.
     */
    private boolean cacheFileExists(String fromUri)
    {
        return audioCacheService != null && fromUri != null && fromUri.length() > 0
                && new File(audioCacheService.getFilePath(fromUri)).exists();
    }

    private void savePlaylistState()
    {
        // Save the playlist status (stopped/playing/paused) and the list scroll position
        if (layoutManager != null)
        {
            // A value of -1 means no row is fully visible, and 0 is stored instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Reads the saved repeat mode from the shared AudioActivity preferences, defaulting to OFF
     * when none was saved; valueOf requires the stored value to be a RepeatMode name. The
     * playlist, service and OFF fallbacks apply only if no preferences object is returned.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app651573.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            String repeatModeName = RepeatMode.OFF.name();
            repeatModeName = prefs.getString("REPEAT_MODE", repeatModeName);

            repeatMode = RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as loadRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private PlaylistMode loadShuffleMode() {
        PlaylistMode playlistMode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app651573.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            String playlistModeName = PlaylistMode.SEQUENTIAL.name();
            playlistModeName = prefs.getString("PLAYLIST_MODE", playlistModeName);

            playlistMode = PlaylistMode.valueOf(playlistModeName);
        }

        if (playlistMode == null)
        {
            if (playlist != null)
            {
                playlistMode = playlist.playlistMode;
            }
            else if (audioService != null)
            {
                playlistMode = audioService.getPlaylistMode();
            }
            else
            {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * True for a non-null url that differs from lastBad7Html; while lastBad7Html is null, any
     * non-null url counts as new.
     */
    private boolean hasNewHtml(final String url)
    {
        return url != null && !url.equals(lastBad7Html);
    }

    /**
     * Assumes a phone unless the telephony service reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as a phone.
     */
    private boolean hasTelephony()
    {
        boolean phoneDeviceExists = true;
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null)
        {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            {
                phoneDeviceExists = false;
            }
        }

        return phoneDeviceExists;
    }

    /**
     * SEQUENTIAL and unknown modes draw the shuffle icon in the inactive tint; SHUFFLE only
     * switches the tint to active and keeps the drawable already set.
     */
    private void updateShuffleIndicator(PlaylistMode playlistMode)
    {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            switch (playlistMode)
            {
                case SEQUENTIAL:

                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, redraws the indicator,
     * persists the choice under PLAYLIST_MODE and optionally toasts. Passing null as the message,
     * as the options menu does, skips the toast.
     */
    private void setShuffleMode(final PlaylistMode shuffleMode, final String toastMessage)
    {
        if (playlist != null)
        {
            playlist.playlistMode = shuffleMode;
            if (shuffleMode == PlaylistMode.SHUFFLE)
            {
                // Re-randomize the playlist
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.playlistMode = shuffleMode;
            if (shuffleMode == PlaylistMode.SHUFFLE)
            {
                // If service's playlist is not the same as this one, re-randomize it
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev627090.app651573.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active, ALL_TRACKS the
     * repeat icon active.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {

                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(color);
                    imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the activity playlist, redraws the indicator and persists
     * it under REPEAT_MODE, the key loadRepeatMode reads.
     */
    private void setRepeatMode(final RepeatMode repeatMode, final String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev627090.app651573.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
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

    /**
     * A colour of -1 means take the toolbar theme's text colour, keeping the current colour if the
     * theme attribute does not resolve. Play, pause, previous, next, title and both times get the
     * active colour; shuffle and repeat start with the inactive tint until their update methods
     * retint them.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                activeIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            activeIconColor = color;
        }

        // Inactive indicators use a dimmed variant of the active color when the toolbar has a theme
        inactiveIconColor = activeIconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeIconColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(activeIconColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(activeIconColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(activeIconColor);
        }
    }

    /**
     * Records the pending request, then asks the user to open the system write-settings screen for
     * this package; OK starts it with request 50, any other button or a cancel clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(final int type, final int position)
    {
        pendingRequestCode = type;
        pendingPosition = position;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev627090.app651573"));
                        startActivityForResult(intent, 50);
                    }
                    break;

                    case DialogInterface.BUTTON_NEUTRAL:
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Second permission step: with storage permission already granted it calls setAsMedia at once,
     * mapping group 3 to type 4; otherwise it asks, showing a rationale dialog first when the
     * system advises it, and onRequestPermissionsResult finishes the job.
     */
    private void saveTrackWithStoragePermission(final int type, final int position)
    {
        // pendingRequestCode holds the menu type (1 to 3) and pendingPosition holds the
        // playlist position. They are stored before any permission request so the asynchronous
        // result callbacks can finish the job.
        pendingRequestCode = type;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user; the permission is requested if they accept
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // OK requests the permission with pendingRequestCode as the request code,
                        // which onRequestPermissionsResult maps to a media type; any other button
                        // clears the pending request.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Respond to positive button press
                                ActivityCompat.requestPermissions(Audio176973.this,
                                                                  new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                  pendingRequestCode);
                            }
                            break;

                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  type);

                // When a permission request is closed, onRequestPermissionsResult() callback will be called.
            }
        }
        else
        {
            // Permission has already been granted
            switch (type)
            {
                case 1:
                    setAsMedia(pendingPosition, 1);
                    break;
                case 2:
                    setAsMedia(pendingPosition, 2);
                    break;
                case 3:
                    setAsMedia(pendingPosition, 4);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Builds and shows a one-off OK/Cancel dialog; both buttons go to the same click listener,
     * which tells them apart by its which argument.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dialogBuilder.setMessage(message)
                     .setPositiveButton(android.R.string.ok, clickListener)
                     .setNegativeButton(android.R.string.cancel, clickListener)
                     .setOnCancelListener(cancelListener);

        Dialog dialog = dialogBuilder.create();
        dialog.show();
    }

    private void showRefreshProgress()
    {
        // If the refresh item exists, replace the button with the progress indicator
        // If not, set the flag that it should start progress indicator when actionbar is ready
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        }
        else
        {
            refreshInProgress = true;
        }
    }

    /**
     * Package-visible; it also clears the deferred flag, so a spinner requested before the menu
     * existed is not shown later.
     */
    void hideRefreshProgress()
    {
        // Remove progress indicator and replace with the refresh button
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        refreshInProgress = false;
    }

    /**
     * The track-info views are filled in onPrepareDialog; a new dialog opens scrolled to the top.
     */
    void updateTrackViews()
    {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog()
    {
    }

    /**
     * The test used throughout for whether the service is playing this screen's list: both must
     * exist and isSamePlaylist must accept the service's playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Asks the playlist manager service to load the JSON playlist file, passing how old a saved
     * copy may be; PlaylistManagerReceiver listens for the manager's LOADED and NOT_LOADED
     * broadcasts.
     */
    private void loadPlaylist(final long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev627090.app651573.Audio176973.PlaylistManager.action.LOAD", null, this, Audio176973_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", "Audio176973_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows exactly one of play and pause: pause only when playing is true and the service holds
     * this playlist, play otherwise. Each button is looked up again if its reference is still
     * null.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Show the pause button only while this playlist is playing
        boolean isPlaying = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            int visibility = View.GONE;
            if (isPlaying)
            {
                visibility = View.GONE;
            }
            else
            {
                visibility = View.VISIBLE;
            }
            playButton.setVisibility(visibility);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            int visibility = View.GONE;

            if (isPlaying)
            {
                visibility = View.VISIBLE;
            }
            else
            {
                visibility = View.GONE;
            }
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * Looks the time view up once and caches it; a missing view makes the call a no-op.
     */
    private void setCurrentTimeText(String time)
    {
        if (currentTimeText == null)
        {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null)
        {
            currentTimeText.setText(time);
        }
    }

    private void setTotalTimeText(String time)
    {
        if (totalTimeText == null)
        {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null)
        {
            totalTimeText.setText(time);
        }
    }

    /**
     * Re-reads the seek bar view, then syncs it with the service: enabled only while the service
     * holds this playlist; with a track loaded, max is the duration, progress and both times are
     * set, and progressUpdater is scheduled if playing. A fresh change listener seeks the service
     * only for user drags.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // If the audio service isn't playing this playlist, disable the seek bar
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                // Only show timer if there is content
                if (audioService.hasTrack())
                {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is taken from the service only when titleText is null, which
                    // playTrack and onStop arrange, so the new track's title appears.
                    if (titleText == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int position = audioService.getCurrentPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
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

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Stores the text in statusText first, so it is saved with the instance state even when the
     * view is missing.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (titleText == null)
        {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null)
        {
            titleText.setText(text);
        }
    }

    /**
     * Moves the playlist's current index, then sends the full playlist and a play action carrying
     * the index to the service; it binds if not yet bound and otherwise re-syncs the seek bar.
     * Nothing is sent when the adapter has no item at that position or the service is not
     * connected.
     */
    private void playTrack(int position)
    {
        // Set the new position, then start playback in the audio service
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        AudioItem audioItem = null;
        if (adapter != null)
        {
            audioItem = adapter.getItem(position);
        }

        if (audioItem != null)
        {
            if (audioService != null)
            {
                // Ensure the audio service has the full playlist
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev627090.app651573.extra.TRACK_INDEX", position);
                startService(intent);
                // Cleared so updateSeekBar picks up the new now-playing title.
                titleText = null;
                if (!serviceBound)
                {
                    serviceStarted = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Hands an item to SetRingtoneService as ringtone (1), notification (2) or alarm (4), after
     * checks that each end in a toast when they fail: external storage mounted, a playlist, a
     * valid row, not a live stream, and for ringtones a phone radio.
     */
    private void setAsMedia(int position, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(position))
                {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null)
                {
                    // Check if it's a live stream first so we don't need to start the service
                    if (audioItem.type.isLiveStream())
                    {
                        String typeName = getMediaTypeName(type);
                        String errorMessage = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else if (!hasTelephony() && type == 1)
                    {
                        String errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev627090.app651573.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev627090.app651573.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev627090.app651573.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    String errorMessage = getString(R.string.error_could_not_get_selected_item);
                    Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else
            {
                String errorMessage = getString(R.string.error_no_playlist);
                Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else
        {
            String typeName = getMediaTypeName(type);
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Names the media type for error messages; only 1, 2 and 4 are accepted, anything else throws
     * IllegalArgumentException.
     */
    private String getMediaTypeName(int type)
    {
        String text = "";

        switch (type)
        {
            case 1:
                text = getString(R.string.ringtone);
                break;
            case 2:
                text = getString(R.string.notification_sound);
                break;
            case 4:
                text = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return text;
    }

    /**
     * Attaches an adapter on the first call and otherwise switches the existing one to the current
     * playlist, then scrolls to the row saved by savePlaylistState. If needsPlaylistRefresh is set
     * and the service is connected, track 0 starts when the service is stopped or paused on
     * another list; the flag is then cleared.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                // Initialize playlist and listview
                int themedRowLayout = R.layout.audio_list_row_audio176973;
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, themedRowLayout));
            }
            else
            {
                // Switch to the loaded playlist
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (needsPlaylistRefresh && playlist != null && audioService != null)
            {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
                {
                    playTrack(0);
                }
                needsPlaylistRefresh = false;
            }
        }
    }

    /**
     * Moves the service onto targetPlaylist while keeping the current track. If the service has a
     * playlist that neither equals the activity's playlist field (which the receivers set to the
     * target just before calling) nor is the same playlist as the target, the service is left
     * untouched. Otherwise the target inherits the current index and player state before being
     * set.
     */
    private void updateServicePlaylist(Playlist targetPlaylist)
    {
        if (audioService != null && targetPlaylist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                Playlist.prepare();
                // Pick up the current playing track status into new playlist so it doesn't highlight the old one
                if (!currentPlaylist.isEqualTo(playlist))
                {
                    if (!currentPlaylist.isSamePlaylist(targetPlaylist))
                    {
                        return;
                    }

                    // Use a value from the new playlist that represents the same item as the old playlist
                    int savedIndex = currentPlaylist.getCurrentIndex();
                    if (savedIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(savedIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentServiceAudioItem = audioService.getCurrentItem();
                        if (currentServiceAudioItem != null)
                        {
                            // Find it by item, then by URL
                            savedIndex = targetPlaylist.indexOf(currentServiceAudioItem);
                            if (savedIndex == -1)
                            {
                                savedIndex = targetPlaylist.indexOfUri(currentServiceAudioItem.uri);
                            }
                        }
                        else
                        {
                            savedIndex = -1;
                        }
                    }
                    // An index not found or out of range leaves the target's own index unchanged.
                    if (targetPlaylist.isValidIndex(savedIndex))
                    {
                        targetPlaylist.setCurrentIndex(savedIndex);
                    }
                }
                // Carry over the service's playing state
                targetPlaylist.playerState = audioService.getState();
            }
            // Set the new playlist
            audioService.setPlaylist(targetPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Starts a full expand: a track-less playlist with the id, modes and owner used in onCreate is
     * registered with the manager first, then the service gets the four resource array ids, the
     * JSON file name and a request to save afterwards. The spinner stays up until
     * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev627090.app651573.Audio176973.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio176973_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio176973/playlist_651573_627090_176973";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playlistMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        // Use the activity as the unique ID
        builder.ownerClassName = this.getClass().getName();

        Audio176973_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILES_RES_ID", R.array.Audio176973_track_files);
        intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio176973_track_titles);
        intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio176973_track_descriptions);
        intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio176973_track_types);
        intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", "Audio176973_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Show progress
        showRefreshProgress();
    }

    /**
     * Registers the current playlist with the manager before starting the save, since the SAVE
     * intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev627090.app651573.Audio176973.PlaylistManager.action.SAVE", null, this, Audio176973_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", "Audio176973_playlist.json");
        Audio176973_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Completes a track info request: clears the task and pending item at once, then on the main
     * thread removes the progress dialog, fills the trackInfo fields and shows dialog 2. Non-empty
     * stream info adds the song title plus status, listener, peak, max and bitrate lines; empty
     * info shows only title and description. Package-visible, so other classes in the package can
     * call it.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String lineSeparator = System.getProperty("line.separator");

                    if (info != null && info != TrackInfo2.empty())
                    {
                        if (info.getSongTitle().length() > 0)
                        {
                            // E.g. item "Radio" with song "Tune" gives "Radio", a blank line, then
                            // "Tune".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // A streamStatus of 0 reads as offline, any other value as online.
                        trackInfoShoutcast = (info.streamStatus != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners);
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }
}
