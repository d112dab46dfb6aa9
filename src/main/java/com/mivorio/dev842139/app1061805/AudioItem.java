package com.mivorio.dev842139.app1061805;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a Playlist. Parcelable, so it travels in saved state ("GettingTrackInfo") and in
 * SetRingtoneService's AUDIO_ITEM extra.
 */
public class AudioItem implements Parcelable {

    /** What a track_types entry says ("asset", "remote", "stream", "feed"). */
    public enum TrackType {
        ASSET, REMOTE, STREAM, FEED;

        /** A live stream (no duration, no seek, never downloaded or set as a sound). */
        public boolean isLive() {
            return this == STREAM;
        }

        /** A feed whose items become tracks when the playlist is expanded. */
        public boolean isExpandable() {
            return this == FEED;
        }

        /** Case-insensitive. Null, empty or unknown gives REMOTE for an http(s) uri, else ASSET. */
        public static TrackType fromString(String value, String uri) {
            if (value != null) {
                switch (value.trim().toLowerCase(Locale.US)) {
                    case "asset":
                        return ASSET;
                    case "remote":
                        return REMOTE;
                    case "stream":
                        return STREAM;
                    case "feed":
                        return FEED;
                    default:
                        break;
                }
            }
            return isHttp(uri) ? REMOTE : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    /** Asset path relative to the playlist's folder, or an http(s) url. */
    public String uri;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    /** Never null. */
    public TrackType type;

    /** Null strings become ""; a null type is guessed from the uri. */
    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.type = type != null ? type : TrackType.fromString(null, this.uri);
    }

    /** One shared instance with empty strings, type ASSET; isSameTrack(...) is false for it. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe: false when either is null, else a.isSameTrack(b). */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && b != null && a.isSameTrack(b);
    }

    /** type == ASSET (uri relative to the playlist's asset folder). */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** uri starts with http:// or https:// (remote files and live streams). */
    public boolean isRemote() {
        return isHttp(uri);
    }

    /** A remote file that can be cached: isRemote() && !type.isLive(). */
    public boolean isDownloadable() {
        return isRemote() && !type.isLive();
    }

    /** Same non-empty uri; false for null. */
    public boolean isSameTrack(AudioItem other) {
        return other != null && uri.length() > 0 && uri.equals(other.uri);
    }

    private static boolean isHttp(String uri) {
        if (uri == null) {
            return false;
        }
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }
}
