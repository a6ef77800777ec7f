package com.mivorio.dev627090.app651573;

import android.os.AsyncTask;

/**
 * Base of the track info lookups: loads one result from the first parameter off the UI thread.
 * A cancelled task calls no listener.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

	@SafeVarargs
	@Override
	protected final R doInBackground(P... params) {
		// Only the first parameter is read, and execute() with none throws
		// ArrayIndexOutOfBoundsException.
		return load(params[0]);
	}

	abstract R load(P param);
}
