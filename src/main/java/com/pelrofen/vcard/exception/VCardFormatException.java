/*
 * Final parse exception that has only a default constructor, so it carries no message.
 */
package com.pelrofen.vcard.exception;

public final class VCardFormatException extends VCardParseException {

}
