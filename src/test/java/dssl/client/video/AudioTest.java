package dssl.client.video;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.concurrent.atomic.AtomicLong;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.video.v2.videoview.VideoView2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Live AAC sound of a channel is decoded and played; the mute button silences it. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    @After
    public void stop() { Video.stubs.stop(); }

    @Test
    public void soundAndMute() throws Exception {
        // The device's AAC decoder (Robolectric has none): 1024 samples of silence per frame.
        MediaFormat aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("aac.decoder").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).build()).build());
        // Input buffers are 4096 bytes and output buffers 2048. The callback consumes all input by
        // moving position to limit, then writes 2048 zero bytes, which is 1024 mono 16-bit
        // samples.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 2048, (in, out) -> {
            in.position(in.limit());
            out.put(new byte[2048]);
        }));
        AtomicLong played = new AtomicLong();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));

        VideoView2 entrance = Video.open("c1Entr01");
        View mute = entrance.findViewById(R.id.button_mute);
        // A visible mute button alone is not enough; at least one byte must have reached playback.
        assertTrue(Video.await(() -> mute.getVisibility() == View.VISIBLE && played.get() > 0));
        mute.performClick();
        assertTrue(MainActivity.settings.getChannel(entrance.getChannelId()).isMuted());
        // The one-second idle lets audio that is already queued drain. After that the count must
        // not move over two seconds of real time.
        dssl.client.Start.idle(1000);
        long at = played.get();
        Thread.sleep(2000);
        assertEquals(at, played.get());
    }
}
