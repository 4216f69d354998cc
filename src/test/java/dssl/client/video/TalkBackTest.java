package dssl.client.video;

import android.Manifest;
import android.content.Context;
import android.media.AudioManager;
import android.widget.CompoundButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dssl.client.R;
import dssl.client.video.v2.videoview.VideoView2;
import stubs.servers.VideoServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Talk-back; the microphone button opens the channel's microphone, sends voice and closes it. */
@RunWith(RobolectricTestRunner.class)
public class TalkBackTest {
    @After
    public void stop() { Video.stubs.stop(); }

    @Test
    public void talkBack() throws Exception {
        // Granted before the app starts, so the first tap does not stop at a permission check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        VideoView2 entrance = Video.open("c1Entr01");
        VideoServer office = Video.stubs.server("Office");
        CompoundButton mic = entrance.findViewById(R.id.button_mic);
        mic.performClick();
        // All three must hold at once: voiceBytes > 0 shows that audio reached the server, not
        // just that the channel opened.
        assertTrue(Video.await(() -> mic.isChecked() && office.microphoneOpen("c1Entr01") && office.voiceBytes > 0));
        mic.performClick();
        assertTrue(Video.await(() -> !mic.isChecked() && !office.microphoneOpen("c1Entr01")));
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The wait's result is ignored; the assertEquals below reports the expected and actual
        // mode if it times out.
        Video.await(() -> audio.getMode() == AudioManager.MODE_NORMAL); // the call mode is left once the recorder shuts down
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }
}
