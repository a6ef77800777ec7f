/*
 * Runnable that shows dialog 2 for an item that has no track info: the title and description come
 * from the AudioItem and the other four trackInfo fields are set empty.
 */
package com.mivorio.dev627090.app651573;

    final class Audio176954ItemInfoTask implements Runnable {
        final Audio176954 owner;       
        final AudioItem item;
    	
		Audio176954ItemInfoTask(Audio176954 owner,AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void run() {
            owner.removeDialog(3);
            owner.hideProgressIndicator();
            // The dialog is prepared before the fields are assigned, so the assignments below come
            // after it.
            owner.prepareTrackInfoDialog();

            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";// No track info
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;

            // updateTrackViews runs only after all six fields are set, so it reads this item's
            // values.
            owner.updateTrackViews();

            owner.showingTrackInfo = true;
            owner.showDialog(2);

		}
    }
