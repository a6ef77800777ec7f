/*
 * Shows a playlist built from the Audio176981 track arrays and plays it through a bound
 * AudioService, with a music bar for position, title, play and pause, shuffle and repeat. onStart
 * binds the audio and cache services and registers three receivers, and onStop undoes all of it;
 * the receivers bring playback state, ringtone results and playlist manager results back to the
 * screen. An expandable playlist is loaded or expanded by Audio176981_PlaylistManager through
 * startService and comes back through its static current playlist and a broadcast; a plain
 * playlist is built in onCreate. Track details are fetched by tasks started when the progress
 * dialog is prepared, and the track info dialog shows the trackInfo fields. Shuffle and repeat
 * modes persist in shared preferences, and setting a ringtone asks for the write-settings grant
 * and then the storage grant.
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
 * Acts as its own listener for the control buttons and for row clicks and row context menus of
 * AudioListAdapter, so each handler below reads the shared playlist and service fields directly.
 */
public class Audio176981
    extends MivorioActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.TrackContextMenuListener
{
    private static boolean showControlsHint = true;
    /**
     * One checker is shared by every instance of this activity; only isParentReachable uses it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can store it and the Stopped handling can compare it with the no_track
     * string.
     */
    private String statusText;
    /**
     * The list shown in the recycler view. It is null until onCreate builds it or the playlist
     * manager delivers one. In onServiceConnected it may be swapped for the service's own list
     * when both are of the same kind.
     */
    private Playlist playlist;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and reset only in onStop, so onStart skips binding while an
     * earlier bind is still in flight.
     */
    private boolean serviceBinding = false;
    /**
     * Taken from the binder's serviceRef on connection and cleared in onDestroy; every use checks
     * it for null first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Lets onStop unbind the cache connection only when it is bound, and lets onStart bind only
     * when it is not.
     */
    private boolean cacheServiceBound;
    private AudioCacheStore playlistLoader;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True when the track resources need the playlist manager to load or expand them. It chooses
     * between loadPlaylist and building the list in place, and it makes onStop save the list and
     * onRestart reload it.
     */
    private boolean playlistExpandable;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * A new task is created on every cache service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * When true, the next refreshPlaylistView or audio service connection that finds a playlist
     * starts track 0 and clears the flag.
     */
    private boolean playbackPending;

    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * updateSeekBar looks this up again each time it runs, and onStop clears it.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;

    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * -1 means not chosen yet. onCreate fills it from AppColors.getThemeId, and share text uses it
     * to get the app name when no track label can be built.
     */
    int fallbackTextResId = -1;
    /**
     * -1 means no request is pending. Otherwise it is 1, 2 or 3 for ringtone, notification or
     * alarm sound, and it is kept across the rationale dialog, the system settings screen and the
     * permission result.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index of the row the pending ringtone request is for, or -1. It is reset together
     * with pendingPermissionRequest on every outcome.
     */
    private int pendingItemId = -1;

    private int toolbarColor;
    /**
     * These defaults are used until applyThemeColors replaces both tints from the toolbar theme or
     * the swatch color. The active tint marks play controls and enabled modes; the inactive tint
     * marks disabled modes.
     */
    private int activeTint = 0xDFFFFFFF; // These are the default values
    private int inactiveTint = 0xDFFFFFFF;
    /**
     * Each flag gates both one context menu entry and its handler, so an entry switched off here
     * is also ignored if its group id arrives.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;

    private boolean showShareAction = true;
    /**
     * Remembers a request to show the refresh spinner made before the options menu existed.
     * onCreateOptionsMenu shows the spinner once refreshItem is found, and the flag survives
     * recreation through the saved state.
     */
    private boolean progressStartPending;
    private MenuItem refreshItem;
    /**
     * A single toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be on screen. The dialog's OK and cancel clear
     * it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    // Item whose track info is being fetched
    AudioItem pendingTrackItem;

    /**
     * These strings are filled by updateTrackInfo2 before the track info dialog opens and are read
     * back in onPrepareDialog, where a null or empty value hides that section. All of them are
     * saved in the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running fetch, if any. Cancelling the progress dialog or destroying the activity cancels
     * it with interruption and clears it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Vertical scroll of the description in the track info dialog, captured in onSaveInstanceState
     * and applied again in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Inflated once in onCreateDialog and kept so onPrepareDialog and onSaveInstanceState can
     * reach the dialog's child views.
     */
    private View trackInfoView;
    /**
     * Marked volatile so a write on one thread is visible to reads on other threads. It is stored
     * in and restored from the instance state.
     */
    volatile String lastHtml;

    /**
     * Flipped on each blink step, so alternate steps show and hide the current time.
     */
    private boolean indicatorVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each run applies indicatorVisible to currentTimeView and then flips it, so repeated runs by
     * BlinkController make the position text blink. start is called on Paused; stop is called on
     * Playing, Stopped and Preparing.
     */
    private BlinkController blinkHelper = new BlinkController(
        new Runnable()
        {
            @Override public void run()
            {

                // The view may not have been looked up yet; in that case the step does nothing and
                // indicatorVisible is not flipped.
                if (currentTimeView == null)
                    return;

                if (indicatorVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                // Toggle for the next blink
                indicatorVisible = !indicatorVisible;
            }
        });

    /**
     * Polls the service once a second while it plays. It copies the current position to the seek
     * bar and the time text, then reposts itself only if isPlaying is still true, so the chain
     * ends on its own when playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override public void run()
        {
            if (audioService == null)
                return;

            if (seekBar == null)
                return;

            int position = audioService.getCurrentPosition();

            // -1 means the service has no position; the time text then shows 0:00.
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

            // The callback is posted on the seek bar view. onStop clears the seekBar field, so a
            // run after that returns early at the null check.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };
    /**
     * Asks the playlist manager to rebuild the playlist from the four track arrays. It places an
     * empty playlist with the current shuffle and repeat modes in the manager's static slot, sends
     * the EXPAND request with the resource ids and shows the refresh spinner. The result comes
     * back to PlaylistManagerReceiver as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent msgIntent = new Intent("com.mivorio.dev627090.app651573.Audio176981.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio176981_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

        // Uses the same id as the playlist that onCreate builds for the non-expandable case.
        playlistBuilder.id = "Audio176981/playlist_651573_627090_176981";

        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.playlistMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();

        Playlist playlist = playlistBuilder.build();

        // Placed before startService, so the slot is filled by the time the request is sent.
        Audio176981_PlaylistManager.setCurrentPlaylist(playlist);

        msgIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILES_RES_ID", R.array.Audio176981_track_files);
        msgIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio176981_track_titles);
        msgIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio176981_track_descriptions);
        msgIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio176981_track_types);
        msgIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", "Audio176981_playlist.json");
        // Asks the manager to write the expanded list to the same json file that loadPlaylist and
        // savePlaylist use.
        msgIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(msgIntent);

        showRefreshProgress();
    }

    /**
     * Requests the saved json playlist with a maximum age in milliseconds. Callers pass 86400000
     * (24 hours) normally and 0 when track info is being restored. The answer arrives as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs)
    {
        Intent msgIntent = new Intent("com.mivorio.dev627090.app651573.Audio176981.PlaylistManager.action.LOAD", null, this, Audio176981_PlaylistManager.class);

        msgIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", "Audio176981_playlist.json");
        msgIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

        startService(msgIntent);
    }

    /**
     * Publishes the current playlist through the manager's static slot and then sends SAVE for the
     * shared json file. The slot must be set first because the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent msgIntent = new Intent("com.mivorio.dev627090.app651573.Audio176981.PlaylistManager.action.SAVE", null, this, Audio176981_PlaylistManager.class);

        msgIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", "Audio176981_playlist.json");

        Audio176981_PlaylistManager.setCurrentPlaylist(playlist);

        startService(msgIntent);
    }

    // Save main list position in prefs
    private void savePlaylistState()
    {
        if (layoutManager == null)
            return;

        // Reads the index of the first fully visible row; -1, returned when no row is fully
        // visible, is stored as 0.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (position == -1)
            position = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs == null)
            return;

        SharedPreferences.Editor ed = prefs.edit();

        if (ed == null)
            return;

        // refreshPlaylistView reads this back to scroll to the same row. The player state and
        // current track are written only when a playlist exists.
        ed.putInt("listIndex", position);

        if (playlist != null)
        {
            ed.putString("playerState", playlist.playerState.name());
            ed.putInt("currentTrack", playlist.getCurrentIndex());
        }

        // commit writes synchronously, so the values are stored before the method returns.
        ed.commit();
    }

    /**
     * Records the request code and row index first. If write external storage is not granted, it
     * asks for it, with a rationale dialog when the platform says one is due; if it is already
     * granted, it sets the sound straight away. Codes map as 1 to ringtone, 2 to notification and
     * 3 to alarm, and a request sent to the system is answered in onRequestPermissionsResult.
     */
    private void requestStoragePermission(int requestCode, int id)
    {
        pendingPermissionRequest = requestCode;
        pendingItemId = id;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String permissionRationale = getString(R.string.file_save_permission_request);

                showPermissionDialog(permissionRationale,
                    new DialogInterface.OnClickListener()
                    {
                        @Override public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored pendingPermissionRequest, which holds the
                                    // requestCode given to this call.
                                    ActivityCompat.requestPermissions(Audio176981.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                    break;
                                // Cancel and any other dismissal both drop the pending request, so
                                // a later result cannot act on an old row.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionRequest = -1;
                                    pendingItemId = -1;
                                    break;
                                default:
                                    // Dismissed
                                    pendingPermissionRequest = -1;
                                    pendingItemId = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionRequest = -1;
                            pendingItemId = -1;
                        }
                    });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case 1:
                    setRingtoneForItem(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForItem(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForItem(id, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The sound was requested synchronously above, so nothing is left pending.
            pendingPermissionRequest = -1;
            pendingItemId = -1;
        }
    }

    // Return a string which describes the given track
    private String buildTrackLabel(AudioItem item)
    {
        // Example: title "Song", artist "Ann", no album, year "1999" and a shareable uri give
        // "Song (Ann, 1999) " followed by the uri, which is then wrapped by the listening_to
        // format string. A null item wraps an empty string.
        String s = "";

        if (item != null)
        {
            String title = item.title;

            // Without a title, the uri alone (or an empty string) is used, and no details or
            // second uri are added.
            if (title == null || title.length() <= 0)
            {
                String filename = item.uri;

                if (filename != null && filename.length() > 0)
                    title = item.uri;
                else
                    title = "";

                s = title;
            }
            else
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                s = title;

                // The parts that are present are joined with ", " inside one pair of brackets, in
                // the order artist, album, year. When none is present, no brackets are added.
                if (haveArtist || haveAlbum || haveYear)
                {
                    s += " (";

                    if (haveArtist)
                    {
                        s += artist;

                        if (haveAlbum)
                            s += ", " + album;

                        if (haveYear)
                            s += ", " + year;
                    }
                    else
                    {
                        if (haveAlbum)
                        {
                            s += album;

                            if (haveYear)
                                s += ", " + year;
                        }
                        else
                        {
                            if (haveYear)
                                s += year;
                        }
                    }

                    s += ")";
                }

                // The uri is appended after a space only when the item reports a shareable uri.
                if (item.hasShareableUri())
                {
                    if (s.length() > 0)
                        s += " ";

                    s += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, s);
    }

    /**
     * From API 23, writing system settings needs a grant the user gives in system settings; on
     * older versions it is treated as always allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Stores the code and row, then explains the need in a dialog. OK opens the system screen for
     * this package with request code 50, and onActivityResult continues from there. Cancel,
     * dismissal or back press clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int selectedItemId)
    {
        pendingPermissionRequest = requestCode;
        pendingItemId = selectedItemId;

        String permissionRationale = getString(R.string.write_settings_permission_request);

        showPermissionDialog(permissionRationale,
            new DialogInterface.OnClickListener()
            {
                @Override public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev627090.app651573"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionRequest = -1;
                            pendingItemId = -1;
                            break;
                        default:
                            // Dismissed
                            pendingPermissionRequest = -1;
                            pendingItemId = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingPermissionRequest = -1;
                    pendingItemId = -1;
                }
            });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. The
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog( String permissionRationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(permissionRationale);

        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Request code 50 is the return from the write-settings screen. If the grant is now present
     * and a request is still pending, the flow moves on to the storage permission step with the
     * saved code and row; otherwise the pending request is dropped.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingItemId != -1)
                    requestStoragePermission(pendingPermissionRequest, pendingItemId);
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Treats the device as a phone unless the telephony service reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as a phone. When this returns false, the ringtone entry is not
     * added to the context menu and ringtone requests show the wifi toast.
     */
    private boolean isOnCellular()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that external storage is mounted, a playlist is present, the row is valid,
     * the item is not a live stream and, for the ringtone type, the device is a phone. Each failed
     * check shows its own toast. On success, SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void setRingtoneForItem(int id, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // We can read and write the media
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(id))
                    item = playlist.getItem(id);

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // Cannot set live streams as ringtones
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else
                    {
                        // Ringtones need a phone
                        if (isOnCellular() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent msgIntent = new Intent(Audio176981.this, SetRingtoneService.class);

                            msgIntent.putExtra("com.mivorio.dev627090.app651573.SetRingtoneService.AUDIO_ITEM", item);
                            msgIntent.putExtra("com.mivorio.dev627090.app651573.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            msgIntent.putExtra("com.mivorio.dev627090.app651573.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(msgIntent);
                        }
                        else
                        {
                            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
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
        }
        else
        {
            // We can't save files, so can't set ringtone
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Throws for any type other than the three used by the ringtone flow, whose callers always
     * pass one of them.
     */
    private String getRingtoneTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Applies the mode to the service and the playlist when present and redraws the indicator. It
     * stores the mode name under REPEAT_MODE in the shared AudioActivity preferences, which
     * getRepeatMode reads. A null or empty feedback string shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app651573.AudioActivity", MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null)
            {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (feedback != null && feedback.length() > 0)
            showToast(feedback);
    }

    /**
     * SHUFFLE only switches to the active tint and keeps the current drawable. SEQUENTIAL and any
     * other mode reset the shuffle icon and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator == null)
            return;

        switch (shuffleMode)
        {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIndicator.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * The activity playlist is reshuffled each time shuffle is turned on, and the service's list
     * also gets the new mode. The mode is then stored under PLAYLIST_MODE, which getShuffleMode
     * reads back.
     */
    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String feedback)
    {
        if (playlist != null)
        {
            playlist.playlistMode = shuffleMode;

            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }

        // Update the audio service's playlist
        Playlist serviceList = null;

        if (audioService != null)
            serviceList = audioService.getPlaylist();

        if (serviceList != null)
        {
            serviceList.playlistMode = shuffleMode;

            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE)
            {
                // The service list is reshuffled only when there is no activity playlist or when
                // hasSameOrder reports that the two lists are not in the same order.
                if (playlist == null || !serviceList.hasSameOrder(playlist))
                {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app651573.AudioActivity", MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (feedback != null && feedback.length() > 0)
            showToast(feedback);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing and
     * its playlist is this activity's, so play is shown here while another screen's list plays.
     * Both views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playingCurrentList = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (playingCurrentList)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (playingCurrentList)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on start, on service connection, after playTrack, and on Playing and playlist-loaded
     * broadcasts. The bar is disabled unless the bound service plays this activity's playlist.
     * With a track, max is set to the duration, progress and both time texts are filled, and the
     * once-a-second updater starts while playing. The method ends by installing the user seek
     * listener and syncing the play and pause buttons.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        if (audioService == null || !isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(false);
            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack())
        {
            // Set max first, or setting progress fails
            seekBar.setMax(audioService.getDuration());

            // playTrack clears titleView, so after a new track starts this lookup runs and shows
            // the service's now-playing text.
            if (titleView == null)
                setTrackTitle(audioService.getNowPlayingText());
            
            int position = audioService.getCurrentPosition();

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

            int total = audioService.getDuration();

            // A duration of -1 means unknown and is shown as 0:00.
            if (total != -1)
                setTotalTimeText(TimeFormatter.format(total));
            else
                setTotalTimeText("0:00");

            // Starts the polling chain in progressUpdater; later runs keep it going only while
            // playback continues.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
        else
        {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener()
            {
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only drags by the user act. When the service plays another list, the text
                    // follows the thumb but no seek is sent.
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override public void onStartTrackingTouch(SeekBar seekBar) { }
                @Override public void onStopTrackingTouch(SeekBar seekBar) { }
            });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK shows the repeat-one icon in
     * the active tint, and ALL_TRACKS shows the plain icon in the active tint. An unmatched mode
     * falls back to the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator == null)
            return;

        switch (repeatMode)
        {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is stored first, so the text reaches the saved state even if the title view
        // cannot be found.
        statusText = title;

        // Find and cache view
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(title);
    }

    private void setCurrentTimeText(String timeText)
    {
        // Find and cache view
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void setTotalTimeText(String timeText)
    {
        // Find and cache view
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * Its adapter is created on the first refreshPlaylistView and reused afterwards.
     */
    protected RecyclerView recyclerView;

    /**
     * savePlaylistState uses it to save the first visible row, and refreshPlaylistView uses it to
     * scroll back to that row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * On connection it takes the service from the binder's serviceRef, queues the cache data file
     * and starts a new CacheSyncTask to bring cache states in line with the playlist.
     * Disconnection marks it unbound and drops playlistLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.queueFile("Audio176981_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio176981.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    /**
     * On connection, the seek bar and buttons are brought up to date and the position blinks if
     * the service is paused. The two playlists are then reconciled before any pending playback
     * starts and the mode indicators are redrawn.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // Blink the position while paused
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkHelper != null)
                   blinkHelper.start();
            }

            // Give the audio service our playlist if it has none. If it has a playlist of the same
            // kind, take that one over instead.
            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();

                // An empty service gets this playlist, with retries reset and auto-resume off. If
                // the service holds a list of the same kind, the activity adopts that object
                // instead, so both share one current index. A list of another kind leaves both
                // untouched.
                if (serviceList == null || serviceList.size() == 0)
                {
                    // The audio service has no playlist
                    audioService.setPlaylist(playlist);

                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(serviceList))
                {
                    // The two playlists are of the same type
                    playlist = serviceList;

                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    // Tell recycler view adapter about the new playlist
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(playlist);
                }

                // Pending playback waits for the service, because playTrack needs it to send the
                // play request.
                if (playbackPending)
                {
                    playTrack(0);
                    playbackPending = false;
                }
            }

            // Redrawn at the end because the modes come from preferences and do not depend on
            // which playlist was kept.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Moves the playlist cursor to the row. If the adapter has an item there and the service is
     * bound, it hands the playlist to the service with retries reset and auto-resume off, and
     * sends the play action with TRACK_INDEX. Without a service, only the cursor moves.
     */
    private void playTrack(int adapterPosition)
    {
        if (playlist != null)
            playlist.setCurrentIndex(adapterPosition);

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

        AudioItem item = null;

        if (adapter != null)
            item = (AudioItem)adapter.getItem(adapterPosition);

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent msgIntent = new Intent(audioService.getPlayAction(), null, Audio176981.this, audioService.getClass());

            msgIntent.putExtra("com.mivorio.dev627090.app651573.extra.TRACK_INDEX", adapterPosition);

            startService(msgIntent);

            // Dropping the cached title view makes the next updateSeekBar fetch the new
            // now-playing text.
            titleView = null;

            // The play intent doubles as the bind intent when no connection exists yet; when a
            // service is already bound, the controls are refreshed at once.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(msgIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise hands it the new playlist, then scrolls to
     * the saved row. If playback is pending and a service is bound, it starts track 0 when the
     * service is stopped, or paused on a playlist of a different kind. Example: when the service
     * is paused on this same list, nothing restarts and the flag is still cleared.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio176981);

            recyclerView.setAdapter(adapter);
        }
        else
        {
            // Just tell adapter that the list has changed
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playbackPending && playlist != null && audioService != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            boolean sameList = playlist.isSamePlaylist(serviceList);

            if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                playTrack(0);

            playbackPending = false;
        }
    }

    @Override protected boolean isDetailActivity()
    {
        return false;
    }

    @Override public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Codes 1 to 3 were set by requestStoragePermission and map to ringtone, notification and
     * alarm sound; an empty result array means the request was cancelled. The pending request and
     * row are cleared after every result, including codes passed on to the base class.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneForItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneForItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneForItem(pendingItemId, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionRequest = -1;
        pendingItemId = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the screen in a fixed order: title, music controls from the stub, click wiring,
        // recycler view, saved state, then the playlist, volume stream, ads, rotation and tints.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio176981_activity_title);

        // Inflate the music controls
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);

            View temp = viewStub.inflate();

            if (temp == null)
                viewStub.setVisibility(View.GONE);
        }

        // The button fields may already hold views, so they are looked up only when still null.
        if (Audio176981.this.playButton == null)
            Audio176981.this.playButton = (ImageButton)findViewById(R.id.play);

        if (Audio176981.this.playButton != null)
            Audio176981.this.playButton.setOnClickListener(this);

        if (Audio176981.this.pauseButton == null)
            Audio176981.this.pauseButton = (ImageButton)findViewById(R.id.pause);

        if (Audio176981.this.pauseButton != null)
            Audio176981.this.pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);

        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the recycler view skip measuring itself again when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackTextResId == -1)
            fallbackTextResId = AppColors.getThemeId(this);

        boolean restoringTrackInfo = false;

        // Restore track info, etc. from saved instance
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // True when a fetch was in progress or the dialog was up; the playlist is then loaded
            // below with a maximum age of 0.
            restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            // Restored so that a spinner requested before recreation reappears once the menu
            // exists.
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every creation, so no playback starts automatically unless the flag is set
        // again.
        playbackPending = false;

        // Set up the playlist here unless the playlist manager is already loading or expanding it
        if (!Audio176981_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Computed from the track type and file arrays. When true, the manager owns loading
            // and the refresh action is offered.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio176981_track_types, R.array.Audio176981_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Example: a normal start passes 86400000 ms, which is one day; with track info
                // showing or being restored, it passes 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000 : 0);
            }
            else
            {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

                playlistBuilder.id = "Audio176981/playlist_651573_627090_176981";

                // Non-expandable case: the list is built in place from the four arrays with the
                // saved modes and shown right away.
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Audio176981_track_files, R.array.Audio176981_track_titles, R.array.Audio176981_track_descriptions, R.array.Audio176981_track_types);
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.playlistMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = this.getClass().getName();

                playlist = playlistBuilder.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // Expandability is recomputed only on a fresh start, because otherwise the saved flags
            // were restored above.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio176981_track_types, R.array.Audio176981_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The spinner is shown only while the manager is expanding; a plain load shows none.
            if (Audio176981_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Set the hardware volume controls to control music playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Hook up ads
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdHelper.setupAds(this, adLayout);
        
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        // The rotation is recorded only when a default display is available.
        if (display != null)
            lastRotation = display.getRotation();

        // -1 makes applyThemeColors take the tint from the toolbar theme rather than from a swatch
        // color.
        applyThemeColors(-1);
    }

    /**
     * Dialog ids shared by showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Dialogs built here are kept and reused until removeDialog, while onPrepareDialog runs before
     * every showing. The track info dialog inflates trackInfoView for later filling, and both its
     * OK and its cancel clear showingTrackInfo. When the progress dialog is cancelled, it cancels
     * the fetch and is removed, so the next showDialog builds it again.
     */
    @Override protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).
                    setCancelable(true).
                    setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            showingTrackInfo = false;
                        }
                    });

                builder.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    });

                return builder.create();
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog dialog = new ProgressDialog(Audio176981.this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // With no task running, the dialog is not removed and stays cached for
                            // the next showDialog.
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        }
                    });

				return dialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onDestroy()
    {
        // After the base teardown, cancels any running fetch, drops the pending item and clears
        // the service reference.
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
    }

    @Override protected void onStop()
    {
        // Saves an expandable playlist unless the manager is already saving or expanding. It then
        // cancels the cache sync, unbinds both services, unregisters the three receivers and drops
        // cached views; onStart redoes the binding and registration.
        super.onStop();

        if (playlistExpandable && !Audio176981_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            // Clearing serviceBinding here lets the next onStart bind again.
            serviceBinding = false;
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

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are found again through findViewById after a restart.
        titleView = null;

        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs before each showing. For the track info dialog, it fills the title, using a
        // placeholder when the title is empty, and shows or hides each of the artist, album, year,
        // stream and description sections. For the progress dialog, it starts the fetch that suits
        // the pending item.
        super.onPrepareDialog(id, dialog);

        // Make sure it's the correct dialog
        if (id == TRACK_INFO_DIALOG)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (titleText != null)
                {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
                        titleText.setText(getString(R.string.track_has_no_title));
                    else
                        titleText.setText(trackInfoTitle);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Each section has a heading, a line and a text. All three are shown for a
                // non-empty value and all three are gone otherwise, and the same pattern repeats
                // for album, year, stream info and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);

                    if (artistText != null)
                    artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);

                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);

                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);

                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Posted so that the scroll is applied after the dialog has laid out
                            // the text.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);

                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG)
        {
            AudioItem item = pendingTrackItem;

            if (item != null)
            {
                // There are three fetch routes. Live streams go to StreamInfoTask with the uri,
                // items stored as assets go to AssetMetadataTask with an opened file descriptor,
                // and all others go to MetadataTask with the uri. The task is kept in
                // trackInfoTask so that a cancel can stop it.
                if (item.type.isLiveStream())
                {
                    // A stream uri equal to lastHtml is not fetched again; the dialog opens at
                    // once with empty stream info.
                    if (isHtmlChanged(item.uri))
                    {
                        pendingTrackItem = item;

                        Audio176981ArtworkListener itemHandler = new Audio176981ArtworkListener(Audio176981.this, item);

                        StreamInfoTask downloader = new StreamInfoTask(itemHandler);

                        trackInfoTask = downloader;

                        downloader.execute(new String[] {item.uri});
                    }
                    else
                    {
                        // The empty result still opens the dialog, showing the title and
                        // description with no stream section.
                        updateTrackInfo2(item, TrackInfo2.empty());
                    }
                }
                else
                {
                    pendingTrackItem = item;

                    Audio176981TrackInfoListener itemHandler = new Audio176981TrackInfoListener(Audio176981.this, item);

                    if (item.isAsset())
                    {
                        AssetMetadataTask getter = new AssetMetadataTask(itemHandler);

                        trackInfoTask = getter;

                        try
                        {
                            String assetPath = item.uri;
                            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder leaves the uri unchanged.
                            String audioFolder = playlist != null ? playlist.folder : null;

                            if (audioFolder != null && !"".equals(audioFolder))
                                assetPath = audioFolder + "/" + assetPath;

                            AssetFileDescriptor afd = this.getAssets().openFd(assetPath);

                            getter.execute(new AssetFileDescriptor[] {afd});
                        }
                        catch (IOException x)
                        {
                            // If the asset cannot be opened, the dialog still opens, with the
                            // title and description only.
                            x.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null)
                                handler.post(new Audio176981ItemInfoTask(this, item));
                        }
                    }
                    else
                    {
                        MetadataTask getter = new MetadataTask(itemHandler);

                        trackInfoTask = getter;

                        getter.execute(new String[] {item.uri});
                    }
                }
            }
            else
            {
                // With no pending item there is nothing to fetch, so the error task is posted
                // instead.
                if (handler != null)
                    handler.post(new Audio176981ErrorTask(this));
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    private boolean isHtmlChanged(String uri)
    {
        // True only for a non-null uri that differs from lastHtml. A null uri counts as unchanged,
        // so no fetch starts for it.
        return uri != null && !uri.equals(lastHtml);
    }

    // The track info listeners call this first: the request is over
    void resetTrackInfo()
    {
        // Clearing both fields means onSaveInstanceState stops saving the item and a later cancel
        // has no task to stop.
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    // The track info listeners call this once the fields are set, before the dialog opens
    static void updateTrackInfoViews(Audio176981 activity)
    {
        // Starts the description at the top for each new result.
        activity.trackInfoScrollY = 0;
    }

    // The dialog's views are filled in onPrepareDialog, so nothing is left to do here
    static void updateTrackInfoPlaylistLayout(Audio176981 activity)
    {
    }

    void updateTrackInfo2(final AudioItem item, final TrackInfo2 info)
    {
        // Clears the task and pending item at once. Then, on the handler, it removes the progress
        // dialog, sets every track info field from the item and the stream info, and shows the
        // track info dialog. Example: item title "Radio" and song "Tune" give "Radio", two line
        // separators, then "Tune"; with no song title, the result is just "Radio".
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler == null)
            return;

        handler.post(
            new Runnable()
            {
                @Override public void run()
                {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    String s = System.getProperty("line.separator");

                    // Got result?
                    if (info != null && info != TrackInfo2.empty())
                    {
                        // Reached only when info is not the TrackInfo2.empty() instance, compared
                        // by reference, so only a real fetch result fills the stream section.
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + s + s + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Any nonzero streamStatus counts as online. The lines that follow list
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        String statusText = info.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);

                        trackInfoShoutcast = statusText
                        + s + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                        + s + getString(R.string.metadata_peak_listeners, info.peakListeners)
                        + s + getString(R.string.metadata_max_listeners, info.maxListeners)
                        + s + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank on this path, which hides those
                    // sections in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set to show track details dialog, and show it
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isHtmlChanged(item.uri);
                }
            });
    }

    @Override protected void onPause()
    {
        super.onPause();

        // Saves the list position and player state on every pause, so refreshPlaylistView can
        // scroll back when the activity returns.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // If there's an item waiting for track info, parcel it so the request can be repeated
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        // Carried over so that the comparison in isHtmlChanged still holds after recreation.
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is saved only while the dialog shows and its scroll view exists;
        // otherwise onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);

            if (trackInfoScrollView != null)
            {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the options, then pins the share action with its icon or removes it, and keeps
        // or removes refresh according to needRefreshAction. It also shows a spinner that was
        // requested before the menu existed. The base class variant receives the inflater and
        // false.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            // refreshItem was just found, so showRefreshProgress can now attach the spinner and
            // clear progressStartPending.
            if (progressStartPending)
                showRefreshProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the radio entries to match the stored modes. Any shuffle mode other than
        // SEQUENTIAL checks the on entry, and an unmatched repeat mode checks off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null)
        {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();

            if (shuffleSubMenu != null)
            {
                Playlist.PlaylistMode mode = getShuffleMode();

                MenuItem shuffleModeItem = shuffleSubMenu.findItem(mode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (shuffleModeItem != null)
                    shuffleModeItem.setChecked(true);
            }
        }

        MenuItem modeItem = menu.findItem(R.id.repeat_mode);

        if (modeItem != null)
        {
            SubMenu subMenu = modeItem.getSubMenu();

            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();

                int selectedItemId;

                switch (mode)
                {
                    case OFF:
                        selectedItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        selectedItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem selectedItem = subMenu.findItem(selectedItemId);

                if (selectedItem != null)
                    selectedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private Playlist.PlaylistMode getShuffleMode()
    {
        // Reads PLAYLIST_MODE from the shared AudioActivity preferences, defaulting to SEQUENTIAL.
        // valueOf never returns null, so the fallback chain (playlist, then service, then
        // SEQUENTIAL) is used only when the preferences object is null.
        Playlist.PlaylistMode playlistMode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app651573.AudioActivity", MODE_PRIVATE);

        if (prefs != null)
            playlistMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));

        if (playlistMode == null)
        {
            if (playlist != null)
                playlistMode = playlist.playlistMode;
            else if (audioService != null)
                playlistMode = audioService.getPlaylistMode();
            else
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Follows the same pattern for REPEAT_MODE, with OFF as the default and the same fallback
        // order.
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app651573.AudioActivity", MODE_PRIVATE);

        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // -1 means no swatch color; otherwise the music controls take the toolbar color. The tints
        // are recomputed from textColor in both cases.
        if (color != -1)
        {
            toolbarColor = color;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textColor);
    }

    private void applyThemeColors(int textColor)
    {
        // Sets activeTint from textColor, or from the toolbar theme's text color when textColor is
        // -1. inactiveTint starts equal to activeTint and is replaced by the theme's secondary
        // text color when the theme resolves. Controls and texts get the active tint; the shuffle
        // and repeat indicators get the inactive tint until their update methods run.
        if (textColor == -1)
        {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0)
                activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
        }
        else
        {
            activeTint = textColor;
        }

        inactiveTint = activeTint;

        int toolbarTextColorId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTextColorId != 0)
            inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTextColorId), activeTint);

        ImageView playIcon = (ImageView)findViewById(R.id.play);

        if (playIcon != null)
            playIcon.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);

        if (pauseIcon != null)
            pauseIcon.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);

        TextView titleTextView = (TextView)findViewById(R.id.track_title);

        if (titleTextView != null)
            titleTextView.setTextColor(activeTint);

        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);

        if (currentTimeTextView != null)
            currentTimeTextView.setTextColor(activeTint);

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);

        if (prevIcon != null)
            prevIcon.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);

        ImageView nextIcon = (ImageView)findViewById(R.id.next);

        if (nextIcon != null)
            nextIcon.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);

        TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);

        if (totalTimeTextView != null)
            totalTimeTextView.setTextColor(activeTint);
    }

    // onClick is for music control buttons
    @Override public void onClick(View view)
    {
        // Play hands this playlist to the service and plays its current index, or 0 without a
        // playlist; pause and stop send the service actions. Previous and next go through the
        // service when it plays this list; otherwise they only move the local cursor and redraw
        // the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
        if (view == null)
            return;

        int id = view.getId();

        if (id == R.id.play)
        {
            if (audioService == null)
                return;

            // Set before the intent so the service plays this activity's list even if it held
            // another.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;

            final Intent msgIntent = new Intent(audioService.getPlayAction(), null, Audio176981.this, audioService.getClass());

            msgIntent.putExtra("com.mivorio.dev627090.app651573.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            msgIntent.putExtra("com.mivorio.dev627090.app651573.extra.PLAYER_TYPE", 0);

            startService(msgIntent);
        }
        else if (id == R.id.pause)
        {
            if (audioService == null)
                return;

            final Intent msgIntent = new Intent(audioService.getPauseAction(), null, Audio176981.this, audioService.getClass());

            startService(msgIntent);
        }
        else if (id == R.id.stop)
        {
            if (audioService == null)
                return;

            final Intent msgIntent = new Intent(audioService.getStopAction(), null, Audio176981.this, audioService.getClass());

            startService(msgIntent);
        }
        else if (id == R.id.prev)
        {
            // When the service plays another list, only the highlighted row moves and nothing
            // starts playing.
            if (isPlayingCurrentPlaylist())
            {
                final Intent msgIntent = new Intent(audioService.getPreviousAction(), null, Audio176981.this, audioService.getClass());

                startService(msgIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                final Intent msgIntent = new Intent(audioService.getNextAction(), null, Audio176981.this, audioService.getClass());

                startService(msgIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            Playlist.PlaylistMode playlistMode = getShuffleMode();

            if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL)
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    // Handles the track context menu
    @Override public boolean onContextItemSelected(MenuItem item)
    {
        // Without an item id, leave it to the base class
        int id = item.getItemId();

        if (id == -1)
            return super.onContextItemSelected(item);

        // Group ids are the ones onCreateTrackContextMenu assigns, and the item id is the playlist
        // index. The groups are: 18 reset position, 11 download and play, 12 download, 13 cancel
        // download, 19 delete download, 14 and 15 play, 16 pause, 17 stop, 1 to 3 ringtone,
        // notification and alarm, 4 share, and 6 track info. Known groups return true even when
        // they do nothing.
        int groupId = item.getGroupId();

        switch (groupId)
        {
            case 18:
            {
                // Reset the play position to the beginning
                if (audioService != null && playlist != null)
                {
                    boolean refreshList = false;

                    // For the row the service is on, the service seeks to 0 and the saved cache
                    // progress is reset too. For other rows, only the cache progress is reset,
                    // which needs a bound cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        refreshList = true;

                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(id), 0);
                    }
                    else
                    {
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(id), 0);
                            refreshList = true;
                        }
                    }

                    if (refreshList)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);

                    // Only downloadable items that are not live streams are downloaded. Without a
                    // bound cache service, the request goes to AudioCacheService by intent with
                    // AUTOPLAY false.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.downloadAudio(audioItem.uri, false, false);
                        }
                        else
                        {
                            Intent msgIntent = new Intent("com.mivorio.dev627090.app651573.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            msgIntent.putExtra("com.mivorio.dev627090.app651573.extra.FROM_URI", audioItem.uri);
                            msgIntent.putExtra("com.mivorio.dev627090.app651573.extra.AUTOPLAY", false);
                            startService(msgIntent);
                        }
                    }
                }
            break;
            case 13:
            {
                // Cancelling needs a bound cache service; this case has no intent route.
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            // Differs from group 12 only in the last argument, matching AUTOPLAY
                            // true in the intent route below.
                            cacheService.downloadAudio(audioItem.uri, false, true);
                        }
                        else
                        {
                            Intent msgIntent = new Intent("com.mivorio.dev627090.app651573.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            msgIntent.putExtra("com.mivorio.dev627090.app651573.extra.FROM_URI", audioItem.uri);
                            msgIntent.putExtra("com.mivorio.dev627090.app651573.extra.AUTOPLAY", true);
                            startService(msgIntent);
                        }
                    }
                }
                break;
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteAudio(audioItem.uri);
                        }
                        else
                        {
                            Intent msgIntent = new Intent("com.mivorio.dev627090.app651573.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            msgIntent.putExtra("com.mivorio.dev627090.app651573.extra.FROM_URI", audioItem.uri);
                            startService(msgIntent);
                        }
                    }
                }
                break;
            }
            case 14:
            {
                // Start playing item
                playTrack(id);
                break;
            }
            case 15:
            {
                // Start playing item
                playTrack(id);
                break;
            }
            case 16:
            {
                if (audioService != null && playlist != null)
                {
                    // Pause and stop act only when the row is the current track of a service that
                    // is playing this list; other rows are ignored.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        final Intent msgIntent = new Intent(audioService.getPauseAction(), null, Audio176981.this, audioService.getClass());

                        startService(msgIntent);
                    }
                }

                break;
            }
            case 17:
            {
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        final Intent msgIntent = new Intent(audioService.getStopAction(), null, Audio176981.this, audioService.getClass());

                        startService(msgIntent);
                    }
                }

                break;
            }
            case 1:
            {
                // Ringtone requests go through two grants, write settings first and then storage.
                // Each step stores the code and row so the flow can resume from the settings
                // screen or from the permission result.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(1, id);
                    else
                        requestWriteSettingsPermission(1, id);
                }

                break;
            }
            case 2:
            {
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(2, id);
                    }
                    else
                        requestWriteSettingsPermission(2, id);
                }

                break;
            }
            case 3:
            {
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(3, id);
                    else
                        requestWriteSettingsPermission(3, id);
                }

                break;
            }
            case 4:
            {
                if (shareEnabled)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null)
                        {
                            String trackLabel = buildTrackLabel(audioItem);

                            // Falls back to the app name when no label is built.
                            if (trackLabel.length() == 0)
                                trackLabel = getString(R.string.listening_to, AppColors.getAppName(this, fallbackTextResId));

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");

                            intent.putExtra(android.content.Intent.EXTRA_TEXT, trackLabel);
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
                        startActivity(intent);
                }
                break;
            }
            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // The progress dialog's onPrepareDialog reads pendingTrackItem and starts
                        // the fetch for it.
                        pendingTrackItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True when a service is bound and its playlist is of the same kind as this one; it does
        // not check whether anything is playing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override protected void onStart()
    {
        // Binds the audio service with a START intent unless it is bound or binding, binds the
        // cache service if needed and registers the three receivers if they are missing. It then
        // refreshes the seek bar, which stays disabled until the connection arrives.
        super.onStart();

        playerType= PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            final Intent msgIntent = new Intent("com.mivorio.dev627090.app651573.audio.action.START", null, this, AudioService.class);

            msgIntent.putExtra("com.mivorio.dev627090.app651573.extra.PLAYER_TYPE", 0);

            bindService(msgIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev627090.app651573.broadcast.STATE_CHANGED");

            iFilter.addAction("com.mivorio.dev627090.app651573.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.mivorio.dev627090.app651573.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.mivorio.dev627090.app651573.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.mivorio.dev627090.app651573.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, iFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev627090.app651573.SetRingtoneService.RINGTONE_SET");

            iFilter.addAction("com.mivorio.dev627090.app651573.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, iFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev627090.app651573.Audio176981.PlaylistManager.broadcast.PLAYLIST_LOADED");

            iFilter.addAction("com.mivorio.dev627090.app651573.Audio176981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.mivorio.dev627090.app651573.Audio176981.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.mivorio.dev627090.app651573.Audio176981.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.mivorio.dev627090.app651573.Audio176981.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, iFilter);
        }

        updateSeekBar();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        // Share builds its text from the service's now-playing text when it has a track, skipping
        // the no_track placeholder and adding a shareable uri. Otherwise it uses the playlist's
        // current item, and failing both, the app name. The shuffle entries leave handled false,
        // so the base class also sees them; the repeat entries count as handled only when a
        // playlist exists.
        switch(item.getItemId())
        {
            case R.id.share:
                String s = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String serviceTitle = audioService.getNowPlayingText();

                    if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track)))
                        s = getString(R.string.listening_to, serviceTitle);

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (s.length() > 0)
                            s += " ";

                        s += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    s = buildTrackLabel(playlist.getCurrentItem());
                }

                if (s.length() == 0)
                    s = getString(R.string.listening_to, AppColors.getAppName(this, fallbackTextResId));

                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);

                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, s);
                startActivity(sharingIntent);

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    final Intent msgIntent = new Intent(audioService.getStopAction(), null, Audio176981.this, audioService.getClass());

                    startService(msgIntent);
                }

                handled = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_single:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_all:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            case R.id.goto_current_track:
            {
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);

                toast.show();
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private void showRefreshProgress()
    {
        // Attaches an indeterminate spinner to the refresh item. Before the menu exists, it
        // records the request in progressStartPending for onCreateOptionsMenu instead.
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressStartPending = false;
        }
        else
        {
            progressStartPending = true;
        }
    }

    private void hideRefreshProgress()
    {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, (View) null);

        // Clears any pending spinner request as well, so a later menu creation does not show one.
        progressStartPending = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void showToast( String text )
    {
        // Null or empty text shows nothing; otherwise the one cached toast gets the new text.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override protected void onResume()
    {
        super.onResume();
    }

    @Override protected void onRestart()
    {
        super.onRestart();

        // For expandable lists, refreshes ads and asks the manager again according to its status:
        // EXPANDED expands again, and SAVED reloads with a one-day maximum age. Other statuses do
        // nothing.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio176981_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000);
        }
    }

    @Override
    public void onItemClick(int adapterPosition)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (adapterPosition >= 0)
            playTrack(adapterPosition);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int id)
    {
        // Adds entries only for a valid row; the group ids match the cases in
        // onContextItemSelected, and the item id carries the row index. The ringtone entry needs a
        // phone, the download entries need a downloadable item and the stream entry needs a
        // shareable uri; play, pause, stop and reset are always added.
        if (playlist != null && playlist.isValidIndex(id))
        {
            AudioItem item = playlist.getItem(id);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, id, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isOnCellular())
                menu.add(1, id, 0, R.string.audio_context_menu_ringtone);

            if (notificationSoundEnabled)
                menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);

            if (alarmSoundEnabled)
                menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, id, 0, R.string.audio_context_menu_share);

            if (item != null && item.isDownloadable())
            {
                menu.add(11, id, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, id, 0, R.string.audio_context_menu_download);
                menu.add(13, id, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, id, 0, R.string.audio_context_menu_delete_download);
            }

            menu.add(14, id, 0, R.string.audio_context_menu_play);

            if (item != null && item.hasShareableUri())
                menu.add(15, id, 0, R.string.audio_context_menu_stream);

            menu.add(16, id, 0, R.string.audio_context_menu_pause);
            menu.add(17, id, 0, R.string.audio_context_menu_stop);
            menu.add(18, id, 0, R.string.audio_context_menu_reset_position);
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new list.
        if (audioService == null || newPlaylist == null)
            return;

        Playlist serviceList = audioService.getPlaylist();

        if (serviceList != null)
        {
            Playlist.prepare();

            // When the service's list is not equal to the activity's, it is replaced only by a
            // list of the same kind, and its current track is carried over. The service's own
            // index is kept if it still points at the playing item; otherwise the playing item is
            // searched for by item and then by uri. Example: if service index 3 no longer matches
            // but the item is found at 5 in the new list, the new list's cursor becomes 5.
            if (!serviceList.isEqualTo(playlist))
            {
                // Only a playlist of the same kind is replaced
                if (!serviceList.isSamePlaylist(newPlaylist))
                    return;

                int trackIndex = serviceList.getCurrentIndex();

                if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem()))
                {
                    AudioItem serviceItem = audioService.getCurrentItem();

                    if (serviceItem != null)
                    {
                        trackIndex = newPlaylist.indexOf(serviceItem);

                        if (trackIndex == -1)
                            trackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                    }
                    else
                    {
                        trackIndex = -1;
                    }
                }

                // An index of -1 or one out of range leaves the new list's cursor as it was.
                if (newPlaylist.isValidIndex(trackIndex))
                    newPlaylist.setCurrentIndex(trackIndex);
            }

            // Get the current state for the service player
            newPlaylist.playerState = audioService.getState();
        }

        // Reached when the service had no list, when its list matched the activity's, or when it
        // was of the same kind as the new list.
        audioService.setPlaylist(newPlaylist);

        audioService.retryCount = 0;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Ignores every broadcast unless the service plays this activity's list. STATE_CHANGED maps
     * the state name to a PlaybackState and updates the controls, POSITION_CHANGED moves the bar,
     * NOW_PLAYING_TEXT_CHANGED sets the title and ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist())
            {
                if ("com.mivorio.dev627090.app651573.broadcast.STATE_CHANGED".equals(action))
                {
                    String streamState = intent.getStringExtra("com.mivorio.dev627090.app651573.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev627090.app651573.extra.PLAYER_TYPE", 0);

                    // The STATE extra must be the exact name of a PlaybackState constant.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(streamState);

                    switch (playbackState)
                    {
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            // Handle blinking indicator
                            if (blinkHelper != null && currentTimeView != null)
                            {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        case Paused:
                            updatePlayPauseButtons(false);

                            // Handle blinking indicator
                            if (blinkHelper != null)
                                blinkHelper.start();

                            break;
                        case Stopped:

                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            // Handle blinking indicator
                            if (blinkHelper != null && currentTimeView != null)
                            {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Clears the title on stop unless it already shows the no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");

                            break;
                        case Preparing:

                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            updatePlayPauseButtons(true);

                            // Handle blinking indicator
                            if (blinkHelper != null && currentTimeView != null)
                            {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTimeText("0:00");

                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so that each row can reflect the
                    // new playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.mivorio.dev627090.app651573.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int milliseconds = intent.getIntExtra("com.mivorio.dev627090.app651573.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(milliseconds);
                        setCurrentTimeText(TimeFormatter.format(milliseconds));
                    }
                }
                else if ("com.mivorio.dev627090.app651573.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.mivorio.dev627090.app651573.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no_track string. While the service is stopped, any
                    // other text is replaced by an empty title unless the current title is already
                    // no_track.
                    if (text == null || text.length() == 0)
                    {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null)
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                text = "";
                        }
                    }

                    setTrackTitle(text);
                }
                else if("com.mivorio.dev627090.app651573.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.mivorio.dev627090.app651573.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev627090.app651573.extra.ERROR_MESSAGE");

                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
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
     * Handles the manager's answers. LOADED and EXPANDED both take the manager's static playlist,
     * put the stored modes on it, sync it with the service and redraw. LOADED also saves it and
     * restarts blinking when paused, while EXPANDED hides the spinner. NOT_LOADED falls back to
     * expanding, and ERROR hides the spinner for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev627090.app651573.Audio176981.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean playingSameList = false;

                // Check if the service plays our playlist or has none
                if (audioService != null)
                {
                    // Decided against the old playlist, before it is replaced below.
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
                        playingSameList = true;
                }

                // Keep the user's shuffle and repeat modes on the loaded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio176981_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saved right away so the json file holds the list with the current modes.
                    savePlaylist();

                    if (playingSameList)
                    {
                        // playingSameList is true only with a bound service, so audioService is
                        // not null here.
                        audioService.setPlaylist(playlist);

                        audioService.retryCount = 0;
                    }

                    updateSeekBar();

                    // Blink the position while paused
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkHelper != null)
                            blinkHelper.start();
                    }
                }
            }
            else if ("com.mivorio.dev627090.app651573.Audio176981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev627090.app651573.Audio176981.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playingSameList = false;

                // Check if the service plays our playlist or has none
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
                        playingSameList = true;
                }

                // Keep the user's shuffle and repeat modes on the expanded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio176981_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingSameList)
                    {
                        audioService.setPlaylist(playlist);

                        audioService.retryCount = 0;
                    }
                }

                // Hidden whether or not a playlist arrived.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev627090.app651573.Audio176981.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Set from the default display in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Runs on a background thread and reads the activity's playlist and services directly. With an
     * audio service, it checks each row: it clears the downloaded flag when the file is gone or
     * caching is off, downloads queued items when auto download is on, stops stale playing or
     * streaming states, and sets the now-playing row to streaming, playing or paused. Without a
     * service, only the downloaded check runs. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio176981 activity;

        @Override protected Object doInBackground(Object[] params)
        {
            if (activity.playlist == null || activity.cacheService == null)
                return new Boolean(false);

            boolean changed = false;
            boolean downloadEnabled = CachePreferences.isCacheEnabled();
            boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

            if (activity.audioService != null)
            {
                boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                // When the service plays another list, an empty item is compared instead of the
                // service's current item.
                AudioItem nowPlaying = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = activity.playlist.size();

                // The loop stops early once the task is cancelled, which onStop does.
                for (int index = 0; index < size && !isCancelled(); ++index)
                {
                    AudioItem audioItem = activity.playlist.getItem(index);

                    if (audioItem == null)
                        continue;

                    String uri = audioItem.uri;

                    boolean isNowPlaying = audioItem.isSameAs(nowPlaying);

                    // Clear any downloaded cached audio that is suddenly unavailable (say, deleted)
                    if (activity.cacheService.contains(uri))
                    {
                        CacheItem item = activity.cacheService.getItem(uri);
                        boolean eliminate = false;

                        if (item.downloaded)
                        {
                            eliminate = true;

                            // Make sure file is really available
                            if (downloadEnabled && uri != null && uri.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists())
                                eliminate = false;

                            if (eliminate)
                            {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }

                        CacheItem.CacheState cacheState = item.state;

                        if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                        {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                activity.cacheService.downloadAudio(audioItem.uri, false, false);
                        }
                        else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                        {
                            // Only the row that is now playing from this list may keep a playing
                            // or streaming state.
                            if (!playingCurrentPlaylist || !isNowPlaying)
                            {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);

                                changed = true;
                            }
                        }
                    }

                    // Runs after the checks above, so the now-playing row ends with its live
                    // state; it marks changed on every pass while playing or paused.
                    if (playingCurrentPlaylist && isNowPlaying)
                    {
                        if (activity.audioService.isPlaying())
                        {
                            if (activity.audioService.isStreaming())
                            {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);

                                changed = true;
                            }
                            else
                            {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);

                                changed = true;
                            }
                        }
                        else if (activity.audioService.isPaused())
                        {
                            activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);

                            changed = true;
                        }
                    }
                }
            }
            else
            {
                int size = activity.playlist.size();

                for (int index = 0; index < size && !isCancelled(); ++index)
                {
                    AudioItem audioItem = activity.playlist.getItem(index);

                    if (audioItem == null)
                        continue;

                    String uri = audioItem.uri;

                    if (activity.cacheService.contains(uri))
                    {
                        CacheItem item = activity.cacheService.getItem(uri);

                        if (item.downloaded)
                        {
                            boolean eliminate = true;

                            if (downloadEnabled && uri != null && uri.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists())
                                eliminate = false;

                            if (eliminate)
                            {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override protected void onCancelled()
        {
        }

        @Override protected void onPostExecute(Object result)
        {
            boolean changed = (Boolean)result;

            // A cancelled task or one with no changes leaves the list as it is; otherwise all rows
            // are redrawn.
            if (isCancelled() || !changed)
                return;

            if (activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
