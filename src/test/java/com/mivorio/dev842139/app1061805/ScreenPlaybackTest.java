/*
 * Drives the Music Player screen (Audio617104) under Robolectric, then checks both the bound
 * AudioService and what the screen shows. Each test taps rows, controls, options items or
 * track-menu entries. After every action, screens.services.runStarted() is called so the started
 * service has handled the command before anything is asserted. Playback time is advanced only by
 * idling the main looper through pass(). JUnit builds a new instance for each test, so the field
 * initializers give every test a freshly opened screen, and close() hands cleanup back to
 * AudioScreens.
 */
package com.mivorio.dev842139.app1061805;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.mivorio.dev842139.app1061805.Playlist.PlaybackOrder;
import com.mivorio.dev842139.app1061805.Playlist.RepeatMode;

/** The playback jobs of issue 5, each run from the home launcher through the Music Player screen (row 2). */
@RunWith(RobolectricTestRunner.class)
public class ScreenPlaybackTest {
    /**
     * The second track's source; controlsReachTheServiceAndFollowIt registers it as playable for
     * 3000 ms, so its total reads "0:03", and the share test expects it appended to the shared
     * text.
     */
    private static final String SONG = "http://audio.example.com/music/song.mp3";
    private final AudioScreens screens = new AudioScreens();
    /**
     * Opened through home row 2; screen below keeps this first instance, so tests that recreate or
     * reopen must use their own controller's instance.
     */
    private final ActivityController<Audio617104> controller = screens.open(Audio617104.class, 2);
    private final Audio617104 screen = controller.get();

    @After
    public void close() {
        screens.close();
    }

    /**
     * Tests read playback state from the running service itself rather than from the screen's
     * views.
     */
    private AudioService service() {
        return screens.services.get(AudioService.class);
    }

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, so a position
     * off screen ends in a NullPointerException here.
     */
    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * runStarted() after the click lets the service act on what the click started before the
     * caller asserts.
     */
    private void tap(View view) {
        view.performClick();
        screens.services.runStarted();
    }

    private void tap(int id) {
        tap(screen.findViewById(id));
    }

