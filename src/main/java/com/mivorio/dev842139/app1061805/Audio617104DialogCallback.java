/*
 * Turns the result of a track info lookup for one AudioItem into the track info dialog on audio.
 * It closes dialog 3, resets and fills audio's trackInfo fields from the item and the result,
 * refreshes the views, and shows dialog 2.
 */
package com.mivorio.dev842139.app1061805;

final class Audio617104DialogCallback implements DialogCallback {

    private final AudioItem item;
    private final Audio617104 audio;

    Audio617104DialogCallback(Audio617104 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {

        // Dismiss the "searching" dialog.
        audio.removeDialog(3);

        audio.clearTrackInfo();

        audio.trackInfoTitle = item.title;

        // A null result still opens the dialog, with artist, album and year left blank.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.description;

        audio.refreshTrackInfoViews();

        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();

        // Show the track info dialog.
        audio.showDialog(2);
    }

}
