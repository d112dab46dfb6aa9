/*
 * Once track info has loaded, fills the owner's track-info fields from the item and the result,
 * refreshes the views, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev842139.app1061805;

final class Audio617102DialogCallback implements DialogCallback {

    final Audio617099 owner;
    final AudioItem item;

    Audio617102DialogCallback(Audio617099 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo tinfo) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings, while title and
        // description still come from the item.
        if (tinfo != null) {
            owner.trackInfoArtist = tinfo.artist;
            owner.trackInfoAlbum = tinfo.album;
            owner.trackInfoYear = tinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The views are refreshed and the dialog is prepared before showDialog, so it opens
        // showing the new values.
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
