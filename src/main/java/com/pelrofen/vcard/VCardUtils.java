package com.pelrofen.vcard;

import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * vCard value and type helpers. Phone types are those of Android's
 * ContactsContract.CommonDataKinds.Phone; IM protocols those of VCardEntry's X-* IM properties.
 */
public final class VCardUtils {
  /** Phone TYPE tokens, the more specific first: the first one present decides. */
  private static final Map<String, Integer> PHONE_TYPES = new LinkedHashMap<String, Integer>();
  static {
    PHONE_TYPES.put("CELL", 2);
    PHONE_TYPES.put("PAGER", 6);
    PHONE_TYPES.put("CAR", 9);
    PHONE_TYPES.put("ISDN", 11);
    PHONE_TYPES.put("MAIN", 12);
    PHONE_TYPES.put("COMPANY-MAIN", 10);
    PHONE_TYPES.put("CALLBACK", 8);
    PHONE_TYPES.put("RADIO", 14);
    PHONE_TYPES.put("TLX", 15);
    PHONE_TYPES.put("TTY-TDD", 16);
    PHONE_TYPES.put("ASSISTANT", 19);
    PHONE_TYPES.put("MMS", 20);
    PHONE_TYPES.put("HOME", 1);
    PHONE_TYPES.put("WORK", 3);
    PHONE_TYPES.put("OTHER", 7);
  }

  private static final Map<String, Integer> IM_PROTOCOLS = new LinkedHashMap<String, Integer>();
  static {
    IM_PROTOCOLS.put("AIM", 1);
    IM_PROTOCOLS.put("MSN", 2);
    IM_PROTOCOLS.put("YAHOO", 3);
    IM_PROTOCOLS.put("SKYPE", 4);
    IM_PROTOCOLS.put("QQ", 5);
    IM_PROTOCOLS.put("GOOGLE-TALK", 6);
    IM_PROTOCOLS.put("ICQ", 7);
    IM_PROTOCOLS.put("JABBER", 8);
  }

  private VCardUtils() {
  }

  /**
   * Splits a value on the ';' that are not escaped and unescapes each element: "\;", "\,", "\\"
   * and "\n" (or "\N", a line break).
   */
  public static List<String> constructListFromValue(final String value, final int vcardType) {
    final List<String> list = new ArrayList<String>();
    final StringBuilder builder = new StringBuilder();
    final int length = value.length();
    for (int i = 0; i < length; i++) {
      char ch = value.charAt(i);
      if (ch == '\\' && i + 1 < length) {
        final char next = value.charAt(i + 1);
        if (next == ';' || next == ',' || next == '\\' || next == 'n' || next == 'N') {
          builder.append(next == 'n' || next == 'N' ? '\n' : next);
          i++;
          continue;
        }
      } else if (ch == ';') {
        list.add(builder.toString());
        builder.setLength(0);
        continue;
      }
      builder.append(ch);
    }
    list.add(builder.toString());
    return list;
  }

  /**
   * The phone type that the TYPE tokens give, as an Integer; the first token that names no type
   * as the label when none does; HOME when there are no tokens.
   */
  public static Object getPhoneTypeFromStrings(final Collection<String> types, final String number) {
    final Set<String> known = new HashSet<String>();
    String label = null;
    if (types != null) {
      for (final String type : types) {
        final String upper = type.toUpperCase(Locale.US);
        if (PHONE_TYPES.containsKey(upper) || upper.equals("FAX")) {
          known.add(upper);
        } else if (label == null && !upper.equals("PREF") && !upper.equals("VOICE")) {
          label = upper.startsWith("X-") ? type.substring(2) : type;
        }
      }
    }
    if (known.contains("FAX")) {
      // FAX_HOME, OTHER_FAX, else FAX_WORK
      return known.contains("HOME") ? 5 : known.contains("OTHER") ? 13 : 4;
    }
    if (known.contains("WORK") && known.contains("CELL")) {
      return 17; // WORK_MOBILE
    }
    if (known.contains("WORK") && known.contains("PAGER")) {
      return 18; // WORK_PAGER
    }
    for (final Map.Entry<String, Integer> entry : PHONE_TYPES.entrySet()) {
      if (known.contains(entry.getKey())) {
        return entry.getValue();
      }
    }
    return label != null ? label : (Object) 1;
  }

  /**
   * The IM protocol that the first known TYPE token names, or 0 (custom) when none does.
   */
  public static int getImProtocolFromStrings(final Collection<String> types) {
    if (types != null) {
      for (final String type : types) {
        final Integer protocol = IM_PROTOCOLS.get(type.toUpperCase(Locale.US));
        if (protocol != null) {
          return protocol;
        }
      }
    }
    return 0;
  }

  /** Printable ASCII, CR and LF only. */
  public static boolean containsOnlyPrintableAscii(final String text) {
    return containsOnly(text, true);
  }

  /** Printable ASCII only. */
  public static boolean containsOnlyNonCrLfPrintableAscii(final String text) {
    return containsOnly(text, false);
  }

  private static boolean containsOnly(final String text, final boolean crLf) {
    if (text == null) {
      return true;
    }
    for (int i = 0; i < text.length(); i++) {
      final char ch = text.charAt(i);
      if ((ch < 0x20 || ch > 0x7E) && !(crLf && (ch == '\r' || ch == '\n'))) {
        return false;
      }
    }
    return true;
  }

  public static int getPhoneNumberFormat(final int vcardType) {
    return VCardConfig.isJapaneseDevice(vcardType) ? PhoneNumberUtils.FORMAT_JAPAN
        : PhoneNumberUtils.FORMAT_NANP;
  }

  public static String constructNameFromElements(final int vcardType, final String familyName,
      final String middleName, final String givenName) {
    return constructNameFromElements(vcardType, familyName, middleName, givenName, null, null);
  }

  /**
   * The non-empty elements joined with spaces: family name first for the Japanese name order,
   * else given name first.
   */
  public static String constructNameFromElements(final int vcardType, final String familyName,
      final String middleName, final String givenName, final String prefix, final String suffix) {
    final String[] elements = VCardConfig.isJapaneseDevice(vcardType)
        ? new String[] {prefix, familyName, middleName, givenName, suffix}
        : new String[] {prefix, givenName, middleName, familyName, suffix};
    final StringBuilder builder = new StringBuilder();
    for (final String element : elements) {
      if (!TextUtils.isEmpty(element)) {
        if (builder.length() > 0) {
          builder.append(' ');
        }
        builder.append(element);
      }
    }
    return builder.toString();
  }
}
