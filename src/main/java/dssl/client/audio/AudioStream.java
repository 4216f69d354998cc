/*
 * Bridges a native audio stream to an Android AudioTrack. Native code creates the stream, then
 * calls onInit with the PCM format and onReadBuffer with each decoded chunk, and this class
 * builds, starts, pauses and stops the track to match. The public controls (play, pause, resume,
 * suspend, clean, stop, destroy) set two volatile flags, suspended and waitPlayingReady, which the
 * callbacks read to decide whether to drop data and when to start playback. Playback starts
 * lazily, once a buffer arrives while waitPlayingReady is set. Each play requests transient audio
 * focus, and each pause or stop abandons it. Optional per-band suppression powers, set from
 * outside, reshape the 16-bit samples through a native filter before they are written.
 */
package dssl.client.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import dssl.client.MainActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import timber.log.Timber;

public class AudioStream {

    /**
     * Handle returned by makeAudioStream in the constructor; it stays -1 until then and is used
     * here only in log lines.
     */
    public int stream_id = -1;
    public int render_id = -1;
    public int video_stream_id = -1;

    /**
     * Set by pause, suspend and stop, and cleared by play and resume; while it is set, onInit and
     * onReadBuffer return early, so arriving audio is dropped.
     */
    private volatile boolean suspended = false;

    /**
     * Marks that the track should be started on the next suitable buffer or in onReady; it is
     * cleared once play is issued, and also by stop and destroy.
     */
    private volatile boolean waitPlayingReady = false;
    /**
     * When set, the first buffer that arrives while not suspended pauses the stream instead of
     * playing it, then the flag clears so this happens once.
     */
    private volatile boolean mutedByDefault = false;

    /**
     * Volume requested before any track existed; -1 means none, and makeAudioTrack applies and
     * clears it.
     */
    private float pendingGain = -1f;

    private AudioTrack track = null;

