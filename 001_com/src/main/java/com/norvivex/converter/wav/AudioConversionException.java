package com.norvivex.converter.wav;

/**
 * Reports a failed WAV conversion with its cause.
 */
public class AudioConversionException extends Exception {

    public AudioConversionException(Throwable cause) {
        super(cause);
    }
}
