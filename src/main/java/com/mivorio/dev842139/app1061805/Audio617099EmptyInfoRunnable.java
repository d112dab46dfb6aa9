/*
 * Shows dialog 2 filled from the item alone: its title and description, with artist, album, year
 * and shoutcast blank.
 */
package com.mivorio.dev842139.app1061805;

final class Audio617099EmptyInfoRunnable implements Runnable {
	final Audio617099 activity;
	final AudioItem item;

	Audio617099EmptyInfoRunnable(Audio617099 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		// Here prepareTrackInfoDialog runs before the fields are filled; refreshTrackInfoViews
		// then puts the values into the views.
		activity.prepareTrackInfoDialog();

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.refreshTrackInfoViews();

		activity.showingTrackInfo = true;
		activity.showDialog(2);  // note that showDialog calls onCreateDialog
	}
}
