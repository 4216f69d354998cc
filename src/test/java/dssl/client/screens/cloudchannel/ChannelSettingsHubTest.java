/*
 * Opens the Porch camera's hub as its owner and checks its status, device, user and tariff lines
 * and its six buttons. It then deletes the device through the confirmation dialog. The app must
 * return to the Wall with the success toast, and the cloud must no longer know the camera. Finally
 * it polls until the Wall's grid shows the Garage tile and holds no entry for Porch's channel id.
 */
package dssl.client.screens.cloudchannel;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.Start;
import dssl.client.restful.Cloud;
import dssl.client.screens.ScreenWall;
import dssl.client.widgets.WallGridAdapter;

import static dssl.client.screens.cloudchannel.CloudHub.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The hub of a cloud camera shows its lines and buttons; deleting the device asks first, then erases it and its tile leaves the Wall. */
@RunWith(RobolectricTestRunner.class)
public class ChannelSettingsHubTest {
    @After
    public void stop() { stubs.stop(); }

    @Test
    public void hubShowsCameraAndDeletesIt() throws Exception {
        open("owner@example.test", "cloudpass", "Porch");
        assertEquals("Connected", text(R.id.cloud_channel_connection_text));
        assertEquals("Porch", text(R.id.cloud_channel_device_text));
        assertEquals("owner@example.test", text(R.id.cloud_channel_username_text));
        assertEquals("Archive", text(R.id.cloud_channel_tariff_text));
        // The hub's buttons are the children of this list, and six are expected for an owned cloud
        // camera.
        assertEquals(6, ((ViewGroup) main.findViewById(R.id.cloud_channel_buttons_list)).getChildCount());

        // The channel id is read before deleting, because afterwards getCameraByDeviceGuid returns
        // null for this camera, as asserted below.
        String porch = MainActivity.settings.getServerChannels(Cloud.getInstance().getCameraByDeviceGuid("cam-porch-01").id)
                .values().iterator().next().id.getId();
        tap("Delete device");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The device is deleted only after the positive button of the confirmation dialog is
        // pressed.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> MainActivity.current_screen instanceof ScreenWall);
        assertEquals(main.getString(R.string.erase_device_success), ShadowToast.getTextOfLatestToast());
        assertNull(Cloud.getInstance().getCameraByDeviceGuid("cam-porch-01"));
        // The Wall that shows holds the other camera's tile and none of the deleted camera.
        assertTrue(Start.until(() -> {
            // The grid can be rebuilt after the screen switch, so it is looked up on each poll.
            // cursorIndexByChannelId returning a negative index means Porch's channel is not in
            // the adapter.
            View grid = main.findViewById(R.id.WallGridView);
            return grid != null && find(grid, "Garage") != null
                    && ((WallGridAdapter) ((GridView) grid).getAdapter()).cursorIndexByChannelId(porch) < 0;
        }, 10_000));
    }
}
