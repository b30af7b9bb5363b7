/*
 * Collects the properties of one parsed vCard into typed fields and item lists, then hands them
 * back through getters. A caller fills a Property with a name, parameters and values and passes it
 * to addProperty, and can clear and reuse that Property for the next line. addProperty routes each
 * property by exact property name to an add method or a plain field, and re-encodes any name it
 * does not match as raw vCard text in mUnknownData. The item classes extend BaseData, which holds
 * per-item X- parameters that applyExtraParams copies in and build writes back out. The display
 * name is derived lazily from names, phonetic names, email, phone, address or organization, and
 * consolidateFields recomputes it from everything added before that call.
 */
package com.pelrofen.vcard;

import android.telephony.PhoneNumberUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Holds one contact. The vcardType chosen at construction is passed to VCardConfig and VCardUtils
 * to decide version rules, phone number formatting, list splitting and name building.
 */
public class VCardEntry {
  /**
   * Global switch shared by every entry. When it is false, X-IS-TAKE-ADR does not match its own
   * branch in addProperty and falls to the final else, so it is kept as unknown raw data instead
   * of becoming TakeAddrData.
   */
  public static boolean NEED_PARSE_TAKE_ADDR = false;

  /**
   * Maps exact, case-sensitive property names to the protocol number that addProperty passes to
   * addIm; any name found here is handled as an instant-messaging handle.
   */
  private static final Map<String, Integer> imProtocolIds = new HashMap<String, Integer>();
  static {
    // The numbers are stored unchanged as ImData.protocol; nothing here interprets them.
    imProtocolIds.put("X-AIM", 1);
    imProtocolIds.put("X-MSN", 2);
    imProtocolIds.put("X-YAHOO", 3);
    imProtocolIds.put("X-ICQ", 7);
    imProtocolIds.put("X-JABBER", 8);
    imProtocolIds.put("X-SKYPE-USERNAME", 4);
    imProtocolIds.put("X-GOOGLE-TALK", 6);
    imProtocolIds.put("X-QQ", 5);
  }

  /**
   * Fixed for the life of the entry; several methods pass it to VCardConfig and VCardUtils to pick
   * parsing and formatting rules.
   */
  private final int vcardType;

  /**
   * Common base of the contact items. It holds optional per-item X- parameters, all null until
   * applyExtraParams or a setter fills them, and build writes them back as parameter text.
   */
  static public abstract class BaseData {
    public String id;
    public String pos;
    /**
     * applyExtraParams only ever sets this to true, when X-AUTHORISED is YES; nothing in this
     * class sets it back to false.
     */
    public boolean authorised = false;
    public String edit;
    public String hash;
    public String location;

    public void setId(String id) {
      this.id = id;
    }

    public void setAuthorised(boolean authorised) {
      this.authorised = authorised;
    }

    public void setPos(String pos) {
      this.pos = pos;
    }

    public void setHash(String hash) {
      this.hash = hash;
    }

    public void setEdit(String edit) {
      this.edit = edit;
    }

    public void setLocation(String location) {
      this.location = location;
    }

    public boolean isAuthorised() {
      return this.authorised;
    }

    @Override
    public String toString() {
      return "[Extra param: id:" + id + ", pos:" + pos + ", edit:" + edit + ", hash:" + hash
          + ", location:" + location + "]";

    }

    /**
     * Adds one "KEY=value" string per set field in the fixed order pos, authorised, edit,
     * location, hash, id. Null or empty fields and a false authorised flag add nothing, so an item
     * with no parameters leaves the list unchanged.
     */
    public void build(List list) {
      if (!TextUtils.isEmpty(pos)) {
        list.add("X-POS=" + pos);
      }

      if (authorised) {
        list.add("X-AUTHORISED=YES");
      }

      if (!TextUtils.isEmpty(edit)) {
        list.add("X-EDIT=" + edit);
      }

      if (!TextUtils.isEmpty(location)) {
        list.add("X-LOCATION=" + location);
      }

      if (!TextUtils.isEmpty(hash)) {
        list.add("X-HASH=" + hash);
      }
      if (!TextUtils.isEmpty(id)) {
        list.add("X-ID=" + id);
      }
    }

    /**
     * Writes the same fields in the same order as build(List), but each one gets a leading ';' so
     * the text can follow a property name directly. For example, pos "2" and id "7" with nothing
     * else set give ";X-POS=2;X-ID=7".
     */
    public void build(StringBuilder sb) {
      if (!TextUtils.isEmpty(pos)) {
        sb.append(";");
        sb.append("X-POS=" + pos);
      }

      if (authorised) {
        sb.append(";");
        sb.append("X-AUTHORISED=YES");
      }

      if (!TextUtils.isEmpty(edit)) {
        sb.append(";");
        sb.append("X-EDIT=" + edit);
      }

      if (!TextUtils.isEmpty(location)) {
        sb.append(";");
        sb.append("X-LOCATION=" + location);
      }

      if (!TextUtils.isEmpty(hash)) {
        sb.append(";");
        sb.append("X-HASH=" + hash);
      }
      if (!TextUtils.isEmpty(id)) {
        sb.append(";");
        sb.append("X-ID=" + id);
      }
    }

    /**
     * Default for items with no matching rule: never similar. Subclasses override it to compare
     * only their identifying fields, mostly through VCardEntry.equals, so null and empty count as
     * the same.
     */
    public boolean isSimilarTo(BaseData baseData) {
      return false;
    }

  }

  /**
   * Carries only the BaseData parameters and no contact data of its own.
   */
  public static class ExtraData extends BaseData {

  }

  /**
   * Encodes every byte of the UTF-8 form as "=XX", printable ASCII included, so 'A' becomes "=41".
   * Formatter prints a negative byte as its unsigned value, so each byte always takes exactly two
   * hex digits. Null or empty input gives an empty string.
   */
  private static String encodeQuotedPrintable(String str) {
    if (TextUtils.isEmpty(str)) {
      return "";
    }
    final StringBuilder builder = new StringBuilder();
    byte[] utf8Array;
    try {
      utf8Array = str.getBytes("utf-8");
    } catch (UnsupportedEncodingException e) {
      Log.e("VCardEntry", "Charset utf-8 cannot be used. Try default charset");
      utf8Array = str.getBytes();
    }

    // Counts the characters on the current output line, three per byte. After 23 bytes the count
    // reaches 69, which is at least 67, so "=" and CRLF are added and a full line is 70 characters
    // including the trailing '='.
    int lineCount = 0;

    for (byte b : utf8Array) {
      builder.append(String.format("=%02X", b));
      lineCount += 3;

      // Soft line break to keep quoted-printable lines short.
      if (lineCount >= 67) {
        builder.append("=\r\n");
        lineCount = 0;
      }
    }
    return builder.toString();
  }

  // Used not only for entries, but also for individual elements in ENTRY like "N", "TEL", etc.
  static class Property {
    /**
     * Fields are read directly by addProperty, which is why they have no getters apart from
     * getParameters and getPropertyValueList.
     */
    private String mPropertyName;
    private byte[] mPropertyBytes;
    /**
     * Parameter name to its values. An entry is created the first time addParameter sees that
     * name.
     */
    private Map<String, Collection<String>> mParameterMap = new HashMap<String, Collection<String>>();
    private List<String> mPropertyValueList = new ArrayList<String>();

    /**
     * Adding the same name again appends to its existing collection instead of replacing it.
     */
    public void addParameter(final String paramName, final String paramValue) {
      final Collection<String> collection;
      if (!mParameterMap.containsKey(paramName)) {
        // TYPE values go into a HashSet, so a repeated type is kept once and iteration order is
        // not the order of addition. Every other parameter uses an ArrayList, which keeps order
        // and duplicates.
        if (paramName.equals("TYPE")) {
          collection = new HashSet<String>();
        } else {
          collection = new ArrayList<String>();
        }
        mParameterMap.put(paramName, collection);
      } else {
        collection = mParameterMap.get(paramName);
      }
      collection.add(paramValue);
    }

    /**
     * Values stay separate here; addProperty joins them with ';' for most properties but reads
     * them by index for N, ADR, ORG and several X-IS- properties.
     */
    public void addToPropertyValueList(final String propertyValue) {
      mPropertyValueList.add(propertyValue);
    }

    public void setPropertyName(final String propertyName) {
      mPropertyName = propertyName;
    }

    /**
     * Returns null, not an empty collection, when the parameter never appeared.
     */
    public final Collection<String> getParameters(final String paramName) {
      return mParameterMap.get(paramName);
    }

    public void setPropertyBytes(final byte[] bytes) {
      mPropertyBytes = bytes;
    }

    /**
     * Resets every part so one Property can be reused for the next line. The map and the list are
     * emptied in place, so references obtained earlier through the getters become empty too.
     */
    public void clear() {
      mPropertyName = null;
      mParameterMap.clear();
      mPropertyValueList.clear();
      mPropertyBytes = null;
    }

    /**
     * Returns the live list, so a caller's changes alter this Property.
     */
    public final List<String> getPropertyValueList() {
      return mPropertyValueList;
    }
  }

  /** MyCard index **/
  private String myCardIndex;

  /**
   * Set together by setExchangeGPSLocation, or from an X-IS-GPS-CREATE property that has exactly
   * three values; each is 0 until then.
   */
  private double latitude;
  private double longitude;
  private float accuracy;

  /**
   * Overwrites all three values at once; nothing here checks their ranges.
   */
  public void setExchangeGPSLocation(double latitude, double longitude, float accuracy) {
    this.latitude = latitude;
    this.longitude = longitude;
    this.accuracy = accuracy;
  }

  public double getLatitude() {
    return this.latitude;
  }

  public double getLongitude() {
    return this.longitude;
  }

  public float getAccuracy() {
    return this.accuracy;
  }

  public String getMyCardIndex() {
    return this.myCardIndex;
  }

  /*** 5D Card ***/
  private String hyperCardId;

  public void setHyperCardId(String cid) {
    this.hyperCardId = cid;
  }

  public String getHyperCardId() {
    return this.hyperCardId;
  }

  /**
   * Filled only from the X-IS-Task-State property; there is no setter.
   */
  private String myCardBindState;

  public String getMyCardBindState() {
    return this.myCardBindState;
  }

  /**
   * One nickname from a NICKNAME or X-NICKNAME property, or from addNickName.
   */
  public static class NickNameData extends BaseData {
    public String nickName;

    public NickNameData(String nickName) {
      this.nickName = nickName;
    }

    @Override
    public String toString() {
      return nickName + super.toString();
    }

    /**
     * Compares only the nickname text, not the BaseData parameters.
     */
    @Override
    public boolean equals(Object obj) {
      if (obj instanceof NickNameData) {
        final NickNameData nick = (NickNameData) obj;
        return nickName.equals(nick.nickName);
      } else {
        return false;
      }
    }

    /**
     * Unlike equals, counts null and empty nicknames as the same.
     */
    @Override
    public boolean isSimilarTo(BaseData baseData) {
      if (!(baseData instanceof NickNameData)) {
        return false;
      }
      NickNameData data = (NickNameData) baseData;
      return VCardEntry.equals(data.nickName, nickName);
    }

  }

  /**
   * Structured name. The entry owns one instance, and each N property overwrites it part by part.
   */
  static public class NameData extends BaseData {
    public String prefix;
    public String givenName;
    public String middleName;
    public String familyName;
    public String suffix;

    /**
     * True only when all five parts are null or empty.
     */
    public boolean isEmpty() {
      return TextUtils.isEmpty(familyName) && TextUtils.isEmpty(middleName)
          && TextUtils.isEmpty(givenName) && TextUtils.isEmpty(prefix)
          && TextUtils.isEmpty(suffix);
    }

