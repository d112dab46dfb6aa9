package com.mivorio.dev842139.app1061805;

/** How the screens play tracks, read by PodcastPreferences.getPlayerType; STREAM is the only kind. */
public enum PlayerType {
    STREAM
}
