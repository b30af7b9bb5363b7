/*
 * Final checked vCard exception for state errors, with or without a message.
 */
package com.pelrofen.vcard.exception;

public final class VCardStateException extends VCardException {

    public VCardStateException() {
    }

    public VCardStateException(String message) {
        super(message);
    }
}
