package com.mivorio.dev842139.app1061805;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens a screen the way the app does, from its row on the home launcher, with the app's services
 * running (ServiceRunner) and what Robolectric stands in for set up like a device: external
 * storage mounted, and the media player knowing the shipped asset track (1.5 s) and any track
 * given to play().
 */
final class AudioScreens {
    static final String PREFIX = "com.mivorio.dev842139.app1061805.";
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceRunner services = new ServiceRunner();
    private final List<ActivityController<?>> opened = new ArrayList<>();

    AudioScreens() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        playable("asset", 1500);
        services.bindable(new Intent(PREFIX + "audio.action.START", null, app, AudioService.class));
        services.bindable(new Intent(app, AudioCacheService.class));
    }

    /** Lets the media player play the track at this uri (or path), with this duration. */
    void playable(String uri, int durationMillis) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
    }

    /** Taps row on the home and brings up the screen it starts; its services answer meanwhile. */
    <T extends Activity> ActivityController<T> open(Class<T> screen, int row) {
        Home000 home = Robolectric.buildActivity(Home000.class).setup().get();
        ((ListView) home.findViewById(android.R.id.list)).performItemClick(null, row, row);
        Intent intent = shadowOf(home).getNextStartedActivity();
        services.beforeBinding();
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        services.runStarted();
        return controller;
    }

    /**
     * Closes the screens opened here and ends the services (call it in @After): their local
     * broadcast receivers and the cache registry are statics that would reach the next test.
     */
    void close() {
        for (ActivityController<?> controller : opened) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        services.destroyAll();
    }
}
