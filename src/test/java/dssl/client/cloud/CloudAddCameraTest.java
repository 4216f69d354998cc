/*
 * Both tests start the servers from Stubs, sign in through launchSignedIn and choose the ActiveCam
 * path to reach camera discovery, then wait until the device with MAC A4:14:37:00:00:02 is listed.
 * The first test takes that device through the add form: its MAC is prefilled; a wrong MAC shows
 * the error bar; the QR screens fill the MAC again from a frame the test builds; next loads the
 * camera's name; and add puts the camera into Cloud and returns to ScreenSetup. The second test
 * submits a camera password containing a double quote and expects the cloud's password error on
 * the error bar. Each test stops the servers in finally, even when it fails.
 */
package dssl.client.cloud;

import android.Manifest;
import android.hardware.Camera;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.Start;
import dssl.client.restful.Cloud;
import dssl.client.screens.ScreenSetup;
import dssl.client.screens.setup.ScreenAddManually;
import dssl.client.screens.setup.ScreenCameraDiscovery;
import dssl.client.screens.setup.ScreenQrHelper;
import dssl.client.screens.setup.ScreenQrScanner;
import stubs.servers.Stubs;

import static dssl.client.cloud.CloudDevicesTest.chooseActiveCam;
import static dssl.client.cloud.CloudDevicesTest.find;
import static dssl.client.cloud.CloudDevicesTest.launchSignedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adding a camera to the cloud: choose path (ActiveCam), the UPnP camera found on the
 * LAN opens the add form with its MAC; a wrong MAC shows the error bar; the QR code fills the MAC
 * again; device search and device add put the camera into the cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAddCameraTest {
    @Test
    public void addCameraFoundOnLan() throws Exception {
        Stubs stubs = Stubs.start();
        try {
            // The QR scanner later opens the camera, so the permission is granted before launch.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            Camera.CameraInfo back = new Camera.CameraInfo();
            back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            // Registers a back-facing camera with id 0, which Camera.open(0) below opens.
            ShadowCamera.addCameraInfo(0, back);
            FragmentActivity main = launchSignedIn(stubs);
            Cloud cloud = Cloud.getInstance();

            ScreenCameraDiscovery discovery = chooseActiveCam(main);
            // Discovery fills in asynchronously; the device preference's key is its MAC, and the
            // wait lasts up to 60 s of real time.
            Start.until(() -> discovery.findPreference("A4:14:37:00:00:02") != null, 60_000);
            // The tap is made by calling onPreferenceTreeClick directly with the found preference.
            discovery.onPreferenceTreeClick(discovery.getPreferenceScreen(), discovery.findPreference("A4:14:37:00:00:02"));
            Start.idle(1000);
            assertNotNull(find(main.getSupportFragmentManager(), ScreenAddManually.class));
            TextInputLayout mac = main.findViewById(R.id.macField);
            assertEquals("A4:14:37:00:00:02", mac.getEditText().getText().toString());

            // Lower case and a different last byte: no camera has this MAC, so next shows the "no
            // cameras found" text.
            mac.getEditText().setText("a4:14:37:00:00:99");
            main.findViewById(R.id.next_button).performClick();
            Start.until(() -> main.findViewById(R.id.error_bar).getVisibility() == View.VISIBLE, 60_000);
            assertEquals(main.getString(R.string.airlink_error_no_cameras_found), ((TextView) main.findViewById(R.id.error_bar_text)).getText().toString());

            main.findViewById(R.id.read_qr_button).performClick();
            Start.idle(1000);
            assertNotNull(find(main.getSupportFragmentManager(), ScreenQrHelper.class));
            main.findViewById(R.id.button_proceed).performClick();
            Start.idle(1000);
            ScreenQrScanner scanner = find(main.getSupportFragmentManager(), ScreenQrScanner.class);
            Camera camera = Camera.open(0);
            Camera.Size size = camera.getParameters().getPreviewSize();
            // The matrix is the preview's size, so each matrix point maps to one pixel of the
            // frame.
            BitMatrix qr = new QRCodeWriter().encode("a4:14:37:00:00:02", BarcodeFormat.QR_CODE, size.width, size.height);
            // A YUV 4:2:0 frame holds width × height luminance bytes plus half as many chroma
            // bytes, e.g. 640 × 480 → 307200 + 153600 = 460800.
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            for (int y = 0; y < size.height; y++)
                for (int x = 0; x < size.width; x++) frame[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
            // The frame goes straight to the scanner's preview callback, as the camera would
            // deliver it.
            scanner.onPreviewFrame(frame, camera);
            Start.idle(1000);
            mac = main.findViewById(R.id.macField);
            // The QR text was lower case, yet the field is expected to show the MAC in upper case.
            assertEquals("A4:14:37:00:00:02", mac.getEditText().getText().toString());

            main.findViewById(R.id.next_button).performClick();
            // Next fetches the camera's details, and the wait ends when the add section is visible
            // with the name filled in.
            Start.until(() -> main.findViewById(R.id.add_content_layout).getVisibility() == View.VISIBLE
                    && "AC-D2121".equals(((TextInputLayout) main.findViewById(R.id.cameraName)).getEditText().getText().toString()), 60_000);
            assertEquals("AC-D2121", ((TextInputLayout) main.findViewById(R.id.cameraName)).getEditText().getText().toString());
            main.findViewById(R.id.add_button).performClick();
            // The device guid is the MAC in upper case without colons: A4:14:37:00:00:02 →
            // A41437000002.
            Start.until(() -> cloud.getCameraByDeviceGuid("A41437000002") != null && MainActivity.current_screen instanceof ScreenSetup, 60_000);
            assertEquals("AC-D2121", cloud.getCameraByDeviceGuid("A41437000002").getName());  // added: shown until the next health round
            assertTrue(MainActivity.current_screen instanceof ScreenSetup);
        } finally {
            stubs.stop();
        }
    }

    @Test
    public void cameraPasswordWithQuoteReachesTheCloud() throws Exception {
        Stubs stubs = Stubs.start();
        try {
            FragmentActivity main = launchSignedIn(stubs);
            ScreenCameraDiscovery discovery = chooseActiveCam(main);
            Start.until(() -> discovery.findPreference("A4:14:37:00:00:02") != null, 60_000);
            discovery.onPreferenceTreeClick(discovery.getPreferenceScreen(), discovery.findPreference("A4:14:37:00:00:02"));
            // The add form opens with the discovered MAC already filled in, so next can be pressed
            // at once.
            Start.until(() -> find(main.getSupportFragmentManager(), ScreenAddManually.class) != null, 60_000);
            main.findViewById(R.id.next_button).performClick();
            Start.until(() -> main.findViewById(R.id.add_content_layout).getVisibility() == View.VISIBLE, 60_000);

            ((TextInputLayout) main.findViewById(R.id.passwordField)).getEditText().setText("pa\"ss");
            // The password is sent unchanged, quote included.
            main.findViewById(R.id.add_button).performClick();
            // The stand-in cloud checks the camera password it received; this one is not the camera's.
            Start.until(() -> main.findViewById(R.id.error_bar).getVisibility() == View.VISIBLE, 60_000);
            // The error bar shows the cloud's message text as received.
            assertEquals("bad username or password of the camera", ((TextView) main.findViewById(R.id.error_bar_text)).getText().toString());
        } finally {
            stubs.stop();
        }
    }
}
