/*
 * Passes a stream-info lookup for one AudioItem to the Audio176954 owner through showTrackInfo,
 * and records the reported HTML in owner.lastBadHtml for causes -3 and -1.
 */
package com.mivorio.dev627090.app651573;

    final class Audio176954ArtworkListener implements StreamInfoTask.Listener {
        final Audio176954 owner;
        final AudioItem item;

        Audio176954ArtworkListener(Audio176954 owner,AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
        public final void onResult(TrackInfo2 streamInfo) {
        	owner.showTrackInfo(item,streamInfo);
		}

		@Override
        public final void onStatus(String html,int cause) {
            // Any other cause matches no case and leaves lastBadHtml as it was.
            switch (cause) {
            case -3:
            case -1:
            	owner.lastBadHtml = html;
                break;
            }
		}

    }
