/*
 * Captures microphone audio on a dedicated thread and streams it in buffers, each prefixed with an
 * 8-byte little-endian microsecond timestamp, either through native send calls or as handler
 * messages. The constructor starts the thread, which posts MSG_OPENVOICECOMM and blocks on
 * beginRecordingLock until renewServerResponse supplies sample rate and channel config, or until
 * shutdown is called. It then opens an AudioRecord, mutes or unmutes incoming audio through the
 * Owner as the wired headset is plugged or unplugged, and loops: read, measure loudness, update
 * the visualizer, send. Error strings and timeout counts from the native layer drive a counted
 * resubscription or failWithMessage, while finish and shutdown stop the loop from other threads
 * through volatile flags.
 */
package dssl.client.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Process;

import androidx.annotation.NonNull;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.restful.Server;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;

import timber.log.Timber;

public class AudioReceiver implements Runnable {

	/**
	 * The 8 kHz mono pair selects the native send path in sendRecordToServer and is the only
	 * format for which recomputeFreqExplicit does any work.
	 */
	public static final int PREFERRED_RECORDER_SAMPLERATE = 8000;
	public static final int PREFERRED_RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
	public static final int PREFERRED_RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    private int mSampleRateInHz;
    private int mChannelConfig;
    private int mAudioFormat;

    /**
     * Volatile because finish and shutdown stop, release and null it from other threads;
     * recordToBuffer copies it to a local before use.
     */
    private volatile AudioRecord mRecord;

	private final Object beginRecordingLock = new Object();
	
	private WeakReference<Owner> mOwner;
	private volatile boolean isShuttingDown;
	private volatile boolean isStoppingNow;
	private volatile boolean gotServerResponse;
	/**
	 * Starting value for the stray-packet and no-connection counters; renewServerResponse resets
	 * both to it.
	 */
	private final int PACKETS_PROTECTION_MAX = 3;
	private int strayPacketsProtection;
	private int noConnectionProtection;
	private int initialNoisePacketsProtection;
	/**
	 * Counted in samples, not packets; run converts it to a packet count for
	 * initialNoisePacketsProtection when no headset is connected.
	 */
	private final int INITIAL_NOISE_SAMPLES_PROTECTION = 24000;
	private final int NUMBER_OF_LOUDNESS_LEVELS = 12;
	
	/**
	 * For MSG_OPENVOICECOMM and MSG_CLOSEVOICECOMM the message object is an 8-byte timestamp, and
	 * for MSG_DATA it is the timestamp followed by the audio bytes.
	 */
	public final static int MSG_DATA = 1;
	public final static int MSG_CLOSEVOICECOMM = 2;
	public final static int MSG_OPENVOICECOMM = 4;

	public Handler handler = null;
	private final Object headsetReceiverLock = new Object();
	
	private Thread recordingThread;
	private BroadcastReceiver headsetReceiver;

	private byte[] audioBuffer = null;
	private short[] samples = null;
	private ByteBuffer sendingBuffer;
	/**
	 * generateTimeStamp is reached from run, shutdown and the resubscription path, which may be on
	 * different threads, so the shared buffer is guarded.
	 */
	private final Object timestampBufferLock = new Object();
	private ByteBuffer timestampBuffer;
	private float suppressionFactor;
	
