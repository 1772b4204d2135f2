package com.norvivex.converter.common;

/**
 * Thrown when media data cannot be encoded into the output file.
 */
public class EncodingException extends Exception {

    public EncodingException(String message) {
        super(message);
    }
}
