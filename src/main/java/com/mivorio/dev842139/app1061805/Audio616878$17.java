package com.mivorio.dev842139.app1061805;

/**
 * Fills the track info fields from the lookup result, then swaps dialog 3 for dialog 2.
 */
final class Audio616878$17
    implements DialogCallback
{

    @Override
    public final void onTrackInfoLoaded(TrackInfo info)
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = item.title;
        if(info != null)
        {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else
        {
            // A null result blanks artist, album and year; the title and description always come
            // from the item.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }

    Audio616878$17(Audio616878 audio616878, AudioItem audioitem)
    {
        this$0 = audio616878;
        item = audioitem;
    }

    final AudioItem item;
    final Audio616878 this$0;
}
