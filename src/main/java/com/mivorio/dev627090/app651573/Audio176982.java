/*
 * Screen that shows one audio playlist in a RecyclerView with play, pause, previous, next, shuffle
 * and repeat controls, and drives playback through a bound AudioService. The playlist is either
 * built from resource arrays or, when expandable, obtained from Audio176982_PlaylistManager
 * through LOAD, EXPAND and SAVE intents. PlaylistManagerReceiver handles the manager's broadcast
 * replies, adopting its current playlist and pushing it to the service. Playback broadcasts reach
 * AudioServiceReceiver, which updates the seek bar, time text, title and play/pause buttons only
 * while the service plays this playlist. Service binding, receivers and the cache sync task are
 * set up in onStart and undone in onStop, and a per-track context menu routes ringtone, share,
 * track-info, download and playback actions by group id.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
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
 * The activity itself is both list callbacks, so refreshList builds the adapter with this passed
 * in as context, item click listener and context-menu listener.
 */
public class Audio176982 extends MivorioActivity
implements
		View.OnClickListener,
        AudioListAdapter.ItemClickListener,
		AudioListAdapter.TrackContextMenuListener
{
	//region Private fields
    private int toolbarSwatchColor;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; it is compared with
     * the no_track string on stop events and saved across recreation.
     */
    private String statusText;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect;
     * serviceBindRequested blocks a second bindService while a bind is in flight and is cleared
     * only in onStop.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
	/**
	 * Taken from the binder in onServiceConnected; it is null before that and after onDestroy,
	 * which is why almost every use is null-checked.
	 */
	private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache service connects and cleared in onStop or on disconnect; onStart binds
     * again only while it is false.
     */
    private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Started anew each time the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog, filled in onPrepareDialog and read for
     * its scroll offset in onSaveInstanceState.
     */
    private View trackInfoView;
    /* package */ int trackInfoScrollY;
    /* package */ String trackInfoTitle;
    /* package */ String trackInfoAlbum;
    /* package */ String trackInfoArtist;
    /* package */ String trackInfoYear;
    /* package */ String trackInfoShoutcast;
    /* package */ String trackInfoDescription;
    /* package */ AudioItem pendingItem;
    /* package */ TrackInfoTask metadataTask;
    /* package */ volatile String lastHtml;
    /**
     * True when the resource track list can be expanded by the playlist manager; it selects
     * loading through the manager over building from resources, gates saving in onStop and
     * re-checking in onRestart, and is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or onServiceConnected starts track 0 and clears it; onCreate sets it
     * false.
     */
    private boolean reloadOnResume;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu; null until the menu is created and whenever the
     * refresh action has been removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Means progress should start once the refresh item exists; set by showProgressIndicator when
     * the menu is not built yet and replayed by onCreateOptionsMenu.
     */
    private boolean refreshInProgress;
    /**
     * Keeps the refresh action in the options menu; onCreate sets it only for expandable
     * playlists, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /* package */ boolean showingTrackInfo;

    /**
     * Playlist shown by this screen; it can be replaced by the manager's loaded or expanded list,
     * or by the service's own object when both are the same playlist.
     */
    private Playlist playlist;

	//endregion

	//region UI fields
	private SeekBar seekBar;
    /**
     * These views are looked up lazily on first use and cached; titleView and seekBar are cleared
     * in onStop, and titleView also in playTrack, so the next use finds them again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
	//endregion

    private static MivorioActivity.ParentChecker themeChecker =
            new MivorioActivity.ParentChecker();

    /**
     * -1 means unset; onCreate fills it from AppColors.getThemeId, and it picks the app name used
     * in fallback share text.
     */
    int defaultColor = -1;

	/**
	 * Ringtone request waiting on a permission or settings screen: type 1 is ringtone, 2
	 * notification, 3 alarm, and the index is the list row. Both return to -1 whenever the request
	 * finishes or is declined.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	/**
	 * One Toast created on first use and reused by showToast, so a new message replaces the shown
	 * text instead of queueing another toast.
	 */
	private Toast toast = null;

	private int activeColor = 0xDFFFFFFF;         // 87% white
	/**
	 * Starts equal to activeColor; applyToolbarColors replaces both from the toolbar theme or the
	 * swatch text color.
	 */
	private int inactiveColor = 0xDFFFFFFF;

    /**
     * Feature switches read both when the context menu is built and when its choice is handled;
     * all start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Decides whether onCreateOptionsMenu pins the share action to the toolbar or removes it from
	 * the menu.
	 */
	private boolean showShareAction = true;

	/**
	 * Flipped on each blink step so the current-time view alternates between visible and invisible
	 * while paused.
	 */
	private boolean blinkVisible = false;
    /**
     * Handler created with the activity, used to post dialog changes from lookup callbacks to the
     * activity's thread.
     */
    private final Handler handler = new Handler();

	//region Helper Methods
    private String buildListeningText(AudioItem item)
    {
        // Builds the argument for listening_to: the title, then the non-empty ones of artist,
        // album and year in parentheses, then the URI when shareable. Title Song with artist A and
        // year Y gives "Song (A, Y)". Without a title the URI alone is used, and a null item gives
        // an empty argument.
        String text = "";
        if (item != null)
        {
            String songName = item.title;
            if (songName != null && songName.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                text = songName;
                // The parenthesised part appears only when at least one field is present, and
                // commas go only between present fields, so album alone gives "Song (Album)".
                if (haveArtist || haveAlbum || haveYear)
                {
                    text = text + " (";
                    if (haveArtist)
                    {
                        text = text + artist;
                        if (haveAlbum)
                        {
                            text = text + ", " + album;
                        }
                        if (haveYear)
                        {
                            text = text + ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        text = text + album;
                        if (haveYear)
                        {
                            text = text + ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        text = text + year;
                    }
                    text = text + ")";
                }

                // The link is appended only for items that report a shareable URI, after a
                // separating space.
                if (item.hasShareableUri())
                {
                    if (text.length() > 0)
                    {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                // An untitled item falls back to its bare URI; an untitled item without a URI
                // leaves the text empty.
                text = item.uri;
            }
        }
        text = getString(R.string.listening_to, text);

        return text;
    }

    /**
     * Runs a ringtone request once external storage can be written, asking for the permission when
     * it is missing. The pending fields are stored first so onRequestPermissionsResult can finish
     * with the same row, and the request code is the type itself, 1, 2 or 3, which is what that
     * handler switches on.
     */
    private void requestStoragePermission(final int type, final int position)
	{
		pendingType = type;
		pendingIndex = position;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) )
			{
				// Show an explanation to the user, and request the permission again if accepted
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// One listener serves both dialog buttons; only OK goes on to
								// request the permission, passing pendingType as the request code,
								// while any other button drops the pending request.
								switch (which)
								{
									case DialogInterface.BUTTON_NEGATIVE:
										pendingType = -1;
										pendingIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio176982.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingType);
										break;
									default:
										pendingType = -1;
										pendingIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								// Dismissing the explanation without pressing a button also drops
								// the pending request.
								pendingType = -1;
								pendingIndex = -1;
							}
						});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		}
		else // We already have the permission
		{
			// The permission is already held, so the request runs at once and the pending state is
			// cleared here because no callback will follow; types outside 1 to 3 do nothing.
			switch (type)
			{
				case 1:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

    private void loadPlaylist(long minRefreshIntervalMillis)
    {
        // Asks the playlist manager service to load the saved JSON playlist, passing
        // minRefreshIntervalMillis as its max age; onCreate passes one day or 0 and onRestart one
        // day. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent msgIntent = new Intent("com.mivorio.dev627090.app651573.Audio176982.PlaylistManager.action.LOAD",
                null,
                this,
                Audio176982_PlaylistManager.class);
        msgIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", "Audio176982_playlist.json");
        msgIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.MAX_AGE_MILLISECS", minRefreshIntervalMillis);
        startService(msgIntent);
    }

    /**
     * Called when a stream lookup finishes. It clears the lookup state at once and posts all view
     * and dialog work to the handler, so that work runs on the activity's thread whichever thread
     * calls this.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 streamInfo)
    {
        metadataTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);       // Get rid of the "Please Wait" dialog
                    String lineBreak = System.getProperty("line.separator");
                    // An empty result, null or the shared empty instance compared by reference,
                    // shows just the playlist title and no stream block.
                    if (streamInfo == null || streamInfo == TrackInfo2.empty())
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // Show the StreamTitle after the name from the playlist
                        if (streamInfo.getSongTitle().length() > 0)
                        {
                            // The stream's song title goes two line breaks below the playlist
                            // name, so "Radio X" with song "Artist - Song" shows the name, a blank
                            // line, then the song.
                            trackInfoTitle = audioItem.title + lineBreak + lineBreak + streamInfo.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }
                        // The stream block has five lines, online or offline, current and unique
                        // listeners, peak, maximum and bitrate, joined with the platform line
                        // separator.
                        trackInfoShoutcast = (streamInfo.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineBreak +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineBreak +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineBreak +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineBreak +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }

                    // Streams carry no artist, album or year here, so onPrepareDialog hides those
                    // three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // Scroll returns to the top for a new result, and showingTrackInfo must be set
                    // before showDialog(2) because onPrepareDialog fills the views only while it
                    // is true.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLast(audioItem.uri);
                }
            });
        }
    }

	/**
	 * Tints the shuffle button with activeColor for SHUFFLE and inactiveColor for anything else;
	 * only the non-shuffle cases reset the drawable, so SHUFFLE keeps the image already set.
	 */
	private void updateShuffleIcon(Playlist.PlaylistMode audioListMode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (audioListMode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the screen's playlist and the service's playlist, updates the
	 * icon, stores the mode under PLAYLIST_MODE and toasts a non-empty message. getShuffleMode
	 * reads that preference, so the new mode is the one reapplied on later loads.
	 */
	private void setShuffleMode(Playlist.PlaylistMode audioListMode, String message)
	{
		if (playlist != null)
		{
			playlist.playlistMode = audioListMode;
			if (audioListMode == Playlist.PlaylistMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null)
		{
			serviceList.playlistMode = audioListMode;
			boolean needShuffle = audioListMode == Playlist.PlaylistMode.SHUFFLE;
			// The service list is shuffled only if its order differs from the screen's freshly
			// shuffled list, or the screen has none; a list whose order already matches, including
			// the same object, is not shuffled a second time.
			if (needShuffle && (playlist != null ? !serviceList.hasSameOrder(playlist) : true))
			{
				serviceList.shuffle();
			}
		}
		updateShuffleIcon(audioListMode);
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev627090.app651573.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", audioListMode.name());
				// commit writes before returning, so the next getShuffleMode reads the new mode.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Uses the repeat-one drawable for ONE_TRACK and the plain repeat drawable otherwise, tinted
	 * with activeColor unless repeat is OFF or unknown.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null)
		{
			switch (repeatMode)
			{
				case OFF:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Follows the same steps as setShuffleMode for repeat: service, screen playlist, icon, the
	 * REPEAT_MODE preference, then an optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev627090.app651573.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

    /**
     * Shows an OK/Cancel alert; the one click listener receives BUTTON_POSITIVE or BUTTON_NEGATIVE
     * in which, and the cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause only while the service is playing this screen's playlist and play in every other
     * case; both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
		// isPlaying alone is not enough: while the service plays another playlist this screen
		// still shows play.
		boolean isPlayingThis = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

		if (playButton != null)
		{
			if (isPlayingThis)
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
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (isPlayingThis)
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
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * cache service's path for that URI.
     */
    private boolean audioCacheFileExists(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0 &&
                new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * True for a non-null URI that differs from lastHtml; a null URI counts as not different, so
     * such a live stream skips the stream query.
     */
    private boolean isDifferentFromLast(String itemUri)
    {
        return itemUri != null && !itemUri.equals(lastHtml);
    }

	/**
	 * statusText is recorded even when the view cannot be found, so onSaveInstanceState still
	 * saves it.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	/**
	 * Asks the user about the write-settings grant and, on OK, opens the system screen for this
	 * package with request code 50. canWriteSettings is true below Android M, so this is reached
	 * only on M and later. onActivityResult then checks the grant and continues to
	 * requestStoragePermission with the stored type and row.
	 */
	private void requestWriteSettings(final int type, final int position)
	{
		pendingType = type;
		pendingIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev627090.app651573"));
								startActivityForResult(intent, 50);
								break;
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingIndex = -1;
					}
				});
	}

	/**
	 * Ignores null or empty text; otherwise it creates the shared toast on first use, sets the
	 * text and shows it.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

    /**
     * Sets activeColor from the caller's text color, or from the toolbar theme when it is -1. It
     * then derives inactiveColor as the theme's secondary text color and tints the player
     * controls. Shuffle and repeat get inactiveColor here; their update methods retint them once
     * the modes are known.
     */
    private void applyToolbarColors(int preferredTextColor)
    {
        // activeColor is the color to use when there is an action or element is selected
        if (preferredTextColor == -1)
        {
            // A resId of 0 means no toolbar theme is set, so activeColor keeps its previous value.
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else
        {
            activeColor = preferredTextColor;
        }

        // inactiveColor is the color to use when there is an action or element is not selected
        inactiveColor = activeColor;
        // inactiveColor stays equal to activeColor unless a toolbar theme exists, and
        // getSecondaryTextColor receives activeColor as its fallback.
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), activeColor);
        }

        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null)
        {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.pause);
        if (image != null)
        {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView view = (TextView)findViewById(R.id.track_title);
        if (view != null)
        {
            view.setTextColor(activeColor);
        }

        view = (TextView)findViewById(R.id.time_current);
        if (view != null)
        {
            view.setTextColor(activeColor);
        }

        image = (ImageView)findViewById(R.id.prev);
        if (image != null)
        {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.next);
        if (image != null)
        {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null)
        {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null)
        {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = (TextView)findViewById(R.id.time_total);
        if (view != null)
        {
            view.setTextColor(activeColor);
        }

    }

	/**
	 * Sends the item at position to SetRingtoneService with the playlist folder and the
	 * RingtoneManager type. Each failed check ends with a long toast: storage must be mounted,
	 * playlist and item must exist, the item must not be a live stream, and a plain ringtone needs
	 * telephony.
	 */
	private void setRingtone(int position, int type)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			AudioItem item = null;
			if (playlist != null)
			{
				// An invalid position leaves item null, which leads to the could-not-get-item
				// toast.
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG)
								.show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						// Notification and alarm sounds are still allowed without telephony; only
						// TYPE_RINGTONE is refused.
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
							.show();
					}
					else
					{
						// Send message to set ringtone
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev627090.app651573.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev627090.app651573.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev627090.app651573.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		}
		else
		{
            // getRingtoneTypeName throws IllegalArgumentException for any type other than the
            // three RingtoneManager ones, and that exception would leave this method.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG)
					.show();
		}
	}

	private void setTotalTimeText(String text)
	{
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Plays the row at position: it marks the row current, hands the playlist to the service with
	 * retries and auto-resume reset, and sends the play action with TRACK_INDEX. The item is taken
	 * from the adapter, so nothing is sent without an adapter, an item or a bound service.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);   // Set playlist current track
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev627090.app651573.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the cached title view makes the next updateSeekBar write the now-playing
			// text, since it does so only while titleView is null.
			titleView = null;

            // If the service is not bound yet, the same play intent is also used to bind, and
            // onServiceConnected then updates the seek bar; otherwise the bar is updated now.
            if (serviceBound == false)
            {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
		}
	}

	private void setCurrentTimeText(String text)
	{
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

		if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
	}

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        String result;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

	/**
	 * Rebuilds the playlist from the resource arrays through the manager's EXPAND action. The
	 * playlist built here carries only the id, modes and owner class, and it is set as the
	 * manager's current playlist before the intent is sent. SAVE_AFTER_EXPANDING is passed as
	 * true, and the reply is PLAYLIST_EXPANDED or ERROR, both of which can hide the progress shown
	 * here.
	 */
	private void expandPlaylist()
	{
		Intent msgIntent = new Intent("com.mivorio.dev627090.app651573.Audio176982.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio176982_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// Same id as the resource-built playlist in onCreate.
		builder.id = "Audio176982/playlist_651573_627090_176982";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.playlistMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio176982_PlaylistManager.setCurrentPlaylist(builder.build());
		msgIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio176982_track_files);
		msgIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio176982_track_titles);
		msgIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio176982_track_descriptions);
		msgIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio176982_track_types);
		msgIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME",
				"Audio176982_playlist.json");
		msgIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(msgIntent);

		showProgressIndicator();
	}

    /**
     * Binds the playlist to the RecyclerView, creating the adapter on first use and swapping its
     * playlist later. It then scrolls to the listIndex saved by savePlaylistState, or row 0 when
     * none is saved.
     */
    private void refreshList()
    {
		if (recyclerView != null)
		{
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter == null)
			{
				adapter = new AudioListAdapter(this, this, this,
						playlist,
						R.layout.audio_list_row_audio176982);
				recyclerView.setAdapter(adapter);
			}
			else
			{
				AudioListAdapter playlistAdapter = (AudioListAdapter) adapter;
				if (playlistAdapter != null)
				{
					playlistAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(index);
				}
			}

			// With reloadOnResume set and a playlist and service present, track 0 starts when the
			// service is stopped or paused on another playlist; a pause on this same playlist is
			// left to resume. The flag is cleared either way.
			if (reloadOnResume && playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist))
                {
                    // Play the first track in the new playlist
                    playTrack(0);
                }
                reloadOnResume = false;
            }
        }
    }

    /**
     * True when the service is bound and holds the same playlist as this screen; receiver events,
     * seek handling and prev/next routing all depend on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

	/**
	 * There is no write-settings grant before Android M, so this is always true there.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only a device reporting
	 * PHONE_TYPE_NONE counts as without it.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Replaces the refresh action with an indeterminate progress view. If the menu item does not
	 * exist yet, refreshInProgress is set instead, and onCreateOptionsMenu calls back here once it
	 * finds the item, which clears the flag.
	 */
	private void showProgressIndicator()
	{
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
	 * Restores the refresh action's normal view and clears the deferred flag, so a progress
	 * request made before the menu existed is dropped too.
	 */
	void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshInProgress = false;
	}

	/**
	 * Only puts the track-info dialog's stored scroll offset back to the top.
	 */
	void updateTrackViews()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * The lookup is over, so its task and pending item are cleared; onPrepareDialog fills the
	 * dialog's views.
	 */
	void prepareTrackInfoDialog()
	{
		metadataTask = null;
		pendingItem = null;
	}

    /**
     * Syncs the seek bar, time texts, title and play/pause buttons with the service. The bar is
     * enabled only while the service plays this playlist, and once a track is prepared its max is
     * the duration in milliseconds. It is called from onStart, on connect, on Playing events,
     * after loads and after playTrack.
     */
    private void updateSeekBar()
    {
        // Get seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The bar is looked up again on every call, unlike the other views, so it is found after
        // onStop clears it.
        if (seekBar != null)
        {
            boolean ok;
            if (audioService != null)
            {
                ok = isPlayingThisPlaylist();
            }
            else
            {
                ok = false;
            }

            if (ok)
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // Track is prepared.
                    // Set the SeekBar range and the progress
                    int maxMillis = audioService.getDuration();
                    seekBar.setMax(maxMillis);
                    // The title is written only when titleView is null, which playTrack and onStop
                    // arrange, so repeated calls do not overwrite titles set by broadcasts.
                    if (titleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentMillis = audioService.getCurrentPosition();
                    // -1 means the service has no position yet, so the bar and text show zero.
                    if (currentMillis != -1)
                    {
                        seekBar.setProgress(currentMillis);
                        setCurrentTimeText(TimeFormatter.format(currentMillis));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

					// The duration is read again for the total-time text, and -1 shows 0:00.
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

                    // Starts the one-second progress loop; progressUpdater reposts itself while
                    // playback continues.
                    if (audioService.isPlaying())
                    {
                        // Start updating the seekbar
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    // The track is not prepared yet
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. Only drags by the user seek, and only
                // while this playlist is the one playing; otherwise just the time text moves.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser)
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
                    public void onStartTrackingTouch(SeekBar sb)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb)
                    {
                    }
                });

				boolean isPlaying = audioService != null ? audioService.isPlaying() : false;
				updatePlayPauseButtons(isPlaying);
            }
            else
            {
                // While nothing or another playlist plays, the bar is disabled but keeps its last
                // progress.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Writes this screen's playlist to the JSON file that loadPlaylist reads, through the
     * manager's SAVE action; the PLAYLIST_SAVED reply does nothing.
     */
    private void savePlaylist()
    {
        Intent msgIntent = new Intent("com.mivorio.dev627090.app651573.Audio176982.PlaylistManager.action.SAVE",
                null,
                this,
                Audio176982_PlaylistManager.class);
        msgIntent.putExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.FILENAME", "Audio176982_playlist.json");
        // Hand the activity's playlist to the PlaylistManager for saving
        Audio176982_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msgIntent);
    }
	//endregion

	//region Inner-class AsyncTasks
    final class CacheSyncTask extends AsyncTask
    {
        /* package */ Audio176982 activity;

        /**
         * Runs on a worker thread and walks every playlist item to bring cache records in line. It
         * clears the downloaded flag when caching is off or the file is gone, and starts queued
         * downloads when auto-download is on. It also moves the playing item's record to
         * STREAMING, PLAYING or PAUSED and stale playing records to STOPPED. It returns whether
         * anything changed and stops early once cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean cacheDownloadedTracks = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

				// Without the audio service only the downloaded flags are checked, since no play
				// state is known.
				if (activity.audioService != null)
				{
					// Are we playing our playlist?
					boolean isPlayingOurList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// Get the currently playing item
					AudioItem audioItem = isPlayingOurList ? activity.audioService.getCurrentItem() :
							AudioItem.empty();
					// audioItem is AudioItem.empty() when another playlist is playing, and the
					// state updates further down also require isPlayingOurList.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(audioItem);
							if (activity.audioCacheService.contains(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded)
								{
									if (cacheDownloadedTracks == false ||
											!activity.audioCacheFileExists(uri))
									{
										// Cached file has disappeared, or we've turned off caching
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;
								// Only QUEUED records are auto-downloaded; a record still PLAYING
								// or STREAMING for an item that is no longer current, or while
								// another list plays, becomes STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									// Auto-download files when they're in the playlist
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										// Start downloads, but don't autoplay them
										activity.audioCacheService.downloadAudio(item.uri, false, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) &&
										(!isPlayingOurList || !isCurrentItem))
								{
									// Being played but isn't the current item any more
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item's record is written on every pass even if
							// unchanged, so changed is true whenever our playlist is playing or
							// paused, and the list redraws each time.
							if (isPlayingOurList && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Same downloaded-flag check as above, used when the audio service is not
					// bound.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.contains(uri) &&
									activity.audioCacheService.getItem(uri).downloaded &&
									(cacheDownloadedTracks == false ||
											!activity.audioCacheFileExists(uri)))
							{
								// Cached file has disappeared, or we've turned off caching
								activity.audioCacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
            }
            else
            {
                // No playlist or no cache service means nothing to compare, so the result is
                // false.
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Back on the main thread, redraws every row when a record changed so rows show the new
         * cache states; nothing happens once cancelled or without a RecyclerView.
         */
        @Override
        protected final void onPostExecute(Object results)
        {
            Boolean changed = (Boolean) results;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
	//endregion

	//region Inner-class BroadcastReceivers
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles the playback broadcasts registered in onStart. Every action is ignored unless
         * the service plays this playlist, so events for other playlists leave this screen
         * untouched.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
			if (isPlayingThisPlaylist())
			{
				if ("com.mivorio.dev627090.app651573.broadcast.STATE_CHANGED".equals(action))
				{
					String extraState = intent.getStringExtra("com.mivorio.dev627090.app651573.extra.STATE");
					intent.getIntExtra("com.mivorio.dev627090.app651573.extra.PLAYER_TYPE", 0);
					// valueOf throws for a missing or unknown state name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extraState);
					switch (state)
					{
						// Preparing shows pause and zeroes the position before the track is ready.
						case Preparing:
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							// Stopping the blink is paired with making the time visible, because a
							// blink step may have left it invisible.
							if (blinkHandler != null && currentTimeView != null)
							{
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;

						case Stopped:
							// Stopped can arrive after onStop cleared seekBar, so the bar is
							// looked up again here.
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
							if (blinkHandler != null && currentTimeView != null)
							{
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// On stop the title is blanked unless it already reads no_track.
							if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;

						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkHandler != null && currentTimeView != null)
							{
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;

						// Paused starts the time blinking; Preparing, Playing and Stopped each
						// stop it.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkHandler != null)
							{
								blinkHandler.start();
							}
							break;

						default:
							break;
					}
					// After any state event all rows are redrawn so they reflect the new playback
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev627090.app651573.broadcast.POSITION_CHANGED".equals(action))
				{
					// Position updates arriving before the bar is found are dropped; the next
					// updateSeekBar reads the position directly.
					if (seekBar != null)
					{
						int seekPosition = intent.getIntExtra("com.mivorio.dev627090.app651573.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.mivorio.dev627090.app651573.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String extraText = intent.getStringExtra("com.mivorio.dev627090.app651573.extra.NOW_PLAYING_TEXT");
					String newText;
					// Empty text shows no_track. While the service is stopped, new text is blanked
					// when a title other than no_track is showing, matching the Stopped case
					// above.
					if (extraText == null || extraText.length() == 0)
					{
						newText = getString(R.string.no_track);
					}
					else
					{
						newText = extraText;
						if (audioService != null &&
								audioService.getState() == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
							{
								newText = "";
							}
						}
					}
					setTrackTitle(newText);
				}
				else if ("com.mivorio.dev627090.app651573.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.mivorio.dev627090.app651573.broadcast.ERROR".equals(action))
				{
					// A null error message leaves the title unchanged.
					final String error = intent.getStringExtra("com.mivorio.dev627090.app651573.extra.ERROR_MESSAGE");
					if (error != null)
					{
						setTrackTitle(error);
					}
				}
			}
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the playlist manager's replies. LOADED and EXPANDED both adopt the manager's
         * current playlist, reapply the stored modes, sync it with the service and redraw the list
         * and icons. LOADED also saves the list and refreshes the playback views, NOT_LOADED falls
         * back to expanding from resources, and an expanding error hides the progress.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app651573.Audio176982.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced: the service is given the new list only
                // if it had none or held the old version of this same playlist.
                boolean setAudioService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes come from the preferences, not from the loaded file, so the user's current
                // choice wins.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                Playlist loadedList = Audio176982_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null)
                {
                    playlist = loadedList;
                    // Copy current settings to new playlist
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (setAudioService)    // Were we playing this playlist?
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();

                    // A paused service restarts the time blinking after a load, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkHandler != null)
                        {
                            blinkHandler.start();
                        }
                    }
                }
            }
			else if ("com.mivorio.dev627090.app651573.Audio176982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so it is built from the resource arrays
				// instead.
				expandPlaylist();
			}
            else if ("com.mivorio.dev627090.app651573.Audio176982.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean setAudioService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                Playlist expandedList = Audio176982_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null)
                {
                    playlist = expandedList;
                    // Copy current settings to new playlist
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (setAudioService)    // Were we playing this playlist?
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Progress is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev627090.app651573.Audio176982.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
			else if ("com.mivorio.dev627090.app651573.Audio176982.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// This local statusText shadows the activity's field, so the screen's title text
				// is not touched here.
				String statusText = intent.getStringExtra("com.mivorio.dev627090.app651573.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					// valueOf throws for a status name that PlaylistStatus does not define.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

        /**
         * Carries the service's playback position into a newly loaded list, then makes that list
         * the service's playlist. When the service holds a different version of the same playlist,
         * the new list's current index becomes the service's current track. That track is found by
         * its index, or by identity and then by URI. A service list for another playlist returns
         * early and is left in place, and a service with no list simply receives the new one.
         */
        private void syncPlaylist(Playlist newList)
        {
            if (audioService != null && newList != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null)
                {
                    Playlist.prepare();
                    if (!serviceList.isEqualTo(playlist))
                    {
                        if (!serviceList.isSamePlaylist(newList))
                        {
                            return;
                        }
                        // Select the service's current track in the new list
                        int p = serviceList.getCurrentIndex();
                        // Index p is trusted only when the service list's item at p is the one the
                        // service is playing; otherwise the playing item is searched for in
                        // newList, first as the same item and then by URI.
                        if (p == -1 || !AudioItem.areSame(serviceList.getItem(p), audioService.getCurrentItem()))
                        {
                            // Look up the playing item in the new list
                            AudioItem nowPlaying = audioService.getCurrentItem();
                            if (nowPlaying != null &&
                                    ((p = newList.indexOf(nowPlaying)) != -1 ||
                                            (p = newList.indexOfUri(nowPlaying.uri)) != -1))
                            {
                                // p already holds the index of the playing item in the new list
                            }
                            else
                            {
                                p = -1;     // No selection
                            }
                        }

                        // An index of -1, or any index outside the new list, leaves its current
                        // index as it was.
                        if (newList.isValidIndex(p))
                        {
                            newList.setCurrentIndex(p);
                        }
                    }
                    // Always update the list state:
                    newList.playerState = audioService.getState();
                }
                // Load the service playlist with the new playlist
                audioService.setPlaylist(newList);
                audioService.retryCount = 0;
            }
        }
    }

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * Receives SetRingtoneService results; both actions are matched but no action is taken on
		 * either.
		 */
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
	//endregion

	//region Inner-class ServiceConnections
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Takes the service from the ServiceBinder's reference and updates the seek bar, then
        // reconciles playlists. A missing or empty service list receives this screen's list. A
        // service list that is the same playlist replaces the screen's own, so both share one
        // object and the adapter shows the service's current track.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder b = (ServiceBinder)binder;
            audioService = (AudioService)b.serviceRef.get();
            serviceBound = true;

            updateSeekBar();

			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				// Music is paused, so start blinking the time
				if (blinkHandler != null)
				{
					blinkHandler.start();
				}
			}

            // Switch playlist items?
            if (playlist != null && audioService != null)
            {
                Playlist resultList = audioService.getPlaylist();
                if (resultList == null || resultList.size() == 0)
                {
                    // Replace the null or empty list with our loaded playlist, and
                    // reset any previous settings
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(resultList))
                {
                    playlist = resultList;

                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(resultList);
                    }
                }
                if (reloadOnResume)
                {
                    playTrack(0);
                    reloadOnResume = false;
                }
            }
			// Update shuffle & repeat icons
			Playlist.PlaylistMode audioListMode = getShuffleMode();
			// The icons follow the stored preferences, whichever list the service kept.
			updateShuffleIcon(audioListMode);
			Playlist.RepeatMode repeatMode = getRepeatMode();
			updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared here; the audioService reference is left as it is.
            serviceBound = false;
        }
    };

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Once the cache service is bound, passes this screen's cache file name to queueFile
			// and starts a new CacheSyncTask on this activity; onStop cancels it.
			ServiceBinder b = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)b.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.queueFile("Audio176982_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio176982.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
		}
	};
	//endregion

	//region Inner-class Runnables
    private BlinkController blinkHandler = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            // Each run flips the current-time view once, so repeated runs make the time blink.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * While playing, moves the seek bar and time text to the service's position once a second; it
     * stops rescheduling when playback stops, the bar is cleared in onStop or the service is gone.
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
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						// -1 is passed to setProgress unchanged; the progress bar clamps it to 0.
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

                    if (audioService.isPlaying())
                    {
                        // Keep running if still playing
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
	//endregion

	@Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.isReachable(this, "material");
    }

    /**
     * A swatch of -1 means no color, so the controls keep their background, but the text colors
     * are still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            toolbarSwatchColor = swatchColor;

			LinearLayout buttons = (LinearLayout) findViewById(R.id.music_controls);
			if (buttons != null)
			{
				buttons.setBackgroundColor(toolbarSwatchColor);
			}
		}
        applyToolbarColors(textColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returned from the write settings screen
		if (requestCode == 50)
		{
			// The grant itself is checked rather than the result code; when granted, the stored
			// request goes on to the storage permission step, otherwise it is dropped.
			if (canWriteSettings())
			{
				if (pendingType != -1 && pendingIndex != -1)
				{
					requestStoragePermission(pendingType, pendingIndex);
				}
			}
			else
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Inflates the controls into their stub, wires the button listeners, sets up the list and
     * restores saved track-info and menu state. The playlist is then obtained in one of three
     * ways: left to a manager already loading or expanding, loaded from the saved file when
     * expandable, or built from resource arrays. Binding and receivers wait for onStart.
     */
    @SuppressWarnings({"deprecation"})
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio176982_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own id in place instead of giving it the stub's
            // id.
            stub.setInflatedId(ViewStub.NO_ID);
            View view = stub.inflate();
            if (view == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
		//  Tell RecyclerView that each item in the list is the same height
        recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);   // Layout manager is a required item

		if (defaultColor == -1)
		{
			defaultColor = AppColors.getThemeId(this);
		}

        // Restores the fields written by onSaveInstanceState, including an item whose lookup was
        // in flight (GettingTrackInfo), so dialog 3 can start it again.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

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

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get current playlist, or set a new one
        reloadOnResume = false;

		// A playlist manager that is loading or expanding will hand this screen its playlist, so
		// only the expandable flags are recomputed here. Nothing is reloaded.
		if (!Audio176982_PlaylistManager.isLoadingOrExpanding(this))
		{
            playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio176982_track_types,
					R.array.Audio176982_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Load the saved playlist; it is refreshed when older than a day,
                // unless track info is being shown
                long maxAgeMillis = (!showingTrackInfo && pendingItem == null) ? 24 * 60 * 60 * 1000 : 0;
                // 24 * 60 * 60 * 1000 is 86,400,000 ms and fits in an int before it widens to
                // long.
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // Not expandable, so build the playlist from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio176982/playlist_651573_627090_176982";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Audio176982_track_files,
                        R.array.Audio176982_track_titles,
                        R.array.Audio176982_track_descriptions,
                        R.array.Audio176982_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.playlistMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                // This path gets no manager broadcast, so the list is filled at once.
                refreshList();
            }
        }
		else
		{
            // After recreation the restored flags are kept; a fresh start computes them, and a
            // manager that is expanding gets its progress shown now.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio176982_track_types,
                        R.array.Audio176982_track_files);
                needRefreshAction = playlistExpandable;
            }
			if (Audio176982_PlaylistManager.isExpanding(this))
			{
				showProgressIndicator();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// If we are configured to show ads, start showing them
		AdHelper.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// -1 makes applyToolbarColors use the toolbar theme until onToolbarSwatchReady supplies a
		// text color.
		applyToolbarColors(-1);
    }

	/**
	 * Creates dialog 2, the track-info view, and dialog 3, the lookup progress; onPrepareDialog
	 * fills their content every time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2:        // Track info dialog
				// Kept in trackInfoView so that onPrepareDialog and onSaveInstanceState can reach
				// the dialog's views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int which)
							{
								// OK and cancel both clear showingTrackInfo, which onPrepareDialog
								// checks and onSaveInstanceState saves.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case 3:        // Getting track info
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling the progress dialog stops a running lookup, drops the pending
						// item and discards the managed dialog; without a task only the system
						// dismissal happens.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Pins or removes the share action and keeps the refresh action only when needed, replaying a
	 * progress request made before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A true flag here means showProgressIndicator ran before this item existed.
            if (refreshInProgress)
            {
                showProgressIndicator();
            }
        }
        else
        {
            // Never show it - hide permanently
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any running lookup and drops the service reference; unbinding has already happened
	 * in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // Share text prefers the service's now-playing text plus the current item's shareable
            // URI; without a prepared track it uses the playlist's current item, and with neither
            // it names the app.
            case R.id.share:
            {
				String text = "";
                // This branch is taken whenever the service has a track, even one from another
                // playlist.
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();

                    // Don't say "Listening to No track."
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    // Now append the URL, if the item has one
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildListeningText(playlist.getCurrentItem());
                }

                // If there's still no text, we didn't have a track name
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppColors.getAppName(this, defaultColor))
                        : text;

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);

                handled = true;
                break;
            }

			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass()));
				}
				handled = true;
				break;

			// savePlaylistState runs first so the saved scroll position survives the rebuilt list.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				handled = true;
				break;

			// The shuffle choices leave handled false, so the superclass also receives them.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;

			// The repeat modes apply only with a playlist loaded; otherwise the item goes to the
			// superclass.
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
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

			default:
				break;
        }
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Routes choices from the menu built in onCreateTrackContextMenu: the group id picks the
	 * action and the item id is the list row. A known group counts as handled even when its own
	 * checks fail, and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemPosition = item.getItemId();
		boolean handled;
		if (itemPosition != -1)
		{
			switch (item.getGroupId())
			{
				// Group ids match those added in onCreateTrackContextMenu. The item id carries the list
				// position.
				case 1:        // Set as ringtone
					// Ringtone flow: the write-settings grant comes first when missing, then the
					// storage permission, and each step can defer the request to a callback. The
					// break inside skips requestWriteSettings once the grant is held.
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(1, itemPosition);
							break;
						}
						requestWriteSettings(1, itemPosition);
					}
					break;

				case 2:        // Set as notification sound
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(2, itemPosition);
							break;
						}
						requestWriteSettings(2, itemPosition);
					}
					break;

				case 3:        // Set as alarm sound
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(3, itemPosition);
							break;
						}
						requestWriteSettings(3, itemPosition);
					}
					break;

				case 4:        // Share
					if (shareEnabled)
					{
						Intent shareIntent;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(itemPosition);
							if (audioItem != null)
							{
								String text = buildListeningText(audioItem);
								// Empty text falls back to naming the app.
								String shareText = text.length() == 0
										? getString(R.string.listening_to, AppColors.getAppName(this, defaultColor))
										: text;
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
										.show();
								shareIntent = null;
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;

				case 6:        // Track info
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemPosition);
						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
							// pendingItem must be set before showDialog(3), because
							// onPrepareDialog reads it to start the lookup and shows the error
							// toast when it is null.
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;

				// The download goes straight to the bound cache service; if it is not bound, the
				// same request is sent as a DOWNLOAD intent with AUTOPLAY true.
				case 11:       // Download and play
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemPosition);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadAudio(audioItem.uri, false, true);
								break;
							}
							Intent intent = new Intent("com.mivorio.dev627090.app651573.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev627090.app651573.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev627090.app651573.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
					break;

				// Same as download-and-play but with autoplay off, both through the bound service
				// and in the intent fallback.
				case 12:       // Download
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemPosition);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadAudio(audioItem.uri, false, false);
								break;
							}
							Intent intent = new Intent("com.mivorio.dev627090.app651573.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev627090.app651573.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev627090.app651573.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
					break;

				// Cancelling works only while the cache service is bound; this case has no intent
				// fallback.
				case 13:
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(itemPosition);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				// Play and stream both start the row through playTrack in the same way.
				case 14:
					playTrack(itemPosition);
					break;

				case 15:
					playTrack(itemPosition);
					break;

				// Pause and stop act only on the row that is the current track of the playlist the
				// service is playing.
				case 16:       // Pause
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition))
					{
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(),
								null,
								this,
								audioService.getClass()));
					}
					break;

				case 17:       // Stop
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition))
					{
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(),
								null,
								this,
								audioService.getClass()));
					}
					break;

				// Rewind seeks to 0 only on the playing row; any other row just has its cached
				// progress set to 0. Without the cache service nothing changes, and rows are
				// redrawn only after a change.
				case 18:       // Rewind to the start
					if (audioService != null && playlist != null)
					{
						boolean changed;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition))
						{
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(itemPosition), 0);
							}
							changed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(itemPosition), 0);
							changed = true;
						}
						else
						{
							changed = false;
						}
						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Deletion goes to the bound cache service, or else is sent as a DELETE intent
				// with the item's URI.
				case 19:       // Delete cached file
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemPosition);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteAudio(audioItem.uri);
								break;
							}
							Intent intent = new Intent("com.mivorio.dev627090.app651573.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev627090.app651573.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
					break;

				// Unknown groups return here, so handled is never set for them.
				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		}
		else
		{
			// An item id of -1 carries no row, so the item goes to the superclass unchanged.
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Stores the scroll position, player state and current track each time the screen leaves the
	 * foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
        savePlaylistState();
	}

	/**
	 * For dialog 2, fills the views from the trackInfo fields, hiding each heading, divider and
	 * text trio whose value is empty. For dialog 3, starts the lookup for pendingItem: a stream
	 * query for live streams, and otherwise an asset or general metadata task.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
        if (id == 2)        // Track info dialog
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    // Update the view based on current track info
                    TextView itemTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (itemTitle != null)
                    {
                        // An empty title shows track_has_no_title.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            itemTitle.setText(trackInfoTitle);
                        }
                        else
                        {
                            itemTitle.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Show or hide the Artist info
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section is shown only with non-empty text; the same three-view
                    // pattern repeats below for album, year, stream info and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Show or hide the Album info
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Show or hide the Year info
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Show or hide the Shoutcast info
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Show or hide the Description info
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

							// The scroll is restored through post so it runs after layout, and
							// because it sits in this branch it happens only when a description is
							// shown.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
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
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3)   // Getting track info now
        {
            // Reads the item set by the context menu, or the one restored from the saved bundle.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A live stream whose URI differs from lastHtml is queried for metadata.
                    // Otherwise only the playlist data is shown.
                    if (isDifferentFromLast(item.uri))
                    {
                        pendingItem = item;
                        // The task is kept in metadataTask so that cancelling dialog 3 or
                        // onDestroy can stop it; the URI is its only argument.
                        StreamInfoTask task = new StreamInfoTask(new TrackArtworkListener(this, item));
                        metadataTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else
                    {
                        // The URI matches lastHtml, so no query is made and only the playlist's
                        // data is shown through showTrackInfo.
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else        // Not a live stream
                {
                    pendingItem = item;
                    TrackInfoReadyListener callback = new TrackInfoReadyListener(this, item);
                    // Assets are opened below the playlist folder, so folder "music" with uri
                    // "a.mp3" gives "music/a.mp3"; a null or empty folder uses the uri as is.
                    if (item.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        metadataTask = task;
                        try
                        {
                            String path = item.uri;
                            String trackFolder = playlist != null ? playlist.folder : null;
                            String assetPath = trackFolder != null && !"".equals(trackFolder)
                                    ? trackFolder + "/" + path
                                    : path;
                            // openFd throws IOException when the asset cannot be opened, which
                            // leads to the catch below.
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            // With metadataTask cleared, cancelling dialog 3 no longer goes
                            // through the task-cancel path.
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                // Show what the playlist knows about this item
                                handler.post(new TrackInfoFallback(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Items that are neither live streams nor assets are read by URI.
                        MetadataTask task = new MetadataTask(callback);
                        metadataTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    // With no pending item, for example after a restore with nothing in flight,
                    // the progress dialog is removed and the failure is told.
                    handler.post(new TrackInfoErrorToast(this));
                }
            }
        }
	}

	/**
	 * Checks the submenu entries that match the stored modes each time the menu opens; any shuffle
	 * mode other than SEQUENTIAL checks shuffle on.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Update the radio buttons for the sub-menus so they show the current modes
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.PlaylistMode audioListMode = getShuffleMode();
				int menuId = audioListMode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;
				item = submenu.findItem(menuId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				int menuId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						menuId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
					default:
						menuId = R.id.repeat_mode_off;
						break;
				}
				item = submenu.findItem(menuId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the ringtone types sent by requestStoragePermission. A grant
	 * finishes the request at pendingIndex, and a denial or empty result just drops it. The
	 * pending state is cleared for every request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
											  String[] permissions,
											  int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// permission was granted. We can write to the external storage
					setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// permission was granted. We can write to the external storage
					setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// permission was granted. We can write to the external storage
					setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

    /**
     * For an expandable playlist, coming back re-reads the manager's status: EXPANDED expands
     * again from resources, SAVED reloads the file with a one-day max age, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.refresh();

			// Check to see what the current status is
			PlaylistStatus status = Audio176982_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
                loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
    }

    /**
     * Saves the track-info dialog state, the pending lookup, the menu flags and the title so
     * onCreate can restore them; the scroll offset is read from the live view only while the
     * dialog is showing.
     */
    @Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
        // No key means no lookup, and getParcelable then returns null in onCreate.
        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // Saved under StartProgressWhenActionReady because it means progress should start once the
        // refresh action exists.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

    /**
     * Binds to the audio and cache services and registers the three receivers, each guarded so a
     * repeated onStart does not bind or register twice, then syncs the seek bar. onStop undoes all
     * of it.
     */
    @Override
    protected void onStart()
    {
		super.onStart();

		// Start and bind to the AudioService
        if (serviceBound == false && serviceBindRequested == false)
        {
            serviceBindRequested = true;

            // This intent goes only to bindService, so its START action and PLAYER_TYPE are not
            // delivered as a start command.
            Intent intent = new Intent("com.mivorio.dev627090.app651573.audio.action.START",
                    null,
                    this,
                    AudioService.class);
			intent.putExtra("com.mivorio.dev627090.app651573.extra.PLAYER_TYPE", 0);

            // Bind to the service
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the receiver to get service updates
        if (audioServiceReceiver == null)
        {
			IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev627090.app651573.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev627090.app651573.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev627090.app651573.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev627090.app651573.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev627090.app651573.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

		if (setRingtoneReceiver == null)
		{
			IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev627090.app651573.SetRingtoneService.RINGTONE_SET");
			serviceFilter.addAction("com.mivorio.dev627090.app651573.SetRingtoneService.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, serviceFilter);
			}
		}

		if (playlistManagerReceiver == null)
        {
			IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev627090.app651573.Audio176982.PlaylistManager.broadcast.PLAYLIST_LOADED");
			serviceFilter.addAction("com.mivorio.dev627090.app651573.Audio176982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            serviceFilter.addAction("com.mivorio.dev627090.app651573.Audio176982.PlaylistManager.broadcast.PLAYLIST_SAVED");
            serviceFilter.addAction("com.mivorio.dev627090.app651573.Audio176982.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            serviceFilter.addAction("com.mivorio.dev627090.app651573.Audio176982.PlaylistManager.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, serviceFilter);
            }
		}

		// audioService may still be null on a first start, in which case this just disables the
		// bar until onServiceConnected calls it again.
		updateSeekBar();
    }

    /**
     * Undoes onStart: it cancels the cache sync, unbinds both services and unregisters the
     * receivers. It also forgets the cached title and seek bar so they are found again after a
     * restart.
     */
    @Override
	protected void onStop()
	{
		super.onStop();
        // An expandable playlist is written out before the screen stops, unless the manager is
        // saving or expanding it.
        if (playlistExpandable && !Audio176982_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
        if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
        if (serviceBound)
		{
            unbindService(playerConnection);
            serviceBound = false;
            // Clearing the request flag lets the next onStart bind again.
            serviceBindRequested = false;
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

        titleView = null;
        seekBar = null;
		// Progress is hidden while stopped, and with the receiver unregistered no
		// PLAYLIST_EXPANDED reply can arrive to hide it later.
		hideRefreshProgress();
    }

	//region Events
	@Override
    protected void onUserLeaveHint()
    {
    }
	//endregion

	//region View-implemented interfaces
    @Override
	public void onClick(View view)
    {
		if (view != null)
		{
			// Play, pause and stop go to the service as start intents. Previous and next go to the
			// service only while it plays this playlist; otherwise they move this playlist's
			// current index. Shuffle and repeat cycle the stored modes.
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands this playlist to the service first, then plays its current index,
					// or 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					Intent intent = new Intent(audioService.getPlayAction(),
							null,
							this, audioService.getClass());
					intent.putExtra("com.mivorio.dev627090.app651573.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev627090.app651573.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingThisPlaylist())
				{
                    Intent prevTrackIntent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());

					startService(prevTrackIntent);
				}
				else
				{
					if (playlist != null)
					{
						// Nothing of this playlist is playing, so only the selection moves and the
						// adapter redraws the rows.
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent nextTrackIntent = new Intent(audioService.getNextAction(),
							null,
							this,
							audioService.getClass());

					startService(nextTrackIntent);
				}
				else
				{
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
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.PlaylistMode newAudioListMode;
				Playlist.PlaylistMode audioListMode = getShuffleMode();
				String message;
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
				// state.
				if (audioListMode == Playlist.PlaylistMode.SEQUENTIAL)
				{
					newAudioListMode = Playlist.PlaylistMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					newAudioListMode = Playlist.PlaylistMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(newAudioListMode, message);
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// for each step.
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
    }

	/**
	 * Reads REPEAT_MODE from the shared AudioActivity preferences, defaulting to OFF. valueOf
	 * throws for a stored name that is not a RepeatMode and never returns null, so the fallbacks
	 * below run only when getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev627090.app651573.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			String name = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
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
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Reads PLAYLIST_MODE the same way, defaulting to SEQUENTIAL; valueOf throws for an unknown
	 * stored name, and the fallbacks run only without a preferences object.
	 */
	private Playlist.PlaylistMode getShuffleMode()
	{
		Playlist.PlaylistMode audioListMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev627090.app651573.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			String name = prefs.getString("PLAYLIST_MODE",
					Playlist.PlaylistMode.SEQUENTIAL.name());
			audioListMode = Playlist.PlaylistMode.valueOf(name);
		}

		if (audioListMode == null)
		{
			if (playlist != null)
			{
				audioListMode = playlist.playlistMode;
			}
			else if (audioService != null)
			{
				audioListMode = audioService.getPlaylistMode();
			}
			else
			{
				audioListMode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return audioListMode;
	}
	//endregion

	//region AudioListAdapter.ItemClickListener implementation
    @Override
    public void onItemClick(int itemPosition)
    {
        // Negative positions are ignored, and any other position is played through playTrack.
        if (itemPosition >= 0)
        {
            playTrack(itemPosition);
        }
    }

    /**
     * Saves the first fully visible row as listIndex, using 0 when no row is fully visible, plus
     * the playlist's playerState and currentTrack; refreshList scrolls back to listIndex.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null)
            {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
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
	//endregion

	//region AudioListAdapter.TrackContextMenuListener implementation
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int itemPosition)
    {
        // Builds the row menu whose group ids onContextItemSelected switches on, with the row
        // position as each item id. Track info appears only when the item exists, and the ringtone
        // entry also needs telephony. Download entries need a downloadable item, and stream is
        // offered for non-asset items.
        if (playlist != null && playlist.isValidIndex(itemPosition))
        {
            AudioItem item = playlist.getItem(itemPosition);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Don't offer ringtones on devices without telephony
            if (ringtoneEnabled && hasTelephony())
            {
				menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isDownloadable())
            {
                menu.add(11, itemPosition, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, itemPosition, 0, R.string.audio_context_menu_download);
                menu.add(13, itemPosition, 0, R.string.audio_context_menu_cancel_download);
            }
            // Play, pause, stop and rewind are always offered; pause and stop do nothing unless
            // the row is the one playing.
            menu.add(14, itemPosition, 0, R.string.audio_context_menu_play);
            if (item != null && !item.isAsset())
            {
                menu.add(15, itemPosition, 0, R.string.audio_context_menu_stream);
            }
            menu.add(16, itemPosition, 0, R.string.audio_context_menu_pause);
            menu.add(17, itemPosition, 0, R.string.audio_context_menu_stop);
            menu.add(18, itemPosition, 0, R.string.audio_context_menu_reset_position);
            if (item != null && item.isDownloadable())
            {
                menu.add(19, itemPosition, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }
	//endregion

}
