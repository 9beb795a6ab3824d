package com.talsadex.snake;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * Starts an activity the way the launcher does, from its MAIN/LAUNCHER entry in the manifest,
 * and runs the main thread's queue.
 */
final class Launcher {

    private Launcher() {
    }

    static <T extends android.app.Activity> ActivityController<T> launch(Class<T> activity) {
        // Robolectric's MediaPlayer plays nothing unless it is told what the media is.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo entry : RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0)) {
            if (entry.activityInfo.name.equals(activity.getName())) {
                ActivityController<T> controller = Robolectric.buildActivity(activity,
                        main.setClassName(entry.activityInfo.packageName, entry.activityInfo.name));
                controller.setup();
                idle();
                return controller;
            }
        }
        throw new AssertionError("no launcher entry for " + activity.getName());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Reads one of the game's private fields. */
    static Object field(Object owner, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
