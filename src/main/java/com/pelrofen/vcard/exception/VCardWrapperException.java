package com.pelrofen.vcard.exception;

/**
 * Unlike the other vCard exceptions here, this extends Exception directly, so catching
 * VCardException does not catch it.
 */
public final class VCardWrapperException extends Exception {
	
	/**
     * Constructs a VCardWrapperException without a user-consumable message
     */
    public VCardWrapperException() {
    }

    /**
     * Constructs a VCardWrapperException with a user-consumable message
     */
    public VCardWrapperException(String message) {
        super(message);
    }
    
    /**
     * Constructs a VCardWrapperException with a user-consumable message
     * Also contain a inner  throwable object.
     */
    public VCardWrapperException(String message, Throwable error) {
        super(message, error);
    }

}
