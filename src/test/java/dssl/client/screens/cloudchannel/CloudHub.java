package dssl.client.screens.cloudchannel;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.Start;
import dssl.client.cloud.CloudDevicesTest;
import dssl.client.models.CloudTariffs;
import dssl.client.restful.Channel;
import dssl.client.restful.ChannelId;
import dssl.client.widgets.CoverFlowChannel;
import stubs.servers.Stubs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: stores a cloud user as the app does, starts the app against the stand-ins, taps the
 * camera on the Wall and opens its cloud settings hub from the video screen's menu.
 */
final class CloudHub {
    static Stubs stubs;
    static Activity main;

    static Activity open(String email, String password, String camera) throws Exception {
        if (stubs == null) stubs = Stubs.start();
        main = CloudDevicesTest.launchSignedIn(stubs, email, password);
        // The first sign-in may go out before the activity resumes and is then retried seconds later.
        waitFor(() -> find(main.getWindow().getDecorView(), camera) != null);
        find(main.getWindow().getDecorView(), camera).performClick();
        Start.idle(1500);
        shadowOf(main).clickMenuItem(R.id.cloud_channel_settings_menu_btn);
        // The hub shows the channel's names and its own tariff (not "unknown" while the channel is not known
        // yet), and the tariffs it asked the cloud for have come: the tariff button needs them.
        waitFor(() -> MainActivity.current_screen instanceof ScreenChannelSetup && !text(R.id.cloud_channel_username_text).isEmpty()
                && !text(R.id.cloud_channel_tariff_text).isEmpty() && !text(R.id.cloud_channel_tariff_text).equals(main.getString(R.string.service_is_unknown))
                && CloudTariffs.areTariffsAvailable());
        return main;
    }

    /** Runs the app until the condition holds (at most 60 s of real time). */
    static void waitFor(BooleanSupplier condition) throws Exception {
        assertTrue("timed out", Start.until(condition, 60_000));
    }

    /** Waits for the view with this id, on the screen a tap opened (at most 60 s of real time), and returns it. */
    static <T extends View> T await(int id) throws Exception {
        waitFor(() -> main.findViewById(id) != null);
        return main.findViewById(id);
    }

    static String text(int id) {
        View v = main.findViewById(id);
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }

    /** Taps the view showing the given text (a hub button, a list entry). */
    static void tap(String text) throws Exception {
        View v = find(main.findViewById(R.id.screen_container), text);
        ((View) (v.isClickable() ? v : v.getParent())).performClick();
        Start.idle(1500);
    }

    static View find(View v, String text) {
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof CoverFlowChannel) {
            ChannelId id = ((CoverFlowChannel) v).channel_id;
            Channel c = id != null && id.fromCloudCamera ? MainActivity.settings.getChannel(id) : null;
            if (c != null && text.equals(c.name)) return v;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }
}
