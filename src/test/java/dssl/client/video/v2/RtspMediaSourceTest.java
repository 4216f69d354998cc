package dssl.client.video.v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import dssl.client.video.v2.source.AudioFrameSource;
import dssl.client.video.v2.source.FrameSource;
import dssl.client.video.v2.source.MediaSource;
import dssl.client.video.v2.source.RtspMediaSource;
import dssl.client.video.v2.source.VideoFrameSource;
import rtsp.RtspStandIn;

/** Live video over RTSP: the app's RTSP client against the stand-in streaming a few NAL units. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RtspMediaSourceTest {
    private static final byte[] START = {0, 0, 0, 1};
    // Baseline, 120x68 macroblocks cropped by 8 rows: 1920x1080.
    private static final byte[] SPS = hex("6742c028da01e0089f95");
    private static final byte[] PPS = hex("68ce3c80");

    @Test
    public void h264AndPcmuArriveAsFramesOfTheTracks() throws Exception {
        byte[] idr = nal(0x65, 3000); // sent as FU-A fragments
        byte[] slice = nal(0x41, 500);
        byte[] stream = join(START, SPS, START, PPS, START, idr, START, slice);
        try (RtspStandIn server = new RtspStandIn(0, stream, "user", "pass:word")) {
            MediaSource source = RtspMediaSource.create(
                    Uri.parse("rtsp://user:pass%3Aword@127.0.0.1:" + server.getPort() + "/token"), true).blockingGet();
            MediaFormat format = source.getVideo().getFormat();
            assertEquals(MediaFormat.MIMETYPE_VIDEO_AVC, format.getString(MediaFormat.KEY_MIME));
            assertEquals(1920, format.getInteger(MediaFormat.KEY_WIDTH));
            assertEquals(1080, format.getInteger(MediaFormat.KEY_HEIGHT));
            assertEquals("RTSP", source.getContainer());

            VideoFrameSource video = source.getVideo().getFrameSource();
            VideoFrameSource.Info key = await(() -> video.getFrameInfo());
            assertTrue(key.isKey());
            assertEquals(new FrameSize(1920, 1080), key.getSize());
            assertArrayEquals(join(START, SPS, START, PPS, START, idr), read(video, key.getSizeInBytes()));
            VideoFrameSource.Info next = await(() -> video.getFrameInfo());
            assertFalse(next.isKey());
            assertArrayEquals(join(START, slice), read(video, next.getSizeInBytes()));

            AudioFrameSource audio = source.getAudio().blockingGet().getFrameSource();
            assertEquals(160, await(() -> audio.getFrameInfo()).getSizeInBytes());
            source.close();
        }
    }

    private static <T> T await(java.util.concurrent.Callable<T> info) throws Exception {
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
            T value = info.call();
            if (value != null) return value;
            Thread.sleep(10);
        }
        throw new AssertionError("No frame");
    }

    private static byte[] read(FrameSource source, int size) {
        ByteBuffer buffer = ByteBuffer.allocate(size);
        assertEquals(size, source.readFrame(buffer));
        return buffer.array();
    }

    private static byte[] nal(int header, int size) {
        byte[] nal = new byte[size];
        Arrays.fill(nal, (byte) 0x5A);
        nal[0] = (byte) header;
        return nal;
    }

    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }
}
