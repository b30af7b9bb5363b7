package com.pelrofen.vcard;

/**
 * vCard types are bit sets: the version in the lowest bit, the name order in bits 2 and 3, and
 * the flags below.
 */
public final class VCardConfig {
  private static final int FLAG_V30 = 0x1;
  private static final int NAME_ORDER_MASK = 0xC;
  private static final int NAME_ORDER_JAPANESE = 0x8;
  private static final int FLAG_REFRAIN_PHONE_NUMBER_FORMATTING = 0x02000000;
  private static final int FLAG_DOCOMO = 0x20000000;
  private static final int FLAG_USE_DEFACT_PROPERTY = 0x40000000;
  private static final int FLAG_USE_ANDROID_PROPERTY = 0x80000000;

  /** vCard 2.1, default name order, with the de facto and Android properties. */
  public static final int VCARD_TYPE_DEFAULT = FLAG_USE_ANDROID_PROPERTY | FLAG_USE_DEFACT_PROPERTY;

  /** X-IS-TIME-CREATE holds seconds (false) or whole milliseconds (true). */
  public static final boolean SUPPORT_TIME_MS = false;

  private VCardConfig() {
  }

  public static boolean isVersion30(final int vcardType) {
    return (vcardType & FLAG_V30) != 0;
  }

  public static boolean isJapaneseDevice(final int vcardType) {
    return (vcardType & NAME_ORDER_MASK) == NAME_ORDER_JAPANESE;
  }

  public static boolean isDoCoMo(final int vcardType) {
    return (vcardType & FLAG_DOCOMO) != 0;
  }

  public static boolean skipPhoneNumberFormatting(final int vcardType) {
    return (vcardType & FLAG_REFRAIN_PHONE_NUMBER_FORMATTING) != 0;
  }
}