	private double[] freqPowers;
	private LinkedList<double[]> freqPowersHistory;
	/**
	 * Keeps an exponential moving average of the per-bin powers, each normalised by the sample
	 * count. Example: a bin averaging 10 that receives power 200 from 100 samples becomes 10*0.9 +
	 * 2*0.1 = 9.2. A NaN result and any value above 100000 are both set to 100000.
	 */
	private void recomputeFreqExplicit(short[] samples) {
	    // This only runs for 8 kHz mono.
	    if (mSampleRateInHz != PREFERRED_RECORDER_SAMPLERATE || mChannelConfig != PREFERRED_RECORDER_CHANNELS) {
	    	return;
	    }
		int nSamples = samples.length;
	    double[] arrPowers = computeFrequencyPowers(samples);
	    // The array starts at zeros on the first call, so each average climbs toward its level
	    // over several buffers.
	    if (freqPowers == null) {
	    	freqPowers = new double[arrPowers.length];
	    }
	    for (int i=0; i < arrPowers.length; i++) {
	    	double powerNorm = arrPowers[i] / nSamples;
	    	freqPowers[i] = freqPowers[i] * 0.9 + powerNorm * (1 - 0.9);
	    	if (Double.isNaN(freqPowers[i])) {
	    		Timber.d("Warning: NaN in freq power");
	    		freqPowers[i] = 100000;
	    	}
	    	if (freqPowers[i] > 100000) {
	    		// overflow guard:
	    		freqPowers[i] = 100000;
	    	}
	    }
	}
	/**
	 * Decodes audioBuffer into samples, refreshes the averages and queues a snapshot. Once five
	 * snapshots are queued, the oldest is popped, so the powers handed to
	 * setFrequencySuppressorPower trail the current buffer by four calls. A null entry is queued
	 * when no averages exist so that this lag stays the same.
	 */
	private void updateReactiveFrequencySuppressor() {
		ByteBuffer buf = ByteBuffer.wrap(audioBuffer).order(ByteOrder.LITTLE_ENDIAN);
		buf.asShortBuffer().get(samples);
		recomputeFreqExplicit(samples);
		if (freqPowers != null) {
			freqPowersHistory.add(freqPowers.clone());
		} else {
			freqPowersHistory.add(null);
		}
		if (freqPowersHistory.size() >= 5) {
			setFrequencySuppressorPower(freqPowersHistory.pop());
		}
	}

	/**
	 * The thread is started last, so every field above is set before run reads it.
	 */
	public AudioReceiver(final Owner owner, Handler handler) {
    	mOwner = new WeakReference<>(owner);
        this.handler = handler;
        // A channel config of 0 means "not yet configured"; renewServerResponse accepts the
        // server's values only while it is 0.
        mSampleRateInHz = 0;    // null constant - configured later
        mChannelConfig  = 0;
        mAudioFormat    = PREFERRED_RECORDER_AUDIO_ENCODING;
        isShuttingDown = false;
        isStoppingNow = false;
        gotServerResponse = false;
        strayPacketsProtection = PACKETS_PROTECTION_MAX;
        noConnectionProtection = PACKETS_PROTECTION_MAX;
        timestampBuffer = ByteBuffer.allocate(8);
        timestampBuffer.order(ByteOrder.LITTLE_ENDIAN);
        
        suppressionFactor = 1f;
        
        headsetReceiver = null;

        freqPowers = null;
        freqPowersHistory = new LinkedList<>();

        recordingThread = new Thread(this, "AudioRecorder Thread");
        recordingThread.start();
    }

    public boolean isActive()
    {
		return !isShuttingDown && !isStoppingNow;
    }

    /**
     * Milliseconds times 1000 gives microseconds. The array is cloned so each message owns its
     * bytes, and clear resets the position so the next putLong writes at index 0 again.
     */
    private byte[] generateTimeStamp() {
        long timestamp = System.currentTimeMillis() * 1000;
        byte[] tmpBytes;
        synchronized (timestampBufferLock) {
            timestampBuffer.putLong(timestamp);
            tmpBytes = timestampBuffer.array().clone();
            timestampBuffer.clear();
        }
        return tmpBytes;
    }

    /**
     * Wakes a run thread waiting for configuration, logs the message and asks the owner to reset.
     * The waiter rechecks its condition, so it leaves the wait only after shutdown sets
     * isShuttingDown and notifies a second time.
     */
    public void failWithMessage(@NonNull String message) {
        synchronized (beginRecordingLock) {
            beginRecordingLock.notifyAll();
        }
        writeMessageToLog(message);
        Owner owner = mOwner.get();
        if (owner != null) {
            owner.resetAudioCapture(message);
        }
        shutdown();
    }

