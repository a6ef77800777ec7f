/*
 * Background worker that loads, expands and saves a playlist on the IntentService worker thread,
 * one queued intent at a time. The result is held in the static currentPlaylist for other
 * components. Each step records its progress as a PlaylistStatus, both in the status field and in
 * shared preferences, so callers without a service instance can poll it through readStatus and the
 * is-helpers. Outcomes go out as broadcasts carrying the filename, the playlist id or the status.
 * EXPAND and SAVE act on whatever playlist is current, so a LOAD or a setCurrentPlaylist call must
 * come first, while CANCEL is acted on in onStartCommand ahead of the queue.
 */
package com.mivorio.dev627090.app651573;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio176951_PlaylistManager extends IntentService
{
    /**
     * Static, so the playlist outlives each service instance, which stops itself once its queue is
     * empty.
     */
    private static          Playlist                 currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private        volatile Playlist.PlaylistFile    loader;
    private        volatile Playlist.PlaylistBuilder builder;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays set for the rest of this
     * instance's life.
     */
    private        volatile boolean                  cancelled;
    private        volatile PlaylistStatus           status = PlaylistStatus.UNKNOWN;

    public Audio176951_PlaylistManager()
    {
        super( "Audio176951_PlaylistManager" );
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Reads the manifest file and turns it into a playlist only when it is fresh; otherwise it
     * returns null and sets STALE, NOT_FOUND or ERROR_LOADING. If the loader reports cancellation
     * without failure, no status is set here and null is returned, and the caller's cancel check
     * takes over.
     */
    private Playlist loadPlaylist(final String filename, long manifestMaxAgeMillis)
    {
        Playlist playlist = null;

        // Try to load the manifest file
        loader = new Playlist.PlaylistFile();
        if ( loader != null )
        {
            try
            {
                // The time is taken before the load, so the age is measured from when the request
                // began rather than after a slow read.
                long now         = System.currentTimeMillis();
                loader.load( this, filename );
                if ( ! loader.isCancelled() && ! loader.hasFailed() )
                {
                    // Only load the playlist if it hasn't gone stale
                    long age = now - loader.timestamp;
                    // A max age of 0 or less turns the check off. A negative age means the file's
                    // timestamp lies in the future, and that also counts as stale. With the
                    // default of one day (86,400,000 ms), a manifest written 25 hours earlier is
                    // STALE.
                    if ( manifestMaxAgeMillis > 0 && (age < 0 || age > manifestMaxAgeMillis) )
                    {
                        setStatus( PlaylistStatus.STALE );
                    }
                    else
                    {
                        playlist = loader.toPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );
                    }
                }
                else if ( loader.hasFailed() )
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                }
            }
            catch ( FileNotFoundException e )
            {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // for NOT_FOUND to be reported instead of ERROR_LOADING.
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch ( IOException e )
            {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status so any component can check progress, and returns UNKNOWN when
     * nothing was stored. Enum.valueOf throws IllegalArgumentException if the stored text is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus readStatus( ContextWrapper cw )
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences( "com.mivorio.dev627090.app651573.Audio176951.PlaylistManager", MODE_PRIVATE );
        if ( prefs != null && prefs.contains( "STATUS" ) )
        {
            String statStr = prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() );
            status = PlaylistStatus.valueOf( statStr );
        }

        return status;
    }

    /**
     * Installs the playlist that EXPAND and SAVE will act on.
     */
    static void setCurrentPlaylist( Playlist playlist )
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to the named file and broadcasts PLAYLIST_SAVED. A null playlist, a null
     * or empty filename, or an IOException all fall through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, final String filename)
    {
        if ( playlist != null && filename != null && ! "".equals( filename ) )
        {
            setStatus( PlaylistStatus.SAVING );

            // Save the manifest file
            loader = new Playlist.PlaylistFile( playlist );
            if ( loader != null )
            {
                try
                {
                    loader.save( this, filename );
                    setStatus( PlaylistStatus.SAVED );

                    Intent intent = new Intent();
                    intent.setAction( "com.mivorio.dev627090.app651573.Audio176951.PlaylistManager.broadcast.PLAYLIST_SAVED" );
                    intent.addCategory( Intent.CATEGORY_DEFAULT );
                    intent.putExtra( "com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", filename );
                    sendBroadcast( intent );

                    // Returning here skips the error path below, which every failure reaches.
                    return;
                }
                catch ( IOException e )
                {
                    e.printStackTrace();
                }
            }
        }

        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, null );
    }

    /**
     * Keeps the in-memory field and the persisted copy in step. commit writes synchronously, so
     * readStatus in another component sees the new value as soon as this returns.
     */
    private void setStatus( PlaylistStatus newStatus )
    {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences( "com.mivorio.dev627090.app651573.Audio176951.PlaylistManager", MODE_PRIVATE );
        if ( prefs != null )
        {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if ( prefsEdit != null )
            {
                prefsEdit.putString( "STATUS", newStatus.name() );
                prefsEdit.commit();
            }
        }
    }

    /**
     * Sends an ERROR broadcast carrying the current status name, so callers must set the failure
     * status first. The filename and playlist id are added only when non-null.
     */
    private void broadcastError( String filename, String playlistId )
    {
        Intent intent = new Intent();
        intent.setAction( "com.mivorio.dev627090.app651573.Audio176951.PlaylistManager.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.mivorio.dev627090.app651573.PlaylistManager.extra.STATUS", status.name() );
        if ( filename != null )
        {
            intent.putExtra( "com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", filename );
        }
        if ( playlistId != null )
        {
            intent.putExtra( "com.mivorio.dev627090.app651573.PlaylistManager.extra.PLAYLIST_ID", playlistId );
        }
        sendBroadcast( intent );
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any context
     * without a running service.
     */
    static boolean isExpanding( ContextWrapper cw )
    {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding( ContextWrapper cw )
    {
        PlaylistStatus stat = readStatus(cw);
        return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding( ContextWrapper cw )
    {
            PlaylistStatus stat = readStatus(cw);
            return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A running or pending load is cancelled unless a save is under way, so a save in progress
        // is left to finish writing.
        if ( status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()) )
        {
            loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
        }

        if ( builder != null &&  (builder.isRunning() || builder.isPending()) )
        {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if ( intent != null )
        {
            final String action = intent.getAction();
            if ( "com.mivorio.dev627090.app651573.Audio176951.PlaylistManager.action.LOAD".equals( action ) )
            {
                setStatus( PlaylistStatus.LOADING );
                final String  filename      = intent.getStringExtra( "com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME" );
                // A missing max-age extra defaults to one day in milliseconds.
                final long manifestMaxAgeMillis = intent.getLongExtra( "com.mivorio.dev627090.app651573.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24 );
                if ( filename != null && ! "".equals( filename ) )
                {
                    Playlist playlist = this.loadPlaylist(filename, manifestMaxAgeMillis );
                    // Cancellation is checked before the result, so a load cancelled midway
                    // reports CANCELLED_LOADING even if a playlist came back.
                    if ( cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()) )
                    {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    }
                    else if ( playlist != null )
                    {
                        if ( playlist != null )
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction( "com.mivorio.dev627090.app651573.Audio176951.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

                            currentPlaylist = playlist;
                            broadcastIntent.putExtra( "com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", filename );
                            sendBroadcast( broadcastIntent );
                        }
                    }
                    else
                    {
                        // A null playlist here carries the reason loadPlaylist recorded, such as
                        // STALE or NOT_FOUND, in the STATUS extra.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction( "com.mivorio.dev627090.app651573.Audio176951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        broadcastIntent.putExtra( "com.mivorio.dev627090.app651573.PlaylistManager.extra.STATUS", status.name() );
                        broadcastIntent.putExtra( "com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", filename );
                        sendBroadcast( broadcastIntent );
                    }
                }
                else
                {
                    // A null or empty filename skips loading and is reported as ERROR_LOADING.
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                }
            }
            else if ( "com.mivorio.dev627090.app651573.Audio176951.PlaylistManager.action.EXPAND".equals( action ) )
            {
                setStatus( PlaylistStatus.EXPANDING );
                Playlist  playlist = null;
                String playlistId = null;
                Playlist  current  = Audio176951_PlaylistManager.getCurrentPlaylist();
                boolean   doSave   = false;
                if ( current != null )
                {
                    playlistId      = current.id;
                    // Each resource-id extra defaults to 0, which names no resource, so
                    // getStringArray below throws Resources.NotFoundException unless all four ids
                    // are supplied.
                    int filesR = intent.getIntExtra( "com.mivorio.dev627090.app651573.PlaylistManager.extra.FILES_RES_ID", 0 );
                    int titlesR = intent.getIntExtra( "com.mivorio.dev627090.app651573.PlaylistManager.extra.TITLES_RES_ID", 0 );
                    int descriptionR = intent.getIntExtra( "com.mivorio.dev627090.app651573.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
                    int trackTypesR = intent.getIntExtra( "com.mivorio.dev627090.app651573.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
                    String   filename       = intent.getStringExtra( "com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME" );
                    // "".equals(null) is false, so a missing filename with SAVE_AFTER_EXPANDING
                    // set still makes doSave true; savePlaylist then rejects the null name and
                    // reports ERROR_SAVING.
                    doSave    = ! "".equals( filename ) && intent.getBooleanExtra( "com.mivorio.dev627090.app651573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );

                    if ( cancelled )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, current.id );
                    }
                    else if ( current != null )
                    {
                        Resources res = getResources();
                        if ( res != null )
                        {
                            builder = new Playlist.PlaylistBuilder( current.id, current.title );
                            if ( builder != null )
                            {
                                String[] files = res.getStringArray( filesR );
                                String[] titles = res.getStringArray( titlesR );
                                String[] descriptions = res.getStringArray( descriptionR );
                                String[] trackTypes = res.getStringArray( trackTypesR );
                                builder.description = current.description;
                                builder.copyright   = current.copyright;
                                builder.author      = current.author;
                                builder.link        = current.link;
                                playlist               = builder.expand( files, titles, descriptions, trackTypes )
                                                                .build();
                            }
                        }
                    }
                }

                // The builder's own cancel flag, set from onStartCommand or onDestroy, takes
                // priority over a built result.
                if ( current != null && builder != null && builder.isCancelled() )
                {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, playlistId );
                }
                else if ( playlist != null )
                {
                    setStatus( PlaylistStatus.EXPANDED );

                    if ( playlist != null )
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction( "com.mivorio.dev627090.app651573.Audio176951.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
                        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

                        currentPlaylist = playlist;
                        broadcastIntent.putExtra( "com.mivorio.dev627090.app651573.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
                        sendBroadcast( broadcastIntent );
                    }

                    // Saving happens after the EXPANDED broadcast, so listeners hear about the
                    // expanded playlist before the SAVED or ERROR broadcast.
                    if ( doSave )
                        this.savePlaylist( playlist, intent.getStringExtra( "com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME" ) );
                }
                else
                {
                    // Reached when there was no current playlist, in which case playlistId is
                    // null, or when the resources could not be read.
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, playlistId );
                }
            }
            else if ( "com.mivorio.dev627090.app651573.Audio176951.PlaylistManager.action.SAVE".equals( action ) )
            {
                // SAVE writes whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING );
                savePlaylist( currentPlaylist, intent.getStringExtra( "com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME" ) );
            }
            else if ( "com.mivorio.dev627090.app651573.Audio176951.PlaylistManager.action.CANCEL".equals( action ) )
            {
            }
        }
    }

    //********************************************************************************
    // overridden methods
    //********************************************************************************

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as the intent arrives, before it is queued, so CANCEL can stop
        // work that onHandleIntent is doing on the worker thread.
        if ( intent != null )
        {
            final String action = intent.getAction();
            if ( "com.mivorio.dev627090.app651573.Audio176951.PlaylistManager.action.CANCEL".equals( action ) )
            {
                cancelled = true;
                // A save is not interrupted; the loader is told to cancel only when the current
                // work is not a save.
                if ( status != PlaylistStatus.SAVING && loader != null )
                {
                    loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
                }
                if ( builder != null )
                {
                    builder.cancel();
                }
                // stopSelf asks the service to stop, which leads to onDestroy.
                stopSelf();
            }

        }

        // The CANCEL intent is still passed on and queued, but its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}

//********************************************************************************
// end of file
//********************************************************************************
