/*
 * An IntentService that loads, expands and saves playlists in answer to LOAD, EXPAND, SAVE and
 * CANCEL action intents, and keeps the resulting Playlist in a static field that other components
 * read through getCurrentPlaylist. onHandleIntent handles one request at a time on the service's
 * worker thread and reports progress through setStatus, which sets the volatile status field and
 * also writes the status name to shared preferences. That is how readStatus, isLoading and
 * isSaving can query it from any context. Results go out as broadcasts: PLAYLIST_LOADED,
 * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR. CANCEL is caught earlier, in
 * onStartCommand: it sets the cancelled flag, cancels the current loader (unless a save is under
 * way) and the expander, and stops the service; onDestroy repeats the same cancellation.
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

////////////////////////////////////////////////////////////////////////////////
//
//  PlaylistManager service.
//
////////////////////////////////////////////////////////////////////////////////
public class Audio176965_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives any one service instance and is read by activities without locking.
     * Here it is replaced only after a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist             currentPlaylist = null;
    
    /**
     * The latest PlaylistFile used by a load or a save. It is volatile because onStartCommand and
     * onDestroy change its cancelMode from the main thread while the worker thread is using it.
     */
    private volatile Playlist.PlaylistFile     loader = null;
    /**
     * Builder created by the latest EXPAND request. It stays set afterwards, so later cancellation
     * checks on this instance still see it.
     */
    private volatile Playlist.PlaylistBuilder expander = null;
    /**
     * Mirrors the last value passed to setStatus. Error broadcasts read it, and it also decides
     * whether cancelling the loader is allowed.
     */
    private volatile PlaylistStatus     status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, by a CANCEL intent. After that, LOAD and EXPAND requests still
     * handled by this instance take their cancelled branches.
     */
    private volatile boolean            cancelled;
    
    
    public Audio176965_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio176965_PlaylistManager");
    }

    
    //--------------------------------------------------------------------------
    //
    //  Return a reference to the current Playlist.
    //
    //--------------------------------------------------------------------------
    static Playlist getCurrentPlaylist()
    {
        return(currentPlaylist);
    }
    
    
    //--------------------------------------------------------------------------
    //
    //  Load a Playlist from a file.
    //  If the Playlist was loaded, but is older than the max age set in the 
    //  Intent, then don't return the Playlist and set the PM status flag to
    //  STALE.
    //
    //--------------------------------------------------------------------------
    private Playlist loadPlaylist(String fileSpec, long maxAge)
    {
        Playlist loadedPlaylist = null;
        
        loader = new Playlist.PlaylistFile();
        if(loader != null)
        {
            try
            {
                // The time is taken before the read, so time spent loading does not add to the
                // age. Example: saved at T with the default maxAge of 86400000, and read at
                // T+90000000, gives an age of 90000000 > maxAge, so the result is STALE and null
                // is returned.
                long now = System.currentTimeMillis();
                loader.load(this, fileSpec);
                
                // A cancelled load changes no status here and returns null; onHandleIntent then
                // detects the cancellation through loader.isCancelled().
                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    long playlistAge = now - loader.timestamp;
                    // A maxAge of zero or less turns off the age check. A negative age, meaning a
                    // timestamp later than now, counts as stale.
                    if(maxAge > 0  &&  (playlistAge < 0  ||  playlistAge > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        loadedPlaylist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if(loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException fnfe)
            {
                // This catch must stay ahead of the IOException one: FileNotFoundException is a
                // subclass of IOException, so the order is what lets a missing file be reported as
                // NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        // Null when the playlist is stale, missing, unreadable or cancelled; the status field
        // records which of these happened.
        return(loadedPlaylist);
    }
    
    
    //--------------------------------------------------------------------------
    //
    //  Set the current Playlist (activities can get a reference to the current 
    //  playlist via Audio176965_PlaylistManager.getCurrentPlaylist()).
    //
    //--------------------------------------------------------------------------
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    
    //--------------------------------------------------------------------------
    //
    //  Save a Playlist to a file.
    //
    //--------------------------------------------------------------------------
    private void savePlaylist(Playlist playlist, String fileSpec)
    {
        // A null playlist or a null or empty file name skips the save entirely and falls through
        // to ERROR_SAVING below.
        if(playlist != null  &&  fileSpec!= null  &&  !fileSpec.equals(""))
        {
            setStatus(PlaylistStatus.SAVING);
            
            // Replacing loader means a later cancel would reach this save object; onStartCommand
            // and onDestroy leave it alone while status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if(loader != null)
            {
                try
                {
                    loader.save(this, fileSpec);
                    setStatus(PlaylistStatus.SAVED);
                    
                    final Intent playlistSaved = new Intent();
                    playlistSaved.setAction("com.mivorio.dev627090.app651573.Audio176965.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSaved.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", fileSpec);
                    sendBroadcast(playlistSaved);
                    // Returning here keeps the success path from falling through to the error
                    // reporting below.
                    return;
                }
                catch(IOException ioe)
                {
                    ioe.printStackTrace();
                }
            }
        }

        // Reached for invalid arguments and for an IOException during the save; a null fileSpec is
        // simply left out of the broadcast.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileSpec, null);
    }

    
    //--------------------------------------------------------------------------
    //
    //  Set the status of the PlaylistManager.
    //
    //--------------------------------------------------------------------------
    private void setStatus(PlaylistStatus st)
    {
        // The field is set first so that readers in the same process see the change at once; the
        // preference copy serves readStatus.
        status = st;
        
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev627090.app651573.Audio176965.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null)
            {
                edit.putString("STATUS", st.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // already current when the following broadcast is sent.
                edit.commit();
            }
        }
    }
    
    
    //--------------------------------------------------------------------------
    //
    //  Broadcast information about an error that occurred during expanding, 
    //  saving, etc.
    //
    //--------------------------------------------------------------------------
    private void broadcastError(String filename, String playlistName)
    {
        // The error broadcast carries the current status name so receivers can tell which failure
        // happened; the file and playlist extras are added only when they are non-null.
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev627090.app651573.Audio176965.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
        {
            intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistName != null)
        {
            intent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.PLAYLIST_ID", playlistName);
        }
        sendBroadcast(intent);
    }
    
    
    //--------------------------------------------------------------------------
    //
    //  Get the PlaylistManager status from SharedPreferences.
    //
    //--------------------------------------------------------------------------
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // Stays UNKNOWN when the preferences cannot be opened or no status has been stored yet.
        PlaylistStatus st = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev627090.app651573.Audio176965.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null  &&  prefs.contains("STATUS"))
        {
            // valueOf throws IllegalArgumentException for any name that is not an enum constant.
            // The stored string is only ever written by setStatus as st.name(), and the default
            // value is never used because contains was checked first.
            st = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        else
        {
            // PlaylistManager hasn't updated the StatusPrefs yet.
        }
        
        return(st);
    }
    
    @SuppressWarnings("unused")
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus st = readStatus(context);
        return(st == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoading(ContextWrapper context)
    {
        boolean loading = false;
        PlaylistStatus st = readStatus(context);
        // EXPANDING counts as loading here.
        loading = (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
        return(loading);
    }
    
    static boolean isSaving(ContextWrapper context)
    {
        boolean saving = false;
        PlaylistStatus st = readStatus(context);
        // EXPANDING also counts as saving, so while an expand is running both isLoading and
        // isSaving return true.
        saving = (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING);
        return(saving);
    }
    
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    
    @Override
    public void onDestroy()
    {
        // The loader is only cancelled when no save is in progress. The expander below is
        // cancelled whenever it is pending or running.
        if(status != PlaylistStatus.SAVING)
        {
            if(loader != null)
            {
                if(loader.isRunning()  ||  loader.isPending())
                {
                    // A PlaylistFile is cancelled by setting its cancelMode field, not by calling
                    // a method.
                    loader.cancelMode = com.mivorio.dev627090.app651573.Playlist.PlaylistFile.CancelMode.CANCEL;
                }
            }
        }
        else
        {
            // Don't kill the loader if SAVING. 
            // Files won't be saved correctly.
        }
        
        if(expander != null)
        {
            if(expander.isPending()  ||  expander.isRunning())
            {
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            // Runs on the IntentService worker thread, one intent at a time in the order the
            // intents arrive.
            String action = intent.getAction();

            //------------------------------------------------------------------
            // Load the playlist from a file.
            // If the playlist file exists and is no more than maxAge millisecs
            // old, then broadcast PLAYLIST_LOADED, else broadcast
            // PLAYLIST_NOT_LOADED with the not found/too old status as the 
            // info.
            //------------------------------------------------------------------
            if("com.mivorio.dev627090.app651573.Audio176965.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is set before the extras are checked, so observers see activity even
                // when the file name turns out to be invalid.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, which is 24 hours.
                long maxAge = intent.getLongExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                
                if(fileName != null  &&  !"".equals(fileName))
                {
                    Playlist pl = loadPlaylist(fileName, maxAge);
                    
                    // Cancellation is detected in three ways: the service-wide flag, the loader,
                    // or an expander left over from an earlier EXPAND on this instance.
                    if(cancelled  ||  (loader != null  &&  loader.isCancelled())  ||  (expander != null  &&  expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else
                    {
                        if(pl != null)
                        {
                            // Store the playlist in the static field.
                            if(pl != null)
                            {
                                final Intent playlistLoaded = new Intent();
                                playlistLoaded.setAction("com.mivorio.dev627090.app651573.Audio176965.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast is sent, so
                                // receivers that call getCurrentPlaylist get the newly loaded
                                // playlist.
                                currentPlaylist = pl;
                                playlistLoaded.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", fileName);
                                sendBroadcast(playlistLoaded);
                            }
                            else
                            {
                                // Nothing to load.
                            }
                        }
                        else
                        {
                            final Intent playlistLoadError = new Intent();
                            playlistLoadError.setAction("com.mivorio.dev627090.app651573.Audio176965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            playlistLoadError.addCategory(Intent.CATEGORY_DEFAULT);
                            // status holds the reason loadPlaylist recorded, for example STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            playlistLoadError.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.STATUS", status.name());
                            playlistLoadError.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(playlistLoadError);
                        }
                    }
                }
                else
                {
                    // A null or empty file name ends up here.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            //------------------------------------------------------------------
            //
            //  Expand the playlist, then broadcast PLAYLIST_EXPANDED, else
            //  broadcast ERROR with the status as the info.
            //
            //------------------------------------------------------------------
            else if("com.mivorio.dev627090.app651573.Audio176965.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audio176965_PlaylistManager.getCurrentPlaylist();
                String playlistName = null;
                Playlist expandedPlaylist = null;
                
                if(playlist != null)
                {
                    playlistName = playlist.id;
                    // Each id must name a string-array resource. The four arrays read below are
                    // passed to expand together.
                    int urlsResId = intent.getIntExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descResId = intent.getIntExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFileName = intent.getStringExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME");
                    // Saving happens only when SAVE_AFTER_EXPANDING is true and the file name is
                    // not the empty string. A null name passes this test, and savePlaylist then
                    // reports ERROR_SAVING.
                    boolean saveFile = !"".equals(saveFileName)  &&  intent.getBooleanExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else
                    {
                        if(playlist != null)
                        {
                            Resources res = getResources();
                            if(res != null)
                            {
                                // The builder is stored in the volatile field so that a CANCEL
                                // handled on the main thread can reach it while expand is running.
                                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                                if(expander != null)
                                {
                                    String[] filesArray = res.getStringArray(urlsResId);
                                    
                                    String[] titlesArray = res.getStringArray(titlesResId);
                                    
                                    String[] descsArray = res.getStringArray(descResId);
                                    
                                    String[] trackTypesArray = res.getStringArray(trackTypesResId);
                                    
                                    // Metadata is copied from the current playlist so that the
                                    // expanded playlist keeps its description, image, author and
                                    // link.
                                    expander.description = playlist.description;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.author = playlist.author;
                                    expander.link = playlist.link;
                                    
                                    // expand fills the builder from the four resource arrays, and
                                    // build produces the new Playlist.
                                    expandedPlaylist = expander.expand(filesArray, titlesArray, descsArray, trackTypesArray).build();
                                }
                                else
                                {
                                    // Unable to create the Expander.
                                }
                            }
                            else
                            {
                                // No Resources available.
                            }
                        }
                        else
                        {
                            // No current Playlist.
                        }
                    }
                    
                    // This check comes first, so a cancellation during expand wins over any
                    // result.
                    if((expander != null  &&  expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistName);
                    }
                    else if(expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        if(expandedPlaylist != null)
                        {
                            final Intent playlistExpanded = new Intent();
                            playlistExpanded.setAction("com.mivorio.dev627090.app651573.Audio176965.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so receivers read the new playlist.
                            currentPlaylist = expandedPlaylist;
                            playlistExpanded.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(playlistExpanded);
                        }
                        else
                        {
                            // Nothing to broadcast.
                        }

                        // The save happens after the EXPANDED broadcast. It moves status on to
                        // SAVING, then to SAVED or ERROR_SAVING, and sends its own broadcast.
                        if(saveFile)
                        {
                            savePlaylist(expandedPlaylist, saveFileName);
                        }
                        else
                        {
                            // Saving was not requested.
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistName);
                    }
                }
                else
                {
                    // No current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            //------------------------------------------------------------------
            //
            //  Save the current Playlist to a file.
            //
            //------------------------------------------------------------------
            else if("com.mivorio.dev627090.app651573.Audio176965.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVING is set before the save starts so that a CANCEL arriving meanwhile leaves
                // the loader alone; savePlaylist sets SAVING again when its arguments are valid.
                setStatus(PlaylistStatus.SAVING);
                String fileSpec = intent.getStringExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current at this point; a null playlist gives
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, fileSpec);
            }
            //------------------------------------------------------------------
            //
            //  Cancel the Service.
            //
            //------------------------------------------------------------------
            else if("com.mivorio.dev627090.app651573.Audio176965.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancelling is handled in onStartCommand(); nothing to do here.
            }
        }
        else
        {
            // Null intent passed to OnHandleIntent().
        }
    }
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while a
        // worker request is still running.
        if(intent != null)
        {
            String action = intent.getAction();

            //------------------------------------------------------------------
            //
            //  Cancel the Service and any running load or expand.
            //
            //------------------------------------------------------------------
            if("com.mivorio.dev627090.app651573.Audio176965.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                // The loader is not cancelled during a save, matching the rule in onDestroy.
                if(status != PlaylistStatus.SAVING && loader != null)
                {
                    loader.cancelMode = com.mivorio.dev627090.app651573.Playlist.PlaylistFile.CancelMode.CANCEL;
                }
                if(expander != null)
                {
                    expander.cancel();
                }
                // stopSelf ends the service, after which onDestroy repeats the cancellation.
                stopSelf();
            }
        }
        else
        {
            // Null intent passed to OnStartCommand().
        }
        
        // super still queues every intent, CANCEL included, for onHandleIntent, where CANCEL does
        // nothing.
        return(super.onStartCommand(intent, flags, startId));
    }
}
