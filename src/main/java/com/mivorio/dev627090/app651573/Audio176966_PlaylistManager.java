/*
 * Runs playlist work one intent at a time on the IntentService worker thread: a load action reads
 * a playlist file and keeps it only if it is recent enough, an expand action rebuilds the current
 * playlist from four string-array resources, and a save action writes the current playlist to a
 * file. Every outcome goes out as a broadcast carrying the filename, the playlist id or the status
 * name. setStatus also commits each status to private shared preferences, so the static read
 * helpers can query progress from any ContextWrapper. The loaded or expanded playlist sits in a
 * static field, so expand and save depend on an earlier load or expand in the same process.
 */
package com.mivorio.dev627090.app651573;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio176966_PlaylistManager extends IntentService {
   // Broadcasts and actions
   private static final String ACTION_PREFIX=
      "com.mivorio.dev627090.app651573."+
      "Audio176966.PlaylistManager.";
   /**
    * The loaded broadcast carries only the filename; receivers get the playlist itself through
    * getCurrentPlaylist.
    */
   private static final String PLAYLIST_LOADED_BROADCAST_ACTION=
      ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
   /**
    * The not-loaded broadcast carries the status name, so a receiver can tell STALE, NOT_FOUND or
    * ERROR_LOADING apart.
    */
   private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION=
      ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
      
   private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION=
      ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
   private static final String PLAYLIST_SAVED_BROADCAST_ACTION=
      ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
   /**
    * The error broadcast is sent for failures and for cancellations alike; its STATUS extra says
    * which one happened.
    */
   private static final String ERROR_BROADCAST_ACTION=
      ACTION_PREFIX+"broadcast.ERROR";
   private static final String ACTION_LOAD=ACTION_PREFIX+"action.LOAD";
   private static final String ACTION_EXPAND=ACTION_PREFIX+"action.EXPAND";
   private static final String ACTION_SAVE=ACTION_PREFIX+"action.SAVE";
   /**
    * A cancel is handled in onStartCommand; when it later reaches onHandleIntent it does nothing.
    */
   private static final String ACTION_CANCEL=ACTION_PREFIX+"action.CANCEL";

   // *** Intent extras ***
   private static final String EXTRA_PREFIX=
      "com.mivorio.dev627090.app651573.PlaylistManager.";

   // Expand and save
   private static final String EXTRA_FILENAME=
      EXTRA_PREFIX+"extra.FILENAME";
   /**
    * These four extras name string-array resources and are read with a default of 0, which is not
    * a valid resource id.
    */
   private static final String EXTRA_FILES_RES_ID=
      EXTRA_PREFIX+"extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID=
      EXTRA_PREFIX+"extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID=
      EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID=
      EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
   /**
    * This flag is read unless the filename extra is exactly the empty string.
    */
   private static final String EXTRA_SAVE_AFTER_EXPANDING=
      EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
   // Load
   private static final String EXTRA_MAX_AGE_MILLISECS=
      EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
   /**
    * 24 h × 60 min × 60 s × 1000 ms = 86,400,000, the load age limit used when the intent gives
    * none.
    */
   private static final long MS_PER_DAY=86400000L;
   
   // Error
   private static final String EXTRA_PLAYLIST_ID=
      EXTRA_PREFIX+"extra.PLAYLIST_ID";
   private static final String EXTRA_STATUS=
      EXTRA_PREFIX+"extra.STATUS";

   // Save/restore state
   private static final String PREFS_NAME=
      "com.mivorio.dev627090.app651573.Audio176966.PlaylistManager";
   /**
    * setStatus stores the enum name under this key and readStatus parses it back with valueOf.
    */
   private static final String STATUS="STATUS";

   // Current status
   private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
   
   // Current playlist that was just loaded or expanded
   private static Playlist currentPlaylist;

   // Playlist file loader
   private volatile Playlist.PlaylistFile playlistLoader;
   // Playlist expander
   private volatile Playlist.PlaylistBuilder playlistExpander;

   // Cancelled?
   private volatile boolean cancelled;
   
   /**
    * Because the field is static, a playlist set by one service instance is seen by later
    * instances and by other callers in the process.
    */
   static Playlist getCurrentPlaylist() { return currentPlaylist; }

   public Audio176966_PlaylistManager() {
      super("Audio176966_PlaylistManager");
   }

   /**
    * Returns a playlist only when the file loaded without cancel or failure and is no older than
    * maxAge; otherwise it returns null and leaves the reason in status. The time is taken before
    * the load, so the time spent reading does not count toward the age.
    */
   private Playlist loadPlaylist(String filename,long maxAge) {
      long now;
      long age;

      // Create PlaylistFile
      Playlist playlist=null;
      // The loader is kept in a field so onStartCommand and onDestroy can set its cancel mode
      // while the load runs.
      if((playlistLoader=new Playlist.PlaylistFile())!=null) {
         try {
            // Get time in milliseconds
            now=System.currentTimeMillis();

            // Load playlist's file
            playlistLoader.load(this,filename);

            // Loading neither cancelled nor failed?
            if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
               // Loaded file in time?
               age=now-playlistLoader.timestamp;
               // With maxAge 86,400,000 and a file stamped two days ago, age is 172,800,000, so
               // the result is STALE and null. A maxAge of 0 or less skips the check, and a future
               // timestamp gives a negative age, which counts as stale.
               if(maxAge<=0 || (age>=0 && age<=maxAge)) {
                  // Build playlist
                  playlist=playlistLoader.toPlaylist(this);

                  // Set fresh status
                  setStatus(PlaylistStatus.FRESH);
               } else {
                  // Set loaded but stale status
                  setStatus(PlaylistStatus.STALE);
               }
            } else if(playlistLoader.hasFailed()) {
               // Set error loading status
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch(FileNotFoundException fnf) {
            // FileNotFoundException is a subclass of IOException, so catching it first lets a
            // missing file report NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch(IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      // A cancelled load that did not fail leaves status at LOADING and returns null; the caller
      // then checks the cancel flags.
      return playlist;
   }

   /**
    * Returns UNKNOWN when nothing has been saved yet; valueOf throws IllegalArgumentException if
    * the stored text is not a PlaylistStatus name.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper) {
      SharedPreferences prefs;
      String statusString;
      PlaylistStatus status;

      status=PlaylistStatus.UNKNOWN;

      // Get preferences
      prefs=wrapper.getSharedPreferences(PREFS_NAME,MODE_PRIVATE);

      // Status saved?
      if(prefs!=null && prefs.contains(STATUS)) {
         // Get status
         statusString=prefs.getString(STATUS,
            PlaylistStatus.UNKNOWN.name());
            
         // Get status as PlaylistStatus enum
         status=PlaylistStatus.valueOf(statusString);
      }

      return status;
   }

   /**
    * Lets other code replace the shared playlist that expand and save work on.
    */
   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist=playlist;
   }

   /**
    * On success the status becomes SAVED, the filename is broadcast and the method returns early.
    * A null playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING
    * and an error broadcast. For example, ACTION_SAVE with nothing loaded passes a null playlist
    * and ends in ERROR_SAVING.
    */
   private void savePlaylist(Playlist playlist,String filename) {
      Intent intent;

      // Playlist and filename given?
      if(playlist!=null && filename!=null && !"".equals(filename)) {
         // Set saving status
         setStatus(PlaylistStatus.SAVING);

         // Playlist file not created?
         if((playlistLoader=new Playlist.PlaylistFile(playlist))==null) {
            return;
         }
         try {
            /*** Save playlist to playlist's file ***/
            playlistLoader.save(this,filename);

            // Set saved status
            setStatus(PlaylistStatus.SAVED);

            // Send save broadcast
            intent=new Intent();
            intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
            intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME,filename);
            sendBroadcast(intent);

            // Exit
            return;
         } catch(IOException ioe) {
            ioe.printStackTrace();
         }
      }

      // Error - failed saving
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename,null);
   }

   /**
    * Updates the in-memory status that broadcasts read, then persists it with commit, which writes
    * synchronously, so readStatus sees the new value once this returns.
    */
   private void setStatus(PlaylistStatus status) {
      SharedPreferences prefs;
      SharedPreferences.Editor editor;

      // Change status
      this.status=status;

      // Get preferences
      prefs=getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
      if(prefs!=null && 
         (editor=prefs.edit())!=null) {
         // Set status in editor
         editor.putString(STATUS,status.name());

         // Save preferences
         editor.commit();
      }
   }

   /**
    * The STATUS extra comes from the current field, so callers set the status before calling this.
    */
   private void broadcastError(String filename,String playlistId) {
      Intent intent;

      // Send error broadcast
      intent=new Intent();
      intent.setAction(ERROR_BROADCAST_ACTION);
      intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS,status.name());

      // Filename?
      if(filename!=null) {
         intent.putExtra(EXTRA_FILENAME,filename);
      }
      
      // Playlist ID?
      if(playlistId!=null) {
         intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
      }

      sendBroadcast(intent);
   }

   /**
    * These helpers read the persisted status rather than the instance field, so they work without
    * a reference to the running service.
    */
   static boolean isExpanding(ContextWrapper wrapper) {
      return readStatus(wrapper)==PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus status=readStatus(wrapper);
      return status==PlaylistStatus.LOADING ||
         status==PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus status=readStatus(wrapper);
      return status==PlaylistStatus.SAVING ||
         status==PlaylistStatus.EXPANDING;
   }

   @Override 
   public void onCreate() {
      super.onCreate();
   }

   @Override 
   public void onDestroy() {
      // Cancel loader, if still busy and not saving
      if(status==PlaylistStatus.SAVING) {
         // Can't cancel while saving
      } else if(playlistLoader!=null && 
         (playlistLoader.isPending() ||
         playlistLoader.isRunning())) {
         playlistLoader.cancelMode=Playlist.PlaylistFile.CancelMode.CANCEL;
      } 
      
      // Cancel expander, if still busy
      if(playlistExpander!=null && (playlistExpander.isPending() ||
         playlistExpander.isRunning())) {
         // A builder that is still pending or running is told to stop when the service goes away.
         playlistExpander.cancel();
      }

      super.onDestroy();
   }

   /**
    * Called on the worker thread, one intent at a time in arrival order, while onStartCommand
    * keeps running on the main thread and can flag a cancel mid-task.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      String action,filename,playlistId;
      Playlist playlist;
      Intent resultIntent;
      long maxAge;
      int filesResId,titlesResId,descriptionsResId,trackTypesResId;
      boolean saveAfterExpanding=false;
      Resources resources;
      String[] files,titles,descriptions,trackTypes;

      if(intent!=null) {
         action=intent.getAction();

         // Starting load?
         if(ACTION_LOAD.equals(action)) {
            // Set loading status
            setStatus(PlaylistStatus.LOADING);

            // Get filename and preferred maximum age in milliseconds
            filename=intent.getStringExtra(EXTRA_FILENAME);
            maxAge=MS_PER_DAY;
            // The extra overrides the one-day default only when the intent contains it.
            maxAge=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,maxAge);

            // Valid filename?
            if(filename==null || "".equals(filename)) {
               // A missing or empty filename fails at once, and the error broadcast then carries
               // no filename or an empty one.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename,null);
            } else {
               // Load or reload playlist
               playlist=loadPlaylist(filename,maxAge);

               // Cancelled loading?
               if(cancelled || 
                  (playlistLoader!=null && playlistLoader.isCancelled()) ||
                  (playlistExpander!=null && playlistExpander.isCancelled())) {
                  // Send cancelled broadcast
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename,null);

               // Playlist loaded
               } else if(playlist!=null) {
                  if(playlist!=null) {

                     // Send loaded broadcast
                     resultIntent=new Intent();
                     resultIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
                     resultIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                     // The playlist is stored before the broadcast so a receiver calling
                     // getCurrentPlaylist sees the new one.
                     currentPlaylist=playlist;
                     resultIntent.putExtra(EXTRA_FILENAME,filename);
                     sendBroadcast(resultIntent);
                  }

               // Playlist not loaded
               } else {
                  // Send not loaded broadcast
                  resultIntent=new Intent();
                  resultIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                  resultIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                  resultIntent.putExtra(EXTRA_STATUS,status.name());
                  resultIntent.putExtra(EXTRA_FILENAME,filename);
                  sendBroadcast(resultIntent);
               }
            }

         // Starting expand?
         } else if(ACTION_EXPAND.equals(action)) {
            // Set expanding status
            setStatus(PlaylistStatus.EXPANDING);

            // Any playlist loaded?
            if((playlist=currentPlaylist)!=null) {
               // Get playlist id
               playlistId=playlist.id;

               // Get playlist parser args resource ids
               filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID,0);
               titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
               descriptionsResId=intent.getIntExtra(
                  EXTRA_DESCRIPTIONS_RES_ID,0);
               trackTypesResId=intent.getIntExtra(
                  EXTRA_TRACK_TYPES_RES_ID,0);
                  
               // Get filename
               filename=intent.getStringExtra(EXTRA_FILENAME);
               if(!("".equals(filename))) {
                  // Get flag - save after expanding?
                  saveAfterExpanding=intent.getBooleanExtra(
                     EXTRA_SAVE_AFTER_EXPANDING,false);
               }

               // Cancelled expanding?
               if(cancelled) {
                  // Send cancelled broadcast
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null,playlist.id);

                  // Return no playlist
                  playlist=null;
               } else if(playlist!=null) {
                  // Build parser arrays from resources
                  // Get resources
                  if((resources=getResources())!=null) {
                     // Create playlist builder
                     if((playlistExpander=new Playlist.PlaylistBuilder(
                        playlist.id,playlist.title))!=null) {
                        // Load playlist parser arrays
                        files=resources.getStringArray(filesResId);
                        titles=resources.getStringArray(titlesResId);
                        descriptions=resources.getStringArray(
                           descriptionsResId);
                        trackTypes=resources.getStringArray(
                           trackTypesResId);

                        // Copy details from loaded playlist
                        playlistExpander.description=playlist.description;
                        playlistExpander.imageUrl=playlist.imageUrl;
                        playlistExpander.author=playlist.author;
                        playlistExpander.link=playlist.link;

                        /*** Expand playlist ***/
                        playlist=playlistExpander.expand(files,titles,
                           descriptions,trackTypes).build();
                     } else {
                        // Error - failed creating playlist builder
                        playlist=null;
                     }
                  } else {
                     playlist=null;
                  }
               }

               // Cancelled expanding?
               if(playlistExpander!=null && playlistExpander.isCancelled()) {
                  // Send cancelled broadcast
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null,playlistId);

               // Expanded playlist?
               } else if(playlist!=null) {
                  // Set expanded status
                  setStatus(PlaylistStatus.EXPANDED);

                  if(playlist!=null) {
                     // Send expanded broadcast
                     resultIntent=new Intent();
                     resultIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
                     resultIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                     // The expanded playlist replaces the shared one before the broadcast, so
                     // receivers read the expanded version.
                     currentPlaylist=playlist;
                     resultIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
                     sendBroadcast(resultIntent);
                  }

                  // Save playlist?
                  if(saveAfterExpanding) {
                     // Save expanded playlist
                     savePlaylist(playlist,filename);
                  }

               // Failed expanding playlist
               } else {
                  /*** Send error broadcast ***/
                  // Set error expanding status
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null,playlistId);
               }
            } else {
               /*** Send error broadcast ***/
               // Set error expanding status
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null,null);
            }

         // Starting save?
         } else if(ACTION_SAVE.equals(action)) {
            // Set saving status
            setStatus(PlaylistStatus.SAVING);

            // Get filename
            filename=intent.getStringExtra(EXTRA_FILENAME);

            // Save currently expanded playlist
            savePlaylist(currentPlaylist,filename);

         // Starting cancel?
         } else if(ACTION_CANCEL.equals(action)) {
            // Nothing to do, cancelling is handled in onStartCommand()
         }
      }
   }

   /**
    * Runs on the main thread before the intent is queued, so a cancel can reach a load or expand
    * that is already running on the worker thread.
    */
   @Override
   public int onStartCommand(Intent intent,int flags,int startId) {
      String action;

      if(intent!=null) {
         action=intent.getAction();

         // Starting cancel?
         if(ACTION_CANCEL.equals(action)) {
            // Indicate that cancel issued
            cancelled=true;
               
            /*** Cancel load or expand ***/
            if(status!=PlaylistStatus.SAVING && playlistLoader!=null) {
               playlistLoader.cancelMode=Playlist.PlaylistFile.CancelMode.CANCEL;
            }

            // Cancel playlist builder, if any
            if(playlistExpander!=null) {
               playlistExpander.cancel();
            }

            // Stop service, if started
            stopSelf();
         }
      }

      // The superclass still queues the intent, including a cancel, for onHandleIntent.
      return super.onStartCommand(intent,flags,startId);
   }
}
