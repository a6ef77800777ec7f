package com.mivorio.dev627090.app651573;

import android.app.IntentService;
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
   * Static, so it outlives each service instance and is shared with other components through
   * getLoadedPlaylist and setLoadedPlaylist. It holds the last playlist that was loaded or
   * expanded.
   */
  private static Playlist loadedPlaylist;
  /**
   * These fields are volatile because onStartCommand writes them on the main thread while
   * onHandleIntent reads them on the worker thread.
   */
  private volatile Playlist.PlaylistFile playlistStore;
  private volatile Playlist.PlaylistBuilder expandTask;
  private volatile boolean cancelled;
  /**
   * Every change is also written to SharedPreferences, so other components can read it with
   * readStatus.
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
   * Returns null when the playlist is stale, missing or unreadable, and also when the store
   * reports it was cancelled or failed. In those last two cases the status is left unchanged.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localPlaylist = null;
    this.playlistStore = new Playlist.PlaylistFile();
    if (this.playlistStore != null) {
      try
      {
        long now = System.currentTimeMillis();
        this.playlistStore.load(this, paramString);
        if ((!this.playlistStore.isCancelled()) && (!this.playlistStore.hasFailed()))
        {
          // Example: with the default max age of 86400000 ms, a playlist saved 25 hours ago gives
          // l = 90000000, which is above the limit, so the status becomes STALE. A max age of zero
          // or less turns off the age check.
          long l = now - this.playlistStore.timestamp;
          // A positive max age rejects cached playlists that are too old or dated in the future
          if ((paramLong > 0L) && ((l < 0L) || (l > paramLong))) {
            setStatus(PlaylistStatus.STALE);
          } else {
            localPlaylist = this.playlistStore.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
        else if (this.playlistStore.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return localPlaylist;
  }
  
  /**
   * valueOf throws IllegalArgumentException if the stored text does not match a PlaylistStatus
   * constant.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev627090.app651573.Audio176973.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  static void setLoadedPlaylist(Playlist paramPlaylist)
  {
    loadedPlaylist = paramPlaylist;
  }
  
  /**
   * If the playlist is null or the filename is null or empty, the status becomes ERROR_SAVING and
   * an error broadcast is sent with the filename, which may be null.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistStore = new Playlist.PlaylistFile(paramPlaylist);
      if (this.playlistStore == null) {
        return;
      }
      try
      {
        if (false) {
          throw (IOException) null;
        }
        this.playlistStore.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev627090.app651573.Audio176973.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", paramString);
        sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  /**
   * commit() writes at once, so any broadcast sent after this call is seen alongside the new
   * status.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev627090.app651573.Audio176973.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }
  
  /**
   * The STATUS extra is read from the current status, so call setStatus before this method.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev627090.app651573.Audio176973.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    sendBroadcast(localIntent);
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
  }
  
  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish, but a load is cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistStore != null) && ((this.playlistStore.isRunning()) || (this.playlistStore.isPending()))) {
      this.playlistStore.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
    }
    if ((this.expandTask != null) && ((this.expandTask.isRunning()) || (this.expandTask.isPending()))) {
      this.expandTask.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    boolean bool = false;
    if (paramIntent != null)
    {
      String action = paramIntent.getAction();
      if ("com.mivorio.dev627090.app651573.Audio176973.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String str1 = paramIntent.getStringExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME");
        // The default of 86400000 ms is 24 hours.
        long maxAge = paramIntent.getLongExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str1 != null) && (!"".equals(str1)))
        {
          Playlist localPlaylist = loadPlaylist(str1, maxAge);
          // Cancellation is checked after loading. Any cancel flag turns the result into
          // CANCELLED_LOADING, even when a playlist was read.
          if ((!this.cancelled) && ((this.playlistStore == null) || (!this.playlistStore.isCancelled())) && ((this.expandTask == null) || (!this.expandTask.isCancelled())))
          {
            if (localPlaylist != null)
            {
              if (localPlaylist != null)
              {
                Intent localIntent2 = new Intent();
                localIntent2.setAction("com.mivorio.dev627090.app651573.Audio176973.PlaylistManager.broadcast.PLAYLIST_LOADED");
                localIntent2.addCategory("android.intent.category.DEFAULT");
                // The playlist is stored before the broadcast, so receivers that call
                // getLoadedPlaylist get the new one.
                loadedPlaylist = localPlaylist;
                localIntent2.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", str1);
                sendBroadcast(localIntent2);
              }
            }
            else
            {
              Intent localIntent1 = new Intent();
              localIntent1.setAction("com.mivorio.dev627090.app651573.Audio176973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              localIntent1.addCategory("android.intent.category.DEFAULT");
              // This holds STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING if the store was
              // cancelled or failed without throwing.
              localIntent1.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.STATUS", this.status.name());
              localIntent1.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", str1);
              sendBroadcast(localIntent1);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(str1, null);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str1, null);
        }
      }
      else if ("com.mivorio.dev627090.app651573.Audio176973.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist currentPlaylist = loadedPlaylist;
        if (currentPlaylist != null)
        {
          String str = currentPlaylist.id;
          // These resource ids default to 0 when the extra is absent.
          int i = paramIntent.getIntExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILES_RES_ID", 0);
          int j = paramIntent.getIntExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.TITLES_RES_ID", 0);
          int k = paramIntent.getIntExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int m = paramIntent.getIntExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String str3 = paramIntent.getStringExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME");
          // A null filename passes this check, so a save request without a filename reaches
          // savePlaylist and ends in ERROR_SAVING.
          if ((!"".equals(str3)) && (paramIntent.getBooleanExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            bool = true;
          }
          Playlist localPlaylist;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            localPlaylist = null;
          }
          else if (currentPlaylist != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              // The expander takes its id, title and the metadata below from the current playlist.
              this.expandTask = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
              if (this.expandTask != null)
              {
                String[] arrayOfString1 = localResources.getStringArray(i);
                String[] arrayOfString2 = localResources.getStringArray(j);
                String[] arrayOfString3 = localResources.getStringArray(k);
                String[] arrayOfString4 = localResources.getStringArray(m);
                Playlist.PlaylistBuilder localExpander = this.expandTask;
                localExpander.description = currentPlaylist.description;
                localExpander.imageUrl = currentPlaylist.imageUrl;
                localExpander.author = currentPlaylist.author;
                localExpander.link = currentPlaylist.link;
                localPlaylist = localExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
              }
              else
              {
                localPlaylist = null;
              }
            }
            else
            {
              localPlaylist = null;
            }
          }
          else
          {
            localPlaylist = null;
          }
          // Cancellation takes priority over any result the expander returned.
          if ((this.expandTask != null) && (this.expandTask.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, str);
          }
          else if (localPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            if (localPlaylist != null)
            {
              Intent localIntent = new Intent();
              localIntent.setAction("com.mivorio.dev627090.app651573.Audio176973.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent.addCategory("android.intent.category.DEFAULT");
              // The expanded playlist replaces the loaded one before receivers are told about it.
              loadedPlaylist = localPlaylist;
              localIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
              sendBroadcast(localIntent);
            }
            if (bool) {
              savePlaylist(localPlaylist, str3);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, str);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.mivorio.dev627090.app651573.Audio176973.PlaylistManager.action.SAVE".equals(action))
      {
        // SAVING is set before the null checks in savePlaylist, which may then change it to
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(loadedPlaylist, paramIntent.getStringExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME"));
      }
      else
      {
        // Cancel requests are acted on in onStartCommand
        "com.mivorio.dev627090.app651573.Audio176973.PlaylistManager.action.CANCEL".equals(action);
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // Cancel at once instead of waiting behind queued work
    if ((paramIntent != null) && ("com.mivorio.dev627090.app651573.Audio176973.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      // Nothing in this class resets this flag, so requests already queued on this instance see it
      // as cancelled.
      this.cancelled = true;
      if (this.playlistStore != null) {
        this.playlistStore.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
      }
      if (this.expandTask != null) {
        this.expandTask.cancel();
      }
      stopSelf();
    }
    // The cancel intent is still queued, and onHandleIntent does nothing with it.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
