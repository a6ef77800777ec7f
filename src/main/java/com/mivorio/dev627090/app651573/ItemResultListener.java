/*
 * Passes a stream-info result and its item to the outer object's showTrackInfo. On status code -3
 * or -1 it stores the resource in lastBadHtml, and it ignores any other code.
 */
package com.mivorio.dev627090.app651573;

final class ItemResultListener implements StreamInfoTask.Listener {
	final Audio176956 outer;
	final AudioItem item;

	ItemResultListener(final Audio176956 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 t) {
		outer.showTrackInfo(item, t);
	}

	@Override
	public final void onStatus(String resource, int statusCode) {
		switch (statusCode) {
		// failures that still deliver a response; keep it
		case -3:
		case -1:
			outer.lastBadHtml = resource;
			break;
		default:
			break;
		}
	}
}
