package com.obdelin.istory;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.TextView;

import com.obdelin.istory.service.MusicService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, for the start and the tests: what Android and the device would do for
 * the app. Not app code.
 */
public class Host {

    /** Every episode plays this long. */
    public static final int DURATION = 60000;

    /**
     * Creates MusicService as Android does for startService, registers its binder for bindService, and gives
     * the media player a duration for any source.
     */
    public static MusicService startMusicService() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), service.onBind(null));
        return service;
    }

    /** Launches the app from its launcher activity, as Android would, and waits for the home screen. */
    public static MainActivity launch() {
        startMusicService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> main.findViewById(R.id.recyclerView) != null);
        return main;
    }

    /** Runs the main looper and its clock until the condition holds: the server's answers come from other threads. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            play(20);
        }
    }

    /** The text a screen shows in the view with that id. */
    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Lets the device's clock run, as when an episode plays on. */
    public static void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
