/*
 * Fills the activity's track-info fields when track info arrives and shows dialog 2, using blank
 * artist, album and year when trackInfo is null.
 */
package com.mivorio.dev842139.app1061805;

final class Audio617099DialogCallback implements DialogCallback {
	final Audio617099 activity;
	final AudioItem item;

	Audio617099DialogCallback(Audio617099 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown; title and description always come from the
		// item, and shoutcast is always blank.
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		// fill in the views before the dialog shows
		activity.refreshTrackInfoViews();

		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);  // note that showDialog calls onCreateDialog
	}
}
