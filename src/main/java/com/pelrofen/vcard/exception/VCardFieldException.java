/*
 * Final checked vCard data exception, with or without a message.
 */
package com.pelrofen.vcard.exception;

public final class VCardFieldException extends VCardDataException {

    public VCardFieldException() {
    }

    public VCardFieldException(String message) {
        super(message);
    }

}
