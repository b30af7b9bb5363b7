package com.pelrofen.vcard.exception;

/**
 * <P>
 * VCard异常基类。
 * </P>
 */
public class VCardException extends Exception {
	/**
     * Constructs a VCardException without a user-consumable message
     */
    public VCardException() {
    }

    /**
     * Constructs a VCardException with a user-consumable message
     */
    public VCardException(String message) {
        // Throwable stores the message, so getMessage returns this text.
        super(message);
    }
}
