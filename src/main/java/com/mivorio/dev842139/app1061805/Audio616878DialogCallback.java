/*
 * Fills the Audio616878 activity's track info fields from a loaded TrackInfo and the item, then
 * replaces dialog 3 with dialog 2. A null info still opens the dialog with the item's title and
 * description.
 */
package com.mivorio.dev842139.app1061805;

final class Audio616878DialogCallback
    implements DialogCallback
{

    @Override
    public final void onTrackInfoLoaded(TrackInfo info)
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // With no info the artist, album and year become blank strings.
        if(info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        // Called only once every field is set and the views are refreshed.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    Audio616878DialogCallback(Audio616878 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    final AudioItem item;
    final Audio616878 activity;
}
