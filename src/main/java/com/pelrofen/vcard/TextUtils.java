package com.pelrofen.vcard;

/**
 * Text helpers of the vCard package.
 */
public final class TextUtils {
  private TextUtils() {
  }

  public static boolean isEmpty(final CharSequence text) {
    return text == null || text.length() == 0;
  }

  public static boolean equals(final CharSequence a, final CharSequence b) {
    return a == null ? b == null : b != null && a.toString().equals(b.toString());
  }

  /**
   * True when the text holds no Chinese, Japanese or Korean characters, so that a name made of it
   * is written given name first with spaces. null and "" count as western.
   */
  public static boolean isWestChars(final String text) {
    if (text == null) {
      return true;
    }
    for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
      switch (Character.UnicodeScript.of(text.codePointAt(i))) {
        case HAN:
        case HIRAGANA:
        case KATAKANA:
        case HANGUL:
        case BOPOMOFO:
          return false;
        default:
          break;
      }
    }
    return true;
  }
}
