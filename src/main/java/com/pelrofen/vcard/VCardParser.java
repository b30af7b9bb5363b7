package com.pelrofen.vcard;

import com.pelrofen.vcard.exception.VCardException;
import com.pelrofen.vcard.exception.VCardFormatException;
import com.pelrofen.vcard.exception.VCardInvalidDataException;
import com.pelrofen.vcard.exception.VCardParseException;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

/**
 * Reads the text of one vCard (2.1 or 3.0) into a VCardEntry, one Property a line.
 */
public final class VCardParser {
  private VCardParser() {
  }

  /**
   * Throws VCardFormatException when the text does not open with BEGIN:VCARD, VCardParseException
   * for a line without ':' or a missing END:VCARD, and VCardInvalidDataException for a value that
   * cannot be decoded.
   */
  public static VCardEntry parse(final String text) throws VCardException {
    final List<String> lines = unfold(text == null ? "" : text.trim());
    if (!lines.get(0).equalsIgnoreCase("BEGIN:VCARD")) {
      throw new VCardFormatException();
    }
    final VCardEntry entry = new VCardEntry();
    final VCardEntry.Property property = new VCardEntry.Property();
    for (final String line : lines.subList(1, lines.size())) {
      if (line.equalsIgnoreCase("END:VCARD")) {
        entry.consolidateFields();
        return entry;
      }
      if (line.trim().length() > 0) {
        parseLine(line, property);
        entry.addProperty(property);
        property.clear();
      }
    }
    throw new VCardParseException("END:VCARD is missing");
  }

  /**
   * Joins folded lines (a line that starts with a space or tab continues the one before) and
   * quoted-printable soft line breaks (a QP line that ends with '=').
   */
  private static List<String> unfold(final String text) {
    final List<String> lines = new ArrayList<String>();
    for (final String raw : text.split("\r\n|\r|\n")) {
      final int last = lines.size() - 1;
      final String previous = last < 0 ? null : lines.get(last);
      if (previous != null && raw.length() > 0 && (raw.charAt(0) == ' ' || raw.charAt(0) == '\t')) {
        lines.set(last, previous + raw.substring(1));
      } else if (previous != null && previous.endsWith("=") && previous.indexOf(':') > 0
          && previous.substring(0, previous.indexOf(':')).toUpperCase(Locale.US)
              .contains("QUOTED-PRINTABLE")) {
        lines.set(last, previous.substring(0, previous.length() - 1) + raw);
      } else {
        lines.add(raw);
      }
    }
    return lines;
  }

  private static void parseLine(final String line, final VCardEntry.Property property)
      throws VCardException {
    final int colon = line.indexOf(':');
    if (colon < 0) {
      throw new VCardParseException("No ':' in line: " + line);
    }
    final String[] head = line.substring(0, colon).split(";");
    // A group prefix, as in "item1.TEL", is dropped.
    property.setPropertyName(head[0].substring(head[0].indexOf('.') + 1).trim());
    String encoding = "";
    String charset = "UTF-8";
    for (int i = 1; i < head.length; i++) {
      final String param = head[i].trim();
      final int equals = param.indexOf('=');
      if (equals < 0) {
        // vCard 2.1 writes bare parameters: an encoding, else a type.
        final String upper = param.toUpperCase(Locale.US);
        if (upper.equals("QUOTED-PRINTABLE") || upper.equals("BASE64")) {
          encoding = upper;
        } else {
          property.addParameter("TYPE", param);
        }
        continue;
      }
      final String name = param.substring(0, equals).toUpperCase(Locale.US);
      final String value = param.substring(equals + 1).replaceAll("^\"|\"$", "");
      if (name.equals("TYPE")) {
        for (final String type : value.split(",")) {
          property.addParameter("TYPE", type);
        }
        continue;
      }
      if (name.equals("ENCODING")) {
        encoding = value.toUpperCase(Locale.US);
      } else if (name.equals("CHARSET")) {
        charset = value;
      }
      property.addParameter(name, value);
    }

    final String value = line.substring(colon + 1);
    if (encoding.equals("BASE64") || encoding.equals("B")) {
      try {
        property.setPropertyBytes(Base64.getDecoder().decode(value.replaceAll("\\s", "")));
      } catch (IllegalArgumentException e) {
        throw new VCardInvalidDataException("Bad BASE64 value: " + e.getMessage());
      }
      property.addToPropertyValueList(value);
      return;
    }
    final String text = encoding.equals("QUOTED-PRINTABLE")
        ? decodeQuotedPrintable(value, charset) : value;
    for (final String element : VCardUtils.constructListFromValue(text,
        VCardConfig.VCARD_TYPE_DEFAULT)) {
      property.addToPropertyValueList(element);
    }
  }

  private static String decodeQuotedPrintable(final String value, final String charset)
      throws VCardInvalidDataException {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    for (int i = 0; i < value.length(); i++) {
      final char ch = value.charAt(i);
      if (ch != '=') {
        bytes.write(ch);
      } else if (i + 1 < value.length()) {
        final int high = i + 2 < value.length() ? Character.digit(value.charAt(i + 1), 16) : -1;
        final int low = high < 0 ? -1 : Character.digit(value.charAt(i + 2), 16);
        if (low < 0) {
          throw new VCardInvalidDataException("Bad QUOTED-PRINTABLE value: " + value);
        }
        bytes.write(high * 16 + low);
        i += 2;
      }
    }
    try {
      return new String(bytes.toByteArray(), charset);
    } catch (UnsupportedEncodingException e) {
      throw new VCardInvalidDataException("Unknown CHARSET: " + charset);
    }
  }
}
