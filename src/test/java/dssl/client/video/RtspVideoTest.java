package dssl.client.video;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dssl.client.R;
import dssl.client.video.v2.videoview.VideoView2;

import static org.junit.Assert.assertTrue;

/** Live video over RTSP for an H.264 channel (the settings' default, no recoding). */
@RunWith(RobolectricTestRunner.class)
public class RtspVideoTest {
    @After
    public void stop() { Video.stubs.stop(); }

    @Test
    public void rtspVideo() throws Exception {
        VideoView2 parking = Video.open("c2Park02");
        // The token is an RTSP one and the source has the stream described; decoding and drawing
        // H.264 need MediaCodec or the native decoder and OpenGL, which the host here lacks.
        assertTrue(Video.await(() -> Video.text(parking, R.id.text_container).equals("RTSP, H264")));
    }
}
