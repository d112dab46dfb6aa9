/*
 * Checks that the ringtone service copies an asset into the media store and makes it the default
 * sound, and that it refuses a live stream with an error broadcast. setUp registers one local
 * receiver that records every success or error broadcast in arrival order. handle builds the start
 * intent and runs the service's work on the test thread. It then flushes the main looper, so the
 * broadcast has arrived before a test reads the list.
 */
package com.mivorio.dev842139.app1061805;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // An intent's categories must all appear in the filter for it to match, so this lets
        // broadcasts that carry CATEGORY_DEFAULT through; broadcasts with no category match either
        // way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Tests index this list by position, so the order of delivery matters.
                broadcasts.add(intent);
            }
        }, filter);
    }

    private void handle(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // Calling onHandleIntent directly, rather than starting the service, runs the whole job on
        // the test thread, and it has finished by the next line.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager hands broadcasts to receivers through the main looper, so without
        // this idle the list would still be empty here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void copiesAssetIntoMediaStoreAndSetsIt() throws Exception {
        handle(new AudioItem("tone.mp3", "My: Tone", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_NOTIFICATION);
        // The same item and type are handled twice, so a second copy meets the file left by the
        // first.
        handle(new AudioItem("tone.mp3", "My: Tone", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_NOTIFICATION);

        // Each run broadcasts once, so two entries are expected; index 1 holds the result of the
        // second run.
        assertEquals(2, broadcasts.size());
        Intent result = broadcasts.get(1);
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, result.getAction());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, result.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        // The URI in the broadcast must be the one the system now holds as the default
        // notification sound.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(uri.toString(), result.getStringExtra(SetRingtoneService.EXTRA_URI));
        // Comparing every byte shows the asset was copied unchanged into the row the URI points
        // to.
        try (InputStream asset = app.getAssets().open("tone.mp3"); InputStream copy = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
        // The second copy replaced the first: one row, a notification sound only.
        try (Cursor row = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH,
                        MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                        MediaStore.Audio.AudioColumns.IS_MUSIC}, null, null, null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            // The colon in the title comes back as an underscore, and the .mp3 extension is added
            // to the display name.
            assertEquals("My_ Tone.mp3", row.getString(0));
            assertEquals("Notifications/", row.getString(1));
            // The flags are read in the order notification, ringtone, music; only the requested
            // type is set.
            assertEquals(List.of(1, 0, 0), List.of(row.getInt(2), row.getInt(3), row.getInt(4)));
        }
    }

    @Test
    public void refusesLiveStream() {
        // A STREAM item is passed with the alarm type to show that the error broadcast carries
        // that type back.
        handle(new AudioItem("http://127.0.0.1:9/live", "Radio", "", AudioItem.TrackType.STREAM), RingtoneManager.TYPE_ALARM);

        Intent result = broadcasts.get(0);
        assertEquals(SetRingtoneService.BROADCAST_ERROR, result.getAction());
        assertEquals(RingtoneManager.TYPE_ALARM, result.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        assertEquals("Unable to set the sound", result.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
    }
}
