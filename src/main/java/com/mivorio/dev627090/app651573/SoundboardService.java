package com.mivorio.dev627090.app651573;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

/*
    Description: Manages the playback state of the soundboard audio clips
  */
public class SoundboardService extends AudioService {

    @Override
    final void resetState() {
        // Try to acquire the state if we don't hold it yet
        if (loadState != LoadState.Acquired) {

            // Without a controller the state stays unacquired, and the next reset tries again.
            if(playbackController != null) {
                // The state only becomes Acquired when tryAcquire(3) succeeds; on failure
                // loadState keeps its old value.
                if (playbackController.tryAcquire(3)) {
                    loadState = LoadState.Acquired;
                }
            }
        }
    }

    @Override
    final void playFromIntent(Intent intent) {

        // If already playing, rewind to the start before playing again
        if(playbackState == PlaybackState.Playing && mediaPlayer != null) {
            // If we're able to seek, lets do so
            if(mediaPlayer.supportsAction(PlayerActions.PlayerAction.SEEK_TO)) {
                mediaPlayer.seekTo(0);
            }
        }

        // The rewind must happen before the superclass call so a clip tapped again during playback
        // restarts from zero.
        super.playFromIntent(intent);
    }

    @Override
    final int getPlaybackMode() {
        return 1;
    }

    @Override
    protected final void onReleaseResources() {
        // Nothing to do here
    }

    @Override
    protected final void onTrackProgress(String amountLabel, long amount) {
        // Nothing to do here
    }

    @Override
    protected final void onPlayError() {
        // Nothing to do here
    }

    @Override
    protected final void onTrackChanged(String artworkUrl) {
        // Nothing to do here
    }

    @Override
    protected final void onPlayComplete() {
        // Nothing to do here
    }

    @Override
    protected final void onBufferingStart() {
        // Nothing to do here
    }

    @Override
    public final String getPlayAction() {
        // These action strings must match those tested in onStartCommand, or the notification
        // buttons' intents will not be routed.
        return "com.mivorio.dev627090.app651573.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev627090.app651573.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev627090.app651573.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev627090.app651573.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev627090.app651573.soundboard.action.REWIND";
    }

    @Override
    final int getNotificationMode() {
        return NOTIFICATION_MODE_ACTIONS;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Set the playback mode and then fire the playing event
        setPlaybackState(PlaybackState.Playing);

        // For example, a title "Bell" gives "Bell (" plus the playing string plus ")".
        String notificationMessage = getContentTitle() +  " ("+ getString(R.string.audio_notification_playing) + ")";

        setNotificationText(notificationMessage);
        // The text is set before the notification is triggered so the shown notification has the
        // new message.
        triggerNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent is ignored; with START_NOT_STICKY the system does not restart the service
        // with a null intent.
        if(intent != null) {
            String action = intent.getAction();

            if ("com.mivorio.dev627090.app651573.soundboard.action.PLAY".equals(action)) {
                playFromIntent(intent);
            } else if ("com.mivorio.dev627090.app651573.soundboard.action.PAUSE".equals(action)) {
                tryPause(true);

            } else if ("com.mivorio.dev627090.app651573.soundboard.action.SKIP".equals(action)) {
                seekForward();

            } else if ("com.mivorio.dev627090.app651573.soundboard.action.STOP".equals(action)) {
                tryStop();

            } else if ("com.mivorio.dev627090.app651573.soundboard.action.REWIND".equals(action)) {
                seekRewind();

            } else if ("com.mivorio.dev627090.app651573.soundboard.action.URL".equals(action)) {

                // URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED have no getter here, so only intents
                // built with these literal strings reach them.
                playAudioFromUrl(intent);
            } else if ("com.mivorio.dev627090.app651573.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {

                pauseIfPlaying();
            } else if("com.mivorio.dev627090.app651573.soundboard.action.PLAY_IF_PAUSED".equals(action)) {

                playIfPaused(intent);
            }
        }

        // Don't respawn the service if it's killed
        return START_NOT_STICKY;
    }
}