    @Override
	public void run() {
		// The open request goes out before the wait, so the server's reply can arrive through
		// renewServerResponse while this thread blocks.
		renewMicrophoneSubscription();
		// wait for configuration parameters
		// (will be set inside renewServerResponse())
		synchronized (beginRecordingLock) {
            // The loop rechecks both flags after each wakeup; an interrupt ends the wait
            // immediately.
            while (!gotServerResponse && !isShuttingDown) {
                try {
                    beginRecordingLock.wait();
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        // When no recorder exists yet, shutdown does no cleanup, so the close message is sent
        // here.
        if (isShuttingDown) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(MSG_CLOSEVOICECOMM, generateTimeStamp()));
            }
            return;
        }
		// startRecording has already called failWithMessage whenever it returns false.
		if (!startRecording()) {
		    return;
        }
        synchronized (headsetReceiverLock) {
            // The receiver keeps its own plug state, starting as disconnected, and acts only on a
            // change, so repeated broadcasts of the same state do not mute or unmute again.
            headsetReceiver = new BroadcastReceiver() {
                private boolean headsetConnected = false;

                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.hasExtra("state")) {
                        if (headsetConnected && intent.getIntExtra("state", 0) == 0) {
                            Timber.d( "Headset disconnected - muting incoming audio");
                            headsetConnected = false;
                            disableIncomingAudio();
                        } else if (!headsetConnected && intent.getIntExtra("state", 0) == 1) {
                            Timber.d("Headset connected - enabling incoming audio");
                            headsetConnected = true;
                            enableIncomingAudio();
                        }
                    }
                }
            };
            // Registration happens under headsetReceiverLock, so shutdown sees either null or a
            // registered receiver.
            MainActivity.context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        }

		// For the case it's already connected:
        AudioManager am = (AudioManager) MainActivity.context.getSystemService(Context.AUDIO_SERVICE);
        // Noise suppression is set up only here, so with a headset connected the counter stays 0.
        // Example: an 8000-byte buffer holds 4000 samples, giving ceil(24000/4000) = 6 packets.
        if (!am.isWiredHeadsetOn()) {
            Timber.d( "Headset is NOT on - muting incoming audio");
            initialNoisePacketsProtection = (int)Math.ceil((double) INITIAL_NOISE_SAMPLES_PROTECTION / samples.length);
            disableIncomingAudio();
		}

		// END OF CONFIGURATION
		
    	while (!isShuttingDown) {
    		if (!recordToBuffer()) {
    		    break;
            }

    		int loudness = computeLoudness();
    		updateVisualizer(loudness);
    		sendRecordToServer(loudness);

			if (isStoppingNow) {
				break;
    		}
    		Owner owner = mOwner.get();
    		if (owner == null) {
    			break;
    		}
    	}
		// updateVisualizer clamps only from above, so -1 reaches the owner unchanged.
		updateVisualizer(-1);
    	shutdown();
    }

    /**
     * Session-related errors lead to a counted resubscription, "communication error" is only
     * logged, and any other text fails with a readable message. sendRecordToServer never passes an
     * empty string, so the last branch is reached only by external callers.
     */
    public void parseErrorAndReact(String errorDescription) {
    	if (errorDescription.equals("no_microphone") ||
			errorDescription.equals("no session") ||
			errorDescription.equals("sid is empty")) {
				requestRenewMicrophoneSubscription();
    	} else if (errorDescription.equals("communication error")) {
   			// no reactions required
   			Timber.d("Voice communication error from server to camera");
   		} else if (!errorDescription.isEmpty()) {
   			failWithMessage(Server.convertErrorToHumanReadable(null, errorDescription, errorDescription));
   		} else {
   			failWithMessage("");
   		}
    }   
    
    /**
     * From 3 the counter goes 2, 1, 0, so the third stray packet triggers a renewal; Java's -3 % 3
     * == 0 makes the sixth one renew again. renewServerResponse resets the count.
     */
    private void requestRenewMicrophoneSubscription() {
		strayPacketsProtection--;
		// renew only on every PACKETS_PROTECTION_MAX-th stray packet
		if (strayPacketsProtection % PACKETS_PROTECTION_MAX == 0) {
			renewMicrophoneSubscription();
		}
    }
    
    private void renewMicrophoneSubscription() {
		// Clearing the flag makes sendRecordToServer stop sending and count stray packets until
		// renewServerResponse arrives.
		gotServerResponse = false;
        // grab microphone and start sending stream to server
		if(handler != null) {
			handler.sendMessage(handler.obtainMessage(MSG_OPENVOICECOMM, generateTimeStamp()));
		}
    }
    
    /**
     * Only the first reply sets the format, because mChannelConfig is nonzero afterwards. Each
     * reply resets both counters and wakes the waiting run thread.
     */
    public void renewServerResponse(int sampleRateInHz, int channelConfig) {
    	// here we receive response from the server with cached parameters:
		// (only the first received values are kept)
		if (mChannelConfig == 0) {
			mSampleRateInHz = sampleRateInHz;
			mChannelConfig = channelConfig;
		}
    	synchronized (beginRecordingLock) {
    		noConnectionProtection = PACKETS_PROTECTION_MAX;
    		strayPacketsProtection = PACKETS_PROTECTION_MAX;
    		gotServerResponse = true;
    		beginRecordingLock.notifyAll();
    	}
    }
    
    public void gotServerResponseTimeout() {
    	// Pre-decrement from 3 gives 2, 1, 0, -1, so the fourth consecutive timeout fails.
    	// sendRecordToServer restores the counter whenever the streak is 0.
    	if (--noConnectionProtection < 0) {
			failWithMessage(MainActivity.context.getResources().getString(R.string.voice_bad_connection));
    	}
    }
    
    /**
     * Stopping the recorder ends a blocking read. recordToBuffer checks isStoppingNow after
     * reading, so the loop exits and run calls shutdown.
     */
    public void finish() {	// called externally, queries thread to stop recording
		try {
            if (mRecord != null) {
                mRecord.stop();
            }
        } catch (IllegalStateException e) {
		    e.printStackTrace();
        }
		isStoppingNow = true;
    }
    
    /**
     * The flag is set and waiters are woken under the lock in every case, but cleanup runs only
     * while a recorder exists. After the first full cleanup mRecord is null, so a second call, as
     * run makes after failWithMessage, does only the flag step. The finally block unwinds native
     * sending, the close message, the headset receiver and incoming volume even if the audio mode
     * change throws.
     */
    public void shutdown() {
    	// called externally and once from itself
    	synchronized (beginRecordingLock) {
    		isShuttingDown = true;
    		beginRecordingLock.notifyAll();
    	}
    	if (mRecord != null) {
			isShuttingDown = true;
			try {
                AudioManager audioManager = (AudioManager) MainActivity.context.getSystemService(Context.AUDIO_SERVICE);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                try {
                    if (mRecord != null) {
                        mRecord.stop();
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            } finally {
			    setFrequencySuppressorPower(null);
                stopSendingVoice();
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(MSG_CLOSEVOICECOMM, generateTimeStamp()));
                }
                synchronized (headsetReceiverLock) {
                    try {
                        if (headsetReceiver != null) {
                            // Unregistering a receiver that is not registered throws
                            // IllegalArgumentException, which is only logged here.
                            MainActivity.context.unregisterReceiver(headsetReceiver);
                            headsetReceiver = null;
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }

                enableIncomingAudio();

                if (mRecord != null) {
                    mRecord.release();
                    mRecord = null;
                }
    		}
    	}
    }
    
    /**
     * The minimum buffer size is rounded up to at least 4000 bytes. Examples: 640 becomes 4000,
     * 1500 becomes 6000, 3000 becomes 8000, and 8000 or more is kept. At 8 kHz 16-bit mono, 8000
     * bytes is 4000 samples, or half a second.
     */
    private boolean startRecording() {
		isStoppingNow = false;
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		int bufferSize = AudioRecord.getMinBufferSize(mSampleRateInHz, mChannelConfig, mAudioFormat);
		if (bufferSize == AudioRecord.ERROR) {
			failWithMessage( MainActivity.context.getResources().getString(R.string.voice_internal_error_buffer));
			return false;
		}
		if (bufferSize == AudioRecord.ERROR_BAD_VALUE) {
			failWithMessage( MainActivity.context.getResources().getString(R.string.voice_internal_error_buffer));
			return false;
		}
		// TODO: change buffersize prediction logic
		if (bufferSize < 1000) {
			bufferSize = 4000;
		} else if (bufferSize < 2000) {
			bufferSize = 6000;
		} else if (bufferSize < 8000) {
			bufferSize = 8000;
		}
		// 8 more bytes for the timestamp at the beginning of array
		sendingBuffer = ByteBuffer.allocate(bufferSize + 8);
		sendingBuffer.order(ByteOrder.LITTLE_ENDIAN);
		audioBuffer = new byte[bufferSize];
		samples = new short[bufferSize/2];

		// create an audiorecorder instance to start recording and sending audio
		if (mRecord != null) {
            mRecord.release();
        }
		// The recorder's internal buffer is four times the read size, leaving room while a packet
		// is being processed and sent.
		mRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
			mSampleRateInHz, mChannelConfig, mAudioFormat, bufferSize*4);
		if (mRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			failWithMessage( MainActivity.context.getResources().getString(R.string.voice_internal_error_cannot_start_record));
			return false;
		}
		try {
			mRecord.startRecording();
		} catch (IllegalStateException e) {
			e.printStackTrace();
            failWithMessage( MainActivity.context.getResources().getString(R.string.voice_internal_error_cannot_start_record));
			return false;
		}
        // Communication mode is set only after recording starts; shutdown puts back MODE_NORMAL.
        AudioManager audioManager = (AudioManager)MainActivity.context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    	return true;
    }

	private void writeMessageToLog(String msg) {
		Timber.d( msg);
		Owner owner = mOwner.get();
		if (owner != null) {
			owner.writeMessage(msg);
		}
	}

    /**
     * Returns false to end the loop. The flags are checked after the blocking read, so a stop
     * during the read ends quietly instead of reporting an error. A short read is only logged, and
     * the whole buffer is still processed.
     */
    private boolean recordToBuffer() {
    	AudioRecord record = mRecord;
    	if (record == null) {
    		return false;
    	}
    	int bufferReadResult = record.read(audioBuffer, 0, audioBuffer.length);
		if (isShuttingDown || isStoppingNow) {
			return false;
		}
		if (bufferReadResult == AudioRecord.ERROR_INVALID_OPERATION) {
			failWithMessage(MainActivity.context.getResources().getString(R.string.voice_internal_error_record));
            return false;
    	} else if (bufferReadResult == AudioRecord.ERROR_BAD_VALUE) {
			failWithMessage( MainActivity.context.getResources().getString(R.string.voice_internal_error_record));
            return false;
    	} else if (bufferReadResult != audioBuffer.length) {
    		Timber.d( "Illegal number of read samples");
    	}
    	return true;
    }

	/**
	 * Sums the squared normalised samples and scales by 12 * 2/300 = 0.08. Example: 4000 samples
	 * at 0.1 of full scale give 0.01*4000 = 40, then 3.2, so level 3.
	 */
	private int computeLoudness() {
		ByteBuffer buf = ByteBuffer.wrap(audioBuffer).order(ByteOrder.LITTLE_ENDIAN);
		double loudnessRaw = 0.0;
		buf.asShortBuffer().get(samples);
		for (short s : samples) {
			double sv = (double)s;
			loudnessRaw += (sv * sv) / 32767. / 32767.;
		}
		return (int)(loudnessRaw * NUMBER_OF_LOUDNESS_LEVELS * (2./300.));
	}
    
    /**
     * Scales each sample and clamps it to the signed 16-bit range, so loud input saturates instead
     * of wrapping, then writes the samples back into audioBuffer in place.
     */
    private void adjustLoudnessInBuffer(double loudness) {
    	// read buffer into samples
		ByteBuffer buf = ByteBuffer.wrap(audioBuffer).order(ByteOrder.LITTLE_ENDIAN);
		buf.asShortBuffer().get(samples);
		for (int i = 0; i < samples.length; i++) {
			double sv = (double)samples[i];
			sv *= loudness;
			if (sv > 32767.) {
				samples[i] = 32767;
			} else if (sv < -32768.) {
				samples[i] = -32768;
			} else {
				samples[i] = (short)sv;
			}
		}
		buf = ByteBuffer.wrap(audioBuffer).order(ByteOrder.LITTLE_ENDIAN);
		buf.asShortBuffer().put(samples);
    }
    
    private void supressIncomingAudioVolume(int loudness) {
    	final double ATTENDANCE = 0.9;
    	
    	// Example: loudness 10 gives max(2 - 0.2, 1) = 1.8. The factor jumps up at once, decays
    	// with weight 0.9 toward the current value, and snaps to 1 below 1.01.
    	float currentSupression = Math.max(loudness / 5.0f - 0.2f, 1.0f);
    	if (currentSupression > suppressionFactor) {
    		// instant increase
    		suppressionFactor = currentSupression;
    	} else {
    		// slow increase
    		suppressionFactor = (float)((suppressionFactor * ATTENDANCE) +
                    ((1-ATTENDANCE) * currentSupression));
        	if (suppressionFactor < 1.01) {
        		suppressionFactor = 1f;
        	}
    	}
    	// Output is 1/(2f²-1): f=1 gives 1, f=1.8 gives about 0.18, and f=4 gives about 0.03,
    	// which drops below 0.05 and mutes.
    	float factor = 1 /          // if fs==1: signal=<-1; 1>
    			(2 * suppressionFactor * suppressionFactor - 1); // if fs==2: signal=<-0.5; 0.5>
    	if (factor < 0.05) {
    		factor = 0;
    	}
    	setIncomingAudioVolume(factor);
    }
    
    private void disableIncomingAudio() {
    	setIncomingAudioVolume(0f);
    }

    private void enableIncomingAudio() {
    	setIncomingAudioVolume(1f);
    }

    private void setIncomingAudioVolume(float factor) {
    	Owner owner = mOwner.get();
    	if (owner != null) {
    		owner.setAudioCaptureIncomingVolume(factor);
    	}
    }
    
    /**
     * Caps the level at 11, the highest of the 12 levels.
     */
    private void updateVisualizer(int loudness) {
    	int loudnessPostproc = loudness;
    	if (loudnessPostproc > NUMBER_OF_LOUDNESS_LEVELS - 1) {
    		loudnessPostproc = NUMBER_OF_LOUDNESS_LEVELS - 1;
    	}
    	Owner owner = mOwner.get();
    	if (owner != null) {
    		owner.setAudioCaptureLoudness(loudnessPostproc);
    	}
    }
    
    private void sendRecordToServer(int loudness) {
    	if (isShuttingDown) {
    		return;
    	}
    	// With 6 packets, the first two calls drop their packet (counter 5 and 4 after decrement).
    	// The next four scale by 0.25, 0.5, 0.75 and 1.0, each divided by loudness/3+1; loudness 6
    	// gives 0.25/3 for the first. Dropped packets return before the timeout and error checks.
    	if (initialNoisePacketsProtection > 0) {
    		initialNoisePacketsProtection--;
    		if (initialNoisePacketsProtection >= 4) {
    			return;
    		}
    		final double supression = 1 - initialNoisePacketsProtection / 4.0;
    		final int loudnessFactor = loudness / 3 + 1;
    		adjustLoudnessInBuffer(supression / loudnessFactor);
    	}
        long timestamp = System.currentTimeMillis() * 1000;
        sendingBuffer.putLong(timestamp);
    	sendingBuffer.put(audioBuffer);
    	// The native path receives the backing array without a copy, and the buffer is cleared
    	// right after. The handler path clones it because the buffer is reused for the next
    	// packet.
    	if (gotServerResponse) {
    		if(mSampleRateInHz == PREFERRED_RECORDER_SAMPLERATE && mChannelConfig == PREFERRED_RECORDER_CHANNELS) {
                retrieveUrlAndSendVoice(sendingBuffer.array());
            } else if(handler != null) {
    		    handler.sendMessage(handler.obtainMessage(MSG_DATA, sendingBuffer.array().clone()));
            }
    	} else {
    		requestRenewMicrophoneSubscription();
    	}
        sendingBuffer.clear();
    	// Any timeout streak reported by the native layer counts toward gotServerResponseTimeout,
    	// and a streak of 0 restores the counter.
    	if (getTimeoutResponsesStreak() > 0) {
    		gotServerResponseTimeout();
    	} else {
    		noConnectionProtection = PACKETS_PROTECTION_MAX;
    	}
    	String errorDescription = reownErrorString();
    	if (!errorDescription.isEmpty()) {
			parseErrorAndReact(errorDescription);
    	}
    }

    private void retrieveUrlAndSendVoice(byte[] data) {
        Owner owner = mOwner.get();
        if (owner != null) {
            sendVoice(owner.getAudioCaptureSendRequest(), data);
        }
    }
    public native void sendVoice(String sendRequest, byte[] array);
    public native void stopSendingVoice();
	public native String reownErrorString();
	public native int getTimeoutResponsesStreak();
	public static native double[] computeFrequencyPowers(short[] samples);
	public static native void discardFrequencyComputingState();
	private void setFrequencySuppressorPower(double[] arrPowers) {
	}
	
	/**
	 * The receiver holds its owner only weakly, so every callback first checks for null, and a
	 * collected owner ends the recording loop.
	 */
	public interface Owner {
        @NonNull
        String getAudioCaptureSendRequest();
		void resetAudioCapture(@NonNull String error);
		void writeMessage(@NonNull String message);
		void setAudioCaptureLoudness(int loudness);
		void setAudioCaptureIncomingVolume(float volume);
	}
}
