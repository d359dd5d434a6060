package com.telvelix.vvm.FpVoicemailSystem.Effects;

/**
 * The file is not a PCM WAV file that WavFile can read.
 */
public class WavFileException extends Exception {
    /**
     * The message names what was found, such as the format, channel count or bit depth.
     */
    public WavFileException(String message) {
        super(message);
    }
}
