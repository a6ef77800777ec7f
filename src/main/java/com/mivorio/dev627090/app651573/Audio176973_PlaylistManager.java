/*
 * Loads, expands and saves a playlist on the IntentService worker thread, taking the LOAD, EXPAND
 * and SAVE actions one intent at a time in onHandleIntent. The current playlist lives in a static
 * field shared through getLoadedPlaylist and setLoadedPlaylist, so EXPAND and SAVE act on whatever
 * an earlier LOAD or EXPAND left there. Each step records a status both in a field and in private
 * SharedPreferences, which the static readStatus helpers let other components poll, and results go
 * out as broadcasts with filename, playlist id or status extras. CANCEL is caught on the main
 * thread in onStartCommand, which raises flags the worker checks.
 */
package com.mivorio.dev627090.app651573;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio176973_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives a single service instance; null until a LOAD or EXPAND succeeds or
   * setLoadedPlaylist is called.
   */
  private static Playlist loadedPlaylist;
  /**
   * Kept in a field so onStartCommand and onDestroy, which run on the main thread, can set its
   * cancel mode while the worker thread is loading with it.
   */
  private volatile Playlist.PlaylistFile playlistStore;
  /**
   * Held for the same reason as playlistStore, so a CANCEL can call cancel on the builder during
   * expansion.
   */
  private volatile Playlist.PlaylistBuilder expandTask;
  /**
   * Only ever set to true, so once a CANCEL arrives, every later LOAD or EXPAND handled by this
   * instance ends as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the persisted status, used for broadcast extras and to keep a running save
   * from being cancelled.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio176973_PlaylistManager()
  {
    super("Audio176973_PlaylistManager");
  }
  
  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }
  
  /**
   * Returns a playlist only when the file loads without cancel or failure and passes the age
   * check; every other path returns null and leaves a status saying why.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.playlistStore = new Playlist.PlaylistFile();
    if (this.playlistStore != null) {
      try
      {
        // Taken before the read, so time spent loading does not count toward the age.
        long now = System.currentTimeMillis();
        this.playlistStore.load(this, filename);
        if ((!this.playlistStore.isCancelled()) && (!this.playlistStore.hasFailed()))
        {
          // Example: with the default max age of 86400000 ms, a playlist saved 25 hours ago gives
          // age = 90000000, which is above the limit, so the status becomes STALE. A max age of zero
          // or less turns off the age check.
          long age = now - this.playlistStore.timestamp;
          // A positive max age rejects cached playlists that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = this.playlistStore.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
        else if (this.playlistStore.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Reads what setStatus persisted, from any context, without needing a service instance; UNKNOWN
   * when nothing was ever stored. A stored string that is not a constant name makes valueOf throw
   * IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = contextWrapper.getSharedPreferences("com.mivorio.dev627090.app651573.Audio176973.PlaylistManager", Context.MODE_PRIVATE);
    if ((settings != null) && (settings.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }
  
  /**
   * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
   * broadcast; success returns early with SAVED and a PLAYLIST_SAVED broadcast, and an IOException
   * falls through to the error path.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistStore = new Playlist.PlaylistFile(playlist);
      if (this.playlistStore == null) {
        return;
      }
      try
      {
        if (false) {
          throw (IOException) null;
        }
        this.playlistStore.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev627090.app651573.Audio176973.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  private void setStatus(PlaylistStatus status)
  {
    // The field is set first so broadcasts built right after use the new value.
    this.status = status;
    SharedPreferences settings = getSharedPreferences("com.mivorio.dev627090.app651573.Audio176973.PlaylistManager", Context.MODE_PRIVATE);
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        // commit writes synchronously, so once this returns, readStatus from another component
        // sees the new status.
        editor.commit();
      }
    }
  }
  
  /**
   * Carries the current status name so receivers can tell which step failed; filename and id
   * extras are added only when not null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev627090.app651573.Audio176973.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(intent);
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    // Like the other helpers, this reads the persisted status rather than the field, so it works
    // from any component.
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
  }
  
  @Override
  public void onDestroy()
  {
    // A store that is saving is left alone; a load still running or pending gets the cancel mode.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistStore != null) && ((this.playlistStore.isRunning()) || (this.playlistStore.isPending()))) {
      this.playlistStore.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
    }
    if ((this.expandTask != null) && ((this.expandTask.isRunning()) || (this.expandTask.isPending()))) {
      this.expandTask.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Set only by an EXPAND intent whose extras ask for a save.
    boolean saveAfterExpanding = false;
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev627090.app651573.Audio176973.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME");
        // Falls back to one day, 86400000 ms, when the extra is absent.
        long maxAge = intent.getLongExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // The result is used only when no CANCEL arrived and neither the store nor a builder
          // left from an earlier EXPAND on this instance reports cancelled.
          if ((!this.cancelled) && ((this.playlistStore == null) || (!this.playlistStore.isCancelled())) && ((this.expandTask == null) || (!this.expandTask.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.mivorio.dev627090.app651573.Audio176973.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // Set before the broadcast, so receivers that call getLoadedPlaylist see the new
                // playlist.
                loadedPlaylist = playlist;
                loadedIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(loadedIntent);
              }
            }
            else
            {
              Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction("com.mivorio.dev627090.app651573.Audio176973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              notLoadedIntent.addCategory("android.intent.category.DEFAULT");
              // Status is whatever loadPlaylist left, such as NOT_FOUND, STALE or ERROR_LOADING.
              notLoadedIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.STATUS", this.status.name());
              notLoadedIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(notLoadedIntent);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        else
        {
          // Reached when the filename extra is missing or empty.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ("com.mivorio.dev627090.app651573.Audio176973.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Read once into a local, so a setLoadedPlaylist from another thread cannot swap the
        // playlist mid-expand.
        Playlist currentPlaylist = loadedPlaylist;
        if (currentPlaylist != null)
        {
          String playlistId = currentPlaylist.id;
          // Absent ids default to 0, and getStringArray throws Resources.NotFoundException for an
          // id with no array.
          int filesResId = intent.getIntExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME");
          // A null filename passes this check; savePlaylist then rejects it, so the result is
          // EXPANDED followed by ERROR_SAVING.
          if ((!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          Playlist playlist;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            playlist = null;
          }
          else if (currentPlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // Stored in the field before expansion starts, so a CANCEL on the main thread can
              // reach it while expand runs.
              this.expandTask = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
              if (this.expandTask != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistBuilder expander = this.expandTask;
                expander.description = currentPlaylist.description;
                expander.imageUrl = currentPlaylist.imageUrl;
                expander.author = currentPlaylist.author;
                expander.link = currentPlaylist.link;
                // The builder starts with only id and title, so the other metadata is copied over;
                // expand then takes the four arrays and build makes the playlist.
                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                playlist = null;
              }
            }
            else
            {
              playlist = null;
            }
          }
          else
          {
            playlist = null;
          }
          // Checked ahead of the result, so a playlist finished after a cancel is dropped and
          // reported as CANCELLED_EXPANDING.
          if ((this.expandTask != null) && (this.expandTask.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            if (playlist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.mivorio.dev627090.app651573.Audio176973.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              // Replaces the shared playlist before the broadcast, as LOAD does.
              loadedPlaylist = playlist;
              expandedIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding) {
              // Runs on the same worker thread after the broadcast, so status moves EXPANDED,
              // SAVING, then SAVED or ERROR_SAVING.
              savePlaylist(playlist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          // No playlist to expand, so the error broadcast carries neither filename nor id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.mivorio.dev627090.app651573.Audio176973.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // With no loaded playlist, savePlaylist goes straight to ERROR_SAVING and an error
        // broadcast.
        savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME"));
      }
      else
      {
        // Cancel requests are acted on in onStartCommand
        "com.mivorio.dev627090.app651573.Audio176973.PlaylistManager.action.CANCEL".equals(action);
      }
    }
  }
  
  /**
   * Runs on the main thread as each intent arrives, before the worker reaches it; the CANCEL
   * intent is still passed to super, so it is queued and later reaches onHandleIntent, where it
   * does nothing.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Cancel at once instead of waiting behind queued work
    if ((intent != null) && ("com.mivorio.dev627090.app651573.Audio176973.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      // As in onDestroy, a save in progress is not given the cancel mode.
      if (this.status != PlaylistStatus.SAVING && this.playlistStore != null) {
        this.playlistStore.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
      }
      if (this.expandTask != null) {
        this.expandTask.cancel();
      }
      // stopSelf with no start id asks the service to stop even while other intents are queued,
      // and onDestroy then cancels any running or pending load or expansion.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
