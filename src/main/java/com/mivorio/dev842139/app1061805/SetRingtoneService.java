package com.mivorio.dev842139.app1061805;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track (asset or cached/remote file) into the media store and sets it as
 * ringtone / notification / alarm sound, then broadcasts RINGTONE_SET or ERROR (LocalBroadcastManager,
 * category DEFAULT). The screens check storage, the track and the permissions before starting it.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev842139.app1061805.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev842139.app1061805.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev842139.app1061805.SetRingtoneService.RINGTONE_TYPE";
    /** In RINGTONE_SET: the media-store uri (String) now set as the sound. */
    public static final String EXTRA_URI = "com.mivorio.dev842139.app1061805.SetRingtoneService.URI";
    /** In ERROR: a user-readable message. */
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev842139.app1061805.SetRingtoneService.ERROR_MESSAGE";
    public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev842139.app1061805.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.mivorio.dev842139.app1061805.SetRingtoneService.ERROR";

    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // A live stream has no end, so there is nothing to copy.
        if (item == null || item.type.isLive()) {
            sendError(type);
            return;
        }
        try {
            Uri uri = saveSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            Intent result = new Intent(BROADCAST_RINGTONE_SET);
            result.putExtra(EXTRA_RINGTONE_TYPE, type);
            result.putExtra(EXTRA_URI, uri.toString());
            broadcast(result);
        } catch (IOException | SecurityException e) {
            // SecurityException: the WRITE_SETTINGS or storage permission was withdrawn meanwhile.
            sendError(type);
        }
    }

    /**
     * Copies the track into the public folder of the sound type, named after its title, as a media
     * store row marked as that type of sound only. An earlier copy of the same name is replaced.
     * From Android 10 apps may not write the DATA path: the media store then creates the file.
     */
    private Uri saveSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
        }
        String name = item.title.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        if (name.length() == 0) {
            name = "sound";
        }
        String extension = getExtension(item.uri);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1).toLowerCase(Locale.US));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        InputStream in = openTrack(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                String relativePath = directory + "/";
                deleteRow(collection, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND "
                        + MediaStore.MediaColumns.DISPLAY_NAME + "=?", relativePath, name + extension);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name + extension);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                // Pending: hidden from other apps until the bytes are written.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri uri = insert(collection, values);
                OutputStream out = resolver.openOutputStream(uri);
                if (out == null) {
                    throw new IOException("Cannot write " + uri);
                }
                copy(in, out);
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
                return uri;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            File file = new File(dir, name + extension);
            copy(in, new FileOutputStream(file));
            String path = file.getAbsolutePath();
            Uri collection = MediaStore.Audio.Media.getContentUriForPath(path);
            deleteRow(collection, MediaStore.MediaColumns.DATA + "=?", path);
            values.put(MediaStore.MediaColumns.DATA, path);
            return insert(collection, values);
        } finally {
            in.close();
        }
    }

    /** Asset, else the kept cached copy, else the track downloaded from its uri. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(AudioService.getAssetPath(folder, item.uri));
        }
        String cachedFile = AudioService.getCachedFile(item);
        if (cachedFile != null) {
            return new FileInputStream(cachedFile);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    /** Copies in to out and closes out. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    /** Deletes the first row of collection that selection picks with args, if any. */
    private void deleteRow(Uri collection, String selection, String... args) {
        ContentResolver resolver = getContentResolver();
        Cursor existing = resolver.query(collection, new String[]{BaseColumns._ID}, selection, args, null);
        if (existing != null) {
            try {
                if (existing.moveToFirst()) {
                    resolver.delete(ContentUris.withAppendedId(collection, existing.getLong(0)), null, null);
                }
            } finally {
                existing.close();
            }
        }
    }

    private Uri insert(Uri collection, ContentValues values) throws IOException {
        Uri uri = getContentResolver().insert(collection, values);
        if (uri == null) {
            throw new IOException("The media store refused " + values);
        }
        return uri;
    }

    /** The extension (with its dot) of the uri's last path segment, ".mp3" when it has none. */
    private static String getExtension(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        return dot >= 0 && dot < name.length() - 1 ? name.substring(dot) : ".mp3";
    }

    private void sendError(int type) {
        Intent result = new Intent(BROADCAST_ERROR);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        result.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.set_ringtone_error));
        broadcast(result);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
