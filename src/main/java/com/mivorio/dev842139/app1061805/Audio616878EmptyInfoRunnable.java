package com.mivorio.dev842139.app1061805;

/**
 * Shows dialog 2 with only the item's title and description; every other track info field is
 * blanked. clearTrackInfo runs here before the fields are filled.
 */
final class Audio616878EmptyInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio616878EmptyInfoRunnable(Audio616878 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    final AudioItem item;
    final Audio616878 activity;
}
