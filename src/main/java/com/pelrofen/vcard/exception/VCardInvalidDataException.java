/*
 * Final checked vCard data exception for invalid data, with or without a message.
 */
package com.pelrofen.vcard.exception;

public final class VCardInvalidDataException extends VCardDataException {

    public VCardInvalidDataException() {
    }

    public VCardInvalidDataException(String message) {
        super(message);
    }


}
