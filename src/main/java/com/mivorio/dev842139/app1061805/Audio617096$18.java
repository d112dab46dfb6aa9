package com.mivorio.dev842139.app1061805;

/**
 * Shows dialog 2 with only the item's title and description; every other track info field is
 * blanked. access$4700 runs here before the fields are filled.
 */
final class Audio617096$18
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio617096$18(Audio616878 audio617096, AudioItem audioitem)
    {
        this$0 = audio617096;
        item = audioitem;
    }

    final AudioItem item;
    final Audio616878 this$0;
}
