/*
 * Parses a WAVE header and streams the samples of its data chunk as doubles. openWavFile walks the
 * chunks, keeping the channel count and sample width from the fmt chunk, and hands the stream,
 * positioned at the first sample, to a new instance. readFrames then reads interleaved frames and
 * counts them down, so reading stops at the end of the chunk.
 */
package com.telvelix.vvm.FpVoicemailSystem.Effects;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the samples of a PCM WAV file (8 to 32 bits, any number of channels) as doubles in [-1, 1].
 */
public class WavFile {

    private final InputStream myStream;
    private final int myNumChannels;
    private final int myBytesPerSample;
    private final long myNumFrames;
    /**
     * Frames still unread; readFrames never reads past the data chunk.
     */
    private long myFramesLeft;

    private WavFile(InputStream stream, int numChannels, int bytesPerSample, long numFrames) {
        myStream = stream;
        myNumChannels = numChannels;
        myBytesPerSample = bytesPerSample;
        myNumFrames = numFrames;
        myFramesLeft = numFrames;
    }

    /**
     * Reads the header up to the start of the samples.
     */
    public static WavFile openWavFile(File file) throws IOException, WavFileException {
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        WavFile wavFile = null;
        try {
            if (readInt(in, 4) != 0x46464952 /* "RIFF" */) {
                throw new WavFileException("not a RIFF file");
            }
            readInt(in, 4);
            if (readInt(in, 4) != 0x45564157 /* "WAVE" */) {
                throw new WavFileException("not a WAVE file");
            }
            int channels = 0;
            int bitsPerSample = 0;
            // Ends at the data chunk, leaving the stream on its first byte; running out of bytes
            // first raises the EOFException caught below.
            while (wavFile == null) {
                int chunkId = readInt(in, 4);
                // Masked so that a size with the top bit set stays positive.
                long chunkSize = readInt(in, 4) & 0xFFFFFFFFL;
                if (chunkId == 0x20746D66 /* "fmt " */) {
                    int format = readInt(in, 2);
                    channels = readInt(in, 2);
                    readInt(in, 4); // sample rate
                    readInt(in, 4); // byte rate
                    readInt(in, 2); // block align
                    bitsPerSample = readInt(in, 2);
                    // 1 is PCM and 0xFFFE its extensible form
                    if ((format != 1 && format != 0xFFFE) || channels < 1 || bitsPerSample < 8 || bitsPerSample > 32) {
                        throw new WavFileException("unsupported format " + format + ", " + channels + " channels, " + bitsPerSample + " bits");
                    }
                    // The fields above take 16 bytes; the rest, e.g. 24 bytes of a 40-byte
                    // extensible chunk, is skipped along with any pad byte.
                    skip(in, chunkSize - 16 + (chunkSize & 1));
                } else if (chunkId == 0x61746164 /* "data" */) {
                    // channels stays 0 until a valid fmt chunk is read, and that check needs at
                    // least 1.
                    if (channels == 0) {
                        throw new WavFileException("data chunk before fmt chunk");
                    }
                    // Rounds up, so 12 bits take 2 bytes; 32000 bytes of 16-bit stereo make 32000
                    // / (2 * 2) = 8000 frames.
                    int bytesPerSample = (bitsPerSample + 7) / 8;
                    wavFile = new WavFile(in, channels, bytesPerSample, chunkSize / (bytesPerSample * channels));
                } else {
                    // chunks are padded to an even length
                    skip(in, chunkSize + (chunkSize & 1));
                }
            }
            return wavFile;
        } catch (EOFException e) {
            throw new WavFileException("no data chunk");
        } finally {
            // On success the WavFile owns the stream, so only a failed open closes it.
            if (wavFile == null) {
                in.close();
            }
        }
    }

    public long getNumFrames() {
        return myNumFrames;
    }

    public int getNumChannels() {
        return myNumChannels;
    }

    /**
     * Reads up to numFrames frames into buffer, channels interleaved; returns the frames read, 0 at
     * the end.
     */
    public int readFrames(double[] buffer, int numFrames) throws IOException, WavFileException {
        // buffer must hold frames times channels values; asking for 1000 frames with 300 left
        // reads 300, and the next call returns 0.
        int frames = (int) Math.min(numFrames, myFramesLeft);
        int bits = myBytesPerSample * 8;
        int i = 0;
        try {
            for (int f = 0; f < frames; f++) {
                for (int c = 0; c < myNumChannels; c++) {
                    // Masking removes the sign that readInt gives 4-byte values.
                    long value = readInt(myStream, myBytesPerSample) & ((1L << bits) - 1);
                    if (myBytesPerSample == 1) {
                        // 8-bit samples are unsigned
                        value -= 128;
                    } else if (value >= 1L << (bits - 1)) {
                        // Two's complement: 16-bit bytes FF FF read as 65535, which is at least
                        // 32768, so the value becomes -1.
                        value -= 1L << bits;
                    }
                    // Divides by half the range: 16-bit -32768 gives -1.0, and 8-bit 255 gives 127
                    // / 128.
                    buffer[i++] = value / (double) (1L << (bits - 1));
                }
            }
        } catch (EOFException e) {
            throw new WavFileException("file ends before its data chunk does");
        }
        myFramesLeft -= frames;
        return frames;
    }

    public void close() throws IOException {
        myStream.close();
    }

    /**
     * Little-endian integer of 1 to 4 bytes.
     */
    private static int readInt(InputStream in, int bytes) throws IOException {
        // Little-endian, so bytes 10 00 give 16; a fourth byte lands in the sign bit.
        int value = 0;
        for (int b = 0; b < bytes; b++) {
            int read = in.read();
            if (read == -1) {
                throw new EOFException();
            }
            value |= read << (8 * b);
        }
        return value;
    }

    private static void skip(InputStream in, long bytes) throws IOException {
        while (bytes > 0) {
            long skipped = in.skip(bytes);
            // skip may move fewer bytes than asked; a call that moves none counts as the end of
            // the file.
            if (skipped <= 0) {
                throw new EOFException();
            }
            bytes -= skipped;
        }
    }
}
