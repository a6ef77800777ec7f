package com.mivorio.dev627090.app651573;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service that the screens bind to. (Skeleton: the playback area fills it in.)
 */
public class AudioService extends Service {

	public enum PlaybackState {
		Stopped, Preparing, Playing, Paused
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}
}
