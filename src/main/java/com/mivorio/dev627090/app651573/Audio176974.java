/*
 * Runs an audio playlist screen. The Playlist is built from resource arrays or loaded and expanded
 * by Audio176974_PlaylistManager through broadcasts, listed in a RecyclerView, and played by
 * handing it and a track index to a bound AudioService. Service broadcasts move the title, seek
 * bar, play/pause buttons and blinking time only while the service plays this same playlist. A
 * row's track-info entry stores the item and shows dialog 3, whose preparation starts a metadata
 * task, and the result fills the trackInfo fields that dialog 2 renders. Bindings and receivers
 * are made in onStart and released in onStop.
 */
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
 * Acts as the click listener for the transport and mode buttons. Through AudioListAdapter it also
 * receives row taps and builds each row's context menu, whose chosen entries onContextItemSelected
 * then carries out.
 */
public class Audio176974 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.TrackContextMenuListener {

    private static boolean showHints = true;
    /**
     * Cache file name queued with AudioCacheService each time the cache connection comes up, just
     * before a CacheSyncTask is started.
     */
    private static final String AUDIO_CACHE_FILENAME = "Audio176974_cache.dat";
    /**
     * Playlist file that Audio176974_PlaylistManager loads, expands into and saves; the same name
     * goes into every LOAD, EXPAND and SAVE intent.
     */
    private static final String PLAYLIST_FILENAME = "Audio176974_playlist.json";

    /**
     * Managed dialog ids: 2 is the track-info dialog filled in onPrepareDialog, and 3 is the
     * progress dialog whose preparation starts the metadata fetch. removeDialog(3) discards that
     * dialog, so a later showDialog(3) builds a new one and prepares it again.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_GETTING_DIALOG = 3;

    private static MivorioActivity.ParentChecker parentChecker;

    /**
     * Stays -1 until onCreate fills it from AppColors.getThemeId; it picks the app name used in
     * the fallback share text.
     */
    int themeIndex = -1;

    static {
        parentChecker = new MivorioActivity.ParentChecker();
    }

    /**
     * The list this screen shows. It is null until onCreate builds it or PlaylistManagerReceiver
     * delivers it, so most callers check it. onServiceConnected may swap in the service's own
     * instance when both are the same playlist, and changes to the list then reach the service as
     * well.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it keeps its reference after a
     * disconnect; serviceBound tells whether the binding is still connected.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Taken from bindService's return in onStart, so true means a bind was requested even before
     * onServiceConnected runs; onStop unbinds only while it is true.
     */
    private boolean cacheServiceBound;
    private AudioCacheStore playlistLoader;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * When true, the next onServiceConnected or refreshList call starts track 0 and then clears
     * the flag; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can save it and the Stopped handling can compare it with the no_track
     * string.
     */
    private String statusText;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills its children and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 should show fetched info. It is set right before
     * showDialog(TRACK_INFO_DIALOG) and cleared by the dialog's OK button or by cancelling it;
     * onPrepareDialog fills the views only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog: saved in onSaveInstanceState, zeroed for each new result
     * and reapplied after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Texts rendered by dialog 2. A null or empty artist, album, year, shoutcast or description
     * hides that section, and an empty title shows the track_has_no_title string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It must be set before
     * showDialog(TRACK_INFO_GETTING_DIALOG), because onPrepareDialog reads it to choose and start
     * the task. It is cleared when a result arrives, on cancel and in onDestroy, and is saved as a
     * Parcelable across recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, kept so the progress dialog's cancel and onDestroy can cancel it;
     * resetTrackInfoViews drops it once a result is delivered.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream url by isNewTrackInfo; a match skips a new fetch and shows the item
     * with an empty result. volatile makes a write on one thread visible to reads on another. It
     * is saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * Ringtone request kept across permission prompts: 1 is ringtone, 2 notification and 3 alarm,
     * the same numbers as the context-menu groups and permission request codes, and -1 means
     * nothing is pending. The index is the playlist position to use once access is granted.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * serviceBinding stops onStart from binding twice while a bind is in flight. onStop resets
     * both flags together, but only when serviceBound is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Tint colors for the controls. applyColors replaces them; onCreate calls it at its end and
     * onToolbarSwatchReady calls it again. The inactive tint goes to the shuffle and repeat
     * indicators when they are off.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Whether the resource tracks need expansion. When true, the playlist goes through
     * Audio176974_PlaylistManager, the refresh menu item is kept, onStop saves the file, and
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private boolean retainingConfiguration;

    private PlayerType playerType = PlayerType.STREAM;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Progress requested while refreshMenuItem did not exist yet. onCreateOptionsMenu applies it
     * once the item is found, and it is saved as StartProgressWhenActionReady.
     */
    private boolean progressActive;
    /**
     * One Toast reused by showToast, so each message replaces the text of the same toast.
     */
    private Toast toast = null;

