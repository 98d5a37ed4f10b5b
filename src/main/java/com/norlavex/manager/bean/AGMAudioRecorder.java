/*
 * Records microphone audio on a worker thread and streams it to the engine. start sets the shared
 * isRecording flag and launches a thread running record; stop clears the flag and waits up to one
 * second for that thread. record reads PCM in a loop, sends each non-empty read trimmed to its
 * length, and on exit stops and releases the AudioRecord and resets the flag.
 */
package com.norlavex.manager.bean;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.norlavex.manager.natives.AGMNativeManager;
import com.norlavex.manager.utils.AGMDebugUtil;

import java.util.Arrays;

/**
 * Records 16-bit mono PCM at 8 kHz from the microphone on its own thread and hands every buffer
 * read to the engine. Needs the RECORD_AUDIO permission.
 */
public class AGMAudioRecorder {
    private static final int SAMPLE_RATE = 8000;
    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Volatile because stop writes it on the caller's thread while the record loop reads it on its
     * own thread; record also clears it when it ends.
     */
    private volatile boolean isRecording = false;
    private Thread recordThread = null;

    /** A start while recording is ignored. */
    public synchronized void start() {
        if (isRecording) {
            AGMDebugUtil.logPrint("AGMAudioRecorder is already recording");
            return;
        }
        isRecording = true;
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        });
        recordThread.start();
    }

    /** Ends the recording; the thread sends what it has read and releases the microphone. */
    public synchronized void stop() {
        isRecording = false;
        if (recordThread != null) {
            try {
                // The wait is bounded at 1000 ms, so stop returns even if a read is still blocked.
                recordThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            recordThread = null;
        }
    }

    private void record() {
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING);
        if (bufferSize <= 0) {
            // Fallback when getMinBufferSize reports an error: 8000 / 10 * 2 = 1600 bytes, 100 ms
            // of 16-bit mono at 8 kHz.
            bufferSize = SAMPLE_RATE / 10 * 2;
        }
        AudioRecord audioRecord = null;
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize);
            audioRecord.startRecording();
            byte[] buffer = new byte[bufferSize];
            while (isRecording) {
                int count = audioRecord.read(buffer, 0, buffer.length);
                if (count > 0) {
                    // Copied to count bytes so the engine never gets the stale tail of an earlier,
                    // longer read.
                    AGMNativeManager.nativeSendRecordData(Arrays.copyOf(buffer, count));
                } else if (count < 0) {
                    AGMDebugUtil.logErrorPrint("AGMAudioRecorder read error " + count);
                    break;
                }
            }
            audioRecord.stop();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (audioRecord != null) {
                audioRecord.release();
            }
            // Reset here as well so a recording ended by an error or exception lets start run
            // again.
            isRecording = false;
        }
    }
}
