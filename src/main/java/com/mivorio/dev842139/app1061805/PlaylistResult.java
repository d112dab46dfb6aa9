package com.mivorio.dev842139.app1061805;

/** A live stream's status figures, read from its server's status page. */
public class PlaylistResult {
    private static final PlaylistResult EMPTY = new PlaylistResult();

    /** 1 = stream up (online), 0 = down. */
    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** kbit/s. */
    public int bitrate;
    private String songTitle = "";

    public PlaylistResult() {
    }

    /** The one shared "no figures" instance; the screens compare with == to tell it from figures. */
    public static PlaylistResult empty() {
        return EMPTY;
    }

    /** The server's current song title; never null ("" when none). */
    public String getSongTitle() {
        return songTitle;
    }

    /** Sets the song title (null -> ""). */
    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle != null ? songTitle : "";
    }
}
