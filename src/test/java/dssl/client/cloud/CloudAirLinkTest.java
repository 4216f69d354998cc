/*
 * Sets up the Wi-Fi state that Robolectric lacks: location permission, a connection to the network
 * HomeNet, a scan result for it and a connected Wi-Fi NetworkInfo. It then signs in and opens
 * AirLink from camera discovery. The test checks that the Wi-Fi step shows HomeNet as ready, then
 * enters the network password in the dialog and confirms it. The progress screen must appear and
 * then go away, leaving camera discovery shown. The servers are stopped in finally.
 */
package dssl.client.cloud;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.List;

import dssl.client.R;
import dssl.client.Start;
import dssl.client.screens.setup.ScreenAirLink;
import dssl.client.screens.setup.ScreenAirlinkProgress;
import dssl.client.screens.setup.ScreenCameraDiscovery;
import stubs.servers.Stubs;

import static dssl.client.cloud.CloudDevicesTest.chooseActiveCam;
import static dssl.client.cloud.CloudDevicesTest.find;
import static dssl.client.cloud.CloudDevicesTest.launchSignedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** AirLink: the Wi-Fi step shows the joined network, takes its password and runs the transfer, then returns to camera discovery. */
@RunWith(RobolectricTestRunner.class)
public class CloudAirLinkTest {
    @Test
    public void airLinkSendsWifiAndReturnsToDiscovery() throws Exception {
        Stubs stubs = Stubs.start();
        try {
            Context app = RuntimeEnvironment.getApplication();
            // Android returns the joined network's name and scan results only to apps holding
            // location permission.
            shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID("HomeNet");
            // The connection info names HomeNet as the joined network.
            shadowOf(wifi).setConnectionInfo(info);
            // A single WPA2 network at 2412 MHz, with the same name as the joined one.
            shadowOf(wifi).setScanResults(List.of(ShadowScanResult.newInstance("HomeNet", "00:11:22:33:44:55", "[WPA2-PSK-CCMP]", -40, 2412)));
            // Marks Wi-Fi as the connected network type.
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            FragmentActivity main = launchSignedIn(stubs);

            ScreenCameraDiscovery discovery = chooseActiveCam(main);
            // AirLink is opened by its preference key in the discovery list, not by a view click.
            discovery.onPreferenceTreeClick(discovery.getPreferenceScreen(), discovery.findPreference("preference_key_add_camera_airlink"));
            Start.idle(1000);
            assertNotNull(find(main.getSupportFragmentManager(), ScreenAirLink.class));
            assertEquals("HomeNet", ((TextView) main.findViewById(R.id.network_name)).getText().toString());
            assertEquals(main.getString(R.string.wifi_ready), ((TextView) main.findViewById(R.id.network_status)).getText().toString());

            main.findViewById(R.id.button_proceed).performClick();
            Start.idle(500);
            // Proceed opens the Wi-Fi password dialog, which is the latest dialog shown.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((TextInputLayout) dialog.findViewById(R.id.passwordField)).getEditText().setText("wifipass");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Start.idle(500);
            // Checked after only 500 ms, while the transfer is still running.
            assertNotNull(find(main.getSupportFragmentManager(), ScreenAirlinkProgress.class));
            // The transfer ends on its own; the wait allows up to 60 s of real time for the
            // progress screen to close.
            Start.until(() -> find(main.getSupportFragmentManager(), ScreenAirlinkProgress.class) == null, 60_000);
            // When the progress screen closes, discovery is shown again.
            assertNotNull(find(main.getSupportFragmentManager(), ScreenCameraDiscovery.class));
        } finally {
            stubs.stop();
        }
    }
}