    @Override
    public String toString() {
      return prefix + ":" + familyName + ":" + givenName + ":" + middleName + ":" + suffix
          + super.toString();
    }

    /**
     * Matches on family, given and middle name only, so a different prefix or suffix still counts
     * as similar.
     */
    @Override
    public boolean isSimilarTo(BaseData baseData) {
      if (!(baseData instanceof NameData)) {
        return false;
      }
      NameData data = (NameData) baseData;
      return VCardEntry.equals(data.familyName, familyName)
          && VCardEntry.equals(data.givenName, givenName)
          && VCardEntry.equals(data.middleName, middleName);
    }

  }

  /**
   * Starts as an empty NameData, and N properties fill this same instance instead of replacing it.
   */
  private NameData mNameData = new NameData();
  /**
   * Phonetic parts come from N's SORT-AS, SOUND typed X-IRMC-N, or the X-PHONETIC-*-NAME
   * properties. X-PHONETIC values always overwrite. SORT-AS overwrites except under vCard 3.0 when
   * any part is already set, and SOUND is skipped whenever any part is set.
   */
  private String mPhoneticFamilyName;
  private String mPhoneticMiddleName;
  private String mPhoneticGivenName;
  /**
   * Each list below stays null until its first add call, so the getters can return null instead of
   * an empty list.
   */
  private List<NickNameData> mNickNames;
  private List<PhoneData> mPhoneList;
  private List<EmailData> mEmailList;
  private List<PostalData> mPostalList;
  private List<OrganizationData> mOrganizationList;
  private List<ImData> mImList;
  private List<PhotoData> mPhotoList;
  /**
   * Set from BDAY, which also adds a primary event to mAnniversaryList.
   */
  private String mBirthday;
  private String mCID;
  private String mPid;
  /**
   * Comma-separated ids built by addGID, or taken whole from X-IS-GID.
   */
  private String mGIDList;
  private String mCardPhoto;
  private String mBackPhoto;
  private String mPyCorp;
  private String mPyFamilyName;
  private String mPyGivenName;
  private String mInfo;
  /**
   * Rotation values from X-IS-ANGLE and X-IS-BACK-ANGLE; 0 when absent or unparsable.
   */
  private int mAngle;
  private int mBackAngle;
  private String mCorpSort;
  /**
   * Creation time as text. It holds whole milliseconds when VCardConfig.SUPPORT_TIME_MS is set,
   * otherwise seconds with a fraction; see getTimeCreate.
   */
  private String mTimeCreate;
  private String mCardState;
  /**
   * These defaults remain when the matching X-IS- property is absent or fails to parse.
   */
  private int cloudState = 0;
  private int cardSource = 1;
  private String sourceUid = null;
  private String sourceCid = null;
  private int largePhotoType = 0;
  private String exId;
  private String cloudCheckOwner;
  private String mCardUrl;
  private String mCardTemplate;
  private String mUid;
  private List<NoteData> mNotesList;
  private List<WebSiteData> mWebsiteList;
  /**
   * Holds events from BDAY, ANNIVERSARY and X-ANNIVERSARY alike; only their type numbers tell them
   * apart.
   */
  private List<EventData> mAnniversaryList;
  private List<List<String>> mCustomLists;
  private List<SnsData> mSnsList;

  private String profileKey = null;

  private TakeAddrData takeAddrData = null;

  /**
   * Cached result of computeDisplayName or a value set by addDisplayNames; null means it has not
   * been computed yet.
   */
  private String displayName;
  /**
   * Set from FN, or from NAME only while no FN has come. A later FN still overwrites a NAME value.
   */
  private String fullName;
  private String phoneticFullName;
  /**
   * Unrecognised properties, re-encoded as vCard lines that each end in CRLF; null until the first
   * one arrives.
   */
  private StringBuilder mUnknownData;

  private String exchangeDate = null;

  private String note2 = null;

  /**
   * A coordinate pair with a place name from X-IS-TAKE-ADR. It is parsed only when
   * NEED_PARSE_TAKE_ADDR is true.
   */
  public static class TakeAddrData extends BaseData {
    public double latitude;
    public double longtitude;
    public String addressName;

    public TakeAddrData(final double lat, final double lon, final String name) {
      latitude = lat;
      longtitude = lon;
      addressName = name;
    }

    /**
     * Writes "lat;lon;name" and leaves out the BaseData parameters.
     */
    @Override
    public String toString() {
      return latitude + ";" + longtitude + ";" + addressName;
    }
  }

  /**
   * One note from a NOTE property or from addNote.
   */
  public static class NoteData extends BaseData {
    public String note;

    public NoteData(final String note) {
      this.note = note;
    }

    @Override
    public String toString() {
      return note + super.toString();
    }
  }

  /**
   * One phone number. addPhone has already trimmed data and, unless type is 6 or the vCard type
   * skips it, formatted it. The label is set only for custom types.
   */
  static public class PhoneData extends BaseData {
    public final int type;
    public final String data;
    public final String label;

    public boolean isPrimary;

    public PhoneData(final int type, final String data, final String ext,
        final boolean isPrimary) {
      this.type = type;
      this.data = data;
      this.label = ext;
      this.isPrimary = isPrimary;
    }

    @Override
    public String toString() {
      return String.format("type: %d, data: %s, label: %s, isPrimary: %s", type, data, label,
          isPrimary)
          + super.toString();
    }

