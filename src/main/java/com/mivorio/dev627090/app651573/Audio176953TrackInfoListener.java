/*
 * Takes a track-info lookup result for one AudioItem, copies it into the owner's track fields and
 * shows dialog 2, after removing dialog 3 and hiding the progress indicator. The title and
 * description always come from the item, and the shoutcast field is always set empty.
 */
package com.mivorio.dev627090.app651573;

    final class Audio176953TrackInfoListener
            implements TrackInfoListener {
        final Audio176953 owner;
        final AudioItem item;

        Audio176953TrackInfoListener(Audio176953 owner,AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
        public final void onTrackInfo(TrackInfo trackInfoResult) {
            owner.removeDialog(3);
            owner.hideProgressIndicator();
            owner.trackTitle = item.title;
            if (trackInfoResult != null) {
                owner.trackArtist = trackInfoResult.artist;
                owner.trackAlbum = trackInfoResult.album;
                owner.trackYear = trackInfoResult.year;
            } else {
                owner.trackArtist = "";
                owner.trackAlbum = "";
                owner.trackYear = "";
            }

            owner.trackShoutcast = "";
            owner.trackDescription = item.description;

            owner.updateTrackViews();

            owner.showingTrackInfo = true;

            // The dialog is prepared only after the fields and views are updated, just before
            // showDialog(2).
            owner.prepareTrackInfoDialog();
            owner.showDialog(2);
        }

    }
