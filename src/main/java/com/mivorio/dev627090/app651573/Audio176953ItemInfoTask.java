/*
 * Runnable that shows dialog 2 for an item that has no track info: the title and description come
 * from the AudioItem and the other four fields are set empty.
 */
package com.mivorio.dev627090.app651573;

    final class Audio176953ItemInfoTask implements Runnable {
        final Audio176953 owner;       
        final AudioItem item;
    	
		Audio176953ItemInfoTask(Audio176953 owner,AudioItem item) {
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

            owner.trackTitle = item.title;
            owner.trackArtist = "";// No track info
            owner.trackAlbum = "";
            owner.trackYear = "";
            owner.trackShoutcast = "";
            owner.trackDescription = item.description;

            // updateTrackViews runs only after all six fields are set, so it reads this item's
            // values.
            owner.updateTrackViews();

            owner.showingTrackInfo = true;
            owner.showDialog(2);

		}
    }