    /**
     * Clicks the options item through Robolectric's shadow, which calls the activity's menu
     * handling directly without opening the menu.
     */
    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        screens.services.runStarted();
    }

    /** Long-presses the row and picks the entry of that group from the context menu it shows. */
    private void trackMenu(int position, int group) {
        // The context menu appears as an AlertDialog whose list items are MenuItems; as the tests
        // use them, group 1 sets the ringtone, 2 the notification sound, 3 the alarm sound and 4
        // shares.
        row(position).performLongClick();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (((MenuItem) entries.getItemAtPosition(i)).getGroupId() == group) {
                entries.performItemClick(null, i, i);
                screens.services.runStarted();
                return;
            }
        }
        // Reached only when no entry has that group, so a missing menu entry fails the test with a
        // clear message.
        throw new AssertionError("no entry of group " + group);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    /**
     * Play and pause are swapped buttons: while playing, play is GONE and pause VISIBLE, and the
     * reverse otherwise.
     */
    private void assertShows(String title, String current, String total, boolean playing) {
        assertEquals(title, text(R.id.track_title));
        assertEquals(current, text(R.id.time_current));
        assertEquals(total, text(R.id.time_total));
        assertEquals(playing ? View.GONE : View.VISIBLE, visibility(R.id.play));
        assertEquals(playing ? View.VISIBLE : View.GONE, visibility(R.id.pause));
    }

    /**
     * getDeclaredField searches only the object's own class, so a field declared in a superclass
     * throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Moves the main looper's clock forward and runs what falls due; pass(0) runs only what is
     * already due.
     */
    private static void pass(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void tapOnATrackPlaysItInServiceNotificationAndControls() {
        // Before any tap, the screen shows the placeholder title, zero times and the play button.
        assertShows("No track", "0:00", "0:00", false);
        tap(row(0));

        assertTrue(service().isPlaying());
        assertEquals("Tone", service().getCurrentItem().title);
        // Starting playback puts the service in the foreground with a notification titled after
        // the track.
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        assertEquals("Tone", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertShows("Tone", "0:00", "0:01", true);
    }

    @Test
    public void controlsReachTheServiceAndFollowIt() {
        screens.playable(SONG, 3000);
        tap(row(0));
        tap(R.id.pause);
        assertTrue(service().isPaused());
        assertShows("Tone", "0:00", "0:01", false);
        tap(R.id.play);
        assertTrue(service().isPlaying());
        assertShows("Tone", "0:00", "0:01", true);

        tap(R.id.next);
        assertEquals("Song", service().getCurrentItem().title);
        assertShows("Song", "0:00", "0:03", true);
        tap(R.id.prev);
        assertEquals("Tone", service().getCurrentItem().title);
        assertShows("Tone", "0:00", "0:01", true);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called directly as a user drag (fromUser true); pass(0) runs the posted
        // update, and 1200 ms reads as "0:01".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
        pass(0);
        assertEquals(1200, service().getPosition());
        assertEquals("0:01", text(R.id.time_current));
        assertEquals(1200, seekBar.getProgress());

        // After stop, the title is empty rather than the "No track" shown before any playback.
        menu(R.id.stop);
        assertTrue(service().isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void aTrackNamedByTheLaunchIntentPlaysOnceAndRotatingLeavesItPlaying() {
        // The test's own screen is closed first, so only the screen launched with AutoPlayTrack 0
        // (row 0, "Tone") drives the service.
        controller.pause().stop().destroy();
        screens.services.beforeBinding();
        ActivityController<Audio617104> launched = Robolectric.buildActivity(Audio617104.class,
                new Intent(screens.app, Audio617104.class).putExtra("AutoPlayTrack", 0)).setup();
        screens.services.runStarted();
        assertEquals("Tone", service().getCurrentItem().title);
        pass(800);

        // After 800 ms of playback, recreating must not restart the track: a restart would bring
        // the position back below 800.
        launched.recreate();
        screens.services.runStarted();
        assertTrue(service().isPlaying());
        assertTrue(service().getPosition() >= 800);
        launched.pause().stop().destroy();
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossARestart() {
        // Repeat starts OFF, so three taps cycle ONE_TRACK, ALL_TRACKS, then OFF again, each with
        // its toast.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            tap(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service().getRepeatMode());
        }
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(PlaybackOrder.SHUFFLE, service().getPlaybackOrder());
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(PlaybackOrder.SEQUENTIAL, service().getPlaybackOrder());

        // The options items set the same modes as the indicators; the reopened screen below must
        // show them checked and use the repeat-one icon.
        menu(R.id.repeat_mode_single);
        menu(R.id.shuffle_mode_on);
        assertEquals(RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals(PlaybackOrder.SHUFFLE, service().getPlaybackOrder());

        controller.pause().stop().destroy();
        Audio617104 again = screens.open(Audio617104.class, 2).get();
        Menu options = shadowOf(again).getOptionsMenu();
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        ImageView repeat = again.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pausedTimeBlinksUntilResumed() {
        tap(row(0));
        tap(R.id.pause);
        // While paused, the current time blinks every 500 ms: invisible at 500, visible at 1000,
        // invisible at 1500.
        int[] shown = {View.INVISIBLE, View.VISIBLE, View.INVISIBLE};
        for (int visibility : shown) {
            pass(500);
            assertEquals(visibility, visibility(R.id.time_current));
        }
        // Resuming shows the time at once, and it stays visible through a further second.
        tap(R.id.play);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        pass(1000);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
    }

    @Test
    public void optionsMenuGoesToCurrentTrackAndSharesIt() {
        tap(row(0));
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // Sharing from the options menu names only the playing track; the track menu's share
        // (group 4) on row 1 adds the track's address.
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone", share.getStringExtra(Intent.EXTRA_TEXT));
        trackMenu(1, 4);
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Song " + SONG, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackMenuSetsRingtoneNotificationAndAlarmSound() throws Exception {
        final List<Intent> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        // An intent's categories must all be in the filter, so DEFAULT is added in case the
        // broadcast carries it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
        // Settings.System.canWrite follows the WRITE_SETTINGS app op.
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        // With WRITE_SETTINGS errored, canWrite is false, so confirming the ringtone dialog opens
        // the system screen for this package with request code 50.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);

        trackMenu(0, 1);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pass(0);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + screen.getPackageName(), settings.intent.getDataString());
        assertEquals(50, settings.requestCode);
        // The op is allowed before the result arrives, so the screen's result handling finds it
        // can now write settings.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

        // Next, the screen asks for WRITE_EXTERNAL_STORAGE with request code 1; the result is
        // delivered by hand after granting, and runStarted lets SetRingtoneService run.
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(1, storage.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(screens.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        screens.services.runStarted();
        // With both grants in place, the notification and alarm entries go through without any
        // dialog.
        trackMenu(0, 2);
        trackMenu(0, 3);

        // Broadcasts arrive in the order the sounds were set, and each URI extra must equal the
        // system default now stored for that type.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        assertEquals(3, results.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(types[i], results.get(i).getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
            assertEquals(results.get(i).getStringExtra(SetRingtoneService.EXTRA_URI),
                    RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]).toString());
        }
        // The screen's receiver (empty by design: results are not shown) is registered for the broadcast.
        Object receiver = field(screen, "ringtoneReceiver");
        // LocalBroadcastManager's mReceivers maps each receiver to its registration records; the
        // first record's filter must match the first result (match is negative on no match).
        Object record = ((List<?>) ((Map<?, ?>) field(LocalBroadcastManager.getInstance(screen), "mReceivers")).get(receiver)).get(0);
        assertTrue(((IntentFilter) field(record, "filter")).match(null, results.get(0), false, "") >= 0);

        // Row 2 is a live stream, refused as alarm sound; with storage removed, the notification
        // sound is refused too, and neither sends a broadcast, so the count stays 3.
        trackMenu(2, 3);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        trackMenu(0, 2);
        assertEquals("No external storage: unable to set the notification sound", ShadowToast.getTextOfLatestToast());
        assertEquals(3, results.size());
    }
}