    // Focus changes are ignored
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                }
            };

    /**
     * Guards the suppression powers and the three reused sample buffers below, which
     * setFrequencySuppressorPower and the audio callback both touch.
     */
    private final Object suppressionLock = new Object();
    private double[] frequency_powers_for_suppression = null;
    private short[] samples = null;
    private double[] temporary_samples_buffer = null;
    private short[] processed_samples = null;

    /**
     * Native suppression state is reset before the native stream is created, and the current proxy
     * from the app-wide connection is passed on right after, so MainActivity.connection must
     * already be set.
     */
    public AudioStream(int render_id, int video_stream_id) {
        discardFrequencySuppressionState();
        this.render_id = render_id;
        this.video_stream_id = video_stream_id;
        this.stream_id = makeAudioStream(render_id, video_stream_id);
        this.setProxyToNative(MainActivity.connection.getProxy());
    }

    public native int makeAudioStream(int render_id, int video_stream_id);

    public native void destroyNativeStream();

    public native void cleanNativeStream();

    public native void playNativeStream(String proxy);

    public native void resumeNativeStream();

    public native void pauseNativeStream();

    public native void stopNativeStream();

    public native boolean isPlayingNativeStream();

    public native boolean isPausingNativeStream();

    public native void setProxyToNative(String proxy);

    public native static void discardFrequencySuppressionState();

    public native static void applyAllFrequencySuppressionSubfilters(double[] coeffs, short[] in, double[] out);

    /**
     * Builds a streaming music track sized to the platform's minimum buffer for the format, first
     * stopping and releasing any initialized previous track so only one is held. One channel maps
     * to front-left only and any other count to front-left plus front-right; bytesPerChannel 0
     * selects 8-bit PCM and any other value 16-bit.
     */
    private void makeAudioTrack(int channels, int sampleRate, int bytesPerChannel) {
        Timber.d("makeAudioTrack for stream " + stream_id);
        int channel_mask = channels == 1 ?
                AudioFormat.CHANNEL_OUT_FRONT_LEFT : AudioFormat.CHANNEL_OUT_FRONT_LEFT | AudioFormat.CHANNEL_OUT_FRONT_RIGHT;
        int format_id = bytesPerChannel == 0 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channel_mask, format_id);
        try {
            if (track != null && track.getState() != AudioTrack.STATE_UNINITIALIZED) {
                doStopAudioTrack(track);
                track.release();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        this.track =
                new AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        sampleRate,
                        channel_mask,
                        format_id,
                        bufferSize,
                        AudioTrack.MODE_STREAM);
        // pendingGain is -1 when unset, and setVolume rejects gains outside 0..1, so any stored
        // value here is a valid gain.
        if (pendingGain > -1) {
            setVolume(pendingGain);
            pendingGain = -1;
        }
    }

    /**
     * Releases the track and drops the reference, so a later onInit builds a new one, then
     * destroys the native stream; the native call runs even if stopping the track threw.
     */
    public void destroy(){
        Timber.d("Destroy audio native stream " + stream_id);
        try {
            if (track != null && track.getState() != AudioTrack.STATE_UNINITIALIZED) {
                doStopAudioTrack(track);
                track.release();
                track = null;
            }
            waitPlayingReady = false;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        destroyNativeStream();
    }

    public void setMutedbyDefault(boolean flag) {
        mutedByDefault = flag;
    }

    // #NATIVE METHOD
    @SuppressWarnings("unused")
    public void onInit(int channels, int sampleRate, int bytesPerChannel) {
        // Called from native code once the format is known, and ignored while suspended. A new
        // track is built only when none exists or the channel count or sample rate differs: a
        // switch from 8000 Hz mono to 16000 Hz mono rebuilds, while a repeat of the same format
        // keeps the current track. A change in bytesPerChannel alone does not rebuild.
        if (suspended) return;
        if (track == null ||
                channels != track.getChannelCount() ||
                sampleRate != track.getSampleRate()) {
            // Set before building, so the fresh track is started from onReadBuffer once buffers
            // arrive.
            waitPlayingReady = true;
            Timber.d("Init audio track for stream " + stream_id);
            makeAudioTrack(channels, sampleRate, bytesPerChannel);
        }
        if (waitPlayingReady && track != null && track.getPlayState() ==
                AudioTrack.PLAYSTATE_PAUSED) {
            Timber.d("Init paused audio track for stream " + stream_id);
        }
    }

    // Sets the frequency band powers used for suppression
    @SuppressWarnings("unused")
    public void setFrequencySuppressorPower(double[] powers_for_band) {
        // Every swap holds the same lock that suppression holds while it reads the array.
        synchronized (suppressionLock) {
            // Only the array reference is stored, so later changes the caller makes to its
            // elements are seen by the next buffer.
            frequency_powers_for_suppression = powers_for_band;
        }
    }

    /**
     * Treats data as little-endian signed 16-bit samples and rewrites it in place, returning the
     * same array. A band's power p above zero depresses it by min(1, p/400), so p = 100 gives
     * multiplier 0.75 and p of 400 or more gives 0. The overall gain adds the mean depression:
     * four bands at powers 100, 0, 0, 0 give 1 + 0.25/4 = 1.0625.
     */
    private byte[] applyFrequencySuppression(byte[] data) {

        // Only apply if we've seen at least one non-zero suppression power
        if (frequency_powers_for_suppression == null) {
            return data;
        } else {
            synchronized (suppressionLock) {
                boolean has_nonzero_power = false;
                for (int i = 0; i < frequency_powers_for_suppression.length; i++)
                    if (frequency_powers_for_suppression[i] > 0)
                        has_nonzero_power = true;
                // When every band power is zero or below, the samples pass through unchanged.
                if (!has_nonzero_power)
                    return data;

                // Wrap the bytes as shorts
                int num_samples = data.length / 2;
                // Buffers are reallocated only when the chunk length changes; otherwise the double
                // buffer given to the native filter as output is zeroed, matching the state of a
                // newly allocated array.
                if (samples == null || samples.length != num_samples) {
                    samples = new short[num_samples];
                    processed_samples = new short[num_samples];
                    temporary_samples_buffer = new double[num_samples];
                } else {
                    for (int i = 0; i < temporary_samples_buffer.length; i++)
                        temporary_samples_buffer[i] = 0;
                }
                ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);

                // Per-band multiplier coefficients and the overall gain compensating the depression
                final double power_depression_per_dB = (1.0 / 400.0);
                final double minimum_power_for_depression = 0;
                double numeric_gain = 1.0;
                // Allocated per call, with one multiplier per band, in band order.
                double[] subfilter_multiplier_coeffs = new double[frequency_powers_for_suppression.length];
                for (int i = 0; i < frequency_powers_for_suppression.length; i++) {
                    double relative_power = frequency_powers_for_suppression[i] -
                            minimum_power_for_depression;
                    double relative_depression = relative_power > 0 ? Math.min(1.0, relative_power * power_depression_per_dB) : 0;
                    numeric_gain += relative_depression / frequency_powers_for_suppression.length;
                    subfilter_multiplier_coeffs[i] = 1.0 - relative_depression;
                }

                // Apply all subfilter multiplier coefficient arrays and put the results back into the shorts
                applyAllFrequencySuppressionSubfilters(subfilter_multiplier_coeffs, samples, temporary_samples_buffer);
                // Each filtered value is scaled by the compensating gain and clamped just inside
                // the 16-bit range, to 32766 or -32767, before narrowing, so large values do not
                // wrap around.
                for (int i = 0; i < processed_samples.length; i++) {
                    double amplified = temporary_samples_buffer[i] * numeric_gain;
                    if (amplified >= Short.MAX_VALUE) processed_samples[i] = Short.MAX_VALUE - 1;
                    else if (amplified <= Short.MIN_VALUE)
                        processed_samples[i] = Short.MIN_VALUE + 1;
                    else processed_samples[i] = (short) amplified;
                }

                // Rewrap the resulting shorts back as bytes
                ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(processed_samples);
            }
            return data;
        }
    }

    // #NATIVE METHOD
    @SuppressWarnings("unused")
    public void onReadBuffer(byte[] data, int size) {
        try {
            // Called from native code with each decoded chunk. A muted-by-default request is
            // applied on the first buffer after playback is allowed: pause sets suspended, so this
            // buffer and later ones are dropped until resume.
            if (!suspended && mutedByDefault) {
                pause();
                mutedByDefault = false;
            }
            if (suspended) return;
            // Read once into a local so the checks and the write below all use the same track even
            // if the field is replaced meanwhile.
            AudioTrack currentTrack = track;
            boolean needPlay = false;

            // A waiting track is only marked here and is started after this buffer is handled, so
            // the chunk that arrives while it is not yet playing is not written.
            if (currentTrack != null &&
                    waitPlayingReady &&
                    currentTrack.getState() != AudioTrack.STATE_UNINITIALIZED &&
                    currentTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                needPlay = true;
                waitPlayingReady = false;
            }
            if (currentTrack != null && currentTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                int requestedSize = data.length;
                // Apply frequency suppression before playing out the reconstructed PCM samples
                byte[] processedData = applyFrequencySuppression(data);
                int lastBuffPos = currentTrack.write(processedData, 0, processedData.length);
                if (lastBuffPos != 0 && lastBuffPos != requestedSize) {
                    needPlay = false;
                }
            }
            if (needPlay) {
                doPlayAudioTrack(currentTrack);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Arms the next buffer to start the track and clears suspension before asking native code to
     * play through the given proxy.
     */
    public void play(String proxy) {
        waitPlayingReady = true;
        suspended = false;
        playNativeStream(proxy);
        Timber.d("Play audio track for stream " + stream_id);
    }

    /**
     * Acts only when suspended. A stopped track is released and the field cleared, so the next
     * onInit builds a new one; a track in STATE_NO_STATIC_DATA is started directly and the method
     * returns without touching the native stream; otherwise a paused native stream is resumed.
     */
    public void resume() {
        if (!suspended){
            return;
        }
        suspended = false;
        Timber.d("Resume suspended audio track for stream " + stream_id);
        waitPlayingReady = true;
        try {
            AudioTrack currentTrack = track;
            if (currentTrack != null && currentTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
                track = null;
                currentTrack.release();
            }
            if (currentTrack != null && currentTrack.getState() == AudioTrack.STATE_NO_STATIC_DATA) {
                doPlayAudioTrack(currentTrack);
                return;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        if (isPausingNativeStream()) {
            resumeNativeStream();
        }
    }

    public void pause() {
        // suspended is set before the early return, so later buffers are dropped even when no
        // track exists yet.
        suspended = true;
        if (!audioTrackCreated()) return;
        try {
            AudioTrack currentTrack = track;
            if (currentTrack != null && currentTrack.getState() != AudioTrack.STATE_UNINITIALIZED)
                doPauseAudioTrack(currentTrack);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        if (isPlayingNativeStream()) {
            pauseNativeStream();
        }
        Timber.d("Pause audio track for stream " + stream_id);
    }

    /**
     * Unlike pause, leaves the native stream running, so only the Java side stops playing and
     * incoming buffers are discarded.
     */
    public void suspend() {
        suspended = true;
        AudioTrack currentTrack = track;
        try {
            if (currentTrack != null && currentTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                doPauseAudioTrack(currentTrack);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        Timber.d("Suspend audio track for stream " + stream_id);
    }

    /**
     * Does nothing before a track exists; otherwise it pauses the track and the native stream,
     * then has native code clean its stream, leaving suspended unchanged.
     */
    public void clean() {
        if (!audioTrackCreated()) return;
        try {
            AudioTrack currentTrack = track;
            if (currentTrack != null && currentTrack.getState() != AudioTrack.STATE_UNINITIALIZED)
                doPauseAudioTrack(currentTrack);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        pauseNativeStream();
        cleanNativeStream();
        Timber.d("Clean audio track for stream " + stream_id);
    }

    /**
     * Stops the track only when it is playing, so a paused track keeps its state; the native
     * stream is stopped in every case.
     */
    public void stop() {
        waitPlayingReady = false;
        suspended = true;
        try {
            AudioTrack currentTrack = track;
            if (currentTrack != null &&
                    currentTrack.getState() != AudioTrack.STATE_UNINITIALIZED &&
                    currentTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
                doStopAudioTrack(currentTrack);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        stopNativeStream();
        Timber.d("Stop audio track for stream " + stream_id);
    }

    /**
     * Returns -1 for gains outside 0..1, and also when no track exists yet, in which case the gain
     * is kept for makeAudioTrack. Otherwise it returns the track's result, using setStereoVolume
     * with equal sides below API 21.
     */
    public int setVolume(float gain) {
        if (gain < 0 || gain > 1) return -1;
        if (track != null) {
            if (Build.VERSION.SDK_INT >= 21) {
                return track.setVolume(gain);
            } else {
                return track.setStereoVolume(gain, gain);
            }
        }
        pendingGain = gain;
        return -1;
    }

    /**
     * Applies the same readiness check as onReadBuffer but plays at once; waitPlayingReady is
     * cleared only if play did not throw.
     */
    private void onReady() {
        AudioTrack currentTrack = track;
        if (currentTrack != null &&
                waitPlayingReady &&
                currentTrack.getState() != AudioTrack.STATE_UNINITIALIZED &&
                currentTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            try {
                Timber.d("onReady audio track for stream " + stream_id);
                doPlayAudioTrack(currentTrack);
                waitPlayingReady = false;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starting the track is paired with a transient music focus request, and pause and stop both
     * abandon focus through the same listener, which ignores focus changes.
     */
    private void doPlayAudioTrack(AudioTrack currentTrack) {
        currentTrack.play();
        AudioManager audioManager = (AudioManager) MainActivity.context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    private void doStopAudioTrack(AudioTrack currentTrack) {
        currentTrack.stop();
        AudioManager audioManager = (AudioManager) MainActivity.context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(audioFocusChangeListener);
    }

    private void doPauseAudioTrack(AudioTrack currentTrack) {
        currentTrack.pause();
        AudioManager audioManager = (AudioManager) MainActivity.context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(audioFocusChangeListener);
    }

    /**
     * A playing track is paused and flushed first, dropping queued audio, and then any initialized
     * track is stopped.
     */
    @SuppressWarnings("unused")
    private void onStop() {
        try {
            AudioTrack currentTrack = track;
            if (currentTrack != null && currentTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                Timber.d("onStop audio track for stream " + stream_id);
                if (currentTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                    doPauseAudioTrack(currentTrack);
                    currentTrack.flush();
                }
            }
            if (currentTrack != null && currentTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                doStopAudioTrack(currentTrack);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public boolean isPausing(){
        // True when suspended on the Java side or when the native stream reports that it is
        // paused.
        return suspended || isPausingNativeStream();
    }

    public boolean isPlaying(){
        AudioTrack currentTrack = track;
        // Requires both the track to be playing and the native stream to report playing.
        return currentTrack != null
                && currentTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING
                && isPlayingNativeStream();
    }

    public boolean audioTrackCreated(){
        return track != null;
    }

}
