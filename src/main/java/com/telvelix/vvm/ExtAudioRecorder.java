/*
 * Records the microphone at 8000 Hz, 16-bit mono, on a background thread that appends raw samples
 * after a 44-byte WAV header. prepare writes a header with zero sizes, the thread adds samples and
 * counts their bytes, and stop waits for the thread before rewriting the header with the real
 * sizes. If prepare cannot open the file, start and stop do nothing and release only frees the
 * microphone.
 */
package com.telvelix.vvm;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.telvelix.vvm.utils.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone as uncompressed 16-bit mono PCM into a WAV file: setOutputFile, prepare,
 * start, stop, release.
 */
public class ExtAudioRecorder {

    private static final int SAMPLE_RATE = 8000;
    private static final int CHANNELS = 1;
    private static final int BITS_PER_SAMPLE = 16;
    /**
     * 12 bytes for RIFF and WAVE, 24 for the fmt chunk and 8 for the data chunk header.
     */
    private static final int HEADER_SIZE = 44;

    private String myOutputFile;
    private AudioRecord myAudioRecord;
    private RandomAccessFile myWriter;
    private Thread myRecordingThread;
    private volatile boolean myRecording = false;
    /**
     * Written only by the recording thread; stop reads it after join, which makes the final count
     * visible.
     */
    private int myPayloadSize;

    private ExtAudioRecorder() {
    }

    /**
     * Only uncompressed recording is provided.
     */
    public static ExtAudioRecorder getInstance(boolean compressed) {
        if (compressed) {
            throw new IllegalArgumentException("compressed recording is not supported");
        }
        return new ExtAudioRecorder();
    }

    public void setOutputFile(String path) {
        myOutputFile = path;
    }

    /**
     * Opens the microphone and the file, writing a header whose sizes stop fills in.
     */
    public void prepare() {
        // At least 1600 bytes, 0.1 s of 2-byte samples at 8000 Hz; the platform minimum wins when
        // larger.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE * 2 / 10);
        myAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        try {
            myWriter = new RandomAccessFile(myOutputFile, "rw");
            // Truncates earlier content so a shorter recording leaves no old bytes behind it.
            myWriter.setLength(0);
            myWriter.write(header(0));
            myPayloadSize = 0;
        } catch (IOException e) {
            Log.e("ExtAudioRecorder", "Could not open " + myOutputFile, e);
            // A null writer makes start skip recording.
            myWriter = null;
        }
    }

    public void start() {
        if (myWriter == null) {
            return;
        }
        // Each read asks for 0.1 s of audio: 1600 bytes.
        final byte[] buffer = new byte[SAMPLE_RATE * 2 / 10];
        myAudioRecord.startRecording();
        myRecording = true;
        myRecordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (myRecording) {
                    int read = myAudioRecord.read(buffer, 0, buffer.length);
                    // Negative results are error codes; they are skipped and reading goes on.
                    if (read > 0) {
                        try {
                            myWriter.write(buffer, 0, read);
                            myPayloadSize += read;
                        } catch (IOException e) {
                            Log.e("ExtAudioRecorder", "Could not write " + myOutputFile, e);
                            // A write failure ends the loop; stop must still be called to finish
                            // the header.
                            myRecording = false;
                        }
                    }
                }
            }
        });
        myRecordingThread.start();
    }

    /**
     * Stops recording and completes the WAV header with the recorded size.
     */
    public void stop() {
        if (myRecordingThread == null) {
            return;
        }
        myRecording = false;
        try {
            // Waiting here keeps the last writes from racing the header rewrite.
            myRecordingThread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
        myRecordingThread = null;
        myAudioRecord.stop();
        try {
            myWriter.seek(0);
            // 2 s of audio is 32000 bytes, giving a RIFF size of 32036 and a data size of 32000.
            myWriter.write(header(myPayloadSize));
            myWriter.close();
        } catch (IOException e) {
            Log.e("ExtAudioRecorder", "Could not finish " + myOutputFile, e);
        }
        myWriter = null;
    }

    public void release() {
        // stop completes the header first; the close below only matters when stop returned early,
        // e.g. prepare without start leaves a header with zero sizes.
        stop();
        if (myAudioRecord != null) {
            myAudioRecord.release();
            myAudioRecord = null;
        }
        if (myWriter != null) {
            try {
                myWriter.close();
            } catch (IOException e) {
                Log.e("ExtAudioRecorder", "Could not close " + myOutputFile, e);
            }
            myWriter = null;
        }
    }

    private static byte[] header(int payloadSize) {
        // 8000 * 1 * 16 / 8 = 16000 bytes per second.
        int byteRate = SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8;
        byte[] h = new byte[HEADER_SIZE];
        putAscii(h, 0, "RIFF");
        // Counts everything after these first 8 bytes: the remaining 36 header bytes plus the
        // samples.
        putInt(h, 4, 36 + payloadSize, 4);
        putAscii(h, 8, "WAVE");
        putAscii(h, 12, "fmt ");
        // 16 is the fmt chunk length for PCM.
        putInt(h, 16, 16, 4);
        putInt(h, 20, 1, 2);                // PCM
        putInt(h, 22, CHANNELS, 2);
        putInt(h, 24, SAMPLE_RATE, 4);
        putInt(h, 28, byteRate, 4);
        // Block align: 2 bytes per mono 16-bit frame.
        putInt(h, 32, CHANNELS * BITS_PER_SAMPLE / 8, 2);
        putInt(h, 34, BITS_PER_SAMPLE, 2);
        putAscii(h, 36, "data");
        putInt(h, 40, payloadSize, 4);
        return h;
    }

    private static void putAscii(byte[] h, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            // The cast keeps each char's low 8 bits, enough for the ASCII chunk tags passed in.
            h[at + i] = (byte) s.charAt(i);
        }
    }

    private static void putInt(byte[] h, int at, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            // Little-endian as WAV requires: 16000 (0x3E80) is written as 0x80, 0x3E, 0x00, 0x00.
            h[at + i] = (byte) (value >> (8 * i));
        }
    }
}
