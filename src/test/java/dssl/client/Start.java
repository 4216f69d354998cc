package dssl.client;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import stubs.servers.Stubs;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting the app (what Android does, here under Robolectric): launches the
 * manifest's launcher activity with a launcher intent, follows the activities it starts until
 * MainActivity shows a screen, prints the activity and screen shown and writes a PNG of its window.
 * Run by the README's start command: -Dstart.png=PATH (default start.png); -Dstart.stubs=true
 * first starts the stand-in servers and points the app's cloud address at them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Stubs stubs = null;
        if (Boolean.getBoolean("start.stubs")) {
            stubs = Stubs.start();
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("preference_key_cloud_globaldb", stubs.cloudHost()).commit();
            for (String name : stubs.servers.keySet())
                System.out.println("Stand-in server " + name + ": 127.0.0.1:" + stubs.server(name).sdkPort());
        }
        Activity shown = launch(null);
        idle(Long.getLong("start.wait", 1000));
        System.out.println("Activity: " + shown.getClass().getName());
        System.out.println("Screen: " + (MainActivity.current_screen == null ? "none" : MainActivity.current_screen.getClass().getName()));
        View root = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("start.png", "start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window: " + png);
        if (stubs != null) stubs.stop();
    }

    /**
     * Starts the given intent, or the launcher activity when it is null, and follows the
     * activities started from it until MainActivity shows a screen; returns the last activity.
     */
    public static Activity launch(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device configuration as a phone reports it (Robolectric reports no OpenGL ES): GLES 2.0
        ConfigurationInfo phone = new ConfigurationInfo();
        phone.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(phone);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(intent, 0);
            intent.setClassName(app, launchers.get(0).activityInfo.name);
        }
        Activity shown = start(intent);
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
            idle(100);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) shown = start(next);
            if (shown instanceof MainActivity && MainActivity.current_screen != null) break;
        }
        return shown;
    }

    /** Runs the main looper for the given time, letting background work finish meanwhile. */
    public static void idle(long millis) throws InterruptedException {
        for (long step = 0; step < millis; step += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Lets the app work until the condition holds, at most the given real time; returns whether it holds. */
    public static boolean until(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end && !condition.getAsBoolean(); ) idle(200);
        return condition.getAsBoolean();
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // As Android does, an activity that finishes in onCreate goes no further than onCreate.
        org.robolectric.android.controller.ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).create();
        return c.get().isFinishing() ? c.get() : c.start().postCreate(null).resume().visible().get();
    }
}
