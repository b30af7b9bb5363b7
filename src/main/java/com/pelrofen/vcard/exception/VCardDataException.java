/*
 * Checked exception for bad vCard data, base of the field and invalid-data exceptions.
 */
package com.pelrofen.vcard.exception;

public class VCardDataException extends VCardException {

    public VCardDataException() {
    }

    public VCardDataException(String message) {
        super(message);
    }
}
