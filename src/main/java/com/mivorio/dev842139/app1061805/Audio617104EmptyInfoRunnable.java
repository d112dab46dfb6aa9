/*
 * Shows the track info dialog for one AudioItem with no looked-up data: after dialog 3 is closed,
 * only the item's title and description are filled in.
 */
package com.mivorio.dev842139.app1061805;

final class Audio617104EmptyInfoRunnable implements Runnable {

    private final AudioItem item;
    private final Audio617104 audio;

    Audio617104EmptyInfoRunnable(Audio617104 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dismiss the "searching" dialog.
        audio.removeDialog(3);

        audio.clearTrackInfo();
        // Here the dialog is prepared before the fields are set, the reverse of the order used in
        // Audio617104DialogCallback.
        audio.prepareTrackInfoDialog();

        // Load local placeholder info and show dialog.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.description;

        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;

        audio.showDialog(2);
    }

}
