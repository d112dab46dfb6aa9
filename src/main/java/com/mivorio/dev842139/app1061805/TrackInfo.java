package com.mivorio.dev842139.app1061805;

/** Tags of an asset or remote file, as the track info dialog shows them. Fields may be null. */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;

    public TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
