package dssl.client.video.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import dssl.client.video.v2.player.MediaPlayer;
import io.reactivex.observers.TestObserver;

/** Live HTTP video: JPEG frames from the video port through the player and its JPEG render. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpVideoTest {
    private ServerSocket server;
    private byte[] jpeg;
    private volatile int mjpegFrames = 50;

    @Before
    public void serve() throws Exception {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        jpeg = out.toByteArray();
        server = new ServerSocket(0, 10, java.net.InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> answer(socket)).start();
                }
            } catch (IOException closed) {
            }
        }).start();
    }

    /** GET /jpeg answers one frame; any other path a multipart stream of mjpegFrames frames. */
    private void answer(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            StringBuilder request = new StringBuilder();
            while (!request.toString().endsWith("\r\n\r\n")) request.append((char) in.read());
            OutputStream out = s.getOutputStream();
            if (request.toString().startsWith("GET /jpeg ")) {
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length
                        + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.flush();
                return;
            }
            out.write("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n"
                    .getBytes(StandardCharsets.US_ASCII));
            for (int i = 0; i < mjpegFrames; i++) {
                out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(40);
            }
            Thread.sleep(20_000);
        } catch (Exception closed) {
        }
    }

    @After
    public void close() throws IOException {
        server.close();
    }

    private MediaPlayer player(String path) {
        Context context = RuntimeEnvironment.getApplication();
        Uri uri = Uri.parse("http://127.0.0.1:" + server.getLocalPort() + path);
        return MediaPlayer.Factory.playerWithConfig(new MediaPlayer.Config(uri), new SurfaceTexture(0),
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).blockingGet();
    }

    @Test
    public void jpegFramesAreDrawnAndReportTheirSize() throws Exception {
        for (String path : new String[] {"/mjpeg", "/jpeg?interval=40"}) {
            MediaPlayer player = player(path);
            TestObserver<MediaPlayer.Event> events = player.getEvents().test();
            player.play();
            events.awaitCount(3, () -> {}, 30_000);
            assertTrue(path, events.values().contains(new MediaPlayer.Event.SizeChange(new FrameSize(64, 48))));
            assertTrue(path, events.values().contains(MediaPlayer.Event.FirstFrameDecoded.INSTANCE));
            assertEquals("HTTP, MJPEG", player.getStreamDescription());
            player.stop();
            player.close();
        }
    }

    @Test
    public void silenceOfFiveSecondsIsNoSignalUnlessTimeoutsAreOff() throws Exception {
        mjpegFrames = 1;
        MediaPlayer watched = player("/mjpeg");
        MediaPlayer unwatched = player("/mjpeg");
        unwatched.setRegisterFrameTimeout(false);
        TestObserver<MediaPlayer.Event> events = watched.getEvents().test();
        TestObserver<MediaPlayer.Event> quiet = unwatched.getEvents().test();
        watched.play();
        unwatched.play();
        Thread.sleep(4_000);
        assertFalse(events.values().contains(MediaPlayer.Event.NoSignal.INSTANCE));
        assertTrue(dssl.client.Start.until(() -> events.values().contains(MediaPlayer.Event.NoSignal.INSTANCE), 30_000));
        assertFalse(quiet.values().contains(MediaPlayer.Event.NoSignal.INSTANCE));
        watched.close();
        unwatched.close();
    }
}
