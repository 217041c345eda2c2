/*
 * Checked exception signalling Base64 input that cannot be decoded, with an optional message.
 */
package com.zenrodor.inapps;

/**
 * Exception thrown when encountering an invalid Base64 input character.
 */
public class Base64DecoderException extends Exception
{
    public Base64DecoderException() {
        super();
    }

    public Base64DecoderException(String s) {
        super(s);
    }
}
