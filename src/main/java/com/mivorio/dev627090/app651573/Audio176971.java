/*
 * Runs an audio playlist screen. It gets a Playlist in one of two ways: built straight from
 * resource arrays, or loaded and expanded by Audio176971_PlaylistManager, which answers by
 * broadcast. It shows that playlist through AudioListAdapter and drives a bound AudioService with
 * start-service intents, mirroring the service's state in the seek bar, time labels, title and
 * play/pause buttons. Both services are bound and all receivers registered in onStart, then
 * released in onStop. On each cache binding, CacheSyncTask reconciles each track's cache record
 * with disk and playback, and shuffle and repeat modes persist in shared preferences.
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
 * Activity that owns the local playlist and the player UI. It is also the click listener for the
 * control buttons and the adapter's row-click and row-context-menu listener, so all user input
 * funnels into onClick, onItemClick, onCreateTrackContextMenu and onContextItemSelected. State
 * shared with the nested receivers, service connections and CacheSyncTask lives in the fields
 * below. CacheSyncTask.doInBackground reads playlist and both service fields on a worker thread,
 * while the receivers and connection callbacks use them on the main thread.
 */
public class Audio176971
   extends MivorioActivity
   implements View.OnClickListener,
              AudioListAdapter.ItemClickListener,
              AudioListAdapter.TrackContextMenuListener
{
   /**
    * Resource id passed to AppColors.getAppName when share text falls back to the app name. -1
    * means not yet set; onCreate fills it from AppColors.getThemeId before any menu can run.
    */
   int defaultNameRes = -1;

   /**
    * Request code and argument of a tone request that is waiting on a permission step; the
    * argument is the track position. -1 in the code marks that nothing is pending. The pair
    * survives the round trip through the write-settings screen and the runtime permission dialog
    * and is cleared on every denial, cancel or completion.
    */
   private int pendingRequestCode = -1;
   private int pendingRequestArg = -1;

   /**
    * Tone request codes, one per RingtoneManager type. They double as pendingRequestCode values
    * and as runtime permission request codes, so onRequestPermissionsResult can map each result
    * back to its tone type.
    */
   private static final int CHECK_SETTINGS_PERMISSION_REQUEST = 1;
   private static final int CHECK_NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
   private static final int CHECK_ALARM_SOUND_PERMISSION_REQUEST = 3;
   /**
    * Request code for the system write-settings screen, checked in onActivityResult; the
    * permission codes above arrive through onRequestPermissionsResult instead.
    */
   private static final int MANAGE_WRITE_SETTINGS_REQUEST = 50;

   /**
    * Ids of the two managed dialogs built in onCreateDialog and filled in onPrepareDialog. The
    * progress dialog shows while track info is fetched; showTrackInfo then removes it and shows
    * the track-info dialog.
    */
   private static final int TRACK_INFO_DIALOG_ID = 2;
   private static final int PROGRESS_DIALOG_ID = 3;

   /**
    * Shared-preferences file and keys that hold the shuffle and repeat modes as enum names.
    * setShuffleMode and setRepeatMode write them, and getPlaylistMode and getRepeatMode read them
    * back with Enum.valueOf.
    */
   private static final String AUDIO_ACTIVITY_PREFS_KEY = "com.mivorio.dev627090.app651573.AudioActivity";
   private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
   private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

   /**
    * File name queued on AudioCacheService as soon as the cache connection comes up, before
    * CacheSyncTask is started.
    */
   private static final String AUDIO_CACHE_FILENAME = "Audio176971_cache.dat";

   /**
    * Replaced on every onStart from PodcastPreferences.getPlayerType.
    */
   private PlayerType playerType = PlayerType.STREAM;

   // Commonly used elements
   private SeekBar seekBar;
   /**
    * Cached view lookups. Each setter finds its view lazily while the field is null, and onStop
    * clears trackTitleView and seekBar so they are looked up again after a restart.
    */
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * One Toast object reused by showToast, so successive messages change its text instead of
    * creating new toasts.
    */
   private Toast toast = null;
   /**
    * Content view of the track-info dialog, kept so onPrepareDialog can fill it and
    * onSaveInstanceState can read its scroll offset. trackInfoScrollY holds that offset; a posted
    * scrollTo applies it after the dialog is prepared.
    */
   private View trackInfoView;
   int trackInfoScrollY;
   /**
    * Tints for active and inactive controls. These start values are replaced by
    * applyToolbarColors, which onCreate calls and onToolbarSwatchReady calls again.
    */
   private int activeTint = -536870913;
   private int inactiveTint = -536870913;
   /**
    * Background colour of the music controls, taken from the toolbar swatch when one is supplied.
    */
   private int toolbarColor;
   /**
    * serviceBound and cacheBound track live bindings so onStop unbinds only what is bound.
    * bindRequested stops onStart from issuing a second bind while the first connection is still
    * pending, and onStop clears it so the next start binds again.
    */
   private boolean serviceBound = false;
   private boolean cacheBound;
   private boolean bindRequested = false;
   /**
    * Each receiver is created and registered in onStart and unregistered and nulled in onStop; the
    * null checks keep any one registered at most once.
    */
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * Switches for the context-menu tone and share entries. Each is checked both when the menu is
    * built and again when the chosen item is handled.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   /**
    * Decides in onCreateOptionsMenu whether the toolbar share action is kept or removed.
    */
   private boolean shareMenuEnabled = true;
   /**
    * Last text given to setTrackTitle. It is saved in the instance state, and when playback stops
    * it is compared with the no-track text to decide whether to blank the title.
    */
   private String statusText;
   /**
    * Both services are null until their ServiceConnection callbacks run, so callers test them
    * before use.
    */
   private AudioService audioService;
   private AudioCacheService cacheService;
   /**
    * Cleared when the cache service disconnects.
    */
   private AudioCacheStore playlistLoader;
   /**
    * Worker that reconciles cache records with the playlist. A new one starts on each cache
    * connection, and onStop cancels it.
    */
   private CacheSyncTask cacheTask;
   /**
    * Phase flag for blinkHelper: true means the next tick makes the time label visible again.
    */
   private boolean blinkOn = false;

   // Blinks the current time while playback is paused
   private BlinkController blinkHelper = new BlinkController(new Runnable()
   {
      // Each tick flips the current-time label between visible and invisible, so the time blinks
      // while paused. Stopping the helper can leave the label hidden, which is why every caller
      // that stops it also sets the label VISIBLE.
      public void run()
      {
         if (currentTimeView != null)
         {
            if (blinkOn)
            {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            // Flipping after the change makes consecutive ticks alternate: with blinkOn false, a
            // tick hides the label and the next one shows it.
            blinkOn = !blinkOn;
         }
      }
   });

   /**
    * Main-thread handler; showTrackInfo and the track-info error paths post their UI work through
    * it.
    */
   private final Handler handler = new Handler();
   /**
    * needRefreshAction keeps the refresh menu item. progressPending asks for the refresh spinner
    * once that item exists. Both are saved in the instance state so a recreated activity keeps
    * them.
    */
   private boolean needRefreshAction;
   private boolean progressPending;
   /**
    * When true, track 0 is started as soon as both the playlist and the service are available.
    * onCreate sets it to false.
    */
   private boolean pendingAutoPlay;
   /**
    * True from onRetainCustomNonConfigurationInstance until the next onPause.
    */
   private boolean retainingInstance;
   /**
    * Display rotation read in onCreate; -1 until then.
    */
   private int displayRotation = -1;
   /**
    * Track-info dialog state. showingTrackInfo is true while that dialog is up, and the trackInfo
    * strings are its contents. All of them are saved and restored across recreation so the dialog
    * can be filled again.
    */
   boolean showingTrackInfo;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being fetched and the running fetch task. Cancelling the progress dialog,
    * or destroying the activity, cancels the task and clears both.
    */
   AudioItem pendingItem;
   TrackInfoTask infoTask;
   /**
    * Restored from the instance state. isNewErrorHtml compares a live stream's URI with it to
    * decide whether stream info should be fetched. Because it is volatile, a write on one thread
    * is seen by reads on others.
    */
   volatile String lastErrorHtml;

   /**
    * The activity's copy of the playlist. When the service connects on the same playlist, this is
    * replaced by the service's own instance, so index changes made by the service show up here
    * too.
    */
   private Playlist playlist;
   /**
    * True when the track resources can be expanded by Audio176971_PlaylistManager. It decides
    * whether onCreate loads or builds the playlist, and whether onStop saves and onRestart reloads
    * it.
    */
   private boolean playlistExpandable;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Refresh menu item. It is null until onCreateOptionsMenu runs, and stays null when refresh is
    * not offered; progressPending bridges that gap.
    */
   private MenuItem refreshItem;

   private static boolean initialized = true;

   /**
    * Shared checker used by isParentReachable.
    */
   private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

   /**
    * Builds the share text for one item. With a title, the non-empty artist, album and year follow
    * in parentheses, separated by commas, and a shareable URI follows after a space: title Song,
    * artist A, album B gives Song (A, B). Without a title, the URI alone is used. A null item
    * gives an empty string. The result is finally formatted into R.string.listening_to.
    */
   private String formatListeningText(AudioItem item)
   {
      String text = "";
      if (item != null)
      {
         String name = item.title;
         if (name != null && name.length() > 0)
         {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean details = false;
            if (artist != null && artist.length() > 0)
            {
               details = true;
            }

            if (album != null && album.length() > 0)
            {
               details = true;
            }

            if (year != null && year.length() > 0)
            {
               details = true;
            }

            // Parentheses are added only when at least one of the three details is non-empty, so a
            // bare title stays bare.
            if (details)
            {
               name += " (";
               boolean first = true;
               if (artist != null && artist.length() > 0)
               {
                  name += artist;
                  first = false;
               }
               if (album != null && album.length() > 0)
               {
                  name += (first ? "" : ", ") + album;
                  first = false;
               }
               if (year != null && year.length() > 0)
               {
                  name += (first ? "" : ", ") + year;
                  first = false;
               }
               name += ")";
            }

            // The URI is appended even when no details were added, separated by one space from the
            // title.
            if (item.hasShareableUri())
            {
               if (name.length() > 0)
               {
                  name += " ";
               }
               name += item.uri;
            }

            text = name;
         }
         else
         {
            // No title: fall back to the bare URI, or keep the empty string if that is empty as
            // well.
            if (item.uri != null && item.uri.length() > 0)
            {
               text = item.uri;
            }
         }
      }

      // Even an empty text goes through the format string, so the returned string always carries
      // that resource's wording.
      text = getString(R.string.listening_to, text);
      return text;
   }

   /**
    * Storage-permission step before setting a tone. It records the request, then asks for
    * WRITE_EXTERNAL_STORAGE, first showing an explanation dialog when the platform says a
    * rationale is due. If permission is already granted, it calls setAsSound at once with the
    * RingtoneManager type for requestType. The asynchronous paths finish in
    * onRequestPermissionsResult, which reads pendingRequestArg, so the fields are set before any
    * request goes out.
    */
   private void requestStoragePermission(int requestType, int arg)
   {
      pendingRequestCode = requestType;
      pendingRequestArg = arg;
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
         != PackageManager.PERMISSION_GRANTED)
      {
         // The rationale dialog's OK button starts the real request; Cancel, other buttons and
         // dismissal all clear the pending request.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showChoiceDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                     switch (which)
                     {
                        case DialogInterface.BUTTON_NEGATIVE:
                           pendingRequestCode = -1;
                           pendingRequestArg = -1;
                           break;

                        // Sends pendingRequestCode rather than requestType, so the code is
                        // whatever is pending when the user taps OK.
                        case DialogInterface.BUTTON_POSITIVE:
                           ActivityCompat.requestPermissions(Audio176971.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingRequestCode);
                           break;

                        default:
                           pendingRequestCode = -1;
                           pendingRequestArg = -1;
                           break;
                     }
                  }
               }, new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                     pendingRequestCode = -1;
                     pendingRequestArg = -1;
                  }
               });
         }
         else
         {
            // No rationale is needed, so ask directly; the answer arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(Audio176971.this,
               new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
               requestType);
         }
      }
      else
      {
         // Already granted: act now. A requestType other than the three tone codes does nothing
         // here.
         switch (requestType)
         {
            case CHECK_SETTINGS_PERMISSION_REQUEST:
               setAsSound(arg, RingtoneManager.TYPE_RINGTONE);
               break;

            case CHECK_NOTIFICATION_SOUND_PERMISSION_REQUEST:
               setAsSound(arg, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case CHECK_ALARM_SOUND_PERMISSION_REQUEST:
               setAsSound(arg, RingtoneManager.TYPE_ALARM);
               break;
         }
         // The request is complete, so clear it to keep onActivityResult from resuming it later.
         pendingRequestCode = -1;
         pendingRequestArg = -1;
      }
   }

   /**
    * Completes a storage-permission request. For the three tone codes, a non-empty result whose
    * first entry is granted triggers setAsSound with the saved track position and the matching
    * type. Any other code is passed to the superclass. The pending request is cleared in every
    * case afterwards.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String permissions[], int[] grantResults)
   {
      switch (requestCode)
      {
         case CHECK_SETTINGS_PERMISSION_REQUEST:
         {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               // permission was granted
               setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }

         case CHECK_NOTIFICATION_SOUND_PERMISSION_REQUEST:
         {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               // permission was granted
               setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }

         case CHECK_ALARM_SOUND_PERMISSION_REQUEST:
         {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               // permission was granted
               setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
            }
            break;
         }

         default:
         {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         }
      }
      // Cleared after the switch, so the saved position has already been used by setAsSound above.
      pendingRequestCode = -1;
      pendingRequestArg = -1;
   }

   /**
    * Asks Audio176971_PlaylistManager to load the saved playlist file. The result comes back to
    * PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to
    * expandPlaylist. expiry_millisecs travels as the maximum-age extra; callers pass 86400000 (24
    * hours) or 0.
    */
   private void loadPlaylist(long expiry_millisecs)
   {
      Intent intent = new Intent("com.mivorio.dev627090.app651573.Audio176971.PlaylistManager.action.LOAD",
         null,
         Audio176971.this,
         Audio176971_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", "Audio176971_playlist.json");
      intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.MAX_AGE_MILLISECS", expiry_millisecs);
      startService(intent);
   }

   /**
    * Return from the system write-settings screen. If writing is now allowed and a tone request is
    * still pending, the flow moves on to the storage-permission step; otherwise the request is
    * dropped. A pending track position of 0 is valid, since only -1 marks an empty slot.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST)
      {
         if (canWriteSettings())
         {
            // Settings may be written now, so continue with the storage permission check
            if (pendingRequestCode != -1 && pendingRequestArg != -1)
            {
               requestStoragePermission(pendingRequestCode, pendingRequestArg);
            }
         }
         else
         {
            pendingRequestCode = -1;
            pendingRequestArg = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Handles the control bar. Play, pause and stop send intents for the service's own actions via
    * startService. Previous and next go to the service only when it plays this playlist; otherwise
    * they move the local current index and redraw the list. Shuffle toggles between SEQUENTIAL and
    * SHUFFLE. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each step with a toast.
    */
   @Override
   public void onClick(View view)
   {
      // The playlist is handed over first, so the TRACK_INDEX extra refers to the list the service
      // will play. With no playlist, index 0 is sent.
      if (view == null) return;
      int id = view.getId();
      if (id == R.id.play)
      {
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            Intent intent = new Intent(audioService.getPlayAction(),
               null,
               Audio176971.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev627090.app651573.extra.TRACK_INDEX",
               playlist != null ? playlist.getCurrentIndex() : 0);
            // The player-type extra is fixed at 0 here, the same value onStart sends when binding.
            intent.putExtra("com.mivorio.dev627090.app651573.extra.PLAYER_TYPE", 0);
            startService(intent);
         }
      }
      else if (id == R.id.pause)
      {
         if (audioService != null)
         {
            startService(new Intent(audioService.getPauseAction(),
               null, Audio176971.this, audioService.getClass()));
         }
      }
      else if (id == R.id.stop)
      {
         if (audioService != null)
         {
            startService(new Intent(audioService.getStopAction(),
               null, Audio176971.this, audioService.getClass()));
         }
      }
      else if (id == R.id.prev)
      {
         // isPlayingPlaylist also proves audioService non-null, which the intent below relies on.
         if (isPlayingPlaylist())
         {
            startService(new Intent(audioService.getPreviousAction(),
               null, Audio176971.this, audioService.getClass()));
         }
         else if (playlist != null)
         {
            // No service on this playlist: only the local index moves. The redraw lets the rows
            // show the new current track.
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.next)
      {
         if (isPlayingPlaylist())
         {
            startService(new Intent(audioService.getNextAction(),
               null, Audio176971.this, audioService.getClass()));
         }
         else if (playlist != null)
         {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.indicator_shuffle)
      {
         Playlist.PlaylistMode newMode;

         // The current mode comes from preferences, so the toggle works even before a playlist or
         // service exists.
         Playlist.PlaylistMode playlistMode = getPlaylistMode();
         if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL)
         {
            newMode = Playlist.PlaylistMode.SHUFFLE;
            setShuffleMode(newMode, getString(R.string.audio_shuffle_is_on));
         }
         else
         {
            newMode = Playlist.PlaylistMode.SEQUENTIAL;
            setShuffleMode(newMode, getString(R.string.audio_shuffle_is_off));
         }
      }
      else if (id == R.id.indicator_repeat)
      {
         // The next mode in the cycle is stored through setRepeatMode, so the following tap reads
         // it back from preferences.
         Playlist.RepeatMode repeatMode = getRepeatMode();
         switch (repeatMode)
         {
            case OFF:
               repeatMode = Playlist.RepeatMode.ONE_TRACK;
               setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
               break;

            case ONE_TRACK:
               repeatMode = Playlist.RepeatMode.ALL_TRACKS;
               setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
               break;

            case ALL_TRACKS:
               repeatMode = Playlist.RepeatMode.OFF;
               setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
               break;
         }
      }
   }

   /**
    * Negative positions are ignored; any other position is played directly.
    */
   @Override
   public void onItemClick(int position)
   {
      if (position >= 0)
      {
         playTrack(position);
      }
   }

   /**
    * Builds the row context menu. The group id encodes the action: 1 ringtone, 2 notification, 3
    * alarm, 4 share, 6 info, 11, 12, 13 and 19 download actions, 14 play, 15 stream, 16 pause, 17
    * stop, 18 reset position. The item id carries the row position, which onContextItemSelected
    * reads back. Nothing is added for a position outside the playlist.
    */
   @Override
   public void onCreateTrackContextMenu(ContextMenu menu, int position)
   {
      if (playlist != null
         && playlist.isValidIndex(position))
      {
         AudioItem audioItem = playlist.getItem(position);

         if (audioItem != null)
         {
            menu.setHeaderTitle(audioItem.title);
            // Track info is offered only when the row has an item; without one, a generic header
            // is used.
            menu.add(6, position, 0,
               R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry also needs telephony hardware, the same check setAsSound repeats.
         if (ringtoneEnabled && hasCellularPhone())
         {
            menu.add(1, position, 0,
               R.string.audio_context_menu_ringtone);
         }

         if (notificationEnabled)
         {
            menu.add(2, position, 0,
               R.string.audio_context_menu_notification_sound);
         }

         if (alarmEnabled)
         {
            menu.add(3, position, 0,
               R.string.audio_context_menu_alarm_sound);
         }

         if (shareEnabled)
         {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
         // The four download entries appear only for downloadable items.
         if (audioItem != null && audioItem.isDownloadable())
         {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
         }
         // Play, pause, stop and reset are added for every valid row; pause, stop and reset later
         // act only on the service's current track.
         menu.add(14, position, 0, R.string.audio_context_menu_play);
         // Stream is offered only for non-asset items. Both it and Play call playTrack.
         if (audioItem != null && !audioItem.isAsset()) menu.add(15, position, 0, R.string.audio_context_menu_stream);
         menu.add(16, position, 0, R.string.audio_context_menu_pause);
         menu.add(17, position, 0, R.string.audio_context_menu_stop);
         menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
      }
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

   /**
    * Delegates to the shared ParentChecker with the key material.
    */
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
    * Dispatches context-menu picks by group id, using the item id as the track position. Tone
    * choices go through requestWriteSettingsPermission first when settings cannot be written,
    * otherwise straight to requestStoragePermission. Pause, stop and reset act on the service only
    * when it plays this playlist and that row is its current track. Download actions call
    * AudioCacheService directly when it is bound, otherwise they send it an intent. Unknown groups
    * and item id -1 go to the superclass; handled groups return true.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int id = item.getItemId();
      // An item id of -1 cannot be a row position, so such items are left to the superclass.
      if (id != -1)
      {
         switch (item.getGroupId())
         {
            case 1: // ringtone
            {
               if (ringtoneEnabled)
               {
                  // Two-step permission chain: write-settings access first, then storage. Both
                  // steps remember the track position in pendingRequestArg.
                  if (canWriteSettings())
                  {
                     requestStoragePermission(CHECK_SETTINGS_PERMISSION_REQUEST, id);
                  }
                  else
                  {
                     requestWriteSettingsPermission(CHECK_SETTINGS_PERMISSION_REQUEST, id);
                  }
               }
            }
            break;

            case 2: // notification sound
            {
               if (notificationEnabled)
               {
                  if (canWriteSettings())
                  {
                     requestStoragePermission(CHECK_NOTIFICATION_SOUND_PERMISSION_REQUEST, id);
                  }
                  else
                  {
                     requestWriteSettingsPermission(CHECK_NOTIFICATION_SOUND_PERMISSION_REQUEST, id);
                  }
               }
            }
            break;

            case 3: // alarm sound
            {
               if (alarmEnabled)
               {
                  if (canWriteSettings())
                  {
                     requestStoragePermission(CHECK_ALARM_SOUND_PERMISSION_REQUEST, id);
                  }
                  else
                  {
                     requestWriteSettingsPermission(CHECK_ALARM_SOUND_PERMISSION_REQUEST, id);
                  }
               }
            }
            break;

            // Groups 14 and 15 lead to the same playTrack call.
            case 14: // play
               playTrack(id);
               break;

            case 15: // play
               playTrack(id);
               break;

            case 4: // share
            {
               if (shareEnabled)
               {
                  // Share builds a plain-text ACTION_SEND from formatListeningText. A missing item
                  // or playlist shows a toast, and no intent is sent.
                  Intent intent = null;
                  if (playlist != null)
                  {
                     AudioItem audioItem = playlist.getItem(id);
                     if (audioItem != null)
                     {
                        String text = formatListeningText(audioItem);
                        // Falls back to the listening text with the app name when the item text
                        // comes back empty.
                        if (text.length() == 0)
                        {
                           text = getString(R.string.listening_to, AppColors.getAppName(Audio176971.this, defaultNameRes));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                     }
                     else
                     {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG).show();
                     }
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if (intent != null)
                  {
                     startActivity(intent);
                  }
               }
            }
            break;

            case 16: // pause
            {
               // Before pausing, the retry count is reset and auto-resume is switched off, the
               // same preparation playTrack does.
               if (audioService != null
                  && playlist != null
                  && playlist.isSamePlaylist(audioService.getPlaylist())
                  && playlist.isCurrentIndex(id))
               {
                  audioService.retryCount = 0;
                  audioService.setAutoResume(false);
                  startService(new Intent(audioService.getPauseAction(),
                     null, Audio176971.this, audioService.getClass()));
               }
            }
            break;

            case 17: // stop
            {
               if (audioService != null
                  && playlist != null
                  && playlist.isSamePlaylist(audioService.getPlaylist())
                  && playlist.isCurrentIndex(id))
               {
                  audioService.retryCount = 0;
                  audioService.setAutoResume(false);
                  startService(new Intent(audioService.getStopAction(),
                     null, Audio176971.this, audioService.getClass()));
               }
            }
            break;

            case 18: // rewind to start
            {
               if (audioService != null
                  && playlist != null)
               {
                  // Rewind. For the track the service is on, it seeks to 0 and zeroes the cached
                  // progress. For any other row only the cached progress is zeroed, which needs
                  // the cache service. The list is redrawn only when something changed.
                  boolean changedPosition = false;
                  if (playlist.isSamePlaylist(audioService.getPlaylist())
                     && playlist.isCurrentIndex(id))
                  {
                     audioService.retryCount = 0;
                     audioService.setAutoResume(false);
                     audioService.seekTo(0);
                     changedPosition = true;
                     if (cacheService != null)
                     {
                        cacheService.setProgress(playlist.getUri(id), 0);
                     }
                  }
                  else
                  {
                     // Without a bound cache service, a row the service is not on cannot be reset,
                     // so changedPosition stays false.
                     if (cacheService != null)
                     {
                        cacheService.setProgress(playlist.getUri(id), 0);
                        changedPosition = true;
                     }
                  }

                  if (changedPosition)
                  {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) adapter.notifyDataSetChanged();
                  }
               }
            }
            break;

            case 6: // track info
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(id);
                  if (audioItem != null)
                  {
                     audioItem.type.isLiveStream();
                     // Remember the item and show the progress dialog. onPrepareDialog for
                     // PROGRESS_DIALOG_ID reads pendingItem and starts the fetch.
                     pendingItem = audioItem;
                     showDialog(PROGRESS_DIALOG_ID);
                  }
               }
               break;

            case 12: // download
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(id);
                  // Live streams are not downloaded, even when marked downloadable.
                  if (audioItem != null
                     && audioItem.isDownloadable()
                     && !audioItem.type.isLiveStream())
                  {
                     // Bound: call the cache service directly. Not bound yet: start it with a
                     // DOWNLOAD intent carrying the URI and the autoplay flag, which is false here
                     // and true for download-and-play.
                     if (cacheService != null)
                     {
                        cacheService.downloadAudio(audioItem.uri, false, false);
                     }
                     else
                     {
                        Intent intent = new Intent("com.mivorio.dev627090.app651573.AudioCache.action.DOWNLOAD",
                           null,
                           getApplicationContext(),
                           AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev627090.app651573.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev627090.app651573.extra.AUTOPLAY", false);
                        startService(intent);
                     }
                  }
               }
               break;

            case 11: // download and play
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(id);
                  if (audioItem != null
                     && audioItem.isDownloadable()
                     && !audioItem.type.isLiveStream())
                  {
                     if (cacheService != null)
                     {
                        cacheService.downloadAudio(audioItem.uri, false, true);
                     }
                     else
                     {
                        Intent intent = new Intent("com.mivorio.dev627090.app651573.AudioCache.action.DOWNLOAD",
                           null,
                           getApplicationContext(),
                           AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev627090.app651573.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev627090.app651573.extra.AUTOPLAY", true);
                        startService(intent);
                     }
                  }
               }
               break;

            case 13: // cancel download
               // Cancel works only while the cache service is bound; unlike download and delete,
               // there is no intent fallback.
               if (playlist != null && cacheService != null)
               {
                  AudioItem audioItem = playlist.getItem(id);
                  if (audioItem != null)
                  {
                     cacheService.cancelDownload(audioItem.uri);
                  }
               }
               break;

            case 19: // delete download
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(id);
                  if (audioItem != null)
                  {
                     // Delete uses the bound service when available, otherwise a DELETE intent
                     // with the item URI.
                     if (cacheService != null)
                     {
                        cacheService.deleteAudio(audioItem.uri);
                     }
                     else
                     {
                        Intent intent = new Intent("com.mivorio.dev627090.app651573.AudioCache.action.DELETE",
                           null,
                           getApplicationContext(),
                           AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev627090.app651573.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                     }
                  }
               }
               break;

            // Groups not listed here, such as the options menu's own items, belong to the
            // superclass.
            default:
               return super.onContextItemSelected(item);
         }
         return true;
      }
      else
      {
         return super.onContextItemSelected(item);
      }
   }

   /**
    * Derives the control tints and applies them. A color of -1 means take the text colour of the
    * theme's toolbar_theme when that attribute resolves; any other value is used as is.
    * inactiveTint starts equal to activeTint and becomes the secondary text colour derived from
    * it; the shuffle and repeat indicators use it while their mode is off. Views missing from the
    * layout are skipped.
    */
   private void applyToolbarColors(int color)
   {
      // With -1 and no toolbar_theme attribute, activeTint keeps its previous value.
      if (color == -1)
      {
         int toolbarTheme = ThemeUtils.resolveResourceId(Audio176971.this, R.attr.toolbar_theme);
         if (toolbarTheme != 0)
         {
            activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
         }
      }
      else
      {
         activeTint = color;
      }

      // Default for the inactive tint when the theme cannot supply a secondary colour.
      inactiveTint = activeTint;

      int toolbarTheme = ThemeUtils.resolveResourceId(Audio176971.this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
         // The secondary colour is computed from activeTint, so the two tints stay related after a
         // swatch change.
         inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeTint);
      }

      ImageView playButton = (ImageView) findViewById(R.id.play);
      if (playButton != null)
      {
         playButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseButton = (ImageView) findViewById(R.id.pause);
      if (pauseButton != null)
      {
         pauseButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
      }

      TextView statusTextView = (TextView) findViewById(R.id.track_title);
      if (statusTextView != null)
      {
         statusTextView.setTextColor(activeTint);
      }

      TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
      if (timeCurrentTextView != null)
      {
         timeCurrentTextView.setTextColor(activeTint);
      }

      ImageView prevView = (ImageView) findViewById(R.id.prev);
      if (prevView != null)
      {
         prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextView = (ImageView) findViewById(R.id.next);
      if (nextView != null)
      {
         nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null)
      {
         shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null)
      {
         repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
      }

      TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);
      if (timeTotalTextView != null)
      {
         timeTotalTextView.setTextColor(activeTint);
      }
   }

   /**
    * Called with the toolbar palette. A vibrantColor other than -1 becomes the controls
    * background; textColor, which may be -1 for the theme default, sets the tints.
    */
   @Override
   protected void onToolbarSwatchReady(int vibrantColor, int textColor)
   {
      // A vibrantColor of -1 leaves the background and toolbarColor as they were.
      if (vibrantColor != -1)
      {
         this.toolbarColor = vibrantColor;

         LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
         if (controls != null)
         {
            controls.setBackgroundColor(this.toolbarColor);
         }
      }

      applyToolbarColors(textColor);
   }

   /**
    * Maps a RingtoneManager type to its display name for error messages. Any other type throws
    * IllegalArgumentException, so callers pass only the three tone types.
    */
   private String getSoundTypeName(int type)
   {
      String name;
      switch (type)
      {
         case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;

         case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;

         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return name;
   }

   /**
    * Sets the shuffle indicator: the active tint in SHUFFLE, otherwise the shuffle drawable with
    * the inactive tint. The SHUFFLE branch keeps whatever drawable is already set.
    */
   private void updateShuffleIcon(Playlist.PlaylistMode m)
   {
      ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null)
      {
         switch (m)
         {
            case SEQUENTIAL:
            {
               shuffleIndicator.setImageDrawable(getResources().
                  getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
            }
            break;

            case SHUFFLE:
            {
               shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
            }
            break;

            default:
               shuffleIndicator.setImageDrawable(getResources().
                  getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Applies a shuffle mode to the local playlist and separately to the service's playlist,
    * shuffling on entry to SHUFFLE. It then updates the icon, stores the mode name in preferences
    * and shows msg when it is non-empty. The two playlists can be one object after the service
    * connects; hasSameOrder then keeps that object from being shuffled a second time.
    */
   private void setShuffleMode(Playlist.PlaylistMode mode, String msg)
   {
      if (playlist != null)
      {
         // The mode is set before shuffling, so the playlist already reports SHUFFLE when shuffle
         // runs.
         playlist.playlistMode = mode;
         if (mode == Playlist.PlaylistMode.SHUFFLE)
         {
            playlist.shuffle();
         }
      }

      // The service's copy is handled on its own, because it can differ from the local playlist
      // when the service plays another list.
      Playlist svcPlaylist = audioService != null
         ? audioService.getPlaylist()
         : null;
      if (svcPlaylist != null)
      {
         svcPlaylist.playlistMode = mode;

         if (mode == Playlist.PlaylistMode.SHUFFLE)
         {
            // With no local playlist, the service list is shuffled; otherwise it is shuffled only
            // if its order differs from the local one.
            if (playlist != null ? !svcPlaylist.hasSameOrder(playlist) : true)
            {
               svcPlaylist.shuffle();
            }
         }
      }

      updateShuffleIcon(mode);

      // Save the mode so it can be restored next time the activity starts
      SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_PREFS_KEY, MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(PLAYLIST_MODE_KEY, mode.name());
            // commit writes synchronously, so the new mode is stored before the toast appears.
            editor.commit();
         }
      }

      // The options menu passes null, which skips the toast.
      if (msg != null && msg.length() > 0)
      {
         showToast(msg);
      }
   }

   /**
    * True when url is non-null and differs from lastErrorHtml; a null url never counts as new.
    */
   private boolean isNewErrorHtml(String url)
   {
      return url != null && !url.equals(lastErrorHtml);
   }

   // True if the cached copy of the given track exists on disk
   private boolean isCacheFilePresent(String url)
   {
      // Short-circuits, so getFilePath is called only for a non-empty URL while the cache service
      // is bound.
      return cacheService != null && url != null && url.length() > 0
         && new File(cacheService.getFilePath(url)).exists();
   }

   /**
    * Sets the repeat indicator. OFF uses the plain repeat icon with the inactive tint; ONE_TRACK
    * uses the repeat-one icon and ALL_TRACKS the plain icon, both with the active tint.
    */
   private void updateRepeatIcon(Playlist.RepeatMode m)
   {
      ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null)
      {
         switch (m)
         {
            case OFF:
            {
               repeatIndicator.setImageDrawable(getResources().
                  getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
            }
            break;

            case ONE_TRACK:
            {
               repeatIndicator.setImageDrawable(getResources().
                  getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
            }
            break;

            // ALL_TRACKS is told apart from OFF by tint alone, since both use the same drawable.
            case ALL_TRACKS:
            {
               repeatIndicator.setImageDrawable(getResources().
                  getDrawable(R.drawable.ic_repeat_black_24dp));
               int colorPrimary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
               repeatIndicator.setColorFilter(colorPrimary);
               repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
            }
            break;

            default:
               repeatIndicator.setImageDrawable(getResources().
                  getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Pushes a repeat mode to the service and the local playlist, refreshes the icon, stores the
    * mode name in preferences and shows msg when it is non-empty. The repeat indicator calls it
    * with a message and the options menu with null.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String msg)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(mode);
      }

      if (playlist != null)
      {
         playlist.repeatMode = mode;
      }

      updateRepeatIcon(mode);

      // Save the repeat mode so it can be restored
      SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_PREFS_KEY, MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(REPEAT_MODE_KEY, mode.name());
            editor.commit();
         }
      }

      if (msg != null && msg.length() > 0)
      {
         showToast(msg);
      }
   }

   /**
    * Returns the repeat mode saved in preferences, or OFF when none was saved. Enum.valueOf throws
    * IllegalArgumentException if the stored name is not a RepeatMode constant. The playlist and
    * the service are consulted only when no preferences object is available.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode mode = null;

      // Read saved state
      SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_PREFS_KEY, MODE_PRIVATE);
      if (prefs != null)
      {
         // The default argument is OFF's name, so a missing key gives OFF.
         mode = Playlist.RepeatMode.valueOf(
            prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
      }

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
    * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
    */
   private Playlist.PlaylistMode getPlaylistMode()
   {
      Playlist.PlaylistMode mode = null;

      // Read saved state
      SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_PREFS_KEY, MODE_PRIVATE);
      if (prefs != null)
      {
         mode = Playlist.PlaylistMode.valueOf(
            prefs.getString(PLAYLIST_MODE_KEY, Playlist.PlaylistMode.SEQUENTIAL.name()));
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

   /**
    * Shows an OK/Cancel dialog. Both buttons share listener, which tells them apart by its which
    * argument; cancelListener covers back presses and outside taps.
    */
   private void showChoiceDialog(String message, DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener)
   {
      new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   /**
    * Asks the playlist manager to write the current playlist to its JSON file.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent("com.mivorio.dev627090.app651573.Audio176971.PlaylistManager.action.SAVE",
         null,
         Audio176971.this,
         Audio176971_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", "Audio176971_playlist.json");
      // The intent carries only the file name, so the playlist itself is handed over through the
      // static setCurrentPlaylist before the service starts.
      Audio176971_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Shows either the play button or the pause button.
    */
   private void updatePlayPauseButtons(boolean playing)
   {
      // A playing report counts only when the service is on this playlist, so playback of another
      // source leaves the play button visible here.
      playing = playing && isPlayingPlaylist();

      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         if (playing)
         {
            playButton.setVisibility(View.GONE);
         }
         else
         {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         if (playing)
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
    * True only when the service is bound, a local playlist exists and the service's playlist is
    * the same playlist. Most playback UI updates are gated on this check.
    */
   private boolean isPlayingPlaylist()
   {
      return audioService != null
         && playlist != null
         && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   private void showToast(String msg)
   {
      if (msg != null && msg.length() > 0)
      {
         // The toast is created once with empty text and reused; null or empty messages are
         // ignored.
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (toast != null)
         {
            toast.setText(msg);
            toast.show();
         }
      }
   }

   /**
    * Below API 23 writing system settings needs no runtime grant, so this reports true there.
    */
   private boolean canWriteSettings()
   {
      return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
   }

   /**
    * Write-settings step for a tone. It records the request and, after the user confirms, opens
    * the system screen that lets this package modify system settings. The result lands in
    * onActivityResult with MANAGE_WRITE_SETTINGS_REQUEST, which continues with
    * requestStoragePermission; cancelling clears the pending request.
    */
   private void requestWriteSettingsPermission(int requestCode, int arg)
   {
      pendingRequestCode = requestCode;
      pendingRequestArg = arg;

      showChoiceDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               switch (which)
               {
                  case DialogInterface.BUTTON_NEGATIVE:
                     pendingRequestCode = -1;
                     pendingRequestArg = -1;
                     break;

                  case DialogInterface.BUTTON_POSITIVE:
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     // The package URI scopes the settings screen to this app's own entry.
                     intent.setData(Uri.parse("package:com.mivorio.dev627090.app651573"));
                     startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST);
                     break;

                  default:
                     pendingRequestCode = -1;
                     pendingRequestArg = -1;
                     break;
               }
            }
         }, new DialogInterface.OnCancelListener()
         {
            @Override
            public void onCancel(DialogInterface dialog)
            {
               pendingRequestCode = -1;
               pendingRequestArg = -1;
            }
         });
   }

   /**
    * True unless the device reports no phone radio; a missing TelephonyManager is treated as
    * having one.
    */
   private boolean hasCellularPhone()
   {
      TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Last step of setting a tone. It needs mounted external storage, a playlist, a valid index and
    * an item that is not a live stream, plus a phone radio for ringtones. It then starts
    * SetRingtoneService with the item, the playlist folder and the RingtoneManager type. Each
    * failed condition shows its own long toast instead.
    */
   private void setAsSound(int index, int type)
   {
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state))
      {
         if (playlist != null)
         {
            AudioItem audioItem = null;
            // The index is range-checked first; pendingRequestArg can be -1 if a result arrives
            // after the request was cleared.
            if (playlist.isValidIndex(index))
            {
               audioItem = playlist.getItem(index);
            }
            if (audioItem != null)
            {
               if (!audioItem.type.isLiveStream())
               {
                  // Notification and alarm sounds skip the phone check; only ringtones need it.
                  if (hasCellularPhone() || type != RingtoneManager.TYPE_RINGTONE)
                  {
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.mivorio.dev627090.app651573.SetRingtoneService.AUDIO_ITEM", audioItem);
                     intent.putExtra("com.mivorio.dev627090.app651573.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.mivorio.dev627090.app651573.SetRingtoneService.RINGTONE_TYPE", type);
                     startService(intent);
                  }
                  else
                  {
                     Toast.makeText(Audio176971.this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                  }
               }
               else
               {
                  Toast.makeText(Audio176971.this,
                     getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                     Toast.LENGTH_LONG).show();
               }
            }
            else
            {
               Toast.makeText(Audio176971.this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText(Audio176971.this,
               R.string.error_no_playlist,
               Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         Toast.makeText(Audio176971.this,
            getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
            Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Makes trackIndex current locally. Then, if the adapter has that row and the service is bound,
    * it hands over the playlist, resets retries and auto-resume, and sends the play action with
    * TRACK_INDEX. The item is read through the adapter, so the index must also be valid there.
    */
   private void playTrack(int trackIndex)
   {
      if (playlist != null)
      {
         playlist.setCurrentIndex(trackIndex);
      }

      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
      // With no service yet, only the local index changes; nothing is played.
      if (audioItem != null
         && audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.retryCount = 0;
         audioService.setAutoResume(false);

         Intent intent = new Intent(audioService.getPlayAction(),
            null, Audio176971.this, audioService.getClass());
         intent.putExtra("com.mivorio.dev627090.app651573.extra.TRACK_INDEX", trackIndex);
         startService(intent);
         // Forget the cached title view. updateSeekBar fills the title only while this field is
         // null, so the next call re-reads the service's now-playing text.
         trackTitleView = null;

         // If not bound yet, bind with the same intent; onServiceConnected then runs
         // updateSeekBar.
         if (!serviceBound)
         {
            bindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
         }
         else
         {
            updateSeekBar();
         }
      }
   }

   /**
    * Sets the current-time label, finding the view on first use.
    */
   private void setCurrentTimeText(String timeText)
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null)
      {
         currentTimeView.setText(timeText);
      }
   }

   private void setTotalTimeText(String timeText)
   {
      if (totalTimeView == null)
      {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null)
      {
         totalTimeView.setText(timeText);
      }
   }

   /**
    * Starts a fresh expansion of the track resources. A playlist carrying the id and the current
    * shuffle and repeat modes is placed with setCurrentPlaylist, and the intent names the four
    * resource arrays and the JSON file. PLAYLIST_EXPANDED, or an ERROR with status
    * ERROR_EXPANDING, later hides the spinner started here.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent("com.mivorio.dev627090.app651573.Audio176971.PlaylistManager.action.EXPAND",
         null,
         getApplicationContext(),
         Audio176971_PlaylistManager.class);

      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.id = "Audio176971/playlist_651573_627090_176971";
      builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
      builder.playlistMode = getPlaylistMode();
      builder.repeatMode = getRepeatMode();
      builder.ownerClassName = getClass().getName();

      Audio176971_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILES_RES_ID",
         R.array.Audio176971_track_files);

      intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.TITLES_RES_ID",
         R.array.Audio176971_track_titles);

      intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Audio176971_track_descriptions);

      intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.TRACK_TYPES_RES_ID",
         R.array.Audio176971_track_types);

      intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", "Audio176971_playlist.json");

      // Asks the manager to save the expanded list to the same file that loadPlaylist reads.
      intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(intent);

      // The spinner is shown now or deferred until the menu exists.
      showRefreshProgress();
   }

   /**
    * Sets the title label. The text is remembered in statusText even when the view is missing, so
    * it can be saved and restored.
    */
   private void setTrackTitle(String statusText)
   {
      this.statusText = statusText;

      if (trackTitleView == null)
      {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null)
      {
         trackTitleView.setText(statusText);
      }
   }

   /**
    * Polls the service once a second while it plays, moving the seek bar and the current time. It
    * stops re-posting itself as soon as the service is not playing.
    */
   private Runnable progressRunnable = new Runnable()
   {
      public void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int seekPosition = audioService.getCurrentPosition();
               // A position of -1 is written to the bar as is, while the label shows 0:00.
               if (seekPosition != -1)
               {
                  seekBar.setProgress(seekPosition);
                  setCurrentTimeText(TimeFormatter.format(seekPosition));
               }
               else
               {
                  seekBar.setProgress(seekPosition);
                  setCurrentTimeText("0:00");
               }
               // Re-posting on the bar ties the loop to that view; onStop drops the field, after
               // which the loop ends.
               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressRunnable, 1000);
               }
            }
         }
      }
   };

   /**
    * Binds the playlist to the list. It creates the AudioListAdapter on the first call and swaps
    * the playlist into it afterwards. It then scrolls to the position saved by saveListState and
    * runs any pending auto-play.
    */
   private void refreshList()
   {
      if (recyclerView != null)
      {
         // The adapter is created once; later calls keep its row views and only replace its data.
         if (recyclerView.getAdapter() == null)
         {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
               playlist, R.layout.audio_list_row_audio176971));
         }
         else
         {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.setPlaylist(playlist);
            }
         }

         // Scroll to the same place as before
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null)
         {
            // listIndex is the first fully visible row saved by saveListState; 0 when nothing was
            // saved.
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
               layoutManager.scrollToPosition(scrollIndex);
            }
         }

         // If we need to auto play, check now.
         if (pendingAutoPlay && playlist != null && audioService != null)
         {
            boolean servicePlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
            // Auto-play starts track 0 only if the service is stopped, or paused on a different
            // playlist; otherwise the current playback is left alone. The flag is cleared either
            // way.
            if (audioService.isStopped()
               || (audioService.isPaused() && !servicePlayingThis))
            {
               playTrack(0);
            }
            pendingAutoPlay = false;
         }
      }
   }

   /**
    * Saves the first fully visible row, or 0 when none is, plus the playlist's player-state name
    * and current index, in the activity's own preferences.
    */
   private void saveListState()
   {
      if (layoutManager != null)
      {
         // NO_POSITION, when no row is fully visible, is stored as 0 so refreshList scrolls to the
         // top.
         int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (scrollIndex == RecyclerView.NO_POSITION) scrollIndex = 0;

         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", scrollIndex);
               if (playlist != null)
               {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * Shows the refresh spinner in the menu item. If the menu is not built yet, it sets
    * progressPending so onCreateOptionsMenu shows the spinner later.
    */
   private void showRefreshProgress()
   {
      if (refreshItem != null)
      {
         MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
         progressPending = false;
      }
      else
      {
         progressPending = true;
      }
   }

   /**
    * Restores the refresh item's normal view and drops any deferred spinner request.
    */
   void hideRefreshProgress()
   {
      if (refreshItem != null)
      {
         MenuItemCompat.setActionView(refreshItem, (View) null);
      }
      progressPending = false;
   }

   /**
    * Re-syncs the seek bar with the service. The bar is enabled only while the service plays this
    * playlist. Then, if a track is loaded, the maximum becomes the duration, position and total
    * time are shown (0:00 for -1), the title is filled if its view was dropped, and polling starts
    * while playing. Finally it installs a seek listener for user drags and updates the play/pause
    * buttons.
    */
   private void updateSeekBar()
   {
      // Looked up on every call because onStop clears the field.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         if (audioService != null && isPlayingPlaylist())
         {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
               // The maximum is the duration, so progress values are in the same units as
               // getCurrentPosition and seekTo.
               seekBar.setMax(audioService.getDuration());

               if (trackTitleView == null)
               {
                  String trackTitle = audioService.getNowPlayingText();
                  setTrackTitle(trackTitle);
               }

               int seekPosition = audioService.getCurrentPosition();
               if (seekPosition != -1)
               {
                  seekBar.setProgress(seekPosition);
                  setCurrentTimeText(TimeFormatter.format(seekPosition));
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

               // Starts the one-second polling loop in progressRunnable.
               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressRunnable, 1000);
               }
            }
            else
            {
               seekBar.setProgress(0);
            }

            // A new listener replaces the previous one on each call.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  if (fromUser && audioService != null)
                  {
                     // Drags seek only while the service plays this playlist; the time label
                     // follows the thumb either way.
                     if (isPlayingPlaylist())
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

            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
         }
         else
         {
            // Disabled while the service is absent or plays something else, so the user cannot
            // drag it.
            seekBar.setEnabled(false);
         }
      }
   }

   /**
    * Cache binding. On connect it stores the service, queues the cache file and starts a new
    * CacheSyncTask with this activity as host. On disconnect it clears the binding flag and
    * playlistLoader.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName component, IBinder binder)
      {
         cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
         cacheBound = true;

         cacheService.queueFile(AUDIO_CACHE_FILENAME);
         // The host is set before execute, because doInBackground reads the host's fields right
         // away.
         cacheTask = new CacheSyncTask();
         cacheTask.host = Audio176971.this;
         cacheTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName componentName)
      {
         cacheBound = false;
         playlistLoader = null;
      }
   };

   /**
    * Receiver type whose onReceive is empty.
    */
   public class AudioCacheServiceReceiver
      extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * Player binding. On connect it stores the service, syncs the seek bar, starts blinking if
    * paused, and reconciles playlists. A service with no playlist, or an empty one, gets the local
    * playlist. A service on the same playlist lends its instance, which replaces the local one
    * here and in the adapter. It finishes by refreshing the shuffle and repeat icons from
    * preferences.
    */
   private ServiceConnection playerConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName component, IBinder binder)
      {
         audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
         serviceBound = true;

         // Update the seekbar
         updateSeekBar();

         if (audioService.getState() == AudioService.PlaybackState.Paused)
         {
            if (blinkHelper != null)
            {
               blinkHelper.start();
            }
         }

         if (playlist != null && audioService != null)
         {
            Playlist servicePlaylist = audioService.getPlaylist();
            // An empty or missing service playlist is filled with ours, with retries and
            // auto-resume reset as in playTrack.
            if (servicePlaylist == null || servicePlaylist.size() == 0)
            {
               audioService.setPlaylist(playlist);
               audioService.retryCount = 0;
               audioService.setAutoResume(false);
            }
            else if (playlist.isSamePlaylist(servicePlaylist))
            {
               // Adopt the service's object, so the current index and state that the service
               // advances are what the list shows.
               playlist = servicePlaylist;

               audioService.retryCount = 0;
               audioService.setAutoResume(false);

               AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.setPlaylist(servicePlaylist);
               }
            }

            // Auto-play can only start once both the playlist and the service exist, which is
            // first true here.
            if (pendingAutoPlay)
            {
               playTrack(0);
               pendingAutoPlay = false;
            }
         }

         updateShuffleIcon(getPlaylistMode());
         updateRepeatIcon(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName component)
      {
         // Only the flag is cleared; audioService keeps its last reference until onDestroy.
         serviceBound = false;
      }
   };

   /**
    * Follows playback broadcasts, ignoring each one unless the service plays this activity's
    * playlist. STATE_CHANGED updates buttons, blinking, the seek bar and the title for each state,
    * then redraws the list. POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the
    * title, and ERROR shows the message in the title.
    */
   public class AudioServiceReceiver
      extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if (!isPlayingPlaylist())
         {
            return;
         }
         if ("com.mivorio.dev627090.app651573.broadcast.STATE_CHANGED".equals(action))
         {
            // Update UI
            String state = intent.getStringExtra("com.mivorio.dev627090.app651573.extra.STATE");
            intent.getIntExtra("com.mivorio.dev627090.app651573.extra.PLAYER_TYPE", 0);

            // PlaybackState.valueOf needs the STATE extra to be a constant name; a missing or
            // unknown value throws.
            switch (AudioService.PlaybackState.valueOf(state))
            {
               // Preparing: show the new title and the pause button, stop blinking and reset the
               // progress to zero.
               case Preparing:
               {
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  if (blinkHelper != null && currentTimeView != null)
                  {
                     blinkHelper.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
               }
               break;

               case Playing:
               {
                  updateSeekBar();
                  updatePlayPauseButtons(true);
                  if (blinkHelper != null && currentTimeView != null)
                  {
                     blinkHelper.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
               }
               break;

               // Paused: show the play button and blink the current time.
               case Paused:
               {
                  updatePlayPauseButtons(false);
                  if (blinkHelper != null)
                  {
                     blinkHelper.start();
                  }
               }
               break;

               // Stopped: reset the bar and time, show play, stop blinking with the label left
               // visible.
               case Stopped:
               {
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
                  if (blinkHelper != null && currentTimeView != null)
                  {
                     blinkHelper.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  // The title is blanked unless it already shows the no-track text.
                  if (statusText != null
                     && !statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }
               }
               break;
            }

            // Each state change redraws every row.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
         }
         else if ("com.mivorio.dev627090.app651573.broadcast.POSITION_CHANGED".equals(action))
         {
            // Skipped while the bar has not been looked up.
            if (seekBar != null)
            {
               int newPosition = intent.getIntExtra("com.mivorio.dev627090.app651573.extra.SEEK_POSITION", 0);
               seekBar.setProgress(newPosition);
               setCurrentTimeText(TimeFormatter.format(newPosition));
            }
         }
         else if ("com.mivorio.dev627090.app651573.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String title = intent.getStringExtra("com.mivorio.dev627090.app651573.extra.NOW_PLAYING_TEXT");
            // An empty text becomes the no-track string. While stopped, a non-empty title is
            // blanked unless the status already reads no-track.
            if (title == null || title.length() == 0)
            {
               title = getString(R.string.no_track);
            }
            else if (audioService != null)
            {
               if (audioService.getState() == AudioService.PlaybackState.Stopped
                  && statusText != null
                  && !statusText.equals(getString(R.string.no_track)))
               {
                  title = "";
               }
            }
            setTrackTitle(title);
         }
         else if ("com.mivorio.dev627090.app651573.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else if ("com.mivorio.dev627090.app651573.broadcast.ERROR".equals(action))
         {
            // A null message leaves the title unchanged.
            String message = intent.getStringExtra("com.mivorio.dev627090.app651573.extra.ERROR_MESSAGE");
            if (message != null)
            {
               setTrackTitle(message);
            }
         }
      }
   }

   /**
    * Registered in onStart for the RINGTONE_SET and ERROR broadcasts; onReceive only reads the
    * action.
    */
   public class SetRingtoneReceiver
      extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if (!"com.mivorio.dev627090.app651573.SetRingtoneService.RINGTONE_SET".equals(action))
         {
            "com.mivorio.dev627090.app651573.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Handles playlist-manager results. LOADED and EXPANDED both take the manager's current
    * playlist, apply the saved repeat and shuffle modes, pass it to setPlaylist and rebind the
    * list and icons. They re-point the service when it had no playlist or the old one. LOADED also
    * saves and resyncs the seek bar, while EXPANDED hides the spinner. NOT_LOADED falls back to
    * expandPlaylist, and an ERROR with status ERROR_EXPANDING hides the spinner.
    */
   public class PlaylistManagerReceiver
      extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.mivorio.dev627090.app651573.Audio176971.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Computed before playlist is replaced, so it compares the service with the old local
            // playlist.
            boolean restartService =
               audioService != null
                  && (audioService.getPlaylist() == null
                  || audioService.getPlaylist().isSamePlaylist(playlist));

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.PlaylistMode playlistMode = getPlaylistMode();
            // The manager keeps the result in a static slot; a null result leaves everything
            // unchanged.
            Playlist newPlaylist = Audio176971_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
               playlist = newPlaylist;
               // The saved preferences override whatever modes the loaded file carried.
               playlist.repeatMode = repeatMode;
               playlist.playlistMode = playlistMode;

               // Hand the new playlist to the service
               setPlaylist(playlist);

               refreshList();

               updateShuffleIcon(getPlaylistMode());
               updateRepeatIcon(getRepeatMode());

               // Writes the loaded playlist back through the manager's SAVE action.
               savePlaylist();

               // This is an unconditional hand-over, unlike setPlaylist, which may refuse when the
               // service is on another list.
               if (restartService)
               {
                  audioService.setPlaylist(playlist);
                  audioService.retryCount = 0;
               }

               // Make sure the SeekBar is updated
               updateSeekBar();

               // Resume blinking when the service is paused on this playlist.
               if (audioService != null)
               {
                  if (isPlayingPlaylist())
                  {
                     if (audioService.getState() == AudioService.PlaybackState.Paused)
                     {
                        if (blinkHelper != null)
                        {
                           blinkHelper.start();
                        }
                     }
                  }
               }
            }
         }
         else if ("com.mivorio.dev627090.app651573.Audio176971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No saved playlist: build one from the resources.
            expandPlaylist();
         }
         else if ("com.mivorio.dev627090.app651573.Audio176971.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Same reconciliation as for LOADED, without the save and the seek-bar refresh.
            boolean restartService =
               audioService != null
                  && (audioService.getPlaylist() == null
                  || audioService.getPlaylist().isSamePlaylist(playlist));

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.PlaylistMode playlistMode = getPlaylistMode();
            Playlist newPlaylist = Audio176971_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.playlistMode = playlistMode;

               // Hand the new playlist to the service
               setPlaylist(playlist);

               refreshList();

               updateShuffleIcon(getPlaylistMode());
               updateRepeatIcon(getRepeatMode());

               if (restartService)
               {
                  audioService.setPlaylist(playlist);
                  audioService.retryCount = 0;
               }
            }
            // Hidden even when no playlist came back, so the spinner does not stay up.
            hideRefreshProgress();
         }
         else if ("com.mivorio.dev627090.app651573.Audio176971.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.mivorio.dev627090.app651573.Audio176971.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String statusString = intent.getStringExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.STATUS");
            if (statusString != null)
            {
               // PlaylistStatus.valueOf throws if STATUS is not a constant name; only
               // ERROR_EXPANDING is acted on.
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
    * Background pass that brings each track's cache record in line with the files on disk and with
    * what the service is playing. doInBackground runs on a worker thread and reads host's playlist
    * and services directly. onPostExecute, on the main thread, redraws the list if any record
    * changed. onStop cancels it, and the loops check isCancelled between tracks.
    */
   final class CacheSyncTask
      extends AsyncTask
   {
      /**
       * Set by the cache connection before execute; it must be non-null when the task runs.
       */
      Audio176971 host;

      @Override
      protected void onPostExecute(Object result)
      {
         if (!isCancelled())
         {
            // The raw AsyncTask passes the Boolean from doInBackground through as an Object.
            boolean listNeedsRefresh = (Boolean) result;
            if (listNeedsRefresh && host.recyclerView != null)
            {
               RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }

      @Override
      protected void onCancelled()
      {
      }

      /**
       * Returns true when at least one record changed.
       */
      @Override
      protected Object doInBackground(Object[] args)
      {
         boolean listNeedsRefresh = false;

         // Without a playlist or a cache service there is nothing to reconcile, and false is
         // returned.
         if (host.playlist != null
            && host.cacheService != null)
         {
            // Read once per pass, so a preference change takes effect on the next pass.
            boolean cachingEnabled = CachePreferences.isCacheEnabled();
            boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
            if (host.audioService != null)
            {
               // True only when the service is on this playlist; servicePlayingItem below depends
               // on it.
               boolean audioPlaying = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
               // AudioItem.empty() stands in for "nothing playing", so the isSameAs test below
               // is false for every row when another source is playing.
               AudioItem servicePlayingItem = audioPlaying ? host.audioService.getCurrentItem() : AudioItem.empty();
               int trackCount = host.playlist.size();
               // Loops over every track and stops early when cancelled.
               for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex)
               {
                  AudioItem audioItem = host.playlist.getItem(trackIndex);
                  if (audioItem != null)
                  {
                     String track = audioItem.uri;

                     boolean isPlaying = audioItem.isSameAs(servicePlayingItem);

                     if (host.cacheService.contains(track))
                     {
                        CacheItem cacheItem = host.cacheService.getItem(track);
                        // A record marked downloaded is reset when caching is off or its file is
                        // gone. For example, with caching on but the file deleted, cachingEnabled
                        // && present is false, so downloaded becomes false and the list is
                        // refreshed.
                        if (cacheItem.downloaded && !(cachingEnabled && host.isCacheFilePresent(track)))
                        {
                           host.cacheService.setDownloaded(track, false);
                           listNeedsRefresh = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;
                        // With auto-download on, a QUEUED track that is downloadable and not live
                        // starts downloading.
                        if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED)
                        {
                           if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                           {
                              host.cacheService.downloadAudio(audioItem.uri, false, false);
                           }
                        }
                        else if ((cacheState == CacheItem.CacheState.PLAYING
                           || cacheState == CacheItem.CacheState.STREAMING)
                           && (!audioPlaying || !isPlaying))
                        {
                           // A record still marked PLAYING or STREAMING for a track the service is
                           // not playing from this list is reset to STOPPED.
                           host.cacheService.setStatus(track, CacheItem.CacheState.STOPPED);
                           listNeedsRefresh = true;
                        }
                     }

                     // The service's current track gets STREAMING or PLAYING according to how the
                     // service plays it, or PAUSED; otherwise its record is left unchanged.
                     if (audioPlaying
                        && isPlaying)
                     {
                        if (host.audioService.isPlaying())
                        {
                           if (host.audioService.isStreaming())
                           {
                              host.cacheService.setStatus(track, CacheItem.CacheState.STREAMING);
                              listNeedsRefresh = true;
                           }
                           else
                           {
                              host.cacheService.setStatus(track, CacheItem.CacheState.PLAYING);
                              listNeedsRefresh = true;
                           }
                        }
                        else if (host.audioService.isPaused())
                        {
                           host.cacheService.setStatus(track, CacheItem.CacheState.PAUSED);
                           listNeedsRefresh = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // No player bound: only the downloaded flags are checked against the files.
               int trackCount = host.playlist.size();
               for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex)
               {
                  AudioItem audioItem = host.playlist.getItem(trackIndex);
                  if (audioItem != null)
                  {
                     String track = audioItem.uri;
                     if (host.cacheService.contains(track)
                        && host.cacheService.getItem(track).downloaded
                        && !(cachingEnabled && host.isCacheFilePresent(track)))
                     {
                        host.cacheService.setDownloaded(track, false);
                        listNeedsRefresh = true;
                     }
                  }
               }
            }
         }
         else
         {
            if (host.playlist != null)
            {
               AudioCacheService service = host.cacheService;
            }
         }
         return new Boolean(listNeedsRefresh);
      }
   }

   /**
    * Saves the list position and playlist state whenever the activity leaves the foreground, and
    * clears retainingInstance.
    */
   @Override
   protected void onPause()
   {
      super.onPause();

      saveListState();

      retainingInstance = false;
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   /**
    * On each start it reads the player type, binds the player service unless it is bound or a bind
    * is pending, and binds the cache service. It then registers the three receivers and refreshes
    * the seek bar. onStop undoes each of these steps.
    */
   @Override
   protected void onStart()
   {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      if (!serviceBound && !bindRequested)
      {
         bindRequested = true;
         Intent intent = new Intent("com.mivorio.dev627090.app651573.audio.action.START",
            null, Audio176971.this, AudioService.class);
         intent.putExtra("com.mivorio.dev627090.app651573.extra.PLAYER_TYPE", 0);
         // BIND_AUTO_CREATE creates the service if needed; playerConnection finishes the setup
         // once connected.
         bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      // The cache service is bound whenever no cache binding is live.
      if (!cacheBound)
      {
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // The filter lists every action AudioServiceReceiver handles.
      if (audioReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev627090.app651573.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.mivorio.dev627090.app651573.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.mivorio.dev627090.app651573.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.mivorio.dev627090.app651573.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.mivorio.dev627090.app651573.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null)
         {
            registerReceiver(audioReceiver, intentFilter);
         }
      }

      if (ringtoneReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev627090.app651573.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.mivorio.dev627090.app651573.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
         {
            registerReceiver(ringtoneReceiver, intentFilter);
         }
      }

      if (playlistReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev627090.app651573.Audio176971.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.mivorio.dev627090.app651573.Audio176971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.mivorio.dev627090.app651573.Audio176971.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.mivorio.dev627090.app651573.Audio176971.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.mivorio.dev627090.app651573.Audio176971.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
         {
            registerReceiver(playlistReceiver, intentFilter);
         }
      }

      // May run before the bind completes; with no service yet it only disables the bar.
      updateSeekBar();

   }

   /**
    * Saves an expandable playlist unless the manager is already saving or expanding. It then
    * cancels the cache task, unbinds both services, unregisters every receiver and drops the
    * cached views, so nothing updates the UI while the activity is stopped.
    */
   @Override
   protected void onStop()
   {
      super.onStop();

      if (playlistExpandable)
      {
         if (!Audio176971_PlaylistManager.isSavingOrExpanding(this))
         {
            savePlaylist();
         }
      }

      // Cancelled before unbinding, because the task reads host.cacheService and
      // host.audioService.
      if (cacheTask != null)
      {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // Unbind from the service
      if (serviceBound)
      {
         // Clearing bindRequested together with serviceBound lets the next onStart bind again.
         unbindService(playerConnection);
         serviceBound = false;
         bindRequested = false;
      }
      if (cacheBound)
      {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      if (audioReceiver != null)
      {
         unregisterReceiver(audioReceiver);
         audioReceiver = null;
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

      // Dropped so the views are looked up again after restart.
      trackTitleView = null;
      seekBar = null;

      hideRefreshProgress();
   }

   /**
    * Cancels any running track-info fetch and drops the references to the pending item and the
    * service.
    */
   @Override
   protected void onDestroy()
   {
      super.onDestroy();

      if (infoTask != null)
      {
         infoTask.cancel(true);
         infoTask = null;
      }
      pendingItem = null;
      audioService = null;
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   /**
    * Sets up the controls and the list, restores the dialog and status state, and obtains a
    * playlist by one of three paths. If a load or expansion is already running, it waits for its
    * broadcast. If the resources are expandable, it loads the saved file. Otherwise it builds the
    * playlist straight from the resource arrays and shows it at once. It ends by routing volume
    * keys to the music stream, calling AdHelper.setupAds and applying the default tints.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Audio176971_activity_title);

      // The controls live in a ViewStub that is inflated here with the music_controls layout.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         // NO_ID keeps the inflated layout's own id, so the later lookups by R.id.music_controls
         // still find it.
         stub.setInflatedId(View.NO_ID);
         View controlsView = stub.inflate();
         if (controlsView == null)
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

      // The list view is used without null checks elsewhere, so the layout must contain it.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Filled only once; a value set earlier is kept.
      if (defaultNameRes == -1)
      {
         defaultNameRes = AppColors.getThemeId(this);
      }

      boolean trackInfoPending;
      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastErrorHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         // Track info counts as pending when a fetch was in flight or its dialog was showing.
         trackInfoPending = pendingItem != null || showingTrackInfo;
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
            setTrackTitle(statusText);
         }
         progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else
      {
         trackInfoPending = false;
      }

      // Auto-play is off for every creation path.
      pendingAutoPlay = false;
      // A load or expansion is already running, so only the flags and the spinner are set, and the
      // result arrives by broadcast.
      if (Audio176971_PlaylistManager.isLoadingOrExpanding(this))
      {
         if (savedInstanceState == null)
         {
            // A fresh start with a job already running still needs the expandable flag that a
            // recreation would restore.
            playlistExpandable = Playlist.isExpandable(this,
               R.array.Audio176971_track_types,
               R.array.Audio176971_track_files);
            needRefreshAction = playlistExpandable;
         }
         if (Audio176971_PlaylistManager.isExpanding(this))
         {
            showRefreshProgress();
         }
      }
      else
      {
         playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio176971_track_types,
            R.array.Audio176971_track_files);

         if (playlistExpandable)
         {
            // Record so we remember to add refresh command button
            needRefreshAction = true;

            // Maximum age of 86400000 ms (24 hours) normally, and 0 when track info was showing or
            // pending.
            loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
         }
         else
         {
            // Not expandable: build the playlist directly from the four resource arrays with the
            // saved modes.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.id = "Audio176971/playlist_651573_627090_176971";

            Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
               R.array.Audio176971_track_files,
               R.array.Audio176971_track_titles,
               R.array.Audio176971_track_descriptions,
               R.array.Audio176971_track_types);
            resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            resourceBuilder.playlistMode = getPlaylistMode();
            resourceBuilder.repeatMode = getRepeatMode();
            resourceBuilder.ownerClassName = this.getClass().getName();
            // The playlist exists synchronously on this path, so the list can be filled at once.
            playlist = resourceBuilder.build();
            refreshList();
         }
      }

      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Set up the ad banner
      AdHelper.setupAds(Audio176971.this,
         (LinearLayout) findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
      {
         displayRotation = display.getRotation();
      }

      // -1 selects the theme's toolbar text colour until onToolbarSwatchReady supplies one.
      applyToolbarColors(-1);
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * Saves the fetch item, the dialog contents and scroll offset, the refresh flags and the status
    * text, under the keys onCreate reads back.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      if (pendingItem != null)
      {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }
      outState.putString("LastBad7Html", lastErrorHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the live view only while the dialog is showing.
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
      outState.putBoolean("StartProgressWhenActionReady", progressPending);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Marks that an instance is being retained; onPause clears the flag.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * For an expandable playlist it refreshes ads and reloads according to the manager's status.
    * EXPANDED re-expands, SAVED reloads with a 24-hour maximum age, and any other status does
    * nothing.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if (playlistExpandable)
      {
         AdHelper.refresh();
         PlaylistStatus status = Audio176971_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   /**
    * Checks the shuffle and repeat submenu entries that match the saved modes.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem item;

      item = menu.findItem(R.id.shuffle_mode);
      if (item != null)
      {
         SubMenu submenu = item.getSubMenu();
         if (submenu != null)
         {
            Playlist.PlaylistMode mode = getPlaylistMode();
            MenuItem modeItem = null;
            // Any mode other than SEQUENTIAL checks the shuffle-on entry.
            if (mode == Playlist.PlaylistMode.SEQUENTIAL)
            {
               modeItem = submenu.findItem(R.id.shuffle_mode_off);
            }
            else
            {
               modeItem = submenu.findItem(R.id.shuffle_mode_on);
            }

            if (modeItem != null)
            {
               modeItem.setChecked(true);
            }
         }
      }

      item = menu.findItem(R.id.repeat_mode);
      if (item != null)
      {
         SubMenu submenu = item.getSubMenu();
         if (submenu != null)
         {
            MenuItem modeItem = null;

            Playlist.RepeatMode mode = getRepeatMode();

            int menuItemId;
            // Unknown repeat modes fall back to the off entry.
            switch (mode)
            {
               case OFF:
                  menuItemId = R.id.repeat_mode_off;
                  break;

               case ONE_TRACK:
                  menuItemId = R.id.repeat_mode_single;
                  break;

               case ALL_TRACKS:
                  menuItemId = R.id.repeat_mode_all;
                  break;

               default:
                  menuItemId = R.id.repeat_mode_off;
                  break;
            }

            modeItem = submenu.findItem(menuItemId);
            if (modeItem != null)
            {
               modeItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Hands newPlaylist to the service while keeping the service's current track and state. If the
    * service's playlist differs from the local one and is not the same playlist as newPlaylist,
    * nothing is handed over. Otherwise the service's current track is located in newPlaylist and
    * made current when valid, and the playback state is copied in. Both callers set playlist to
    * newPlaylist first, so isEqualTo compares against the new list.
    */
   private void setPlaylist(Playlist newPlaylist)
   {
      if (audioService != null && newPlaylist != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         // A service with no playlist receives the new one as is.
         if (servicePlaylist != null)
         {
            Playlist.prepare();
            if (!servicePlaylist.isEqualTo(playlist))
            {
               if (!servicePlaylist.isSamePlaylist(newPlaylist))
               {
                  return;
               }

               // Remember current track
               int serviceTrackIndex = servicePlaylist.getCurrentIndex();
               // The service's index is trusted only while it still points at the playing item.
               // Example: the index is 3 but item 3 is not the current item, so the item is
               // searched for in newPlaylist and, if absent there, its URI.
               if (serviceTrackIndex == -1
                  || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem()))
               {
                  AudioItem servicePlayingItem = audioService.getCurrentItem();
                  if (servicePlayingItem != null)
                  {
                     serviceTrackIndex = newPlaylist.indexOf(servicePlayingItem);
                     if (serviceTrackIndex == -1)
                     {
                        serviceTrackIndex = newPlaylist.indexOfUri(servicePlayingItem.uri);
                     }
                  }
                  else
                  {
                     serviceTrackIndex = -1;
                  }
               }

               // An index of -1, when the item was not found, leaves newPlaylist's own current
               // index.
               if (newPlaylist.isValidIndex(serviceTrackIndex))
               {
                  // Preserve current track index
                  newPlaylist.setCurrentIndex(serviceTrackIndex);
               }
            }

            // Remember current playback state
            newPlaylist.playerState = audioService.getState();
         }

         audioService.setPlaylist(newPlaylist);
         audioService.retryCount = 0;
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean result = false;
      switch (item.getItemId())
      {
         case R.id.refresh:
         {
            // The scroll position is saved first, so refreshList can restore it after the
            // expansion.
            saveListState();
            expandPlaylist();
            result = true;
         }
         break;

         case R.id.share:
         {
            String content = "";
            // The service's now-playing text is preferred, ignoring the no-track placeholder, with
            // its shareable URI appended after a space.
            if (audioService != null && audioService.hasTrack())
            {
               String trackName = audioService.getNowPlayingText();
               if (trackName != null && trackName.length() > 0
                  && !trackName.equals(getString(R.string.no_track)))
               {
                  content = getString(R.string.listening_to, trackName);
               }

               if (audioService != null)
               {
                  AudioItem servicePlaylistItem = audioService.getCurrentItem();
                  if (servicePlaylistItem != null && servicePlaylistItem.hasShareableUri())
                  {
                     if (content.length() > 0)
                     {
                        content += ' ';
                     }
                     content += servicePlaylistItem.uri;
                  }
               }
            }
            else if (playlist != null)
            {
               // Without a service track, the local current item is formatted; index -1 leaves the
               // content empty.
               int position = playlist.getCurrentIndex();
               if (position != -1)
               {
                  AudioItem audioItem = playlist.getCurrentItem();
                  content = formatListeningText(audioItem);
               }
            }

            // Final fallback: the listening text with the app name.
            if (content.length() == 0)
            {
               content = getString(R.string.listening_to, AppColors.getAppName(Audio176971.this, defaultNameRes));
            }

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, content);
            startActivity(intent);
            result = true;
         }
         break;

         case R.id.stop:

            if (audioService != null)
            {
               startService(new Intent(audioService.getStopAction(),
                  null, Audio176971.this, audioService.getClass()));
            }
            result = true;
            break;

         // result stays false for the shuffle entries, so they also reach the superclass.
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            break;

         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
            break;

         // The repeat entries act only when a local playlist exists.
         case R.id.repeat_mode_off:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               result = true;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               result = true;
            }
            break;

         case R.id.repeat_mode_all:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               result = true;
            }
            break;

         case R.id.goto_current_track:
         {
            Toast.makeText(Audio176971.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
         }
         break;
      }

      // Items not handled here go to the superclass.
      return result || super.onOptionsItemSelected(item);
   }

   /**
    * Inflates the options menu, keeps or removes share and refresh according to their flags, and
    * shows the spinner now if it was requested before the menu existed.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      // Inflate menu items
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);

      if (shareMenuEnabled)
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

      // refreshItem is kept only when refresh is offered; showRefreshProgress needs it.
      if (needRefreshAction)
      {
         refreshItem = menu.findItem(R.id.refresh);

         if (progressPending)
         {
            showRefreshProgress();
         }
      }
      else
      {
         // Nulling the item makes later spinner requests defer through progressPending.
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }

   /**
    * Creates the two managed dialogs once; onPrepareDialog fills them before each show. Dismissing
    * the track-info dialog clears showingTrackInfo. Cancelling the progress dialog cancels the
    * fetch and removes the dialog, so it is rebuilt next time.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;

      switch (id)
      {
         // The inflated view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
         case TRACK_INFO_DIALOG_ID:
         {
            LayoutInflater factory = LayoutInflater.from(this);
            View textEntryView = factory.inflate(R.layout.audio_track_info, null);
            trackInfoView = textEntryView;
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
               .setCancelable(true)
               .setView(textEntryView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                     showingTrackInfo = false;
                  }
               })
               .create();
         }
         break;

         case PROGRESS_DIALOG_ID:
         {
            ProgressDialog progressDialog = new ProgressDialog(Audio176971.this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  // Acts only while a fetch task exists.
                  if (infoTask != null)
                  {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingItem = null;
                     removeDialog(PROGRESS_DIALOG_ID);
                  }
               }
            });
         }
         break;

         default:
            dialog = super.onCreateDialog(id);
      }
      return dialog;
   }

   /**
    * For TRACK_INFO_DIALOG_ID it sets the title and shows or hides each of the artist, album,
    * year, stream and description sections depending on whether its text is non-empty, then
    * restores the scroll offset. For PROGRESS_DIALOG_ID it starts the info fetch for pendingItem:
    * StreamInfoTask for a new live stream, AssetMetadataTask for an asset and MetadataTask
    * otherwise.
    */
   @Override
   protected void onPrepareDialog(int dialogCode, Dialog dialog)
   {
      super.onPrepareDialog(dialogCode, dialog);

      if (dialogCode == TRACK_INFO_DIALOG_ID)
      {
         // Filled only while showingTrackInfo is set.
         if (showingTrackInfo)
         {
            if (trackInfoView != null)
            {
               TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (titleText != null)
               {
                  if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                  {
                     titleText.setText(trackInfoTitle);
                  }
                  else
                  {
                     titleText.setText(getString(R.string.track_has_no_title));
                  }
               }

               View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
               View artistLine = trackInfoView.findViewById(R.id.artist_line);
               TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
               // Heading, divider line and text of a section are shown or hidden together.
               if (trackInfoArtist != null && trackInfoArtist.length() > 0)
               {
                  if (artistHeading != null)
                  {
                     artistHeading.setVisibility(View.VISIBLE);
                  }
                  if (artistLine != null)
                  {
                     artistLine.setVisibility(View.VISIBLE);
                  }
                  if (artistText != null)
                  {
                     artistText.setText(trackInfoArtist);
                     artistText.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (artistHeading != null)
                  {
                     artistHeading.setVisibility(View.GONE);
                  }
                  if (artistLine != null)
                  {
                     artistLine.setVisibility(View.GONE);
                  }
                  if (artistText != null)
                  {
                     artistText.setVisibility(View.GONE);
                  }
               }

               View albumHeading = trackInfoView.findViewById(R.id.album_heading);
               View albumLine = trackInfoView.findViewById(R.id.album_line);
               TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
               {
                  if (albumHeading != null)
                  {
                     albumHeading.setVisibility(View.VISIBLE);
                  }
                  if (albumLine != null)
                  {
                     albumLine.setVisibility(View.VISIBLE);
                  }
                  if (albumText != null)
                  {
                     albumText.setText(trackInfoAlbum);
                     albumText.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (albumHeading != null)
                  {
                     albumHeading.setVisibility(View.GONE);
                  }
                  if (albumLine != null)
                  {
                     albumLine.setVisibility(View.GONE);
                  }
                  if (albumText != null)
                  {
                     albumText.setVisibility(View.GONE);
                  }
               }

               View yearHeading = trackInfoView.findViewById(R.id.year_heading);
               View yearLine = trackInfoView.findViewById(R.id.year_line);
               TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0)
               {
                  if (yearHeading != null)
                  {
                     yearHeading.setVisibility(View.VISIBLE);
                  }
                  if (yearLine != null)
                  {
                     yearLine.setVisibility(View.VISIBLE);
                  }
                  if (yearText != null)
                  {
                     yearText.setText(trackInfoYear);
                     yearText.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (yearHeading != null)
                  {
                     yearHeading.setVisibility(View.GONE);
                  }
                  if (yearLine != null)
                  {
                     yearLine.setVisibility(View.GONE);
                  }
                  if (yearText != null)
                  {
                     yearText.setVisibility(View.GONE);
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
                     // The saved offset is applied only when the description section is shown.
                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null)
                     {
                        // Posted so the scroll runs after the pending layout.
                        scrollView.post(new Runnable()
                        {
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
      }
      else if (dialogCode == PROGRESS_DIALOG_ID)
      {
         final AudioItem audioItem = pendingItem;
         if (audioItem != null)
         {
            // Live streams are fetched only when isNewErrorHtml reports a new URI.
            if (audioItem.type.isLiveStream())
            {
               if (isNewErrorHtml(audioItem.uri))
               {
                  pendingItem = audioItem;
                  StreamInfoTask downloader = new StreamInfoTask(new Audio176971ArtworkListener(this, audioItem));
                  infoTask = downloader;
                  downloader.execute(new String[]{audioItem.uri});
               }
               else
               {
                  // A live stream whose URI matches lastErrorHtml skips the fetch and shows the
                  // shared empty info.
                  showTrackInfo(audioItem, TrackInfo2.empty());
               }
            }
            else
            {
               pendingItem = audioItem;
               Audio176971TrackInfoListener callback = new Audio176971TrackInfoListener(this, audioItem);

               // Assets are read through a file descriptor from the APK's assets.
               if (audioItem.isAsset())
               {
                  AssetMetadataTask downloader = new AssetMetadataTask(callback);
                  infoTask = downloader;
                  try
                  {
                     String assetPath = audioItem.uri;
                     String audioFolder = playlist != null ? playlist.folder : null;
                     // The asset path is joined with the playlist folder when one is set: folder
                     // music and uri a.mp3 open music/a.mp3.
                     String audio_uri = audioFolder == null
                        || "".equals(audioFolder)
                        ? assetPath : audioFolder + "/" + assetPath;
                     AssetFileDescriptor afd = getAssets().openFd(audio_uri);
                     downloader.execute(new AssetFileDescriptor[]{afd});
                  }
                  catch (IOException e)
                  {
                     e.printStackTrace();
                     // Opening failed: clear the fetch state and post Audio176971ItemInfoTask
                     // instead.
                     infoTask = null;
                     pendingItem = null;
                     if (handler != null)
                     {
                        handler.post(new Audio176971ItemInfoTask(this, audioItem));
                     }
                  }
               }
               else
               {
                  // Other items are fetched by URI.
                  MetadataTask downloader = new MetadataTask(callback);
                  infoTask = downloader;
                  downloader.execute(new String[]{audioItem.uri});
               }
            }
         }
         else
         {
            // No item to fetch: post Audio176971ErrorTask.
            if (handler != null)
            {
               handler.post(new Audio176971ErrorTask(this));
            }
         }
      }
   }

   /**
    * Finishes a fetch. It clears the task and item, then on the main thread closes the progress
    * dialog, fills the track-info fields and shows the dialog. With real stream info, the title
    * gains the song title after a blank line, and the stream section lists status, listeners,
    * peak, maximum and bitrate. With null or the shared empty info, only the item's title and
    * description are used.
    */
   void showTrackInfo(AudioItem audioItem, TrackInfo2 metadata)
   {
      infoTask = null;
      pendingItem = null;
      if (handler != null)
      {
         final TrackInfo2 info = metadata;
         final AudioItem item = audioItem;
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               // Removed rather than dismissed, so onCreateDialog builds a fresh progress dialog
               // next time.
               removeDialog(PROGRESS_DIALOG_ID);

               // An identity check against TrackInfo2.empty(), the value passed when no info was
               // fetched.
               if (info != null && info != TrackInfo2.empty())
               {
                  String appNewLine = System.getProperty("line.separator");
                  if (info.getSongTitle().length() > 0)
                  {
                     // Two line separators put a blank line between the item title and the
                     // stream's song title.
                     trackInfoTitle = item.title + appNewLine + appNewLine + info.getSongTitle();
                  }
                  else
                  {
                     trackInfoTitle = item.title;
                  }
                  // A streamStatus of 0 reads as offline, and any other value as online.
                  trackInfoShoutcast = (info.streamStatus != 0
                     ? getString(R.string.metadata_status_online)
                     : getString(R.string.metadata_status_offline)) + appNewLine
                     + getString(R.string.metadata_current_listeners,
                     info.currentListeners, info.uniqueListeners) + appNewLine
                     + getString(R.string.metadata_peak_listeners, info.peakListeners) + appNewLine
                     + getString(R.string.metadata_max_listeners, info.maxListeners) + appNewLine
                     + getString(R.string.metadata_bitrate, info.bitrate);
               }
               else
               {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }
               // These sections are emptied, so onPrepareDialog hides them.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               // Set before showDialog, because onPrepareDialog fills the view only while this is
               // true.
               showingTrackInfo = true;
               showDialog(TRACK_INFO_DIALOG_ID);

               isNewErrorHtml(item.uri);
            }
         });
      }
   }

   /**
    * Only resets the saved scroll offset.
    */
   void updateTrackViews()
   {
      trackInfoScrollY = 0;
   }

   // The dialog is filled in onPrepareDialog, so nothing is needed before it is shown.
   void prepareTrackInfoDialog()
   {
   }
}