    /**
     * Compares type, number text, label and primary flag, and ignores the BaseData parameters.
     */
    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof PhoneData)) {
        return false;
      }
      final PhoneData phoneData = (PhoneData) obj;
      return type == phoneData.type && data.equals(phoneData.data)
          && (label == null ? phoneData.label == null : label.equals(phoneData.label))
          && isPrimary == phoneData.isPrimary;
    }

    /**
     * Matches on the number text alone, so the same number under different types counts as
     * similar.
     */
    @Override
    public boolean isSimilarTo(BaseData data) {
      if (!(data instanceof PhoneData)) {
        return false;
      }
      PhoneData phoneData = (PhoneData) data;
      return VCardEntry.equals(phoneData.data, this.data);
    }
  }

  /**
   * One email address with its type, optional custom label and primary flag.
   */
  static public class EmailData extends BaseData {
    public final int type;
    public final String data;
    public final String label;
    public boolean isPrimary;

    public EmailData(final int type, final String data, final String ext, final boolean isPrimary) {
      this.type = type;
      this.data = data;
      this.label = ext;
      this.isPrimary = isPrimary;
    }

    @Override
    public String toString() {
      return String.format("type: %d, data: %s, label: %s, isPrimary: %s", type, data, label,
          isPrimary)
          + super.toString();
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof EmailData)) {
        return false;
      }
      final EmailData emailData = (EmailData) obj;
      return type == emailData.type && data.equals(emailData.data)
          && (label == null ? emailData.label == null : label.equals(emailData.label))
          && isPrimary == emailData.isPrimary;
    }

    /**
     * Compares addresses ignoring case. It returns false whenever the other address is null, even
     * when this one is null too.
     */
    @Override
    public boolean isSimilarTo(BaseData obj) {
      if (!(obj instanceof EmailData)) {
        return false;
      }
      final EmailData emailData = (EmailData) obj;
      return emailData.data != null && emailData.data.equalsIgnoreCase(this.data);
    }
  }

  /**
   * One address, from ADR or from either addPostal. The seven ADR parts are held both in
   * mDataArray and in the named fields.
   */
  public static class PostalData extends BaseData {
    public static final int ADDR_MAX_DATA_SIZE = 7;

    /**
     * Indexes 0 to 6 hold PO box, extended address, street, locality, region, postal code and
     * country, matching the named fields set in the constructor.
     */
    private final String[] mDataArray;

    public final int type;

    public final String pobox;
    public final String street;
    public final String extendedAddress;
    public final String localty;
    public final String region;
    public final String postalCode;
    public final String country;

    public final String label;
    public boolean isPrimary;

    /**
     * Copies at most seven values and leaves the rest null. For example, three values fill pobox,
     * extendedAddress and street, and values past the seventh are dropped.
     */
    public PostalData(final int type, final List<String> propValueList, final String label,
        final boolean isPrimary) {
      this.type = type;
      mDataArray = new String[ADDR_MAX_DATA_SIZE];

      int size = propValueList.size();
      if (size > ADDR_MAX_DATA_SIZE) {
        size = ADDR_MAX_DATA_SIZE;
      }
      int i = 0;
      for (final String value : propValueList) {
        mDataArray[i] = value;
        // Stops once size values are copied, so a list longer than seven never writes past index
        // 6.
        if (++i >= size) {
          break;
        }
      }
      // Pads the unused slots with null so Arrays.equals in equals compares all seven slots.
      for (; i < ADDR_MAX_DATA_SIZE; i++) {
        mDataArray[i] = null;
      }
      pobox = mDataArray[0];
      extendedAddress = mDataArray[1];
      street = mDataArray[2];
      localty = mDataArray[3];
      region = mDataArray[4];
      postalCode = mDataArray[5];
      country = mDataArray[6];
      this.label = label;
      this.isPrimary = isPrimary;
    }

    /**
     * Joins the non-empty parts with single spaces, in array order for most devices and from
     * country back to PO box for Japanese ones. For example, street "1 Main St", locality
     * "Springfield" and country "US" give "1 Main St Springfield US". The result is empty when
     * every part is empty.
     */
    public String getFormattedAddress(final int vcardType) {
      final StringBuilder builder = new StringBuilder();
      boolean empty = true;
      if (VCardConfig.isJapaneseDevice(vcardType)) {
        // Japanese devices list the address elements in reverse order.
        for (int i = ADDR_MAX_DATA_SIZE; --i >= 0;) {
          final String addressPart = mDataArray[i];
          if (!TextUtils.isEmpty(addressPart)) {
            if (empty) {
              empty = false;
            } else {
              builder.append(' ');
            }
            builder.append(addressPart);
          }
        }
      } else {
        for (int i = 0; i < ADDR_MAX_DATA_SIZE; i++) {
          final String addressPart = mDataArray[i];
          if (!TextUtils.isEmpty(addressPart)) {
            if (empty) {
              empty = false;
            } else {
              builder.append(' ');
            }
            builder.append(addressPart);
          }
        }
      }

      return builder.toString().trim();
    }

    /**
     * Same as getFormattedAddress on Japanese devices. Otherwise it orders country, region,
     * locality, street, extended address and PO box, and ends with the postal code, so the earlier
     * example gives "US Springfield 1 Main St".
     */
    public String getFormattedAddress2(final int vcardType) {
      final StringBuilder builder = new StringBuilder();
      boolean empty = true;
      if (VCardConfig.isJapaneseDevice(vcardType)) {
        // Japanese devices list the address elements in reverse order.
        for (int i = ADDR_MAX_DATA_SIZE; --i >= 0;) {
          final String addressPart = mDataArray[i];
          if (!TextUtils.isEmpty(addressPart)) {
            if (empty) {
              empty = false;
            } else {
              builder.append(' ');
            }
            builder.append(addressPart);
          }
        }
      } else {
        // From the largest unit to the smallest, then the postal code.
        if (!TextUtils.isEmpty(country)) {
          builder.append(country);
          empty = false;
        }
        if (!TextUtils.isEmpty(region)) {
          if (empty) {
            empty = false;
          } else {
            builder.append(' ');
          }
          builder.append(region);
        }
        if (!TextUtils.isEmpty(localty)) {
          if (empty) {
            empty = false;
          } else {
            builder.append(' ');
          }
          builder.append(localty);
        }
        if (!TextUtils.isEmpty(street)) {
          if (empty) {
            empty = false;
          } else {
            builder.append(' ');
          }
          builder.append(street);
        }
        if (!TextUtils.isEmpty(extendedAddress)) {
          if (empty) {
            empty = false;
          } else {
            builder.append(' ');
          }
          builder.append(extendedAddress);
        }
        if (!TextUtils.isEmpty(pobox)) {
          if (empty) {
            empty = false;
          } else {
            builder.append(' ');
          }
          builder.append(pobox);
        }
        if (!TextUtils.isEmpty(postalCode)) {
          if (empty) {
            empty = false;
          } else {
            builder.append(' ');
          }
          builder.append(postalCode);
        }
      }

      return builder.toString().trim();
    }

    @Override
    public String toString() {
      return String.format("type: %d, label: %s, isPrimary: %s", type, label, isPrimary)
          + super.toString();
    }

    /**
     * Requires the same seven parts, type and primary flag. The label is compared only for type 0,
     * which is the type addProperty gives to a custom label.
     */
    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof PostalData)) {
        return false;
      }
      final PostalData postalData = (PostalData) obj;
      return Arrays.equals(mDataArray, postalData.mDataArray) && type == postalData.type
          && (type != 0 || TextUtils.equals(label, postalData.label))
          && isPrimary == postalData.isPrimary;
    }

    /**
     * Ignores PO box, label and primary flag. Country, extended address and locality use
     * VCardEntry.equals, while postal code, region and street use TextUtils.equals directly.
     */
    @Override
    public boolean isSimilarTo(BaseData data) {
      if (!(data instanceof PostalData)) {
        return false;
      }
      final PostalData postalData = (PostalData) data;
      return type == postalData.type && VCardEntry.equals(country, postalData.country)
          && VCardEntry.equals(extendedAddress, postalData.extendedAddress)
          && VCardEntry.equals(localty, postalData.localty)
          && TextUtils.equals(postalCode, postalData.postalCode)
          && TextUtils.equals(region, postalData.region)
          && TextUtils.equals(street, postalData.street);
    }

  }

  /**
   * One organization from ORG or addNewOrganization. Company, department, title and label can be
   * changed later, but type and phonetic name are fixed.
   */
  static public class OrganizationData extends BaseData {
    public final int type;
    public String label;
    public String companyName;
    public String departmentName;
    public String titleName;
    public final String phoneticName;

    public boolean isPrimary;

    public OrganizationData(final int type, final String label, final String companyName,
        final String departmentName, final String titleName, final String phoneticName,
        final boolean isPrimary) {
      this.type = type;
      this.label = label;
      this.companyName = companyName;
      this.departmentName = departmentName;
      this.titleName = titleName;
      this.phoneticName = phoneticName;
      this.isPrimary = isPrimary;
    }

    @Override
    public String toString() {
      return String.format("type: %d, label:%s company: %s, department: %s, title: %s, "
          + "isPrimary: %s", type, label, companyName, departmentName, titleName, isPrimary)
          + super.toString();
    }

    /**
     * Ignores label, phoneticName and the BaseData parameters.
     */
    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof OrganizationData)) {
        return false;
      }
      final OrganizationData organizationData = (OrganizationData) obj;
      return type == organizationData.type
          && TextUtils.equals(companyName, organizationData.companyName)
          && TextUtils.equals(departmentName, organizationData.departmentName)
          && TextUtils.equals(titleName, organizationData.titleName)
          && isPrimary == organizationData.isPrimary;
    }

    /**
     * Compares company, department and title, counting null and empty as the same; type is not
     * compared.
     */
    @Override
    public boolean isSimilarTo(BaseData data) {
      if (!(data instanceof OrganizationData)) {
        return false;
      }
      OrganizationData organizationData = (OrganizationData) data;
      return VCardEntry.equals(companyName, organizationData.companyName)
          && VCardEntry.equals(departmentName, organizationData.departmentName)
          && VCardEntry.equals(titleName, organizationData.titleName);
    }

    /**
     * Joins the non-empty parts with ", ". For example, company "Acme" and title "Engineer" with
     * no department give "Acme, Engineer". computeDisplayName uses it as its last fallback.
     */
    public String getFormattedString() {
      final StringBuilder builder = new StringBuilder();
      if (!TextUtils.isEmpty(companyName)) {
        builder.append(companyName);
      }

      if (!TextUtils.isEmpty(departmentName)) {
        if (builder.length() > 0) {
          builder.append(", ");
        }
        builder.append(departmentName);
      }

      if (!TextUtils.isEmpty(titleName)) {
        if (builder.length() > 0) {
          builder.append(", ");
        }
        builder.append(titleName);
      }

      return builder.toString();
    }
  }

  /**
   * One instant-messaging handle. customProtocol is set only by the X-IS-IM branch when no known
   * protocol matched.
   */
  static public class ImData extends BaseData {
    public final int protocol;
    public final String customProtocol;
    public final int type;
    public final String data;
    public final boolean isPrimary;

    public ImData(final int protocol, final String customProtocol, final int type,
        final String data, final boolean isPrimary) {
      this.protocol = protocol;
      this.customProtocol = customProtocol;
      this.type = type;
      this.data = data;
      this.isPrimary = isPrimary;
    }

    @Override
    public String toString() {
      return String.format("type: %d, protocol: %d, custom_protcol: %s, data: %s, isPrimary: %s",
          type, protocol, customProtocol, data, isPrimary)
          + super.toString();
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof ImData)) {
        return false;
      }
      final ImData imData = (ImData) obj;
      // Compares every field, with null-safe checks on the custom protocol and the handle.
      return type == imData.type && protocol == imData.protocol &&
          (customProtocol != null ? customProtocol.equals(imData.customProtocol)
              : imData.customProtocol == null) &&
          (data != null ? data.equals(imData.data) : imData.data == null) &&
          isPrimary == imData.isPrimary;
    }

    /**
     * Matches on the handle text alone, whatever the protocol.
     */
    @Override
    public boolean isSimilarTo(BaseData data) {
      if (!(data instanceof ImData)) {
        return false;
      }
      ImData imData = (ImData) data;
      return VCardEntry.equals(imData.data, this.data);
    }

  }

  /**
   * Photo bytes from PHOTO or LOGO. Unlike the other items it does not extend BaseData, so it
   * carries no X- parameters, and addPhotoBytes always passes 0 as its type.
   */
  static public class PhotoData {
    public final int type;
    public final String formatName;
    public final byte[] photoBytes;
    public final boolean isPrimary;

    public PhotoData(final int type, final String formatName, final byte[] photoBytes,
        final boolean isPrimary) {
      this.type = type;
      this.formatName = formatName;
      this.photoBytes = photoBytes;
      this.isPrimary = isPrimary;
    }

    public static final String FORMAT_FLASH = "SWF";

    @Override
    public String toString() {
      return String.format("type: %d, format: %s: size: %d, isPrimary: %s", type, formatName,
          (photoBytes != null ? photoBytes.length : 0), isPrimary)
          + super.toString();
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof PhotoData)) {
        return false;
      }
      final PhotoData photoData = (PhotoData) obj;
      return type == photoData.type
          && (formatName == null ? photoData.formatName == null : formatName
              .equals(photoData.formatName))
          && Arrays.equals(photoBytes, photoData.photoBytes)
          && isPrimary == photoData.isPrimary;
    }
  }

  /**
   * One web address with its type and optional custom label.
   */
  static public class WebSiteData extends BaseData {
    public final int type;
    public final String data;
    public final String label;

    public WebSiteData(final int type, final String data, final String label) {
      this.type = type;
      this.data = data;
      this.label = label;
    }

    @Override
    public String toString() {
      return String.format("type: %d, data: %s, label: %s", type, data, label) + super.toString();
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof WebSiteData)) {
        return false;
      }
      final WebSiteData webSiteData = (WebSiteData) obj;
      // Uses VCardEntry.equals for the address, so a null and an empty URL count as equal here.
      return type == webSiteData.type && VCardEntry.equals(webSiteData.data, data) &&
          (label == null ? webSiteData.label == null : label.equals(webSiteData.label));
    }

    @Override
    public boolean isSimilarTo(BaseData data) {
      if (!(data instanceof WebSiteData)) {
        return false;
      }
      WebSiteData webSiteData = (WebSiteData) data;
      return VCardEntry.equals(webSiteData.data, this.data);
    }

  }

  /**
   * One dated event. BDAY, ANNIVERSARY and X-ANNIVERSARY all produce this class, told apart by
   * type.
   */
  static public class EventData extends BaseData {
    public final int type;
    public final String data;
    public final String label;
    public boolean isPrimary;

    public EventData(final int type, final String data, final String label,
        final boolean isPrimary) {
      this.type = type;
      this.data = data;
      this.label = label;
      this.isPrimary = isPrimary;
    }

    @Override
    public String toString() {
      return String.format("type: %d, data: %s, label: %s, isPrimary: %s", type, data, label,
          isPrimary)
          + super.toString();
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof EventData)) {
        return false;
      }
      final EventData eventData = (EventData) obj;
      return type == eventData.type && data.equals(eventData.data)
          && (label == null ? eventData.label == null : label.equals(eventData.label))
          && isPrimary == eventData.isPrimary;
    }

    @Override
    public boolean isSimilarTo(BaseData data) {
      if (!(data instanceof EventData)) {
        return false;
      }
      EventData eventData = (EventData) data;
      return VCardEntry.equals(eventData.data, this.data);
    }
  }

  /**
   * Social network handle from X-IS-SNS. The constructor takes label before data, while addSns
   * takes data before label.
   */
  static public class SnsData extends BaseData {

    public final int type;
    public final String label;
    public final String data;
    public boolean isPrimary;

    public SnsData(final int type, final String label, final String data, final boolean isPrimary) {
      this.type = type;
      this.label = label;
      this.data = data;
      this.isPrimary = isPrimary;
    }

    @Override
    public String toString() {
      return String.format("type: %d, data: %s, label: %s, isPrimary: %s", type, data, label,
          isPrimary)
          + super.toString();
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof SnsData)) {
        return false;
      }
      final SnsData sns = (SnsData) obj;
      return type == sns.type && data.equals(sns.data)
          && (label == null ? sns.label == null : label.equals(sns.label))
          && isPrimary == sns.isPrimary;
    }

    @Override
    public boolean isSimilarTo(BaseData sns) {
      if (!(sns instanceof SnsData)) {
        return false;
      }

      SnsData snsdata = (SnsData) sns;
      return VCardEntry.equals(snsdata.data, this.data);
    }
  }

  /**
   * Construct vCard entry with default VCard type.
   */
  public VCardEntry() {
    this(VCardConfig.VCARD_TYPE_DEFAULT);
  }

  /**
   * Fixes the vCard type used by every later parsing and formatting call on this entry.
   */
  public VCardEntry(final int vcardType) {
    this.vcardType = vcardType;
  }

  /**
   * Routes one parsed property to its field or list by exact, case-sensitive name. A property with
   * no values is dropped, VERSION is ignored, and unmatched names go to mUnknownData. Most
   * branches use rawValue, the values joined with ';' and trimmed. N, ADR, ORG, X-IS-PY-NAME,
   * X-IS-SOURCE-ID, X-IS-GPS-CREATE and X-IS-TAKE-ADR read the separate values instead.
   */
  public void addProperty(final Property property) {
    final String propertyName = property.mPropertyName;
    final Map<String, Collection<String>> paramMap = property.mParameterMap;
    final List<String> propertyValueList = property.mPropertyValueList;
    final byte[] propertyBytes = property.mPropertyBytes;

    // A property with no values stores nothing, not even an unknown-data line.
    if (propertyValueList.size() == 0) {
      return;
    }
    final int valueCount = propertyValueList.size();
    final String joinedValue;
    if (valueCount > 1) {
      final StringBuilder builder = new StringBuilder();
      for (int i = 0; i < valueCount; i++) {
        builder.append(propertyValueList.get(i));
        // The values are separated by ';', with none after the last.
        if (i < valueCount - 1) {
          builder.append(";");
        }
      }
      // For example, ["Smith", "John"] joins to "Smith;John".
      joinedValue = builder.toString();
    } else {
      joinedValue = valueCount == 1 ? propertyValueList.get(0) : "";
    }

    // Only the joined text is trimmed; the separate values in propertyValueList keep their spaces.
    final String rawValue = joinedValue.trim();

    // VERSION matches no branch below, so it is neither stored nor kept as unknown data.
    if (!propertyName.equals("VERSION")) {

      if (propertyName.equals("FN")) {
        fullName = rawValue;
      } else if (propertyName.equals("NAME") && this.fullName == null) {
        this.fullName = rawValue;
      } else if (propertyName.equals("N")) {
        // Phonetic names already set under vCard 3.0 are kept; otherwise they are taken
        // from the SORT-AS parameter.
        if (!VCardConfig.isVersion30(vcardType)
            || (TextUtils.isEmpty(mPhoneticFamilyName) && TextUtils.isEmpty(mPhoneticMiddleName)
                && TextUtils.isEmpty(mPhoneticGivenName))) {
          // Only the first SORT-AS value is used, and VCardUtils splits it into parts according to
          // vcardType.
          final Collection<String> sortAsParameters = paramMap.get("SORT-AS");
          if (sortAsParameters != null && sortAsParameters.size() != 0) {
            if (sortAsParameters.size() > 1) {
              Log.w("VCardEntry", "Incorrect multiple SORT_AS parameters detected: "
                  + Arrays.toString(sortAsParameters.toArray()));
            }
            List<String> sortNames = VCardUtils.constructListFromValue(
                sortAsParameters.iterator().next(), vcardType);
            int size = sortNames.size();
            // Only "family, given, middle" are taken, the rest is ignored.
            if (size > 3) {
              size = 3;
            }
            // One part sets only the family name, two also set given, and three also set middle.
            // Parts that are not given keep their earlier values.
            if (size == 2) {
              mPhoneticGivenName = sortNames.get(1);
            } else if (size == 3) {
              mPhoneticMiddleName = sortNames.get(2);
              mPhoneticGivenName = sortNames.get(1);
            }
            mPhoneticFamilyName = sortNames.get(0);
          }
        }

        if (propertyValueList != null) {

          int size = propertyValueList.size();
          if (size > 0) {
            // Order: family, given, middle, prefix, suffix.
            if (size > 5) {
              size = 5;
            }
            // Extra parameters are copied onto the shared mNameData before its parts are filled,
            // replacing those from any earlier N.
            applyExtraParams(mNameData, paramMap);

            // The cases fall through, so each size sets its own part and every part before it. For
            // ["Smith", "John", "", "Dr."] size is 4, giving prefix "Dr.", middle "", given "John"
            // and family "Smith", while suffix keeps any earlier value.
            switch (size) {
              case 5:
                mNameData.suffix = propertyValueList.get(4);
              case 4:
                mNameData.prefix = propertyValueList.get(3);
              case 3:
                mNameData.middleName = propertyValueList.get(2);
              case 2:
                mNameData.givenName = propertyValueList.get(1);
              case 1:
                mNameData.familyName = propertyValueList.get(0);
            }

          }

        }
      } else if (propertyName.equals("SORT-STRING")) {
        phoneticFullName = rawValue;
      } else if (propertyName.equals("NICKNAME") || propertyName.equals("X-NICKNAME")) {
        // Each property adds a separate nickname, duplicates included, and the extra parameters go
        // on that nickname.
        applyExtraParams(addNickName(rawValue), paramMap);
      } else if (propertyName.equals("SOUND")) {
        // Only a SOUND typed X-IRMC-N is read, as phonetic name parts. Any other SOUND matches
        // this branch and is dropped, not kept as unknown data.
        final Collection<String> typeCollection = paramMap.get("TYPE");
        if (typeCollection != null && typeCollection.contains("X-IRMC-N")) {
          final List<String> phoneticNameList = VCardUtils.constructListFromValue(
              rawValue, vcardType);
          parseNameElements(phoneticNameList);
        }
      } else if (propertyName.equals("ADR")) {
        // An address whose values are all empty, such as ["", "", ""], adds nothing.
        boolean valuesAreAllEmpty = true;
        for (final String value : propertyValueList) {
          if (value.length() > 0) {
            valuesAreAllEmpty = false;
            break;
          }
        }
        if (valuesAreAllEmpty) {
          return;
        }

        // Types come from a HashSet, so when several are given the order they are seen in is
        // unspecified. A known type clears the label. An unknown type sets type 0 and becomes the
        // label, losing an X- prefix only while no type has been chosen, so "X-SUMMER" alone gives
        // label "SUMMER".
        final Collection<String> typeCollection = paramMap.get("TYPE");
        boolean prefered = false;
        int type = -1;
        String label = "";
        if (typeCollection != null) {
          for (final String typeString : typeCollection) {
            if (typeString.equals("PREF")) {
              prefered = true;
            } else if (typeString.equals("HOME")) {
              type = 1;
              label = "";
            } else if (typeString.equals("OTHER")) {
              type = 3;
              label = "";
            } else if (typeString.equals("WORK") || typeString.equalsIgnoreCase("COMPANY")) {
              type = 2;
              label = "";
            } else if (typeString.equals("PARCEL") || typeString.equals("DOM")
                || typeString.equals("INTL")) {
              // Not stored.
            } else {
              if (typeString.startsWith("X-") && type < 0) {
                label = typeString.substring(2);
              } else {
                label = typeString;
              }
              type = 0;
            }

          }
        }
        // With no type found the address is stored as type 1, the same number HOME gives, with an
        // empty label.
        final PostalData postalData = addPostal(type < 0 ? 1 : type, propertyValueList, label,
            prefered);
        applyExtraParams(postalData, paramMap);
      } else if (propertyName.equals("EMAIL")) {
        // Uses the same label rule as ADR, with HOME 1, WORK 2, OTHER 3 and CELL 4, and 3 when no
        // type is given. Here the label starts as null and a known type does not clear it.
        final Collection<String> typeCollection = paramMap.get("TYPE");
        boolean prefered = false;
        int type = -1;

        String label = null;
        if (typeCollection != null) {
          for (final String typeString : typeCollection) {
            if (typeString.equals("PREF")) {
              prefered = true;
            } else if (typeString.equals("HOME")) {
              type = 1;
            } else if (typeString.equals("WORK")) {
              type = 2;
            } else if (typeString.equals("CELL")) {
              type = 4;
            } else if (typeString.equals("OTHER")) {
              type = 3;
            } else {
              if (typeString.startsWith("X-") && type < 0) {
                label = typeString.substring(2);
              } else {
                label = typeString;
              }
              type = 0;
            }
          }
        }
        final EmailData emailData = addEmail(type < 0 ? 3 : type, rawValue, label, prefered);
        applyExtraParams(emailData, paramMap);
      } else if (propertyName.equals("ORG")) {
        // Here WORK is 1 and OTHER is 2, and no type also gives 1. addOriganization splits the
        // separate values, not rawValue, into company, department and title.
        final Collection<String> typeCollection = paramMap.get("TYPE");
        boolean prefered = false;
        int type = -1;
        String label = null;
        if (typeCollection != null) {
          for (final String typeString : typeCollection) {
            if (typeString.equals("PREF")) {
              prefered = true;
            } else if (typeString.equals("OTHER")) {
              type = 2;
            } else if (typeString.equals("WORK")) {
              type = 1;
            } else {
              if (typeString.startsWith("X-") && type < 0) {
                label = typeString.substring(2);
              } else {
                label = typeString;
              }
              type = 0;
            }

          }
        }
        // The map is passed on as well, so addOriganization can build the phonetic name from
        // SORT-AS.
        final OrganizationData organizationData = addOriganization(type < 0 ? 1 : type, label,
            propertyValueList, paramMap, prefered);
        applyExtraParams(organizationData, paramMap);
      } else if (propertyName.equals("TITLE") || propertyName.equals("ROLE")) {
        // TITLE and ROLE are not stored.
      } else if (propertyName.equals("PHOTO") || propertyName.equals("LOGO")) {
        // A PHOTO or LOGO given as a URL is dropped. Otherwise the bytes set on the Property are
        // stored, with the first non-PREF type as the format name.
        final Collection<String> valueParamCollection = paramMap.get("VALUE");
        if (valueParamCollection == null || !valueParamCollection.contains("URL")) {
          final Collection<String> typeCollection = paramMap.get("TYPE");
          String type = null;
          boolean prefered = false;
          if (typeCollection != null) {
            for (final String typeString : typeCollection) {
              if ("PREF".equals(typeString)) {
                prefered = true;
              } else if (type == null) {
                type = typeString;
              }
            }
          }
          addPhotoBytes(type, propertyBytes, prefered);
        }
      } else if (propertyName.equals("TEL")) {
        final Collection<String> typeCollection = paramMap.get("TYPE");
        // VCardUtils returns an Integer for a known type; any other result becomes the label, as
        // text, with type 0.
        final Object typeObject = VCardUtils.getPhoneTypeFromStrings(typeCollection, rawValue);
        final int type;
        final String label;
        if (typeObject instanceof Integer) {
          type = (Integer) typeObject;
          label = null;
        } else {
          type = 0;
          label = typeObject.toString();
        }
        // PREF is the only flag that marks a number primary.
        final boolean isPrimary = (typeCollection != null && typeCollection.contains("PREF"));
        final PhoneData phoneData = addPhone(type, rawValue, label, isPrimary);
        applyExtraParams(phoneData, paramMap);
      } else if (propertyName.equals("X-SKYPE-PSTNNUMBER")) {
        final Collection<String> typeCollection = paramMap.get("TYPE");
        final boolean isPrimary = (typeCollection != null && typeCollection.contains("PREF"));
        // Stored as phone type 7 with no label, and PREF as the only flag.
        final PhoneData phoneData = addPhone(7, rawValue, null, isPrimary);
        applyExtraParams(phoneData, paramMap);
      } else if (imProtocolIds.containsKey(propertyName)) {
        // For these names only HOME and WORK count, ignoring case, and the first one seen wins; no
        // type gives 1. No custom protocol is set, and unlike most branches no extra parameters
        // are applied.
        final int protocol = imProtocolIds.get(propertyName);
        final Collection<String> typeCollection = paramMap.get("TYPE");
        boolean prefered = false;
        int type = -1;
        if (typeCollection != null) {
          for (final String typeString : typeCollection) {
            if (typeString.equals("PREF")) {
              prefered = true;
            } else {
              if (type < 0) {
                if (typeString.equalsIgnoreCase("HOME")) {
                  type = 1;
                } else if (typeString.equalsIgnoreCase("WORK")) {
                  type = 2;
                }

              }

            }

          }
        }
        addIm(protocol, null, type < 0 ? 1 : type, rawValue, prefered);
      } else if (propertyName.equals("X-IS-IM")) {
        final Collection<String> typeCollection = paramMap.get("TYPE");
        // VCardUtils picks the protocol from the TYPE values. Protocol 0 means none matched, and
        // then the TYPE values also give the custom protocol name.
        final int protocol = VCardUtils.getImProtocolFromStrings(typeCollection);
        // Type stays 2 unless the protocol is 0 and HOME, WORK or OTHER appears. These handles are
        // never marked primary.
        int type = 2;
        String label = null;
        if (protocol == 0) {
          // Custom protocol: the first unknown type names it, else the last HOME/WORK/OTHER.
          if (typeCollection != null) {
            String lastType = null;
            for (final String typeString : typeCollection) {
              if (typeString.equals("HOME")) {
                lastType = typeString;
                type = 1;
              } else if (typeString.equals("WORK")) {
                lastType = typeString;
                type = 2;
              } else if (typeString.equals("OTHER")) {
                lastType = typeString;
                type = 3;
              } else {
                if (label == null) {
                  label = typeString;
                }

              }

            }
            if (label == null) {
              label = lastType;
            }
          }
        }
        final ImData imData = addIm(protocol, label, type, rawValue, false);
        applyExtraParams(imData, paramMap);
      } else if (propertyName.equals("NOTE")) {
        final NoteData note = addNote(rawValue);
        applyExtraParams(note, paramMap);
      } else if (propertyName.equals("URL")) {
        // Uses the same label rule as ADR, with its own numbers per URL type.
        final Collection<String> typeCollection = paramMap.get("TYPE");
        int type = -1;
        String label = null;
        if (typeCollection != null) {
          for (final String typeString : typeCollection) {
            if (typeString.equals("OTHER")) {
              type = 7;
            } else if (typeString.equals("HOME")) {
              type = 4;
            } else if (typeString.equals("WORK")) {
              type = 5;
            } else if (typeString.equals("BLOG")) {
              type = 2;
            } else if (typeString.equals("PROFILE")) {
              type = 3;
            } else if (typeString.equals("HOMEPAGE")) {
              type = 1;
            } else if (typeString.equals("FTP")) {
              type = 6;
            } else {
              if (typeString.startsWith("X-") && type < 0) {
                label = typeString.substring(2);
              } else {
                label = typeString;
              }
              type = 0;
            }

          }
        }
        // No type gives 7, the same number OTHER gives.
        final WebSiteData website = addWebSite(type >= 0 ? type : 7, label, rawValue);
        applyExtraParams(website, paramMap);
      }
      else if (propertyName.equals("BDAY")) {
        // A birthday is kept both as text and as a primary event of type 3, so it appears in both
        // places.
        mBirthday = rawValue;
        final EventData eventData = addEvent(3, rawValue, null, true);
        applyExtraParams(eventData, paramMap);
      }
      else if (propertyName.equals("ANNIVERSARY")) {
        if (mAnniversaryList == null) {
          mAnniversaryList = new ArrayList<EventData>();
        }
        final EventData eventData = addEvent(1, rawValue, null, false);
        applyExtraParams(eventData, paramMap);
      }
      else if (propertyName.equals("X-PHONETIC-FIRST-NAME")) {
        mPhoneticGivenName = rawValue;
      } else if (propertyName.equals("X-PHONETIC-MIDDLE-NAME"))
        mPhoneticMiddleName = rawValue;
      else if (propertyName.equals("X-PHONETIC-LAST-NAME"))
        mPhoneticFamilyName = rawValue;
      else if (propertyName.equals("X-ANDROID-CUSTOM")) {
        final List<String> customPropertyList = VCardUtils.constructListFromValue(
            rawValue, vcardType);
        if (mCustomLists == null) {
          mCustomLists = new ArrayList<List<String>>();
        }
        mCustomLists.add(customPropertyList);
      } else if (propertyName.equals("X-IS-CID"))
        mCID = rawValue;
      else if (propertyName.equals("X-IS-PID"))
        mPid = rawValue;
      else if (propertyName.equals("X-IS-GID"))
        mGIDList = rawValue;
      else if (propertyName.equals("X-IS-CARD-PHOTO"))
        mCardPhoto = rawValue;
      else if (propertyName.equals("X-IS-BACK-PHOTO"))
        mBackPhoto = rawValue;
      else if (propertyName.equals("X-IS-PY-CORP")) {
        mPyCorp = rawValue;
      } else if (propertyName.equals("X-IS-PY-NAME")) {

        // Reads the first two separate values, untrimmed, instead of rawValue. A missing value
        // leaves its field unchanged.
        if (propertyValueList.size() > 0) {
          mPyFamilyName = propertyValueList.get(0);
        }

        if (propertyValueList.size() > 1) {
          mPyGivenName = propertyValueList.get(1);
        }

      } else if (propertyName.equals("X-IS-INFO"))
        mInfo = rawValue;
      else if (propertyName.equals("X-IS-ANGLE")) {
        // An empty or unparsable angle keeps the previous value, 0 by default; the stack trace is
        // printed and parsing continues.
        try {
          if (!TextUtils.isEmpty(rawValue)) {
            mAngle = Integer.parseInt(rawValue);
          }
        } catch (NumberFormatException exception) {
          exception.printStackTrace();
        }
      } else if (propertyName.equals("X-IS-BACK-ANGLE")) {
        if (!TextUtils.isEmpty(rawValue)) {
          try {
            mBackAngle = Integer.parseInt(rawValue);
          } catch (NumberFormatException exception) {
            exception.printStackTrace();
          }
        }
      } else if (propertyName.equals("X-IS-CORP-SORT"))
        mCorpSort = rawValue;
      else if (propertyName.equals("X-IS-MYCARD-INDEX"))
        myCardIndex = rawValue;
      else if (propertyName.equals("X-IS-TIME-CREATE"))
        mTimeCreate = rawValue;
      else if (propertyName.equals("X-IS-CARD-STATE"))
        mCardState = rawValue;
      else if (propertyName.equals("X-IS-CARD-URL")) {
        mCardUrl = rawValue;
      } else if (propertyName.equals("X-IS-UID")) {
        mUid = rawValue;
      } else if (propertyName.equals("X-IS-EXID")) {
        exId = rawValue;
      } else if (propertyName.equals("X-IS-CLOUD-CHECK-OWNER")) {
        cloudCheckOwner = rawValue;
      } else if (propertyName.equals("X-IS-CARD-TEMPLATE")) {
        mCardTemplate = rawValue;
      }
      else if (propertyName.equals("X-IS-SNS")) {
        // Each known network name has its own number and OTHER is 999. Unknown types give 0 with a
        // label, as in ADR, and no type also gives 999.
        boolean prefered = false;
        int type = -1;
        String label = null;
        final Collection<String> typeCollection = paramMap.get("TYPE");
        if (typeCollection != null) {
          for (final String typeString : typeCollection) {
            if (typeString.equals("PREF")) {
              prefered = true;
            } else if (typeString.equals("BADOO")) {
              type = 13;
            } else if (typeString.equals("BEBO")) {
              type = 6;
            } else if (typeString.equals("CYWORLD")) {
              type = 20;
            } else if (typeString.equals("FACEBOOK")) {
              type = 1;
            } else if (typeString.equals("FLICKR")) {
              type = 5;
            } else if (typeString.equals("GREE")) {
              type = 19;
            } else if (typeString.equals("KAIXIN")) {
              type = 16;
            } else if (typeString.equals("LINKEDIN")) {
              type = 3;
            } else if (typeString.equals("ME2DAY")) {
              type = 21;
            } else if (typeString.equals("MIXI")) {
              type = 18;
            } else if (typeString.equals("MYSPACE")) {
              type = 4;
            } else if (typeString.equals("NETLOG")) {
              type = 12;
            } else if (typeString.equals("ORKUT")) {
              type = 7;
            } else if (typeString.equals("RENREN")) {
              type = 14;
            } else if (typeString.equals("SKYROCK")) {
              type = 10;
            } else if (typeString.equals("STUDIVZ")) {
              type = 8;
            } else if (typeString.equals("TUENTI")) {
              type = 11;
            } else if (typeString.equals("TWITTER")) {
              type = 2;
            } else if (typeString.equals("WEIBO")) {
              type = 15;
            } else if (typeString.equals("WRETCH")) {
              type = 17;
            } else if (typeString.equals("XING")) {
              type = 9;
            } else if (typeString.equals("OTHER")) {
              type = 999;
            } else if (typeString.equals("GOOGLE+")) {
              type = 22;
            } else if (typeString.equals("WECHAT")) {
              type = 23;
            } else if (typeString.equals("WHATSAPP")) {
              type = 24;
            } else {
              if (typeString.startsWith("X-") && type < 0) {
                label = typeString.substring(2);
              } else {
                label = typeString;
              }
              type = 0;
            }

          }
        }

        // Passes rawValue before label, in addSns's order.
        final SnsData snsData = addSns(type >= 0 ? type : 999, rawValue, label, prefered);
        applyExtraParams(snsData, paramMap);
      } else if (propertyName.equals("X-ANNIVERSARY")) {
        // WEDDING is 1, OTHER is 2 and BIRTHDAY is 3, the same number BDAY uses; no type gives 2.
        boolean prefered = false;
        int type = -1;
        String label = null;
        final Collection<String> typeCollection = paramMap.get("TYPE");
        if (typeCollection != null) {
          for (final String typeString : typeCollection) {
            if (typeString.equals("PREF")) {
              prefered = true;
            } else if (typeString.equals("WEDDING")) {
              type = 1;
            } else if (typeString.equals("BIRTHDAY")) {
              type = 3;
            } else if (typeString.equals("OTHER")) {
              type = 2;
            } else {
              if (typeString.startsWith("X-") && type < 0) {
                label = typeString.substring(2);
              } else {
                label = typeString;
              }
              type = 0;
            }
          }
        }
        // Unlike BDAY, this branch does not set mBirthday even when the type is BIRTHDAY.
        final EventData eventData = addEvent(type < 0 ? 2 : type, rawValue, label, prefered);
        applyExtraParams(eventData, paramMap);
      } else if (propertyName.equals("X-IS-CLOUD-CHECK")) {
        try {
          // A value that is not a whole number leaves the default 0.
          cloudState = Integer.valueOf(rawValue.trim());
        } catch (NumberFormatException e) {
          e.printStackTrace();
        }
      } else if (propertyName.equals("X-IS-SOURCE")) {
        try {
          cardSource = Integer.valueOf(rawValue.trim());
        } catch (NumberFormatException e) {
          e.printStackTrace();
        }
      } else if (propertyName.equals("X-IS-SOURCE-ID")) {
        // Needs exactly two values, first the source uid and then the source cid; any other count
        // is ignored.
        if (propertyValueList.size() == 2) {
          sourceUid = propertyValueList.get(0);
          sourceCid = propertyValueList.get(1);
        }
      } else if (propertyName.equals("X-IS-GPS-CREATE")) {
        // Needs exactly three values. They are assigned one at a time, so if the second fails to
        // parse, the latitude has already changed.
        if (propertyValueList.size() == 3) {
          try {
            latitude = Double.valueOf(propertyValueList.get(0));
            longitude = Double.valueOf(propertyValueList.get(1));
            accuracy = Float.valueOf(propertyValueList.get(2));
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      } else if (propertyName.equals("AUTHOR")) {
        // Ignored.
      } else if (propertyName.equals("X-IS-5D-CID")) {
        hyperCardId = rawValue;
      } else if (propertyName.equals("X-IS-Task-State")) {
        myCardBindState = rawValue;
      } else if (propertyName.equals("X-IS-LARGE-AVATAR")) {
        try {
          largePhotoType = Integer.valueOf(rawValue.trim());
        } catch (NumberFormatException e) {
          e.printStackTrace();
        }
      } else if (propertyName.equals("X-IS-PROFILE-KEY")) {
        this.profileKey = rawValue;
      } else if (propertyName.equals("EXCHANGEDATE")) {
        this.exchangeDate = rawValue;
      } else if (propertyName.equals("NOTE2")) {
        this.note2 = rawValue;
      } else if (propertyName.equals("X-IS-TAKE-ADR") && NEED_PARSE_TAKE_ADDR) {
        if (propertyValueList.size() == 3) {
          try {
            takeAddrData = new TakeAddrData(
                Double.valueOf(propertyValueList.get(0)),
                Double.valueOf(propertyValueList.get(1)),
                propertyValueList.get(2));
          } catch (final Exception e) {
            e.printStackTrace();
          }
        }
      }
      else {
        // Unknown properties are kept as raw vCard lines.
        if (mUnknownData == null) {
          mUnknownData = new StringBuilder();
        }
        // The line is rebuilt as the name, each TYPE value, an optional CHARSET and ENCODING, then
        // ':' and the value; all other parameters are lost. For example X-FOO with values "a" and
        // "b" gives "X-FOO:a\;b" plus CRLF, because the joining ';' gets escaped.
        mUnknownData.append(propertyName);

        final Collection<String> typeCollection = paramMap.get("TYPE");
        if (typeCollection != null) {
          for (final String typeString : typeCollection) {
            mUnknownData.append(";" + typeString);
          }
        }

        // CHARSET is added for any text that is not printable ASCII. Quoted-printable is used when
        // the text has CR or LF or is not printable ASCII, and only otherwise is the value
        // escaped.
        final boolean needsCharset = !VCardUtils.containsOnlyPrintableAscii(rawValue);
        final boolean reallyUseQuotedPrintable = !VCardUtils
            .containsOnlyNonCrLfPrintableAscii(rawValue);

        if (needsCharset) {
          mUnknownData.append(";");
          mUnknownData.append("CHARSET=utf-8");
        }
        final String encodedValue;
        if (reallyUseQuotedPrintable) {
          mUnknownData.append(";");
          mUnknownData.append("ENCODING=QUOTED-PRINTABLE");
          encodedValue = encodeQuotedPrintable(rawValue);
        } else {
          encodedValue = escapeCharacters(rawValue);
        }
        mUnknownData.append(":");
        mUnknownData.append(encodedValue);
        mUnknownData.append("\r\n");
      }
    }

  }

  public final List<SnsData> getSnsList() {
    return mSnsList;
  }

  public final void setSnsList(List<SnsData> list) {
    mSnsList = list;
  }

  /**
   * Creates the list on first use and returns the new item, so addProperty can attach extra
   * parameters to it.
   */
  public SnsData addSns(final int type, final String data, final String label,
      final boolean isPrimary) {
    if (mSnsList == null) {
      mSnsList = new ArrayList<SnsData>();
    }
    final SnsData sns = new SnsData(type, label, data, isPrimary);
    mSnsList.add(sns);
    return sns;
  }

  /**
   * Creates the list on first use and returns the note, so addProperty can attach extra parameters
   * to it.
   */
  public NoteData addNote(final String note) {
    if (mNotesList == null) {
      mNotesList = new ArrayList<NoteData>(1);
    }
    final NoteData noteData = new NoteData(note);
    mNotesList.add(noteData);
    return noteData;
  }

  public final List<NoteData> getNotesList() {
    return mNotesList;
  }

  /**
   * Copies only the note texts; returns null, not an empty list, when no note was ever added.
   */
  public final List<String> getNotes() {
    if (mNotesList == null) {
      return null;
    }
    final List<String> ret = new ArrayList<String>(mNotesList.size());
    for (NoteData note : mNotesList) {
      ret.add(note.note);
    }
    return ret;
  }

  public WebSiteData addWebSite(final int type, final String label, final String data) {
    if (mWebsiteList == null) {
      mWebsiteList = new ArrayList<WebSiteData>();
    }
    final WebSiteData website = new WebSiteData(type, data, label);
    mWebsiteList.add(website);
    return website;
  }

  public final List<WebSiteData> getWebsiteList() {
    return mWebsiteList;
  }

  public final void setWebsiteList(List<WebSiteData> list) {
    mWebsiteList = list;
  }

  /**
   * Every event goes into mAnniversaryList, whatever its type.
   */
  public EventData addEvent(final int type, final String data, final String label,
      final boolean isPrimary) {
    if (mAnniversaryList == null) {
      mAnniversaryList = new ArrayList<EventData>();
    }
    final EventData event = new EventData(type, data, label, isPrimary);
    mAnniversaryList.add(event);

    return event;
  }

  public void clearGidList() {
    mGIDList = null;
  }

  public final List<EventData> getAnniversaryList() {
    return mAnniversaryList;
  }

  public final void setAnniversaryList(List<EventData> list) {
    mAnniversaryList = list;
  }

  /**
   * Sets phonetic name elements from the value list of a SOUND property. When only the first
   * element is given, it is split by spaces into family, middle and given name.
   */
  private void parseNameElements(final List<String> nameList) {
    // Does nothing once any phonetic part is set, so values already set stay in place.
    if (!TextUtils.isEmpty(mPhoneticFamilyName) || !TextUtils.isEmpty(mPhoneticMiddleName)
        || !TextUtils.isEmpty(mPhoneticGivenName))
      return;
    if (nameList == null) {
      return;
    }
    int size = nameList.size();
    if (size <= 0) {
      return;
    }
    if (size > 3) {
      size = 3;
    }
    // When only the first part is filled, it is split on single spaces. "Yamada Taro" gives family
    // "Yamada" and given "Taro", three words add a middle name, and any other count keeps the
    // whole text as phoneticFullName.
    if (nameList.get(0).length() > 0) {
      boolean onlyFirstElement = true;
      for (int i = 1; i < size; i++) {
        if (nameList.get(i).length() > 0) {
          onlyFirstElement = false;
          break;
        }
      }

      if (onlyFirstElement) {
        String[] args = nameList.get(0).split(" ");
        int len = args.length;
        if (len == 3) {
          mPhoneticFamilyName = args[0];
          mPhoneticMiddleName = args[1];
          mPhoneticGivenName = args[2];
        } else if (len == 2) {
          mPhoneticFamilyName = args[0];
          mPhoneticGivenName = args[1];
        } else {
          phoneticFullName = nameList.get(0);
        }
        return;
      }
    }

    // Otherwise the first three parts become family, given and middle, with the cases falling
    // through as in the N branch.
    switch (size) {
      case 3:
        mPhoneticMiddleName = nameList.get(2);
      case 2:
        mPhoneticGivenName = nameList.get(1);
      case 1:
        mPhoneticFamilyName = nameList.get(0);
    }
  }

  /**
   * Counts null and "" as equal, so equals(null, "") is true; other pairs are decided by
   * TextUtils.equals.
   */
  public static boolean equals(final CharSequence text1, final CharSequence text2) {
    if (TextUtils.isEmpty(text1) && TextUtils.isEmpty(text2)) {
      // Both strings are empty. We concider them same.
      return true;
    } else {
      return TextUtils.equals(text1, text2);
    }
  }

  /**
   * Overwrites all five parts, with null where null is given; the BaseData parameters of mNameData
   * stay.
   */
  public void addNames(final String familyName, final String givenName,
      final String middleName, final String suffix, final String prefix) {
    mNameData.givenName = givenName;
    mNameData.middleName = middleName;
    mNameData.familyName = familyName;
    mNameData.suffix = suffix;
    mNameData.prefix = prefix;
  }

  public NameData getNameData() {

    return mNameData;
  }

  public void setNameData(NameData data) {
    mNameData = data;
  }

  public String getFamilyName() {
    return mNameData.familyName;
  }

  public String getMiddleName() {
    return mNameData.middleName;
  }

  public String getGivenName() {
    return mNameData.givenName;
  }

  public String getPrefix() {
    return mNameData.prefix;
  }

  public String getSuffix() {
    return mNameData.suffix;
  }

  /**
   * Returns null when both family and given name are empty. Western names come out as prefix,
   * given, middle, family and suffix joined by spaces, for example "Dr. John Smith". Other names
   * put the family name first and join the parts with no separator.
   */
  public String getFormatName() {
    if (TextUtils.isEmpty(mNameData.familyName) && TextUtils.isEmpty(mNameData.givenName)) {
      return null;
    }
    final String leadingName;
    final String trailingName;
    final String separator;
    // Western names are written given name first and separated by spaces.
    if (TextUtils.isWestChars(mNameData.familyName) && TextUtils.isWestChars(mNameData.givenName)) {
      leadingName = mNameData.givenName;
      trailingName = mNameData.familyName;
      separator = " ";
    } else {
      leadingName = mNameData.familyName;
      trailingName = mNameData.givenName;
      separator = "";
    }
    // Every part after the prefix is preceded by the separator, and trim removes the leading space
    // when there is no prefix.
    final StringBuilder builder = new StringBuilder();
    if (!TextUtils.isEmpty(mNameData.prefix)) {
      builder.append(mNameData.prefix);
    }
    if (!TextUtils.isEmpty(leadingName)) {
      builder.append(separator);
      builder.append(leadingName);
    }
    if (!TextUtils.isEmpty(mNameData.middleName)) {
      builder.append(separator);
      builder.append(mNameData.middleName);
    }
    if (!TextUtils.isEmpty(trailingName)) {
      builder.append(separator);
      builder.append(trailingName);
    }
    if (!TextUtils.isEmpty(mNameData.suffix)) {
      builder.append(separator);
      builder.append(mNameData.suffix);
    }
    return builder.toString().trim();
  }

  public NickNameData addNickName(final String nickName) {
    if (mNickNames == null) {
      mNickNames = new ArrayList<NickNameData>();
    }
    final NickNameData nick = new NickNameData(nickName);
    mNickNames.add(nick);
    return nick;
  }

  /**
   * Copies only the nickname texts; returns null, not an empty list, when none was added.
   */
  public final List<String> getNickNameList() {
    if (mNickNames == null) {
      return null;
    }
    final List<String> ret = new ArrayList<String>(mNickNames.size());
    for (NickNameData nick : mNickNames) {
      ret.add(nick.nickName);
    }
    return ret;
  }

  public final List<NickNameData> getNickNames() {
    return mNickNames;
  }

  public final void setNickNames(List<NickNameData> names) {
    mNickNames = names;
  }

  /**
   * Trims the number and, unless type is 6 or the vCard type skips formatting, formats it with
   * PhoneNumberUtils in the format VCardUtils picks for vcardType. The stored text, not the input,
   * is what equals and isSimilarTo compare.
   */
  public PhoneData addPhone(final int type, final String data, final String label,
      final boolean isPrimary) {
    if (mPhoneList == null) {
      mPhoneList = new ArrayList<PhoneData>();
    }
    final PhoneData phone = new PhoneData(type,
        (type == 6 || VCardConfig.skipPhoneNumberFormatting(vcardType)) ? data.trim()
            : PhoneNumberUtils.formatNumber(data.trim(), VCardUtils.getPhoneNumberFormat(vcardType)),
        label, isPrimary);
    mPhoneList.add(phone);
    return phone;
  }

  public final List<PhoneData> getPhoneList() {
    return mPhoneList;
  }

  public final void setPhoneList(List<PhoneData> list) {
    mPhoneList = list;
  }

  public EmailData addEmail(final int type, final String data, final String label,
      final boolean isPrimary) {
    if (mEmailList == null) {
      mEmailList = new ArrayList<EmailData>();
    }
    final EmailData email = new EmailData(type, data, label, isPrimary);
    mEmailList.add(email);
    return email;
  }

  public final List<EmailData> getEmailList() {
    return mEmailList;
  }

  public final void setEmailList(List<EmailData> list) {
    mEmailList = list;
  }

  /**
   * Takes the parts directly and returns nothing, so no extra parameters can be attached to the
   * new item.
   */
  public void addNewOrganization(final int type, final String label, final String companyName,
      final String departmentName, final String titleName, final String phoneticName,
      final boolean isPrimary) {
    if (mOrganizationList == null) {
      mOrganizationList = new ArrayList<OrganizationData>();
    }
    mOrganizationList.add(new OrganizationData(type, label, companyName, departmentName,
        titleName, phoneticName, isPrimary));
  }

  /**
   * Takes up to three values as company, department and title, drops any further values, and uses
   * the SORT-AS text as the phonetic name.
   */
  public OrganizationData addOriganization(final int type, final String label,
      final List<String> values, final Map<String, Collection<String>> paramMap,
      final boolean isPrimary) {
    if (mOrganizationList == null) {
      mOrganizationList = new ArrayList<OrganizationData>();
    }
    final String phoneticName = getSortAsName(paramMap);
    final String companyName = values.size() > 0 ? values.get(0) : null;
    final String departmentName = values.size() > 1 ? values.get(1) : null;
    final String titleName = values.size() > 2 ? values.get(2) : null;
    final OrganizationData organizationData = new OrganizationData(type, label, companyName,
        departmentName, titleName, phoneticName, isPrimary);
    mOrganizationList.add(organizationData);
    return organizationData;
  }

  /**
   * Joins the elements of the first SORT-AS parameter, or returns null when there is none.
   */
  private String getSortAsName(final Map<String, Collection<String>> paramMap) {
    if (paramMap == null) {
      return null;
    }
    final Collection<String> sortAsParameters = paramMap.get("SORT-AS");
    if (sortAsParameters != null && sortAsParameters.size() != 0) {
      if (sortAsParameters.size() > 1) {
        Log.w("VCardEntry", "Incorrect multiple SORT_AS parameters detected: "
            + Arrays.toString(sortAsParameters.toArray()));
      }
      // The parts of the first SORT-AS value are joined with nothing between them.
      final List<String> sortNames = VCardUtils.constructListFromValue(
          sortAsParameters.iterator().next(), vcardType);
      final StringBuilder builder = new StringBuilder();
      for (final String sortName : sortNames) {
        builder.append(sortName);
      }
      return builder.toString();
    }
    return null;
  }

  /**
   * Sorts the stored list in place by type, highest first, on every call, and returns that same
   * list, so anyone holding it sees the new order. Collections.sort is stable, so items with equal
   * types keep their insertion order.
   */
  public final List<OrganizationData> getOrganizationList() {
    if (mOrganizationList != null) {
      Collections.sort(mOrganizationList, new Comparator<OrganizationData>() {

        @Override
        public int compare(OrganizationData lhs, OrganizationData rhs) {
          return rhs.type - lhs.type;
        }
      });
    }
    return mOrganizationList;
  }

  public final void setOrganizationList(List<OrganizationData> list) {
    mOrganizationList = list;
  }

  /**
   * Builds the seven-part list for PostalData: PO box null, localString as extended address,
   * streetString as street, cityString as locality, then state, postal code and country.
   */
  public void addPostal(final int type, final String streetString, final String localString,
      final String cityString, final String stateString, final String countryString,
      final String postalCodeString, final String label, final boolean isPrimary) {
    if (mPostalList == null) {
      mPostalList = new ArrayList<PostalData>(0);
    }
    final List<String> tempList = new ArrayList<String>();
    tempList.add(null);
    tempList.add(localString);
    tempList.add(streetString);
    tempList.add(cityString);
    tempList.add(stateString);
    tempList.add(postalCodeString);
    tempList.add(countryString);
    final PostalData addData = new PostalData(type, tempList, label, isPrimary);
    mPostalList.add(addData);
  }

  public PostalData addPostal(final int type, final List<String> values, final String label,
      final boolean isPrimary) {
    if (mPostalList == null)
      mPostalList = new ArrayList<PostalData>(0);

    final PostalData addData = new PostalData(type, values, label, isPrimary);
    mPostalList.add(addData);
    return addData;
  }

  public final List<PostalData> getPostalList() {
    return mPostalList;
  }

  public final void setPostalList(List<PostalData> list) {
    mPostalList = list;
  }

  public ImData addIm(final int protocol, final String customProtocol, final int type,
      final String data, final boolean isPrimary) {
    if (mImList == null) {
      mImList = new ArrayList<ImData>();
    }
    final ImData addData = new ImData(protocol, customProtocol, type, data, isPrimary);
    mImList.add(addData);
    return addData;
  }

  public final List<ImData> getImList() {
    return mImList;
  }

  public final void setImList(List<ImData> list) {
    mImList = list;
  }

  /**
   * Stores the bytes as given, with type 0 and formatName as the format.
   */
  public void addPhotoBytes(final String formatName, final byte[] photoBytes,
      final boolean isPrimary) {
    if (mPhotoList == null) {
      mPhotoList = new ArrayList<PhotoData>(1);
    }
    final PhotoData addData = new PhotoData(0, formatName, photoBytes, isPrimary);
    mPhotoList.add(addData);
  }

  public final List<PhotoData> getPhotoList() {
    return mPhotoList;
  }

  public final void setPhotoList(List<PhotoData> list) {
    mPhotoList = list;
  }

  /**
   * Computes the name on the first call and caches it. Later changes to names, emails or phones
   * appear only after consolidateFields.
   */
  public String getDisplayName() {
    if (displayName == null) {
      computeDisplayName();
    }
    return displayName;
  }

  public void addDisplayNames(final String displayName) {
    this.displayName = displayName;
  }

  public void addCardTemplate(final String cardTemplate) {
    mCardTemplate = cardTemplate;
  }

  /**
   * Takes the first source that has data: fullName, structured name, phonetic name, first email,
   * first phone, first formatted address, first organization. When none applies the result is the
   * empty string, unless a value was already set, which then stays.
   */
  private void computeDisplayName() {
    if (!TextUtils.isEmpty(fullName)) {
      displayName = fullName;
    } else if (!TextUtils.isEmpty(mNameData.familyName)
        || !TextUtils.isEmpty(mNameData.givenName)) {
      displayName = VCardUtils.constructNameFromElements(
          vcardType, mNameData.familyName, mNameData.middleName, mNameData.givenName,
          mNameData.prefix, mNameData.suffix);
    } else if (!TextUtils.isEmpty(mPhoneticFamilyName)
        || !TextUtils.isEmpty(mPhoneticGivenName)) {
      displayName = VCardUtils.constructNameFromElements(
          vcardType, mPhoneticFamilyName, mPhoneticMiddleName, mPhoneticGivenName);
    } else if (mEmailList != null && mEmailList.size() > 0) {
      displayName = mEmailList.get(0).data;
    } else if (mPhoneList != null && mPhoneList.size() > 0) {
      displayName = mPhoneList.get(0).data;
    } else if (mPostalList != null && mPostalList.size() > 0) {
      displayName = mPostalList.get(0).getFormattedAddress(vcardType);
    } else if (mOrganizationList != null && mOrganizationList.size() > 0) {
      displayName = mOrganizationList.get(0).getFormattedString();
    }

    if (displayName == null) {
      displayName = "";
    }
  }

  /**
   * True when no source gives a display name, for example an entry that has only a note.
   */
  public boolean isIgnorable() {
    return getDisplayName().length() == 0;
  }

  /**
   * Recomputes the display name from everything added so far and trims the phonetic full name.
   */
  public void consolidateFields() {
    computeDisplayName();
    if (this.phoneticFullName != null)
      this.phoneticFullName = this.phoneticFullName.trim();
  }

  /**
   * Prints most fields to standard output for debugging. Calling it also computes and caches the
   * display name.
   */
  public void dumy() {
    System.out.println("Names: " + mNameData.toString());
    System.out.println("mPhoneticFamilyName: " + mPhoneticFamilyName);
    System.out.println("mPhoneticFullName: " + phoneticFullName);

    System.out.println("mNickNameList: " + (mNickNames == null ? 0 : mNickNames.size()));
    if (mNickNames != null) {
      for (NickNameData nick : mNickNames)
        System.out.println("mNickNameList: " + nick);
    }

    System.out.println("mBirthday: " + mBirthday);

    System.out.println("mNoteList: " + (mNotesList == null ? 0 : mNotesList.size()));

    if (mNotesList != null) {
      for (NoteData note : mNotesList)
        System.out.println("mNoteList: " + note);
    }

    System.out.println("mPhoneList: " + (mPhoneList == null ? 0 : mPhoneList.size()));
    if (mPhoneList != null) {
      for (PhoneData phone : mPhoneList)
        System.out.println("mPhoneList: " + phone.toString());
    }

    System.out.println("mEmailList: " + (mEmailList == null ? 0 : mEmailList.size()));
    if (mEmailList != null) {
      for (EmailData mail : mEmailList)
        System.out.println("mEmailList: " + mail.toString());
    }

    System.out.println("mPostalList: " + (mPostalList == null ? 0 : mPostalList.size()));
    if (mPostalList != null) {
      for (PostalData postal : mPostalList)
        System.out.println("mPostalList: " + postal.toString());
    }

    System.out.println("mOrganizationList: "
        + (mOrganizationList == null ? 0 : mOrganizationList.size()));
    if (mOrganizationList != null) {
      for (OrganizationData organization : mOrganizationList)
        System.out.println("mOrganizationList: " + organization.toString());
    }

    System.out.println("mImList: " + (mImList == null ? 0 : mImList.size()));
    if (mImList != null) {
      for (ImData im : mImList)
        System.out.println("mImList: " + im.toString());
    }

    System.out.println("mPhotoList: " + (mPhotoList == null ? 0 : mPhotoList.size()));
    if (mPhotoList != null) {
      for (PhotoData photo : mPhotoList)
        System.out.println("mPhotoList: " + photo.toString());
    }

    System.out.println("mWebsiteList: " + (mWebsiteList == null ? 0 : mWebsiteList.size()));
    if (mWebsiteList != null) {
      for (WebSiteData site : mWebsiteList)
        System.out.println("mWebsiteList: " + site.toString());
    }

    System.out.println("mDisplayName: " + getDisplayName());

    System.out.println("mCID: " + mCID);
    System.out.println("mPid: " + mPid);
    System.out.println("mCardPhoto: " + mCardPhoto);
    System.out.println("mBackPhoto: " + mBackPhoto);
    System.out.println("mPyCorp: " + mPyCorp);
    System.out.println("mPyName: " + mPyFamilyName + ";" + mPyGivenName);
    System.out.println("mInfo: " + mInfo);

    System.out.println("mAngle: " + mAngle);

    System.out.println("mTimeCreate: " + mTimeCreate);

    System.out.println("mCardState: " + mCardState);

    System.out.println("mCloudState: " + cloudState);
    System.out.println("mCardURL: " + mCardUrl);

    System.out.println("mTSUID: " + mUid);
    System.out.println("mSNSList: " + (mSnsList == null ? 0 : mSnsList.size()));

    if (mSnsList != null) {
      for (SnsData sns : mSnsList)
        System.out.println("mSNSList: " + sns.toString());
    }

    System.out.println("mAnniversary: " + (mAnniversaryList == null ? 0 : mAnniversaryList.size()));
    if (mAnniversaryList != null) {
      for (EventData anniversary : mAnniversaryList)
        System.out.println("mAnniversary: " + anniversary.toString());
    }

    System.out.println("mGidList: " + mGIDList);
    System.out.println("mCardTemplate: " + mCardTemplate);
  }

  public int getAngle() {
    return mAngle;
  }

  public int getBackAngle() {
    return mBackAngle;
  }

  public void setAngle(int angle) {
    mAngle = angle;
  }

  public void setBackAngle(int backAngle) {
    mBackAngle = backAngle;
  }

  public void setUid(String uid) {
    mUid = uid;
  }

  public String getUid() {
    return mUid;
  }

  /**
   * Appends with a comma and skips null or empty ids, so adding "a" and then "b" gives "a,b".
   */
  public void addGID(String gid) {
    if (!TextUtils.isEmpty(gid)) {
      if (TextUtils.isEmpty(mGIDList))
        mGIDList = gid;
      else
        mGIDList += "," + gid;
    }
  }

  public String getGidList() {
    return mGIDList;
  }

  public String getBackPhoto() {
    return mBackPhoto;
  }

  public void addBackPhoto(String backPhoto) {
    mBackPhoto = backPhoto;
  }

  public void addPhoto(String photo) {
    mCardPhoto = photo;
  }

  public String getCardPhoto() {
    return mCardPhoto;
  }

  public void addCID(String cid) {
    mCID = cid;
  }

  public String getCid() {
    return mCID;
  }

  public int getCardSource() {
    return cardSource;
  }

  public String getCardSourceUid() {
    return sourceUid;
  }

  public String getCardSourceCid() {
    return sourceCid;
  }

  public void setCardSource(int source) {
    this.cardSource = source;
  }

  public void setSourceId(String sourceUid, String sourceCid) {
    this.sourceUid = sourceUid;
    this.sourceCid = sourceCid;
  }

  public void setCid(final String cid) {
    this.mCID = cid;
  }

  public String getPid() {
    return mPid;

  }

  public String getBirthday() {

    return mBirthday;
  }

  public String getPhoneticFamilyName() {
    return mPhoneticFamilyName;
  }

  public String getPhoneticMiddleName() {
    return mPhoneticMiddleName;
  }

  public String getPhoneticGivenName() {
    return mPhoneticGivenName;
  }

  public String getPhoneticFullName() {
    return phoneticFullName;
  }

  public String getPyCorp() {
    return mPyCorp;
  }

  public String getPyFamilyName() {
    return mPyFamilyName;
  }

  public String getPyGivenName() {
    return mPyGivenName;
  }

  public String getInfo() {
    return mInfo;
  }

  public String getFullName() {
    return fullName;
  }

  public String getCorpSort() {
    return mCorpSort;
  }

  public String getCardState() {
    return mCardState;
  }

  /**
   * Stores the state as decimal text, so 3 becomes "3".
   */
  public void setCardState(int state) {
    mCardState = String.valueOf(state);
  }

  public String getCardTemplate() {
    return mCardTemplate;
  }

  public String getCloudCheckOwner() {
    return cloudCheckOwner;
  }

  public String getEXid() {
    return exId;
  }

  public int getLargePhotoType() {
    return largePhotoType;
  }

  /**
   * With SUPPORT_TIME_MS the text is parsed as whole milliseconds, and Long.parseLong throws on a
   * missing or fractional value. Otherwise the text is seconds: "12,5" is rewritten as "12.5" and
   * 12500 is returned, and no value gives 0.
   */
  public long getTimeCreate() {
    if (VCardConfig.SUPPORT_TIME_MS) {
      return Long.parseLong(mTimeCreate);
    }
    if (!TextUtils.isEmpty(mTimeCreate)) {
      // The value is in seconds and may have been written with a decimal comma.
      mTimeCreate = mTimeCreate.replace(",", ".");
      return (long) (Double.parseDouble(mTimeCreate) * 1000.0);
    }
    return 0L;
  }

  /**
   * Writes seconds with three decimals, so 12345 becomes "12.345". String.format uses the default
   * locale, which may write a decimal comma; getTimeCreate turns that comma back into a dot.
   */
  public void setTimeCreate(long timeMillis) {
    mTimeCreate = String.format("%.3f", timeMillis / 1000.0);
  }

  /**
   * Returns null until an unrecognised property has been stored.
   */
  public String getUnknownData() {
    if (mUnknownData != null) {
      return mUnknownData.toString();
    }
    return null;
  }

  public void setTakeAddrData(final TakeAddrData data) {
    takeAddrData = data;
  }

  public TakeAddrData getTakeAddrData() {
    return takeAddrData;
  }

  public void setProfileKey(final String key) {
    profileKey = key;
  }

  public String getProfileKey() {
    return profileKey;
  }

  public int getCloudState() {
    return cloudState;
  }

  public String getExchangeDate() {
    return exchangeDate;
  }

  public String getNote2() {
    return note2;
  }

  /**
   * Copies the X-POS, X-ID, X-EDIT, X-HASH, X-LOCATION and X-AUTHORISED parameters to the data.
   */
  private void applyExtraParams(final BaseData data,
      final Map<String, Collection<String>> params) {
    // Every setter is called, so a parameter that is missing now replaces an earlier value with
    // null. The authorised flag is only ever raised to true.
    final String position = firstParameterValue(params, "X-POS");
    final String id = firstParameterValue(params, "X-ID");

    final String edit = firstParameterValue(params, "X-EDIT");
    final String hash = firstParameterValue(params, "X-HASH");
    final String location = firstParameterValue(params, "X-LOCATION");
    final String authorised = firstParameterValue(params, "X-AUTHORISED");

    data.setEdit(edit);
    data.setHash(hash);
    data.setId(id);
    data.setLocation(location);
    data.setPos(position);
    if ("YES".equals(authorised)) {
      data.setAuthorised(true);
    }
  }

  /**
   * Returns the first value in the collection's iteration order, or null when the key is absent or
   * its collection is empty; the loop returns on its first pass.
   */
  private static String firstParameterValue(final Map<String, Collection<String>> params,
      final String key) {
    final Collection<String> values = params.get(key);

    if (values != null) {
      for (String value : values) {
        return value;
      }
    }
    return null;
  }

  /**
   * Flattens the entry into a list of non-empty strings, section by section. Numbers always
   * appear, so an unset angle adds "0" and unset coordinates add "0.0". The displayName field is
   * read directly, so it is absent until the name has been computed.
   */
  public List<String> getMemberStrings() {
    final List<String> memberStrings = new ArrayList<String>();
    if (mNameData != null)
      VCardEntry.addNonEmpty(memberStrings, mNameData.familyName, mNameData.givenName,
          mNameData.middleName, mNameData.prefix, mNameData.suffix);
    VCardEntry.addNonEmpty(memberStrings, fullName, mPhoneticFamilyName, mPhoneticGivenName,
        mPhoneticMiddleName);
    VCardEntry.addNonEmpty(memberStrings, displayName, mBirthday);
    VCardEntry.addNonEmpty(memberStrings, mCID, mPid, mGIDList, mCardPhoto, mBackPhoto, mPyCorp,
        mPyFamilyName, mInfo);
    VCardEntry.addNonEmpty(memberStrings, mAngle + "", mBackAngle + "", mCorpSort, mTimeCreate,
        mCardState, mCardUrl, mUid);
    VCardEntry.addNonEmpty(memberStrings, mCardTemplate, vcardType + "", cloudState + "",
        cardSource + "", sourceUid, sourceCid);
    VCardEntry.addNonEmpty(memberStrings, myCardIndex, latitude + "", longitude + "", accuracy + "");

    if (mNickNames != null) {
      for (NickNameData nick : mNickNames)
        VCardEntry.addNonEmpty(memberStrings, nick.nickName);
    }

    if (mNotesList != null) {
      for (NoteData note : mNotesList) {
        VCardEntry.addNonEmpty(memberStrings, note.note);

      }
    }

    if (mAnniversaryList != null) {
      for (EventData anniversary : mAnniversaryList)
        VCardEntry.addNonEmpty(memberStrings, anniversary.type + "", anniversary.data,
            anniversary.label);
    }

    if (mSnsList != null) {
      for (SnsData sns : mSnsList)
        VCardEntry.addNonEmpty(memberStrings, sns.type + "", sns.data, sns.label);
    }

    if (mPhoneList != null) {
      for (PhoneData phone : mPhoneList)
        VCardEntry.addNonEmpty(memberStrings, phone.type + "", phone.data, phone.label);
    }

    if (mEmailList != null) {
      for (EmailData email : mEmailList)
        VCardEntry.addNonEmpty(memberStrings, email.type + "", email.data, email.label);
    }

    if (mPostalList != null) {
      for (PostalData postal : mPostalList) {
        VCardEntry.addNonEmpty(memberStrings, postal.type + "", postal.country,
            postal.extendedAddress, postal.label, postal.localty, postal.pobox,
            postal.postalCode, postal.region, postal.street);
        // Postal parts appear twice, once from the named fields and once from mDataArray.
        VCardEntry.addNonEmpty(memberStrings, postal.mDataArray);
      }
    }

    if (mOrganizationList != null) {
      for (OrganizationData organization : mOrganizationList)
        VCardEntry.addNonEmpty(memberStrings, organization.type + "", organization.companyName,
            organization.departmentName, organization.label, organization.phoneticName,
            organization.titleName);
    }

    if (mImList != null) {
      for (ImData im : mImList)
        VCardEntry.addNonEmpty(memberStrings, im.type + "", im.customProtocol, im.data, im.protocol
            + "");
    }

    if (mPhotoList != null) {
      for (PhotoData photo : mPhotoList)
        VCardEntry.addNonEmpty(memberStrings, photo.type + "", photo.formatName);
    }

    if (mWebsiteList != null) {
      for (WebSiteData site : mWebsiteList)
        VCardEntry.addNonEmpty(memberStrings, site.type + "", site.data, site.label);
    }
    return memberStrings;
  }

  /**
   * Skips null and empty members; a null array adds nothing.
   */
  private static void addNonEmpty(final List<String> strings, final String... members) {
    if (members == null)
      return;
    for (String member : members) {
      if (member != null && !member.isEmpty()) {
        strings.add(member);
      }
    }
  }

  /**
   * Escapes a property value: ';' and line breaks are always escaped, '\\', '<' and '>' only
   * for DoCoMo.
   */
  private static String escapeCharacters(final String unescaped) {
    if (TextUtils.isEmpty(unescaped)) {
      return "";
    }

    // The method is static, so it checks the default vCard type rather than an entry's own type.
    final boolean isDoCoMo = VCardConfig.isDoCoMo(VCardConfig.VCARD_TYPE_DEFAULT);
    final StringBuilder builder = new StringBuilder();
    final int length = unescaped.length();
    for (int i = 0; i < length; i++) {
      final char ch = unescaped.charAt(i);
      switch (ch) {
        case '\\':
        case '<':
        case '>': {
          if (isDoCoMo) {
            builder.append('\\');
          }
          builder.append(ch);
          break;
        }
        case ';': {
          builder.append('\\');
          builder.append(';');
          break;
        }
        case '\r': {
          // For a, CR, LF, b the CR is skipped and the LF writes the two-character escape, giving
          // a, backslash, n, b. A lone CR is escaped the same way.
          if (i + 1 < length && unescaped.charAt(i + 1) == '\n') {
            // CRLF is written once, for the following LF.
            break;
          }
          builder.append("\\n");
          break;
        }
        case '\n': {
          builder.append("\\n");
          break;
        }
        default: {
          builder.append(ch);
          break;
        }
      }

    }
    return builder.toString();
  }
}
