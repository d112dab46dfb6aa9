/*
 * Shows dialog 2 with only the item's title and description, and blanks for the other fields.
 * Unlike the dialog callback, it prepares the dialog before setting those fields.
 */
package com.mivorio.dev842139.app1061805;

final class Audio617102InfoRunnable implements Runnable{

    final Audio617099 owner;
    final AudioItem item;

    Audio617102InfoRunnable(Audio617099 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
