/*
 * Checked exception for vCard parsing, base of VCardFormatException, message optional.
 */
package com.pelrofen.vcard.exception;

public class VCardParseException extends VCardException {
	public VCardParseException() {
    }

    public VCardParseException(String message) {
        super(message);
    }
}
