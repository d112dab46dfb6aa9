package com.mivorio.dev842139.app1061805;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of AudioItems with a current index, a play order (sequential or shuffled)
 * and a repeat mode. Built by PlaylistBuilder, read and written by PlaylistFile. Not thread-safe:
 * the managers hand instances to the main thread, which calls prepareCompare() first.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    /** AUTOMATIC is the only constant the callers name; FILE marks a playlist read by PlaylistFile. */
    public enum PlaylistSource { AUTOMATIC, FILE }

    /** MANUAL: user asked for next/previous. TRACK_ENDED: AudioService advancing on completion. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    // ---- identity ----
    /** Playlist identity (PLAYLIST_ID extras, AudioService's playlist cache key). */
    public String id;
    /** e.g. "Audio616878/playlist_0"; the second PlaylistBuilder(id, name) argument. */
    public String name;
    /** Activity class that built the list (AudioService's notification opens it). */
    public String ownerClassName;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    /** Asset folder that asset uris are relative to; "" (or null) = assets root. */
    public String folder = "";

    // ---- metadata copied by the playlist managers from the pre-expanded list ----
    public String description;
    public String artwork;
    public String author;
    public String category;
    public String album;
    public String genre;
    public String homeUrl;
    public String options;
    public int pages;
    public String nextPlaylistId;
    public String basePlaylistId;
    public String playlistType;
    public long minTrackDuration;

    // ---- play state (assigned directly by the screens) ----
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Assigning it does not reorder: shuffle() does, and SEQUENTIAL restores the list order when next used. */
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    /** Never null (screens call playerState.name()). */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private static Random random = new Random();

    private final List<AudioItem> items = new ArrayList<>();
    /** A permutation of the list positions: order[i] is the i-th track played. */
    private int[] order = new int[0];
    private int currentIndex = -1;

    /** Only PlaylistBuilder and PlaylistFile create playlists. */
    Playlist() {
    }

    /** Lets tests make shuffle() repeatable. */
    static void setRandom(Random seeded) {
        random = seeded;
    }

    /** True when any entry of the types array names an expandable (FEED) track; false when an array is missing. */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        try {
            String[] types = context.getResources().getStringArray(trackTypesResId);
            String[] files = context.getResources().getStringArray(trackFilesResId);
            for (int i = 0; i < types.length; i++) {
                if (AudioItem.TrackType.fromString(types[i], at(files, i)).isExpandable()) {
                    return true;
                }
            }
        } catch (Resources.NotFoundException e) {
            // No arrays: nothing to expand.
        }
        return false;
    }

    /**
     * Memory barrier before comparing a playlist shared with the manager thread; no other effect.
     * PlaylistBuilder.build() and PlaylistFile.load() publish their playlist inside a block
     * synchronized on the same class, so entering this one makes their writes visible.
     */
    public static void prepareCompare() {
        synchronized (Playlist.class) {
            // Entering and leaving the monitor is the whole point.
        }
    }

    public int size() {
        return items.size();
    }

    /** Item at list position (not play-order position); null when the index is not valid. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** Item at getCurrentIndex(), or null. */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** List position of the current track, -1 when none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Ignored unless isValidIndex(index). */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex && index != -1;
    }

    /** First position whose item isSameTrack(item); -1 when absent or item is null. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    /** First position whose item uri equals uri; -1 when absent or uri is null. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** uri of the item at index (the AudioCacheService key), or null. */
    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Same identity (id) as other; false for null. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** this == other, or a Playlist with the same identity, the same track uris in the same list and play order, and the same current index. */
    public boolean matches(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        if (!isSamePlaylist(playlist) || playlist.size() != size() || playlist.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).uri.equals(playlist.items.get(i).uri)) {
                return false;
            }
        }
        return Arrays.equals(playOrder(), playlist.playOrder());
    }

    /** this == other, or same track uris in the same play order (already shuffled alike); false for null. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        int[] mine = playOrder();
        int[] theirs = other.playOrder();
        for (int i = 0; i < mine.length; i++) {
            if (!items.get(mine[i]).uri.equals(other.items.get(theirs[i]).uri)) {
                return false;
            }
        }
        return true;
    }

    /** New random play order; the current track keeps its list position and becomes first in the order. */
    public void shuffle() {
        resetOrder();
        for (int i = order.length - 1; i > 0; i--) {
            swap(i, random.nextInt(i + 1));
        }
        if (currentIndex != -1) {
            // So next() goes on with the tracks not yet heard.
            swap(0, positionInOrder(currentIndex));
        }
    }

    /**
     * Moves the current index to the next track in play order; true when a track is now current
     * to be played. At the end a MANUAL next wraps under either repeat mode, a TRACK_ENDED one
     * only under ALL_TRACKS; TRACK_ENDED under ONE_TRACK keeps the same track.
     */
    public boolean next(AdvanceReason reason) {
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        return move(1, reason == AdvanceReason.TRACK_ENDED
                ? repeatMode == RepeatMode.ALL_TRACKS : repeatMode != RepeatMode.OFF);
    }

    /** Moves the current index to the previous track in play order (the last one when repeating); true when it moved. */
    public boolean previous() {
        return move(-1, repeatMode != RepeatMode.OFF);
    }

    /** Steps the current index through the play order, wrapping round the ends when wrap; with none current, to the first. */
    private boolean move(int step, boolean wrap) {
        int[] playOrder = playOrder();
        if (playOrder.length == 0) {
            return false;
        }
        int position = currentIndex == -1 ? 0 : positionInOrder(currentIndex) + step;
        if (position < 0 || position >= playOrder.length) {
            if (!wrap) {
                return false;
            }
            position = (position + playOrder.length) % playOrder.length;
        }
        currentIndex = playOrder[position];
        return true;
    }

    /** The play order, back to the list order when playbackOrder was set to SEQUENTIAL. */
    private int[] playOrder() {
        if (playbackOrder == PlaybackOrder.SEQUENTIAL) {
            resetOrder();
        }
        return order;
    }

    private void resetOrder() {
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    private int positionInOrder(int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private void swap(int i, int j) {
        int t = order[i];
        order[i] = order[j];
        order[j] = t;
    }

    /** Takes the tracks in list order; the first becomes current. */
    private void setItems(List<AudioItem> tracks) {
        items.addAll(tracks);
        order = new int[items.size()];
        resetOrder();
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    private static String at(String[] values, int index) {
        return values != null && index < values.length ? values[index] : null;
    }

    /** The identity rule: the id given, else the owner's class name, else the name. */
    private static String identity(String id, String ownerClassName, String name) {
        return id != null ? id : ownerClassName != null ? ownerClassName : name;
    }

    /**
     * Collects playlist fields and tracks, then build()s a Playlist. A PlaylistManager keeps it in a
     * volatile field so cancel() from the main thread stops addTracks/build on the worker thread.
     */
    public static class PlaylistBuilder {
        private static final int TIMEOUT_MILLIS = 15000;
        private static final String ITUNES_NS = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        public String name;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String folder = "";

        public String description;
        public String artwork;
        public String author;
        public String category;
        public String album;
        public String genre;
        public String homeUrl;
        public String options;
        public int pages;
        public String nextPlaylistId;
        public String basePlaylistId;
        public String playlistType;
        public long minTrackDuration;

        private final String id;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean running;
        /** A feed could not be fetched or parsed: build() gives null. */
        private boolean failed;

        /** Screen-side builder; the id is taken from ownerClassName at build(). addTracks takes its own context. */
        public PlaylistBuilder(Context context) {
            this.id = null;
        }

        /** Manager-side builder for EXPAND: keeps the pre-expanded playlist's id and name. */
        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Reads the four string arrays and adds their tracks. Only used for lists with nothing to
         * expand, so a FEED entry is kept as a plain REMOTE track. Returns this.
         */
        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(trackTypesResId);
            for (int i = 0; i < files.length; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromString(at(types, i), files[i]);
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        type.isExpandable() ? AudioItem.TrackType.REMOTE : type));
            }
            return this;
        }

        /**
         * Adds one track per files[i]; a FEED entry is fetched and each of its items with an
         * enclosure becomes a REMOTE track (blocking, worker thread). Returns this.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            try {
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromString(at(trackTypes, i), files[i]);
                    if (type.isExpandable()) {
                        failed = !addFeed(files[i]);
                    } else {
                        tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
            } finally {
                started = false;
            }
            return this;
        }

        /** The playlist; its current index is 0 when it has tracks, -1 otherwise. Null once cancelled or when a feed failed. */
        public Playlist build() {
            running = true;
            try {
                if (cancelled || failed) {
                    return null;
                }
                // Written under the lock prepareCompare() takes, so the main thread sees every field.
                synchronized (Playlist.class) {
                    Playlist playlist = new Playlist();
                    playlist.id = identity(id, ownerClassName, name);
                    playlist.name = name;
                    playlist.source = source;
                    playlist.playbackOrder = playbackOrder;
                    playlist.repeatMode = repeatMode;
                    playlist.ownerClassName = ownerClassName;
                    playlist.folder = folder;
                    playlist.description = description;
                    playlist.artwork = artwork;
                    playlist.author = author;
                    playlist.category = category;
                    playlist.album = album;
                    playlist.genre = genre;
                    playlist.homeUrl = homeUrl;
                    playlist.options = options;
                    playlist.pages = pages;
                    playlist.nextPlaylistId = nextPlaylistId;
                    playlist.basePlaylistId = basePlaylistId;
                    playlist.playlistType = playlistType;
                    playlist.minTrackDuration = minTrackDuration;
                    playlist.setItems(tracks);
                    if (playbackOrder == PlaybackOrder.SHUFFLE) {
                        playlist.shuffle();
                    }
                    return playlist;
                }
            } finally {
                running = false;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** True while addTracks is adding (expanding) tracks. */
        public boolean isStarted() {
            return started;
        }

        /** True while build() runs. */
        public boolean isRunning() {
            return running;
        }

        /** GETs an RSS 2.0 feed and adds its items; false when it cannot be fetched or parsed. */
        private boolean addFeed(String feedUrl) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                if (connection.getResponseCode() / 100 != 2) {
                    return false;
                }
                try (InputStream in = connection.getInputStream()) {
                    return parseFeed(in);
                }
            } catch (IOException | XmlPullParserException e) {
                return false;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Reads rss/channel: each item with an enclosure (an audio one preferred) becomes a track;
         * the channel's fields fill the playlist fields still empty. False unless a whole channel was read.
         */
        private boolean parseFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            boolean channel = false;
            boolean complete = false;
            boolean inItem = false;
            boolean inImage = false;
            AudioItem item = null;
            String enclosure = null;
            boolean audioEnclosure = false;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                int depth = parser.getDepth();
                if (event == XmlPullParser.END_TAG && depth == 3 && inItem) {
                    if (enclosure != null) {
                        item.uri = enclosure;
                        tracks.add(item);
                    }
                    inItem = false;
                } else if (event == XmlPullParser.END_TAG && depth == 2 && "channel".equals(parser.getName())) {
                    // Only a channel read to its end counts: a cut-off document may end without an error.
                    complete = true;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                // Depth 1 is rss, 2 channel, 3 the channel's fields and items, 4 an item's fields.
                String tag = parser.getName();
                boolean itunes = ITUNES_NS.equals(parser.getNamespace());
                if (depth == 2) {
                    channel |= "channel".equals(tag);
                } else if (depth == 3 && channel) {
                    inItem = !itunes && "item".equals(tag);
                    inImage = !itunes && "image".equals(tag);
                    if (inItem) {
                        item = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
                        enclosure = null;
                        audioEnclosure = false;
                    } else if (itunes && "author".equals(tag)) {
                        author = fill(author, parser.nextText());
                    } else if (itunes && "image".equals(tag)) {
                        artwork = fill(artwork, parser.getAttributeValue(null, "href"));
                    } else if (!itunes && "description".equals(tag)) {
                        description = fill(description, parser.nextText());
                    } else if (!itunes && "category".equals(tag)) {
                        category = fill(category, parser.nextText());
                    } else if (!itunes && "link".equals(tag)) {
                        homeUrl = fill(homeUrl, parser.nextText());
                    }
                } else if (depth == 4 && inImage && "url".equals(tag)) {
                    artwork = fill(artwork, parser.nextText());
                } else if (depth == 4 && inItem) {
                    if (itunes) {
                        if ("author".equals(tag)) {
                            item.artist = parser.nextText().trim();
                        }
                    } else if ("title".equals(tag)) {
                        item.title = parser.nextText().trim();
                    } else if ("description".equals(tag)) {
                        item.description = parser.nextText().trim();
                    } else if ("enclosure".equals(tag) && !audioEnclosure) {
                        String type = parser.getAttributeValue(null, "type");
                        audioEnclosure = type != null && type.toLowerCase(Locale.US).startsWith("audio/");
                        if (enclosure == null || audioEnclosure) {
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    }
                }
            }
            return complete;
        }

        private static String fill(String field, String value) {
            return TextUtils.isEmpty(field) && value != null ? value.trim() : field;
        }
    }

    /**
     * Reads and writes a playlist as UTF-8 JSON in the app's private files folder
     * (Context.openFileInput / openFileOutput; e.g. "Audio616878_playlist.json"). Only
     * tracks[].uri is required in a file, so one can be written by hand.
     */
    public static class PlaylistFile {

        public enum LoaderState { IDLE, STARTED, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile LoaderState state = LoaderState.IDLE;

        /** After load(): the file's last-modified time, ms since the epoch. */
        public long timestamp;

        private final Playlist toSave;
        private Playlist loaded;

        /** For load(). */
        public PlaylistFile() {
            this(null);
        }

        /** For save(). */
        public PlaylistFile(Playlist playlist) {
            toSave = playlist;
        }

        /** FileNotFoundException when the file is missing; IOException on a read error; a parse error or a cancel sets FAILED/CANCELLED without throwing. */
        public void load(Context context, String filename) throws IOException {
            loaded = null;
            if (!moveTo(LoaderState.STARTED)) {
                return;
            }
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                text = read(in);
                timestamp = context.getFileStreamPath(filename).lastModified();
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
            if (!moveTo(LoaderState.RUNNING)) {
                return;
            }
            try {
                Playlist playlist = parse(new JSONObject(text));
                if (playlist != null) {
                    // Published under the lock prepareCompare() takes.
                    synchronized (Playlist.class) {
                        loaded = playlist;
                    }
                    moveTo(LoaderState.DONE);
                }
            } catch (JSONException | IllegalArgumentException e) {
                // Malformed JSON, a bad order or an unknown mode name.
                moveTo(LoaderState.FAILED);
            }
        }

        /** Writes the playlist given to the constructor (to a temp file, then renamed, so a reader never sees half a file). */
        public void save(Context context, String filename) throws IOException {
            // A save is never cancelled: the managers leave a write to finish.
            state = LoaderState.RUNNING;
            byte[] bytes;
            try {
                bytes = toJson(toSave).toString(2).getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            state = LoaderState.STARTED;
            String temp = filename + ".tmp";
            try {
                try (OutputStream out = context.openFileOutput(temp, Context.MODE_PRIVATE)) {
                    out.write(bytes);
                }
                if (!context.getFileStreamPath(temp).renameTo(context.getFileStreamPath(filename))) {
                    throw new IOException("Unable to rename " + temp + " to " + filename);
                }
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            state = LoaderState.DONE;
        }

        /** The loaded playlist (source FILE), or null unless the last load() succeeded. */
        public Playlist getPlaylist(Context context) {
            return loaded;
        }

        /** True while reading (or writing) the file. */
        public boolean isStarted() {
            return state == LoaderState.STARTED;
        }

        /** True while parsing (or serialising) the JSON. */
        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** Moves to the next state unless another thread cancelled the load; false when cancelled. */
        private boolean moveTo(LoaderState next) {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        private static String read(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("version", 1);
            // put() drops a null value, and a missing key reads back as null.
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("folder", playlist.folder);
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("playbackOrder", playlist.playbackOrder.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray order = new JSONArray();
            for (int position : playlist.playOrder()) {
                order.put(position);
            }
            json.put("order", order);
            json.put("description", playlist.description);
            json.put("artwork", playlist.artwork);
            json.put("author", playlist.author);
            json.put("category", playlist.category);
            json.put("album", playlist.album);
            json.put("genre", playlist.genre);
            json.put("homeUrl", playlist.homeUrl);
            json.put("options", playlist.options);
            json.put("pages", playlist.pages);
            json.put("nextPlaylistId", playlist.nextPlaylistId);
            json.put("basePlaylistId", playlist.basePlaylistId);
            json.put("playlistType", playlist.playlistType);
            json.put("minTrackDuration", playlist.minTrackDuration);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("type", item.type.name().toLowerCase(Locale.US));
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        /** The playlist in json, or null when cancelled meanwhile. */
        private Playlist parse(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                if (state == LoaderState.CANCELLED) {
                    return null;
                }
                JSONObject track = tracks.getJSONObject(i);
                String uri = track.getString("uri");
                AudioItem item = new AudioItem(uri, track.optString("title"), track.optString("description"),
                        AudioItem.TrackType.fromString(track.optString("type"), uri));
                item.artist = track.optString("artist");
                item.album = track.optString("album");
                item.year = track.optString("year");
                items.add(item);
            }
            Playlist playlist = new Playlist();
            playlist.setItems(items);
            playlist.source = PlaylistSource.FILE;
            playlist.name = json.optString("name", null);
            playlist.ownerClassName = json.optString("ownerClassName", null);
            playlist.id = identity(json.optString("id", null), playlist.ownerClassName, playlist.name);
            playlist.folder = json.optString("folder", "");
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            playlist.playbackOrder = PlaybackOrder.valueOf(json.optString("playbackOrder", PlaybackOrder.SEQUENTIAL.name()));
            int current = json.optInt("currentIndex", 0);
            playlist.currentIndex = playlist.isValidIndex(current) ? current : -1;
            JSONArray order = json.optJSONArray("order");
            if (order != null) {
                if (order.length() != items.size()) {
                    throw new JSONException("order does not list every track");
                }
                boolean[] seen = new boolean[items.size()];
                for (int i = 0; i < order.length(); i++) {
                    int position = order.getInt(i);
                    if (!playlist.isValidIndex(position) || seen[position]) {
                        throw new JSONException("order is not a permutation of the tracks");
                    }
                    seen[position] = true;
                    playlist.order[i] = position;
                }
            }
            playlist.description = json.optString("description", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.author = json.optString("author", null);
            playlist.category = json.optString("category", null);
            playlist.album = json.optString("album", null);
            playlist.genre = json.optString("genre", null);
            playlist.homeUrl = json.optString("homeUrl", null);
            playlist.options = json.optString("options", null);
            playlist.pages = json.optInt("pages");
            playlist.nextPlaylistId = json.optString("nextPlaylistId", null);
            playlist.basePlaylistId = json.optString("basePlaylistId", null);
            playlist.playlistType = json.optString("playlistType", null);
            playlist.minTrackDuration = json.optLong("minTrackDuration");
            return playlist;
        }
    }
}
