package dssl.client.video;

import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.function.Predicate;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.Start;
import dssl.client.db.MainDatabase;
import dssl.client.db.data.ServerStatistics;
import dssl.client.db.entity.ServerEntity;
import dssl.client.restful.Registrator;
import dssl.client.video.v2.videoview.VideoView2;
import dssl.client.widgets.CoverFlowChannel;
import stubs.servers.Stubs;

/** Test helper for the video tests: the app started with the stand-in Office saved, a channel opened from the Wall. */
final class Video {
    static Stubs stubs;
    static MainActivity main;

    /** Starts the stand-ins, saves Office, launches the app (with the given preferences set) and taps the channel on the Wall. */
    static VideoView2 open(String channel, Object... prefs) throws Exception {
        stubs = Stubs.start();
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("preference_key_show_welcome_page", false);
        for (int i = 0; i < prefs.length; i += 2)
            if (prefs[i + 1] instanceof Boolean) e.putBoolean((String) prefs[i], (Boolean) prefs[i + 1]);
            else e.putString((String) prefs[i], prefs[i + 1].toString());
        e.commit();
        ServerEntity office = new ServerEntity(1, "Kx7mQ2vR", Registrator.TYPE_SERVER_LOCAL, "Office", "Office", "127.0.0.1",
                stubs.server("Office").sdkPort(), stubs.server("Office").videoPort(), "Admin", "12345", null, null,
                false, false, true, true, new ServerStatistics());
        Thread save = new Thread(() -> MainDatabase.getInstance().getServersDao().insert(office));
        save.start();
        save.join();
        main = (MainActivity) Start.launch(null);
        // The tile comes once the app has logged in and listed the channels; the grid is scrolled only once it has tiles.
        Predicate<CoverFlowChannel> ofChannel = v -> v.channel_id.channel.equals(channel);
        java.util.function.BooleanSupplier tile = () -> find(root(), CoverFlowChannel.class, ofChannel) != null;
        for (long end = System.currentTimeMillis() + 60_000; !Start.until(tile, 1000) && System.currentTimeMillis() < end; ) {
            android.widget.AbsListView wall = find(root(), android.widget.AbsListView.class, v -> true);
            if (wall != null && wall.getChildCount() > 0) wall.scrollListBy(100);
        }
        org.junit.Assert.assertTrue("no tile " + channel, tile.getAsBoolean());
        find(root(), CoverFlowChannel.class, ofChannel).performClick();
        return shown(channel);
    }

    static View root() { return main.getWindow().getDecorView(); }

    /** The video view of the channel once it shows, its surface handed over as the window's renderer does on a device. */
    static VideoView2 shown(String channel) throws Exception {
        Start.idle(1000);
        VideoView2 view = find(root(), VideoView2.class, v -> v.getChannelId() != null && v.getChannelId().channel.equals(channel));
        TextureView texture = find(view, TextureView.class, v -> true);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), texture.getWidth(), texture.getHeight());
        // the player is made (its stream named) or the channel's outage is shown
        Start.until(() -> !text(view, R.id.text_container).isEmpty() || view.findViewById(R.id.title_layout).getVisibility() == View.VISIBLE, 60_000);
        return view;
    }

    /** Runs the app until the condition holds, at most 20 s of real time. */
    static boolean await(java.util.function.BooleanSupplier condition) throws Exception {
        return Start.until(condition, 20_000);
    }

    static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    /** A one-finger drag from (x0, y0) to (x1, y1) in ten moves. */
    static void drag(View v, float x0, float y0, float x1, float y1) throws Exception {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x1, y1, 0));
        Start.idle(1500);
    }

    static <T> T find(View v, Class<T> c, Predicate<T> p) {
        if (c.isInstance(v) && p.test(c.cast(v))) return c.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), c, p);
            if (t != null) return t;
        }
        return null;
    }
}
