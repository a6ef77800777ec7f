/*
 * Android service that keeps an in-memory map of audio items keyed by source URI, hands each
 * download to a separate downloader service, and stores or restores the whole map through separate
 * saver and loader services. Start commands and bound callers drive it. Three receivers registered
 * in onCreate update the shared map and the saving/loading state, then re-announce each result
 * under this service's own broadcast actions. Switching to another cache file first saves the
 * current one, records the new name as pending, and loads it once the save reports saved,
 * cancelled or error.
 */
package com.mivorio.dev627090.app651573;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev627090.app651573.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore
{
	/**
	 * Name of the cache file whose map last arrived from the loader; it stays empty until a
	 * matching LOADED broadcast. onDestroy saves to this name, and queueFile compares against it
	 * to decide whether a switch is needed.
	 */
	private String loadedFileName = "";
	/**
	 * File to load once the save in progress finishes; an empty string means nothing is waiting.
	 */
	private String pendingFileName = "";

	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * loadingFileName is set by loadCache before the loader starts, and the loader receiver acts
	 * only on broadcasts carrying the same name, so results for any other file are ignored.
	 */
	private boolean loading;
	private String loadingFileName;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * savingFileName is set by saveCache before the saver starts; only saver broadcasts naming
	 * that file end the save or trigger a pending load.
	 */
	private boolean saving;
	private String savingFileName;
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * The working store. It is replaced wholesale by the loaded map on LOADED and set to null in
	 * onDestroy, which is why every delegating method below checks for null.
	 */
	private AudioCacheStore cache = new AudioCacheMap();

	/**
	 * Outside listener. It is kept on the service rather than on the map, so it survives the map
	 * being swapped out by a load.
	 */
	private StoreListener listener;

	private final Handler handler = new Handler();

	/**
	 * Handles the loader's three outcomes, but only for the file currently being loaded; each
	 * outcome re-broadcasts and then clears the loading state.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev627090.app651573.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(loadingFileName))
				{
					loadedFileName = fileName;
					// The loaded map replaces the current one outright, and the cast requires the
					// parcelable extra to be an AudioCacheMap.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev627090.app651573.extra.AUDIO_CACHE");
					// If the file just loaded was also the pending one, clear it so a later save
					// result does not start loading it again.
					if (fileName.equals(pendingFileName))
					{
						pendingFileName = "";
					}
					// The listener is attached to the new map so its status changes keep producing
					// STATUS_CHANGE broadcasts and reaching the outside listener.
					cache.setListener(new StoreListener()
					{
						@Override
						public void onStatusChanged(final String filename, final CacheState status)
						{
							broadcastStatus(filename, status);

							if (listener != null)
							{
								listener.onStatusChanged(filename, status);
							}
						}
					});
					broadcastLoaded(fileName);
					// Loading state is cleared only after the LOADED broadcast, so a loadCache for
					// the same name during the broadcast is still ignored.
					loading = false;
					loadingFileName = "";
				}
			}
			else if ("com.mivorio.dev627090.app651573.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(loadingFileName))
				{
					broadcastCancelled(fileName);
					loading = false;
					loadingFileName = "";
				}
			}
			else if ("com.mivorio.dev627090.app651573.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(loadingFileName))
				{
					broadcastError();
					loading = false;
					loadingFileName = "";
				}
			}
		}

	};

	/**
	 * Handles the saver's three outcomes for the file being saved. Each of them ends the save and,
	 * if a file is pending, starts loading it, which completes the switch that queueFile begins.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev627090.app651573.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);

				if (fileName != null)
				{
					if (fileName.equals(savingFileName))
					{
						broadcastSaved(fileName);
						saving = false;
						savingFileName = "";
						// Example: with a.dat loaded, queueFile("b.dat") sets pending to b.dat and
						// saves a.dat; when SAVED for a.dat arrives, savingFileName matches, so
						// loadCache("b.dat") runs and pending is cleared.
						if (pendingFileName != null && pendingFileName.length() > 0)
						{
							loadCache(pendingFileName);
							pendingFileName = "";
						}
					}
				}
			}
			else if ("com.mivorio.dev627090.app651573.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFileName))
				{
					broadcastCancelled(fileName);
					saving = false;
					savingFileName = "";
					// A pending load still goes ahead after a cancelled save, so the switch is not
					// lost.
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						loadCache(pendingFileName);
						pendingFileName = "";
					}

				}
			}
			else if ("com.mivorio.dev627090.app651573.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFileName))
				{
					broadcastError();
					saving = false;
					savingFileName = "";
					// A pending load also goes ahead after a failed save, so the unsaved state of
					// the old file is dropped when the new map arrives.
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}

	};

	/**
	 * Mirrors the downloader's progress into the map, but only for URIs the map already contains;
	 * broadcasts for other URIs or with an empty URI are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev627090.app651573.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (cache.contains(fromUri))
					{
						final String toFile = intent.getStringExtra(EXTRA_TO_PATH);
						// setStatus fires the map listener, which sends STATUS_CHANGE, and then a
						// separate DOWNLOADING broadcast carries the target path.
						cache.setStatus(fromUri, CacheState.DOWNLOADING);
						broadcastDownloading(fromUri, toFile);
					}
				}
			}
			if ("com.mivorio.dev627090.app651573.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (cache.contains(fromUri))
					{
						final String toFile = intent.getStringExtra(EXTRA_TO_PATH);
						// The item is marked downloaded before its status becomes DOWNLOADED. The
						// autoplay flag given with the original request comes back in the
						// downloader's broadcast and is passed on unchanged.
						cache.setDownloaded(fromUri, true);
						cache.setStatus(fromUri, CacheState.DOWNLOADED);
						final boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
						broadcastDownloaded(fromUri, toFile, autoplay);
					}
				}
			}
			else if ("com.mivorio.dev627090.app651573.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (cache.contains(fromUri))
					{
						// A cancelled download only changes the status; the listener's
						// STATUS_CHANGE broadcast is the only notice sent.
						cache.setStatus(fromUri, CacheState.CANCELLED);
					}
				}
			}
			else if ("com.mivorio.dev627090.app651573.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (cache.contains(fromUri))
					{
						// The ERROR status is set first, so STATUS_CHANGE goes out before the
						// ERROR broadcast.
						cache.setStatus(fromUri, CacheState.ERROR);
						final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if (errorMessage != null && errorMessage.length() > 0)
						{
							broadcastError(errorMessage);
						} 
						else
						{
							broadcastError();
						}
					}
				}
			}
		}

	};

	/**
	 * Commands accepted by onStartCommand.
	 */
	public static final String ACTION_START = "com.mivorio.dev627090.app651573.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE = "com.mivorio.dev627090.app651573.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.mivorio.dev627090.app651573.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_DOWNLOAD = "com.mivorio.dev627090.app651573.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.mivorio.dev627090.app651573.AudioCache.action.DELETE";
	public static final String ACTION_SET_ITEM = "com.mivorio.dev627090.app651573.AudioCache.action.SET_ITEM";

	/**
	 * Extra keys shared with the downloader, loader and saver services and with receivers of this
	 * service's broadcasts.
	 */
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev627090.app651573.extra.AUTOPLAY";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev627090.app651573.extra.ERROR_MESSAGE";
	public static final String EXTRA_FROM_URI = "com.mivorio.dev627090.app651573.extra.FROM_URI";
	public static final String EXTRA_FILE = "com.mivorio.dev627090.app651573.extra.FILE";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev627090.app651573.extra.OVERWRITE";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev627090.app651573.extra.TO_PATH";
	public static final String EXTRA_FILENAME = "com.mivorio.dev627090.app651573.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev627090.app651573.extra.STATUS";

	/**
	 * Actions of the broadcasts this service sends; each one also carries CATEGORY_DEFAULT.
	 */
	public static final String ACTION_LOADED = "com.mivorio.dev627090.app651573.AudioCache.broadcast.LOADED";
	public static final String ACTION_SAVED = "com.mivorio.dev627090.app651573.AudioCache.broadcast.SAVED";
	public static final String ACTION_DOWNLOADING = "com.mivorio.dev627090.app651573.AudioCache.broadcast.DOWNLOADING";
	public static final String ACTION_CANCELLED = "com.mivorio.dev627090.app651573.AudioCache.broadcast.CANCELLED";
	public static final String ACTION_DELETED = "com.mivorio.dev627090.app651573.AudioCache.broadcast.DELETED";
	public static final String ACTION_DOWNLOADED = "com.mivorio.dev627090.app651573.AudioCache.broadcast.DOWNLOADED";
	public static final String ACTION_ALREADY_IN_CACHE = "com.mivorio.dev627090.app651573.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String ACTION_ERROR = "com.mivorio.dev627090.app651573.AudioCache.broadcast.ERROR";
	public static final String ACTION_STATUS_CHANGE = "com.mivorio.dev627090.app651573.AudioCache.broadcast.STATUS_CHANGE";

	@Override
	public IBinder onBind(Intent intent)
	{
		// Bound clients get a binder built around this service as an AudioCacheStore, so they can
		// call the store methods directly.
		return new ServiceBinder<AudioCacheStore>(this);
	}

	@Override
	public void onCreate()
	{
		// Guarantees a real map before the listener is attached, replacing a null map or the
		// shared EMPTY instance.
		if (cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap();
		}
		
		// Each status change in the map goes out as a STATUS_CHANGE broadcast first, then to the
		// outside listener if one is set.
		cache.setListener(new StoreListener()
		{

			@Override
			public void onStatusChanged(final String filename, final CacheState status)
			{	
				broadcastStatus(filename, status);
				
				if (listener != null)
				{
					listener.onStatusChanged(filename, status);
				}
			}
		});

		// Each receiver is created and registered only while its field is null, so it is never
		// registered twice; onDestroy nulls the fields after unregistering them.
		if (downloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev627090.app651573.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev627090.app651573.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev627090.app651573.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev627090.app651573.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				registerAppReceiver(downloaderReceiver, intentFilter);
			}
		}
		
		if (saverReceiver == null)
		{
	        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev627090.app651573.AudioCacheSaver.broadcast.SAVED");
	        intentFilter.addAction("com.mivorio.dev627090.app651573.AudioCacheSaver.broadcast.CANCELLED");
	        intentFilter.addAction("com.mivorio.dev627090.app651573.AudioCacheSaver.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        saverReceiver = new AudioCacheSaverReceiver();
	        if (saverReceiver != null)
	        {
	        	registerAppReceiver(saverReceiver, intentFilter);
	        	// The save state is reset together with registration, so no earlier save name can
	        	// match a broadcast.
	        	saving = false;
	        	savingFileName = "";
	        }
		}
		
        if (loaderReceiver == null)
        {
	        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev627090.app651573.AudioCacheLoader.broadcast.LOADED");
	        intentFilter.addAction("com.mivorio.dev627090.app651573.AudioCacheLoader.broadcast.CANCELLED");
	        intentFilter.addAction("com.mivorio.dev627090.app651573.AudioCacheLoader.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        loaderReceiver = new AudioCacheLoaderReceiver();
	        if (loaderReceiver != null)
	        {
	        	registerAppReceiver(loaderReceiver, intentFilter);
	        	loading = false;
	        	loadingFileName = "";
	        }
        }
	}
	
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter)
	{
		// From API 33 the receivers are registered as not exported, so only broadcasts from this
		// app reach them; older platforms lack RECEIVER_NOT_EXPORTED and use the plain overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, intentFilter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Dispatches on the action. START_NOT_STICKY means the system does not restart the service
		// after killing it while commands are pending.
		final String action = intent.getAction();

		if (action.equals(ACTION_START))
		{
			// Nothing to do here
		}
		else if (action.equals(ACTION_SAVE_CACHE))
		{
			String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if (fileName == null || fileName.length() == 0 )
			{
				// A missing or empty name falls back to the same default file that the load
				// command uses, so a plain save and a later plain load use the same file.
				fileName = "com.mivorio.dev627090.app651573_cache.dat";
			}
			saveCache(fileName);
		}
		else if (action.equals(ACTION_LOAD_CACHE))
		{
			String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if (fileName == null || fileName.length() == 0)
			{
				fileName = "com.mivorio.dev627090.app651573_cache.dat";
			}
			loadCache(fileName);
		}
		else if (action.equals(ACTION_SET_ITEM))
		{
		}
		else if (action.equals(ACTION_DOWNLOAD))
		{
			final String sourcePath = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			// Both flags default to false when the extra is absent.
			final boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
			final boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
			downloadAudio(sourcePath, overwrite, autoplay);
		}
		else if (action.equals(ACTION_DELETE))
		{
			deleteAudio(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		}
		return START_NOT_STICKY;
	}


	/**
	 * Returning true makes the system call onRebind, rather than onBind, when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		//TODO: check state; if nothing to do we can stop (but don't call stopSelf)
		return true;
	}
	
	@Override
	public void onDestroy() {
		// The receivers are unregistered before teardown, so no broadcast can touch the map while
		// it is being released.
		if (downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		// The current map goes to the saver under the last loaded name; saveCache returns at once
		// when that name is empty, so nothing is written if no file was ever loaded.
		saveCache(loadedFileName);
		if (cache != null)
		{
			cache.setListener(null);
		}
		// Once the map is null, every delegating method returns its default and the download and
		// delete calls return false.
		cache = null;
	}
	
	/**
	 * Starts downloading the given URI into the cache, or reports it as
	 * already cached when the file exists and overwrite is not requested.
	 */
	public final boolean downloadAudio(final String from, final boolean overwrite,
			final boolean autoplay)
	{
		// Returns false without any change when there is no map or no URI.
		if (cache == null)
		{
			return false;
		}

		if (from == null || from.length() <= 0)
		{
			return false;
		}
		
		// The download is skipped only when overwrite is off, the map reports the item cached and
		// its file exists on disk. If the map says cached but the file is gone, the code falls
		// through and downloads it again.
		if (!overwrite && cache.isCached(from))
		{
			final String toFile = cache.getFilePath(from);
			File fileInCache = new File(toFile);
			if (fileInCache.exists())
			{
				cache.setStatus(from, CacheState.READY);
				broadcastAlreadyInCache(from, toFile, autoplay);
				return true;
			}
		}

		// Storage is checked only after the cached-file path, so an existing file is still
		// reported even when this check fails.
		if (!CachePreferences.isStorageAvailable())
		{
			return false;
		}
		
		// QUEUED is set before the downloader starts; later states arrive through
		// FileDownloaderReceiver, which acts only on URIs the map contains.
		cache.setStatus(from, CacheState.QUEUED);

		// Create folders
		final String cacheDirName = cache.getCacheDirName();
		new File(cacheDirName).mkdirs();

		// A fresh path is created and stored on every download, and the intent reads it back from
		// the map, so the downloader's target and the map's entry agree.
		final String fileNamePath = cache.createFilePath(from);
		cache.setFilePath(from, fileNamePath);

		// Start the FileDownloader service to download the file
		final Intent downloadIntent = new Intent(this, FileDownloader.class);
		downloadIntent.putExtra(EXTRA_FROM_URI, from);
		downloadIntent.putExtra(EXTRA_TO_PATH,
				cache.getFilePath(from));
		downloadIntent.putExtra("com.mivorio.dev627090.app651573.extra.ACCEPT_HEADER", "audio/*");
		downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
		// The caller's overwrite flag only decides the cached-file check above; the downloader is
		// always given false.
		downloadIntent.putExtra(EXTRA_OVERWRITE, false);
		ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		// Reject HTML responses
		unacceptableMimeTypes.add("text/html");
		downloadIntent.putStringArrayListExtra(
				"com.mivorio.dev627090.app651573.extra.UNACCEPTABLE_MIME_TYPES",
				unacceptableMimeTypes);
		startService(downloadIntent);
		return true;
	}

	/**
	 * Returns false when there is no map, no URI, no storage or no cached entry, and true once the
	 * deletion has started or there was nothing on disk to delete. The file is removed
	 * asynchronously, and the callback updates the map and broadcasts the result.
	 */
	public final boolean deleteAudio(final String from)
	{
		if (cache == null)
		{
			return false;
		}
		
		if (from == null || from.length() <= 0)
		{
			return false;
		}

		if (!CachePreferences.isStorageAvailable())
		{
			return false;
		}
		
		if (!cache.isCached(from))
		{
			return false;
		}

		final String filePath = cache.getFilePath(from);
		// A cached entry with no path counts as done, and its flags are left unchanged.
		if (filePath == null || filePath.length() <= 0)
		{
			return true;
		}

		File fileInCache = new File(filePath);
		if (fileInCache.exists())
		{
			DeleteFileTask deleteFileTask = new DeleteFileTask(
					new DeleteFileTask.DeleteCallback() 
			{
				@Override
				public void onResult(final boolean success)
				{
					// The callback can run after onDestroy has nulled the map, so it checks again
					// before touching it.
					if (cache == null)
					{
						return;
					}
					if (success)
					{
						cache.setDownloaded(from, false);
						cache.setStatus(from, CacheState.READY);
						broadcastDeleted(from, filePath);
					}
					else
					{
						// On failure the error broadcast carries the formatted message and the
						// source URI as its file extra.
						broadcastError(getString(R.string.unable_to_delete_file, filePath), from);
					}
				}
			});
			deleteFileTask.execute(filePath);
		}
		else
		{
			// If the file is already gone, the entry is reset at once with no DELETED broadcast;
			// only the listener's STATUS_CHANGE goes out.
			cache.setDownloaded(from, false);
			cache.setStatus(from, CacheState.READY);
		}

		return true;
	}
	
	final void broadcastAlreadyInCache(String fromUri, String toPath, boolean autoplay)
	{
		// Broadcasts that item already in cache
		final Intent intent = new Intent();
		intent.setAction(ACTION_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		AudioCacheService.this.sendBroadcast(intent);
	}
	
	/**
	 * Carries both the source URI and the removed file's path.
	 */
	final void broadcastDeleted(String fromUri, String filePath)
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, filePath);
		AudioCacheService.this.sendBroadcast(intent);
	}
	
	final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay)
	{
		// Broadcasts that item was downloaded
		final Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		AudioCacheService.this.sendBroadcast(intent);
	}
	
	/**
	 * Sent when the downloader reports that a URI it was given is now downloading.
	 */
	final void broadcastDownloading(String fromUri, String toPath)
	{
		// Broadcasts that item started downloading
		final Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		AudioCacheService.this.sendBroadcast(intent);
	}
	
	/**
	 * The three error overloads differ only in their extras: message plus file, file only, or an
	 * empty file.
	 */
	final void broadcastError(String errorMessage, String file)
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, file);
		AudioCacheService.this.sendBroadcast(intent);
	}
	
	final void broadcastError(String file)
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, file);
		AudioCacheService.this.sendBroadcast(intent);
	}
	
	final void broadcastError()
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILE, "");
		AudioCacheService.this.sendBroadcast(intent);
	}
	
	/**
	 * Receivers can turn the STATUS extra back into a CacheState with valueOf, since it holds the
	 * enum constant's name.
	 */
	final void broadcastStatus(String filename, CacheState status)
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent by its enum name
		intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
		intent.putExtra(AudioCacheService.EXTRA_FILE, filename);
		AudioCacheService.this.sendBroadcast(intent);
	}
	
	/**
	 * Used for cancelled loads and cancelled saves alike, and carries the cache file name.
	 */
	final void broadcastCancelled(String fileName)
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		AudioCacheService.this.sendBroadcast(intent);
		
	}
	
	final void broadcastLoaded(String fileName)
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
	    AudioCacheService.this.sendBroadcast(intent);
	}
	
	final void broadcastSaved(String fileName)
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		AudioCacheService.this.sendBroadcast(intent);
	}
	
	/**
	 * Acts only on DOWNLOADING items, by sending a CANCEL command for the URI to the downloader;
	 * the status is not changed here.
	 */
	public final void cancelDownload(final String from)
	{
		if (cache == null)
		{
			return;
		}
		if (from == null || from.length() <= 0)
		{
			return;
		}
		CacheState status = cache.getStatus(from);
		if (status == CacheState.QUEUED)
		{
			// TODO: delete message from queue
		}
		else if (status == CacheState.DOWNLOADING)
		{
			// TODO: set state to cancelled
			Intent intent = new Intent("com.mivorio.dev627090.app651573.FileDownloader.action.CANCEL", null, 
					  getApplicationContext(), FileDownloader.class);
			intent.putExtra(EXTRA_FROM_URI, from);
			startService(intent);
		}
	}
	
	private void saveCache(String fileName)
	{
		// Does nothing for an empty name, a missing map, or a name whose save is already in
		// flight.
		if (fileName == null || fileName.length() <= 0)
		{
			return;
		}
		if (cache == null)
		{
			return;
		}
		if (fileName.equals(savingFileName))
		{
			return;
		}

		Intent saveIntent = new Intent(AudioCacheService.this,
				AudioCacheSaver.class);
		// The map travels to the saver as a parcelable extra, so the cast requires it to be an
		// AudioCacheMap.
		saveIntent.putExtra("com.mivorio.dev627090.app651573.extra.AUDIO_CACHE",
				(AudioCacheMap) cache);
		saveIntent.putExtra(EXTRA_FILENAME, fileName);
		// The save state is set before the service starts, so its SAVED, CANCELLED or ERROR result
		// will match savingFileName.
		saving = true;
		savingFileName = fileName;
		
		startService(saveIntent);
	}
	
	final void loadCache(String fileName)
	{
		// Does nothing for an empty name, a missing map, or a name already being loaded; a file
		// that is already loaded can still be loaded again.
		if (fileName == null || fileName.length() <= 0)
		{
			return;
		}
		if (cache == null)
		{
			return;
		}
		
		if (fileName.equals(loadingFileName))
		{
			return;
		}

		Intent loadIntent = new Intent(AudioCacheService.this,
				AudioCacheLoader.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		// Set before starting the loader, so the loader receiver can match the result it
		// broadcasts.
		loading = true;
		loadingFileName = fileName;
		
		startService(loadIntent);
		
		// In case we were waiting to load this, clear it
		if (fileName.equals(pendingFileName))
		{
			pendingFileName = "";
		}
	}
	
	/*
	 * AudioCacheStore methods
	 */

	@Override
	public final void setListener(StoreListener listener)
	{
		this.listener = listener;
	}

	@Override
	public final CacheState getStatus(final String from)
	{
		if (cache == null)
		{
			return CacheState.NONE;
		}
		return cache.getStatus(from);
	}

	@Override
	public final void setStatus(final String from, final CacheState status)
	{
		if (cache != null)
		{
			cache.setStatus(from, status);
		}
	}

	@Override
	public final boolean isCached(final String from)
	{
		if (cache == null)
		{
			return false;
		}
		return cache.isCached(from);
	}

	@Override
	public final String getFileName(final String from)
	{
		if (cache == null)
		{
			return "";
		}
		return cache.getFileName(from);
	}

	@Override
	public final String getFilePath(final String from)
	{
		if (cache == null)
		{
			return "";
		}
		return cache.getFilePath(from);
	}

	@Override
	public final void setFilePath(final String from, final String filePath)
	{
		if (cache != null)
		{
			cache.setFilePath(from, filePath);
		}
	}

	@Override
	public final boolean contains(final String from)
	{
		if (cache == null)
		{
			return false;
		}
		return cache.contains(from);
	}

	@Override
	public final String createFilePath(final String from)
	{
		if (cache == null)
		{
			return "";
		}
		return cache.createFilePath(from);
	}

	@Override
	public final String getCacheDirName()
	{
		if  (cache == null)
		{
			return "";
		}
		return cache.getCacheDirName();
	}

	@Override
	public final CacheItem getItem(final String from)
	{
		if (cache == null)
		{
			return CacheItem.empty();
		}
		return cache.getItem(from);
	}
	
	@Override
	public final void setDownloaded(String fromUri, boolean downloaded)
	{
		if (cache != null)
		{
			cache.setDownloaded(fromUri, downloaded);
		}
	}

	@Override
	public final void setProgress(String fromUri, int progress)
	{
		if (cache != null)
		{
			cache.setProgress(fromUri, progress);
		}
	}

	@Override
	public final void setProgressStatus(String fromUri, int progress,
			CacheState status)
	{
		if (cache != null)
		{
			cache.setProgressStatus(fromUri, progress, status);
		}
	}
	
	public final void queueFile(String fileName)
	{
		// fileName must not be null, since its length is read before any other check.
		if (fileName.length() <= 0)
		{
			return;
		}
		
		if (loadedFileName == null || loadedFileName.length() == 0)
		{
			// There's nothing loaded; start loading it
			loadCache(fileName);
		}
		else
		{
			// A different file means a switch: the pending name is recorded and the loaded file is
			// saved, and the saver receiver then starts the load.
			if (!fileName.equals(loadedFileName))
			{
				pendingFileName = fileName;
				// Save the cache now; when it's complete, pendingFileName
				// will auto-load. It clears the pending filename upon load.
				saveCache(loadedFileName);
			}
			else 
			{	
				// The requested file is already loaded, so any earlier pending switch is
				// cancelled.
				pendingFileName = "";
			}
		}
	}

}