    /**
     * Gate the ringtone, notification, alarm and share context entries and the share option;
     * nothing here changes them from true.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareOption = true;

    /**
     * Created along with the activity, so runnables posted to it run on the looper of the thread
     * that constructed the activity; track-info results and fallback tasks are posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Visibility that the blink runnable applies to the current-time label on its next tick; the
     * runnable flips it each time.
     */
    private boolean blinkVisible = false;
    private int lastRotation = -1;
    /**
     * Started on each cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Unwraps the service from the binder's serviceRef. audioService must be set before
            // updateSeekBar and the playlist matching below can use it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateSeekBar();
            // A service that is already paused makes the current time blink right away, the same
            // as a Paused broadcast would.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Try to match up the service's playlist with ours.
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();

                if (newPlaylist == null || newPlaylist.size() == 0) {
                    // The service has no playlist yet, so give it ours.
                    audioService.setPlaylist(playlist);
                    // Retries are reset and auto-resume is turned off, as in playTrack when the
                    // service is given a playlist.
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    // When it is the same playlist, the service's list wins: keeping its instance
                    // preserves its current index and state, and the adapter is repointed so rows
                    // show that state. A different playlist is left alone, so the service keeps
                    // playing its own list.
                    boolean dovetailPlaylists = playlist.isSamePlaylist(newPlaylist);
                    if (dovetailPlaylists) {
                        playlist = newPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                }

                // A pending refresh starts track 0 now that the service exists, then is cleared so
                // it fires only once.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The indicators follow the stored preferences, not the service's playlist.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The cache file is queued before the sync task starts. The task gets this activity so
            // it can read the playlist, audioService and audioCacheService from its background
            // thread.
            audioCacheService.queueFile(AUDIO_CACHE_FILENAME);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio176974.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // playlistLoader is dropped with the flag; a running cacheSyncTask continues until
            // onStop cancels it.
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Each tick shows the label when blinkVisible is set and hides it otherwise, then flips the
     * flag, so the label alternates. stopBlinking stops the timer and forces the label visible.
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
     * Polls the service once a second while it plays, setting the seek bar and time label. It
     * reposts itself only while isPlaying is true, so the loop ends when playback stops, and
     * updateSeekBar restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int msecs = audioService.getCurrentPosition();
                // A position of -1 shows 0:00 as the time, and the bar receives -1, which
                // ProgressBar clamps to 0.
                if (msecs != -1) {
                    seekBar.setProgress(msecs);
                    setCurrentTime(TimeFormatter.format(msecs));
                } else {
                    seekBar.setProgress(msecs);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for one item and wraps it in the listening_to string. With a title,
     * the non-empty album, artist and year follow in parentheses in that order, separated by
     * commas: title "Song", album "", artist "Band" and year "1999" give "Song (Band, 1999)". A
     * shareable uri is appended after a space. Without a title the uri alone is used, and a null
     * item formats listening_to with an empty string.
     */
    @NonNull
    private String getNowPlayingText(@Nullable AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                nowPlaying = trackTitle;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = nowPlaying + " (";
                    if (hasAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (hasArtist) {
                            nowPlaying = nowPlaying + ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying = nowPlaying + year;
                    }

                    nowPlaying = nowPlaying + ")";
                }

                if (audioItem.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        String listeningTo = getString(R.string.listening_to, nowPlaying);
        return listeningTo;
    }

    /**
     * Runs the storage step of setting a sound. Without WRITE_EXTERNAL_STORAGE it either explains
     * first or asks directly, using the ringtone type (1 to 3) as the request code so
     * onRequestPermissionsResult can finish with pendingTrackIndex. With the permission already
     * granted it sets the sound now and clears the pending values.
     */
    private void requestStorageAccess(int ringtoneType, int itemPosition) {
        // Stored first so the type and index survive the permission prompt and the rationale
        // dialog.
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = itemPosition;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then re-try the permission request.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int result) {
                        switch (result) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio176974.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel, or any other button, abandons the request and clears the
                            // pending values.
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Maps the menu group number to the RingtoneManager type. Any other number sets
            // nothing, but the pending values are still cleared.
            switch (ringtoneType) {
                case 1: {
                    setRingtone(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setRingtone(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setRingtone(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio176974_PlaylistManager to load the saved playlist file, passing the age limit in
     * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver, and PLAYLIST_NOT_LOADED triggers expandPlaylist.
     */
    private void loadPlaylistFile(long ageLimitMillis) {
        Intent intent = new Intent("com.mivorio.dev627090.app651573.Audio176974.PlaylistManager.action.LOAD", null,
                this, Audio176974_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimitMillis);
        startService(intent);
    }

    /**
     * Fills the trackInfo fields from a stream result without touching any view; dialog 2 renders
     * them in onPrepareDialog. Artist, album and year are always blanked, and the description
     * always comes from the item.
     */
    private void showTrackInfo(@NonNull AudioItem audioItem, @Nullable TrackInfo2 artworkResult) {
        // The shared empty result is matched by reference, so it is treated like null: only the
        // item title is shown, with no stream text.
        if (artworkResult == null || artworkResult == TrackInfo2.empty()) {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        } else {
            // line.separator supplies the platform line break used between all the lines built
            // below.
            String newLine = System.getProperty("line.separator");
            String songTitle = artworkResult.getSongTitle();
            if (songTitle.length() > 0) {
                // Title "Radio" with song "Tune" becomes Radio, two line separators, then Tune; an
                // empty song title leaves the item title unchanged.
                trackInfoTitle = audioItem.title + newLine + newLine + artworkResult.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }

            // The stream text has one line each for status (any non-zero streamStatus counts as
            // online), current and unique listeners, peak listeners and max listeners, then the
            // bitrate with no trailing separator.
            String status = artworkResult.streamStatus != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline);
            trackInfoShoutcast = status + newLine;
            trackInfoShoutcast = trackInfoShoutcast +
                    getString(R.string.metadata_current_listeners, artworkResult.currentListeners, artworkResult.uniqueListeners) + newLine;
            trackInfoShoutcast = trackInfoShoutcast +
                    getString(R.string.metadata_peak_listeners, artworkResult.peakListeners) + newLine;
            trackInfoShoutcast = trackInfoShoutcast +
                    getString(R.string.metadata_max_listeners, artworkResult.maxListeners) + newLine;
            trackInfoShoutcast = trackInfoShoutcast +
                    getString(R.string.metadata_bitrate, artworkResult.bitrate);
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Delivers a stream result. The task and pending item are cleared at once on the calling
     * thread, and the rest is posted to the handler so dialogs and fields change on its looper.
     * showingTrackInfo is set before showDialog because onPrepareDialog fills the views only when
     * it is true.
     */
    static void showTrackInfo(@NonNull final Audio176974 activity, @NonNull final AudioItem item, @Nullable final TrackInfo2 result) {
        resetTrackInfoViews(activity);

        if (activity.handler != null) {
            activity.handler.post(new Runnable() {
                @Override
                public final void run() {
                    activity.removeDialog(TRACK_INFO_GETTING_DIALOG);
                    activity.showTrackInfo(item, result);
                    refreshTrackInfoText(activity);
                    activity.showingTrackInfo = true;
                    activity.showDialog(TRACK_INFO_DIALOG);
                    activity.isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle on keeps whatever drawable the button has and only applies the accent tint;
     * sequential and any other mode restore the shuffle icon with the inactive tint. A missing
     * button makes this do nothing.
     */
    private void updateShuffleIndicator(@NonNull Playlist.PlaylistMode playlistMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (playlistMode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setShuffleMode(@NonNull Playlist.PlaylistMode shuffleMode, @Nullable String message) {
        // Tell both playlists which shuffle mode we want them in. Going into shuffle mode
        // starts a fresh permutation of the list.

        if (playlist != null) {
            playlist.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's list gets the same mode. It is reshuffled only when its order differs from
        // ours or we have no list, so a list already in our order is not shuffled a second time.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                // Only shuffle service list if it's different from current.
                boolean different = playlist == null || !servicePlaylist.hasSameOrder(playlist);
                if (different) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Write the change out to preferences.
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev627090.app651573.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // getPlaylistMode reads this key back, so the indicator, the menu check and later
                // playlists all follow it; commit writes it synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // If requested, tell user what we did.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the repeat icon in the inactive tint. ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the repeat icon, both in the accent tint.
     */
    private void updateRepeatIndicator(@NonNull Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case OFF: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service, to our playlist and to the indicator, then stores
     * REPEAT_MODE for getRepeatMode. A toast appears only for a non-empty message, so menu choices
     * that pass null stay silent.
     */
    private void setRepeatMode(@NonNull Playlist.RepeatMode repeatMode, @Nullable String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Write the change out to preferences.
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev627090.app651573.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            // If requested, tell user what we did.
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument, BUTTON_POSITIVE
     * or BUTTON_NEGATIVE. A cancel, such as from the back key, goes to the cancel listener
     * instead.
     */
    private void showConfirmDialog(String text, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only while active is true and the service plays this playlist;
     * otherwise the play button shows. Both buttons are looked up lazily and cached.
     */
    private void updatePlayControls(boolean active) {
        boolean playing = active && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the url is non-null and differs from the last fetched track-info HTML. A
     * null url always counts as not new.
     */
    private boolean isNewTrackInfo(String url) {
        boolean isNew = false;
        if (url != null) {
            isNew = !url.equals(lastBadHtml);
        }

        return isNew;
    }

    /**
     * Second permission step for setting a sound. On OK it opens the system write-settings screen
     * for this package with request code 50, and onActivityResult resumes with
     * requestStorageAccess once canWriteSettings is true; cancelling clears the pending request.
     */
    private void requestWriteSettings(int ringtoneType, int itemPosition) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = itemPosition;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dlg, int result) {
                switch (result) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev627090.app651573"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dlg) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Null or empty text shows nothing. The toast is created once with empty text and then reused.
     */
    private void showToast(@NonNull String text) {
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

    /**
     * Derives the accent and inactive tints and applies them to whichever controls exist. If the
     * toolbar theme attribute does not resolve, the accent keeps its previous value.
     */
    private void applyColors(int accent) {
        // -1 means: take the accent color from the toolbar theme.
        if (accent == 0xffffffff) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            accentColor = accent;
        }

        // Init inactive color
        inactiveColor = accentColor;
        // The inactive tint starts as the accent and becomes the toolbar theme's secondary text
        // color, computed from the accent, when the theme resolves. The shuffle and repeat
        // indicators receive the inactive tint here.
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Checks run in order, each ending with a long toast on failure: external storage is mounted,
     * a playlist exists, the index gives an item, the item is not a live stream, and telephony
     * exists when the type is the ringtone. Once all pass, the item, the playlist folder and the
     * type are handed to SetRingtoneService.
     */
    private void setRingtone(int itemPosition, int ringtoneType) {
        // Make sure external storage is available.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        if (playlist == null) {
            String message = getString(R.string.error_no_playlist);
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(itemPosition)) {
            audioItem = playlist.getItem(itemPosition);
        }

        if (audioItem == null) {
            String message = getString(R.string.error_could_not_get_selected_item);
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        // Live streams can't be used as ringtones.
        if (audioItem.type.isLiveStream()) {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        // Ringtones can't be set on devices without telephony.
        if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        // Hand the work off to a background service.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev627090.app651573.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev627090.app651573.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev627090.app651573.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Makes a track current and starts it. The index goes to our playlist and the item is taken
     * from the adapter; only when both the item and the service exist is the playlist handed over
     * and a play intent with TRACK_INDEX started. Without a service nothing plays, although the
     * playlist index has already moved.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(trackIndex) : null;

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            // The intent is built from the connected service's own class and its play action.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev627090.app651573.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar fetch and show the
            // service's now-playing text, since it sets the title only when this view is null.
            trackTitleView = null;
            // Binds again when the binding was lost; when already bound, the seek bar is refreshed
            // at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Used only to build toast text. Any type other than the three RingtoneManager ones throws
     * IllegalArgumentException.
     */
    @NonNull
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }

            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    /**
     * Requests a full rebuild of the playlist. A Playlist without tracks, carrying the id, the
     * current modes and the owner class, is parked in Audio176974_PlaylistManager. An EXPAND
     * intent then passes the four resource arrays and asks for a save afterwards. A
     * PLAYLIST_EXPANDED broadcast, or an ERROR with status ERROR_EXPANDING, hides the progress
     * shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev627090.app651573.Audio176974.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio176974_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id as the playlist that onCreate builds directly from resources.
        builder.id = "Audio176974/playlist_651573_627090_176974";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio176974_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILES_RES_ID", R.array.Audio176974_track_files);
        intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio176974_track_titles);
        intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio176974_track_descriptions);
        intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio176974_track_types);
        intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgressAction();
    }

    /**
     * statusText is recorded even when the view is missing, so saved state and the Stopped check
     * see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Hands a freshly loaded list to the service while keeping its place. Both callers have
     * already stored newPlaylist in playlist, so the isEqualTo test compares the service's list
     * with the new one. If the service plays a different playlist it returns early, and the
     * service keeps its own list. A null service list skips straight to setPlaylist.
     */
    private void updateTracksFromPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Carry the service's current track over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service index is trusted only when it points at the item the service
                    // reports as current. Otherwise the item is searched for in the new list,
                    // first as an item and then by uri. Example: index 4 holds X but the service
                    // plays Y, which is at 2 in the new list, so the new list gets index 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // A -1 from a failed search leaves the new list's index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's current playback state before the service
                // receives it.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up, since the label must be made visible
     * again after the timer stops.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Negative indexes are ignored; any other index is played through playTrack.
     */
    @Override
    public final void onItemClick(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }

        playTrack(itemIndex);
    }

    /**
     * Each entry encodes its action in the group id and the track in the item id, and
     * onContextItemSelected decodes both. The track-info entry needs a non-null item, the download
     * entries a downloadable item, and the stream entry a non-asset item. An invalid index builds
     * no menu at all.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int itemIndex) {
        if (playlist == null || !playlist.isValidIndex(itemIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(itemIndex);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (showRingtoneMenu && isTelephonyAvailable()) {
            contextMenu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (showNotificationMenu) {
            contextMenu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (showAlarmMenu) {
            contextMenu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (showShareMenu) {
            contextMenu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }

        // Cache and playback entries, handled in onContextItemSelected.
        if (item != null && item.isDownloadable()) {
            contextMenu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
            contextMenu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
            contextMenu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
            contextMenu.add(19, itemIndex, 0, R.string.audio_context_menu_delete_download);
        }

        contextMenu.add(14, itemIndex, 0, R.string.audio_context_menu_play);
        if (item != null && !item.isAsset()) {
            contextMenu.add(15, itemIndex, 0, R.string.audio_context_menu_stream);
        }

        contextMenu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
        contextMenu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
        contextMenu.add(18, itemIndex, 0, R.string.audio_context_menu_reset_position);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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

    /**
     * If no request is pending after write access is granted, nothing more happens; a refusal
     * drops the pending values. Every result still goes to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Back from the write settings screen; retry if the permission is now granted.
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStorageAccess(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport and mode buttons. Play hands our playlist to the service and starts its current
     * index, or 0 with no playlist; pause and stop only send their action. Prev and next go
     * through the service only when it plays this playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev627090.app651573.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev627090.app651573.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    // When the service is not on this list, the index moves only in our own
                    // playlist and the rows refresh; nothing is started.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the stored mode. Repeat
            // cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast.
            if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Decodes a row entry built in onCreateTrackContextMenu: the item id is the track index and
     * the group id is the action. Any handled group returns true, even when a null playlist or
     * item made it do nothing; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();
        // An item id of -1 cannot be a track index, so the superclass handles it.
        if (trackIndex == 0xffffffff) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case 1: {
                if (showRingtoneMenu) {
                    // Setting a sound first needs write-settings access, which is always true
                    // below API 23, and then storage access. Both steps keep the type and index in
                    // the pending fields.
                    if (canWriteSettings()) {
                        requestStorageAccess(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                break;
            }

            case 2: {
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        requestStorageAccess(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                break;
            }

            case 3: {
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        requestStorageAccess(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                break;
            }

            case 4: {
                if (showShareMenu) {
                    // The share text comes from getNowPlayingText, and an empty result shares the
                    // app name instead. A missing playlist or item shows an error toast and starts
                    // nothing.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            String nowPlaying = getNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppColors.getAppName(this, themeIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            String message = getString(R.string.error_could_not_get_selected_item);
                            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        String message = getString(R.string.error_no_playlist);
                        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Stored before showDialog because onPrepareDialog reads it to start the
                        // fetch.
                        pendingTrackInfoItem = audioItem;
                        showDialog(TRACK_INFO_GETTING_DIALOG);
                    }
                }
                break;
            }

            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Groups 11 and 12 differ only in autoplay. With the cache service bound
                        // the call is direct; otherwise a DOWNLOAD intent carrying the uri and the
                        // autoplay flag starts the service. Live streams and items that are not
                        // downloadable are skipped.
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev627090.app651573.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app651573.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev627090.app651573.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }

            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev627090.app651573.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app651573.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev627090.app651573.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }

            case 13: {
                if (playlist != null) {
                    // Cancelling a download works only through the bound cache service; when
                    // unbound, nothing happens.
                    AudioCacheService service = audioCacheService;
                    if (service != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            service.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }

            // The play and stream entries both call playTrack with the same index.
            case 14: {
                playTrack(trackIndex);
                break;
            }

            case 15: {
                playTrack(trackIndex);
                break;
            }

            case 16: {
                // Pause and stop act only on the track the service is currently playing from this
                // playlist; any other row does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case 18: {
                if (audioService != null && playlist != null) {
                    boolean itemChanged;

                    // The current track of this playlist is also rewound in the service. Any other
                    // row only has its saved cache progress zeroed, which needs the cache service.
                    // The rows refresh when either of these happened.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        itemChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        itemChanged = true;
                    } else {
                        itemChanged = false;
                    }

                    if (itemChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Delete goes straight to the bound cache service, or through a DELETE
                        // intent when the service is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteAudio(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev627090.app651573.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev627090.app651573.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(menuItem);
            }
        }

        return true;
    }

    /**
     * Builds the screen, restores saved state, then gets the playlist one of three ways. It waits
     * for a PlaylistManager broadcast if the manager is busy, asks it to load the saved file when
     * the tracks are expandable, or builds the list from resource arrays at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean restoreTrackInfo = false;

        setToolbarTitle(R.string.Audio176974_activity_title);

        // The controls layout is inflated into the stub before any of its buttons are looked up
        // below.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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

        // Used without a null check, so the layout must contain the recycler view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppColors.getThemeId(this);
        }

        // These keys mirror onSaveInstanceState. A restored open dialog or pending item sets
        // restoreTrackInfo, which later gives the playlist load an age limit of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoreTrackInfo = showingTrackInfo || pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restored status text is put back into the title view right away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        if (Audio176974_PlaylistManager.isLoading(this)) {
            // The playlist manager is still busy; its broadcast will deliver the playlist.
            if (savedInstanceState == null) {
                // Only a fresh start recomputes expandability here; a recreated activity keeps the
                // saved flag.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio176974_track_types, R.array.Audio176974_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already in progress shows the refresh progress, or queues it until the
            // menu exists.
            if (Audio176974_PlaylistManager.isExpanding(this)) {
                showProgressAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio176974_track_types, R.array.Audio176974_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // An open or pending track-info dialog gives a limit of 0; otherwise the limit is
                // 86400000 ms, which is 24 hours.
                long ageLimit = showingTrackInfo || restoreTrackInfo ? 0 : 86400000;
                loadPlaylistFile(ageLimit);
            } else {
                // Build the playlist directly from the resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio176974/playlist_651573_627090_176974";

                builder = builder.addTracks(this, R.array.Audio176974_track_files, R.array.Audio176974_track_titles, R.array.Audio176974_track_descriptions, R.array.Audio176974_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.playlistMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                // refreshList creates the adapter for the new list.
                refreshList();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Setup current rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the accent from the toolbar theme; onToolbarSwatchReady may recolor the
        // controls later.
        applyColors(0xffffffff);
    }

    /**
     * Dialogs 2 and 3 are built here once and reused until removeDialog. Their content is set in
     * onPrepareDialog, which runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView);
                // OK and cancel both clear showingTrackInfo, so the dialog is not treated as open
                // when state is saved or prepared again.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int listIndex) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;
            }

            case TRACK_INFO_GETTING_DIALOG: {
                dialog = new ProgressDialog(this);
                String text = getString(R.string.getting_track_info);
                ((ProgressDialog) dialog).setMessage(text);
                ((ProgressDialog) dialog).setIndeterminate(true);
                // Cancelling stops the task and drops the pending item, and removeDialog discards
                // the progress dialog so the next request gets a new one. Without a task, the
                // cancel only dismisses the dialog.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_GETTING_DIALOG);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * When enabled, share is forced into the action bar with its icon. The refresh item stays only
     * when needRefreshAction is set, and a progress request made before the menu existed is
     * applied now through showProgressAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareOption) {
            MenuItem item = menu.findItem(R.id.share);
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showProgressAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running fetch and drops the pending item and the service reference; the bindings
     * were already released in onStop.
     */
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
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // handled stays false for the shuffle entries and for repeat entries without a playlist,
        // so the superclass also receives those.
        boolean handled = false;

        switch (menuItem.getItemId()) {
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            // This entry always shows the no_current_track toast.
            case R.id.goto_current_track: {
                String message = getString(R.string.no_current_track);
                Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                toast.show();

                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            }

            // The share text prefers the service's now-playing text, skipped when it equals
            // no_track, plus a shareable uri; this branch applies whenever the service has a
            // track. Otherwise the current item of our playlist goes through getNowPlayingText. If
            // nothing is found, the app name is shared.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null) {
                    AudioItem audioItem = null;
                    // -1 means our playlist has no current item, so the text stays empty and the
                    // app-name fallback applies.
                    if (playlist.getCurrentIndex() != -1) {
                        audioItem = playlist.getCurrentItem();
                        nowPlaying = getNowPlayingText(audioItem);
                    }
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppColors.getAppName(this, themeIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            }

            // The list position and player state are saved before the rebuild starts.
            case R.id.refresh: {
                savePreferences();
                expandPlaylist();
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position, player state and current index are stored on every pause.
        savePreferences();

        retainingConfiguration = false;
    }

    /**
     * For dialog 2, each optional section shows its heading, divider and text only when its string
     * is non-empty; otherwise all three are GONE. Nothing is filled while showingTrackInfo is
     * false.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                // Title
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll waits for a post so it applies after the description text
                            // is laid out; it is restored only when a description exists.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_GETTING_DIALOG) {
            // Chooses the fetch for the pending item. A live stream uses StreamInfoTask unless its
            // url matches lastBadHtml; assets read metadata from the asset file; other items run
            // MetadataTask on the uri. Without a pending item, the error task is posted.
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfo(item.uri)) {
                        pendingTrackInfoItem = item;
                        Audio176974ArtworkListener listener = new Audio176974ArtworkListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // The stream info for this url is not fetched again. The empty result
                        // shows the item's title without stream details.
                        showTrackInfo(this, item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    Audio176974TrackInfoListener listener = new Audio176974TrackInfoListener(this, item);
                    // Both task kinds get the same TrackInfoListener for this item.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
                            // folder opens "a.mp3" as it is.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio176974ItemInfoTask(this, item));
                            }
                        }
                    } else {
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Audio176974ErrorTask(this));
                }
            }
        }
    }

    /**
     * Checks the radio entries that match the stored modes. Any mode other than SEQUENTIAL counts
     * as shuffle on, and an unknown repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                boolean shuffle = getPlaylistMode() != Playlist.PlaylistMode.SEQUENTIAL;
                MenuItem checkItem = subMenu.findItem(shuffle ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }

                    default: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }

                MenuItem checkItem = subMenu.findItem(id);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types from requestStorageAccess, and the track comes
     * from pendingTrackIndex. A denied or cancelled request sets nothing. The pending values are
     * cleared after every result, including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return. An EXPANDED status starts a new
     * expansion, and a SAVED one reloads the file with a 24-hour limit (1000*60*60*24 ms); any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio176974_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long ageLimitMillis = 1000 * 60 * 60 * 24;
                loadPlaylistFile(ageLimitMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match those read in onCreate. The scroll offset is captured only while dialog
     * 2 is showing; otherwise no offset is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);

        if (pendingTrackInfoItem != null) {
            outBundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outBundle.putString("LastBad7Html", lastBadHtml);
        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", trackInfoArtist);
        outBundle.putString("TrackInfoYear", trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", trackInfoDescription);

        outBundle.putBoolean("StartProgressWhenActionReady", progressActive);
        outBundle.putBoolean("NeedRefreshAction", needRefreshAction);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outBundle.putString("StatusText", statusText);
    }

    /**
     * Binds and registers on each start. The audio service is bound with the START action only
     * when it is neither bound nor binding, and the cache flag takes bindService's result. Each
     * receiver field is null after onStop, which keeps registration to one per start.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev627090.app651573.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev627090.app651573.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app651573.Audio176974.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev627090.app651573.Audio176974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev627090.app651573.Audio176974.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev627090.app651573.Audio176974.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev627090.app651573.Audio176974.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // When no service has connected yet, this disables the seek bar until onServiceConnected
        // calls updateSeekBar again.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds, unregisters every receiver, and clears cached views so they are looked up again on
     * the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio176974_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        trackTitleView = null;
        seekBar = null;

        this.hideProgressAction();
    }

    /**
     * A background of -1 leaves the control bar color alone. The foreground always goes to
     * applyColors, where -1 means the toolbar theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != 0xffffffff) {
            toolbarColor = backgroundColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the adapter on first use and otherwise repoints it at the current playlist, then
     * scrolls to the row stored by savePreferences. A pending refresh starts track 0 when the
     * service is stopped, or paused on another playlist, and is cleared either way.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The adapter gets this activity as its click and context-menu listener, plus this
                // screen's row layout.
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio176974));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int position = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * Reads the stored preference first, with OFF as the default; valueOf throws
     * IllegalArgumentException if the stored name matches no constant. The playlist, then the
     * service, then OFF are used only when no preferences object was returned.
     */
    @NonNull
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev627090.app651573.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, but for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    @NonNull
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode playlistMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev627090.app651573.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            playlistMode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playlistMode;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Stores the first fully visible row, or 0 when there is none (NO_POSITION), plus the player
     * state and current index when a playlist exists; refreshList scrolls back to that row.
     * Nothing is saved before layoutManager exists.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service's list is the same
     * playlist as ours; broadcasts, prev/next and seeking depend on it.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            isPlaying = playlist.isSamePlaylist(serviceList);
        }

        return isPlaying;
    }

    /**
     * Below API 23 writing settings needs no runtime grant, so the result stays true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE turns it off.
     */
    private boolean isTelephonyAvailable() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }

        return result;
    }

    /**
     * Shows the progress action view when the refresh item exists; otherwise the request is
     * remembered in progressActive for onCreateOptionsMenu.
     */
    private void showProgressAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Clears the action view and any remembered progress request.
     */
    private void hideProgressAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressActive = false;
    }

    /**
     * The finished fetch is cleared, so a later save or cancel no longer treats it as running.
     */
    static void resetTrackInfoViews(Audio176974 activity) {
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
    }

    /**
     * The track-info views are filled in onPrepareDialog; a new dialog opens scrolled to the top.
     */
    static void refreshTrackInfoText(Audio176974 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void prepareTrackInfoDialog(Audio176974 activity) {
    }

    /**
     * Looks up the seek bar again on each call and enables it only while the service plays this
     * playlist. With a track loaded it sets the duration as max, the position and both time labels
     * (-1 shown as 0:00), sets the title only when the title view is not cached, and starts
     * progressUpdater if playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        String name = audioService.getNowPlayingText();
                        setTrackTitle(name);
                    }

                    int msecs = audioService.getCurrentPosition();
                    if (msecs != -1) {
                        seekBar.setProgress(msecs);
                        setCurrentTime(TimeFormatter.format(msecs));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Programmatic progress changes are ignored. A user drag seeks the service only
                // while it plays this playlist, and the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar sb, int msecs, boolean fromUser) {
                        if (!fromUser) {
                            return;
                        }

                        if (audioService == null) {
                            return;
                        }

                        // Seek within the current item.
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(msecs);
                        }

                        setCurrentTime(TimeFormatter.format(msecs));
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar sb) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar sb) {
                    }
                });

                updatePlayControls(audioService.isPlaying());
            } else {
                // The service isn't playing this playlist.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Parks the current playlist in Audio176974_PlaylistManager and asks it to save to
     * PLAYLIST_FILENAME; PlaylistManagerReceiver ignores the PLAYLIST_SAVED broadcast.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev627090.app651573.Audio176974.PlaylistManager.action.SAVE", null,
                this, Audio176974_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio176974_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to AudioService broadcasts only while the service plays this playlist; broadcasts for
     * any other list are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react to broadcasts while the service plays this playlist.
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev627090.app651573.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev627090.app651573.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev627090.app651573.extra.PLAYER_TYPE", 0);
                    // Preparing shows the new title, the pause button and a zeroed position.
                    // Playing restarts seek updates through updateSeekBar, and Paused shows play
                    // and makes the time blink. Stopped zeroes the bar and blanks the title unless
                    // it already reads no_track. The rows refresh after every state change.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                    switch (playbackState) {
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayControls(true);
                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;
                        }

                        case Playing: {
                            updateSeekBar();
                            updatePlayControls(true);
                            stopBlinking();
                            break;
                        }

                        case Paused: {
                            updatePlayControls(false);
                            startBlinking();
                            break;
                        }

                        case Stopped: {
                            resetSeekBar();
                            updatePlayControls(false);
                            stopBlinking();

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        }
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev627090.app651573.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position broadcasts move the bar and label only once the seek bar has been
                    // looked up, with 0 when the extra is absent.
                    if (seekBar != null) {
                        int msecs = intent.getIntExtra("com.mivorio.dev627090.app651573.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(msecs);
                        setCurrentTime(TimeFormatter.format(msecs));
                    }
                } else if ("com.mivorio.dev627090.app651573.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackName = intent.getStringExtra("com.mivorio.dev627090.app651573.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Real text is blanked while the service is stopped
                    // and the title does not already read no_track, matching the Stopped handling.
                    if (trackName == null || trackName.length() == 0) {
                        trackName = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                            trackName = "";
                        }
                    }

                    setTrackTitle(trackName);
                } else if ("com.mivorio.dev627090.app651573.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to update for a track change.
                } else if ("com.mivorio.dev627090.app651573.broadcast.ERROR".equals(action)) {
                    // The service's error text replaces the title; a broadcast without a message
                    // changes nothing.
                    String errorString = intent.getStringExtra("com.mivorio.dev627090.app651573.extra.ERROR_MESSAGE");
                    if (errorString != null) {
                        setTrackTitle(errorString);
                    }
                }
            }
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

    /**
     * Handles PlaylistManager results: LOADED and EXPANDED install the delivered list, NOT_LOADED
     * starts an expansion, SAVED is ignored, and ERROR only hides progress for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app651573.Audio176974.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: true when a service exists and has either
                // no playlist or the same playlist as ours. So no service gives false, a service
                // without a list gives true, and a service on another list gives false. True also
                // means audioService is non-null for setPlaylist below.
                boolean serviceSynchronized = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist currentPlaylist = Audio176974_PlaylistManager.getLoadedPlaylist();
                if (currentPlaylist != null) {
                    // The delivered list takes the stored modes and keeps the service's place
                    // through updateTracksFromPlaylist. It then fills the adapter and indicators
                    // and is saved back to the file.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    updateTracksFromPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylistFile();

                    if (serviceSynchronized) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();

                    // A paused service on this playlist makes the time blink again after the
                    // reload.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else {
                if ("com.mivorio.dev627090.app651573.Audio176974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else {
                    if ("com.mivorio.dev627090.app651573.Audio176974.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        // Same install as for LOADED, but without saving or a seek-bar update;
                        // progress is hidden even when no list was delivered.
                        boolean serviceSynchronized = !(audioService == null
                                || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.PlaylistMode playlistMode = getPlaylistMode();
                        Playlist currentPlaylist = Audio176974_PlaylistManager.getLoadedPlaylist();
                        if (currentPlaylist != null) {
                            playlist = currentPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.playlistMode = playlistMode;
                            updateTracksFromPlaylist(playlist);
                            refreshList();
                            updateShuffleIndicator(getPlaylistMode());
                            updateRepeatIndicator(getRepeatMode());

                            if (serviceSynchronized) {
                                audioService.setPlaylist(playlist);
                                audioService.retryCount = 0;
                            }
                        }

                        hideProgressAction();
                    } else {
                        if (!"com.mivorio.dev627090.app651573.Audio176974.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                            if ("com.mivorio.dev627090.app651573.Audio176974.PlaylistManager.broadcast.ERROR".equals(action)) {
                                String statusString = intent.getStringExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.STATUS");
                                if (statusString != null) {
                                    // valueOf throws IllegalArgumentException if the status string
                                    // names no PlaylistStatus.
                                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                                    switch (status) {
                                        case ERROR_EXPANDING: {
                                            hideProgressAction();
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
     * Reconciles cache entries with the activity's playlist on a background thread, reading the
     * activity's fields directly. Cancellation is checked before each item, so onStop's cancel
     * ends the walk early. It returns whether any entry changed, and onPostExecute, on the main
     * thread, refreshes the rows unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio176974 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean preserveFiles = CachePreferences.isCacheEnabled();
                boolean autoCacheNext = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Whether the service is playing this activity's playlist.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.empty() and
                    // playingThisPlaylist is false, so no entry keeps a PLAYING or STREAMING
                    // state.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < itemCount; ++itemIndex) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            String path = item.uri;
                            boolean isWatchedTrack = item.isSameAs(currentItem);

                            // Only tracks the cache service already knows pass through the checks
                            // below; the playback mirror further down applies to any item.
                            if (activity.audioCacheService.contains(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                if (cacheItem.downloaded) {
                                    // Drop the downloaded flag if the file is gone or shouldn't be kept.
                                    // A downloaded flag survives only when downloads are kept and
                                    // the cache file still exists.
                                    boolean fileExists =
                                            preserveFiles && activity.audioCacheService != null && path != null && path.length() > 0 && new File(activity.audioCacheService.getFilePath(path)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(path, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a QUEUED entry is requested again. A
                                // PLAYING or STREAMING entry that is not the service's current
                                // track in this playlist is set to STOPPED.
                                if (autoCacheNext && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Requeue the download of a queued track.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadAudio(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisPlaylist || !isWatchedTrack) {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Mirror the service's playback state on the current track.
                            if (playingThisPlaylist && isWatchedTrack) {
                                // Playing maps to STREAMING or PLAYING depending on isStreaming,
                                // and paused maps to PAUSED. Any other service state leaves the
                                // entry as the checks above set it.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are checked.
                    int itemCount = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < itemCount; ++itemIndex) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.audioCacheService.contains(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                if (cacheItem.downloaded) {
                                    boolean fileExists =
                                            preserveFiles && activity.audioCacheService != null && path != null && path.length() > 0 && new File(activity.audioCacheService.getFilePath(path)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(path, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // A cancelled task skips the refresh even when entries changed.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
