/*
 * Opens c1Entr01 in the video pager and checks the decoded frame size and HTTP container labels.
 * The test then stops and restarts the Office stub to see the "No signal" state come and go.
 * Finally it marks the channel favourite, swipes to the next channel, and drags the pager down to
 * return to the Wall.
 */
package dssl.client.video;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.restful.Channel;
import dssl.client.screens.ScreenWall;
import dssl.client.video.v2.videoview.VideoView2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Live video over HTTP in the pager opened from the Wall; an outage; swipe, favourite, drag to dismiss. */
@RunWith(RobolectricTestRunner.class)
public class LiveVideoTest {
    @After
    public void stop() { Video.stubs.stop(); }

    @Test
    public void liveVideo() throws Exception {
        VideoView2 entrance = Video.open("c1Entr01");
        assertTrue(Video.await(() -> Video.text(entrance, R.id.text_frame_size).equals("640x360")));
        assertTrue(Video.text(entrance, R.id.text_container).startsWith("HTTP"));

        Video.stubs.server("Office").stop();
        assertTrue(Video.await(() -> Video.text(entrance, R.id.title_text).equals("No signal")));
        Video.stubs.server("Office").start();
        // With the server back, the title bar and thumbnail hide again once live frames arrive.
        assertTrue(Video.await(() -> entrance.findViewById(R.id.title_layout).getVisibility() != View.VISIBLE
                && entrance.findViewById(R.id.channel_thumbnail).getVisibility() != View.VISIBLE));

        Video.root().findViewById(R.id.fav_btn).performClick();
        assertTrue(Channel.isFavourite(entrance.getChannelId()));

        View pager = (View) Video.root().findViewById(R.id.pager_video).getParent();
        // A leftward drag from x 300 to 20 pages to the next channel, c3Hall03, whose name then
        // appears in the action bar.
        Video.drag(pager, 300, 150, 20, 160);
        VideoView2 hall = Video.shown("c3Hall03");
        assertEquals("Hall", Video.main.getSupportActionBar().getTitle());
        assertTrue(Video.await(() -> hall.findViewById(R.id.title_layout).getVisibility() == View.VISIBLE));
        // A mostly vertical drag from y 60 to 340 dismisses the pager and shows ScreenWall.
        Video.drag(pager, 160, 60, 165, 340);
        assertTrue(MainActivity.current_screen instanceof ScreenWall);
    }
}
