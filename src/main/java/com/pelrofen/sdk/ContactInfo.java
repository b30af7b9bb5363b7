package com.pelrofen.sdk;

import android.util.Log;

import com.pelrofen.nativelib.BCREngine;
import com.pelrofen.vcard.VCardConfig;
import com.pelrofen.vcard.VCardEntry;
import com.pelrofen.vcard.VCardParser;
import com.pelrofen.vcard.exception.VCardException;

import java.util.ArrayList;
import java.util.List;

/**
 * A recognised card: the items of its vCard text, and the angle by which the card was turned.
 * Labels are words (HOME, WORK, MOBILE, …) found by an item's vCard type, or the card's own label
 * for a custom type.
 */
public class ContactInfo
{
  private static final int TYPE_NAME = 1;
  private static final int TYPE_EMAIL = 2;
  private static final int TYPE_PHONE = 3;
  private static final int TYPE_COMPANY = 4;
  private static final int TYPE_ADDRESS = 5;
  private static final int TYPE_URL = 6;
  private static final int TYPE_IM = 7;
  private static final int TYPE_SNS = 9;
  private static final int TYPE_NICKNAME = 11;
  // Indexed by the type numbers of VCardEntry's data; 0 is a custom type.
  private static final String[] PHONE_LABELS = { null, "HOME", "MOBILE", "WORK", "FAX", "HOME_FAX", "PAGER", "OTHER", "CALLBACK", "CAR", "COMPANY_MAIN", "ISDN", "MAIN", "OTHER_FAX", "RADIO", "TELEX", "TTY_TDD", "WORK_MOBILE", "WORK_PAGER", "ASSISTANT", "MMS" };
  private static final String[] EMAIL_LABELS = { null, "HOME", "WORK", "OTHER", "MOBILE" };
  private static final String[] ADDRESS_LABELS = { null, "HOME", "WORK", "OTHER" };
  private static final String[] URL_LABELS = { null, "HOMEPAGE", "BLOG", "PROFILE", "HOME", "WORK", "FTP", "OTHER" };
  private static final String[] IM_PROTOCOLS = { null, "AIM", "MSN", "YAHOO", "SKYPE", "QQ", "GOOGLE_TALK", "ICQ", "JABBER" };

  private final List<ContactItem> items = new ArrayList<ContactItem>();
  private int rotation;
  private String businessCard;

  public ContactInfo()
  {
  }

  public ContactInfo(String vcard)
  {
    setContactInfo(vcard);
  }

  public ContactInfo(BCREngine.Result result)
  {
    this(result.getVCard());
    this.rotation = result.getRotateAngle();
  }

  /**
   * Keeps the vCard text of the card as it was scanned.
   */
  public void setBusinessCard(String vcard)
  {
    this.businessCard = vcard;
  }

  /**
   * Replaces the items with those of the vCard text; text that is no vCard leaves none.
   */
  public void setContactInfo(String vcard)
  {
    this.items.clear();
    if (vcard == null)
      return;
    VCardEntry entry;
    try
    {
      entry = VCardParser.parse(vcard);
    }
    catch (VCardException vcardException)
    {
      Log.w("ContactInfo", "Not a vCard: " + vcardException);
      return;
    }
    this.rotation = entry.getAngle();
    if (!entry.getNameData().isEmpty())
      this.items.add(new NameItem(entry.getNameData(), entry.getDisplayName()));
    if (entry.getNickNameList() != null)
      for (String nickName : entry.getNickNameList())
        this.items.add(new ContactItem(TYPE_NICKNAME, nickName, null, 0));
    if (entry.getPhoneList() != null)
      for (VCardEntry.PhoneData phone : entry.getPhoneList())
        this.items.add(new ContactItem(TYPE_PHONE, phone.data, label(PHONE_LABELS, phone.type, phone.label), phone.type));
    if (entry.getEmailList() != null)
      for (VCardEntry.EmailData email : entry.getEmailList())
        this.items.add(new ContactItem(TYPE_EMAIL, email.data, label(EMAIL_LABELS, email.type, email.label), email.type));
    if (entry.getOrganizationList() != null)
      for (VCardEntry.OrganizationData organization : entry.getOrganizationList())
        this.items.add(new CompanyItem(organization));
    if (entry.getPostalList() != null)
      for (VCardEntry.PostalData postal : entry.getPostalList())
        this.items.add(new AddressItem(postal, label(ADDRESS_LABELS, postal.type, postal.label)));
    if (entry.getWebsiteList() != null)
      for (VCardEntry.WebSiteData website : entry.getWebsiteList())
        this.items.add(new ContactItem(TYPE_URL, website.data, label(URL_LABELS, website.type, website.label), website.type));
    if (entry.getImList() != null)
      for (VCardEntry.ImData im : entry.getImList())
        this.items.add(new ContactItem(TYPE_IM, im.data, label(IM_PROTOCOLS, im.protocol, im.customProtocol), im.protocol));
    if (entry.getSnsList() != null)
      for (VCardEntry.SnsData sns : entry.getSnsList())
        this.items.add(new ContactItem(TYPE_SNS, sns.data, sns.label, sns.type));
  }

  private static String label(String[] labels, int type, String customLabel)
  {
    return (type > 0) && (type < labels.length) ? labels[type] : customLabel;
  }

  public List<ContactItem> getItems()
  {
    return this.items;
  }

  public int getRotation()
  {
    return this.rotation;
  }

  @Override
  public String toString()
  {
    return "ContactInfo[rotation: " + this.rotation + ", items: " + this.items + "]";
  }

  /**
   * One item of the card. type: 1 name, 2 e-mail, 3 phone, 4 company, 5 address, 6 URL, 7 IM,
   * 9 SNS, 11 nickname. The sub-type is the vCard type number; for SNS, the network.
   */
  public static class ContactItem
  {
    public int type;
    private final String value;
    private final String label;
    private final int subType;

    ContactItem(int type, String value, String label, int subType)
    {
      this.type = type;
      this.value = value;
      this.label = label;
      this.subType = subType;
    }

    public String getValue()
    {
      return this.value;
    }

    public String getLabel()
    {
      return this.label;
    }

    public int getSubType()
    {
      return this.subType;
    }

    @Override
    public String toString()
    {
      return this.type + "/" + this.label + ": " + this.value;
    }
  }

  public static class NameItem extends ContactItem
  {
    private final VCardEntry.NameData name;

    NameItem(VCardEntry.NameData name, String displayName)
    {
      super(TYPE_NAME, displayName, null, 0);
      this.name = name;
    }

    public String getFirstName()
    {
      return this.name.givenName;
    }

    public String getMiddleName()
    {
      return this.name.middleName;
    }

    public String getLastName()
    {
      return this.name.familyName;
    }
  }

  public static class CompanyItem extends ContactItem
  {
    private final VCardEntry.OrganizationData organization;

    CompanyItem(VCardEntry.OrganizationData organization)
    {
      super(TYPE_COMPANY, organization.getFormattedString(), organization.label, organization.type);
      this.organization = organization;
    }

    public String getCompany()
    {
      return this.organization.companyName;
    }

    public String getTitle()
    {
      return this.organization.titleName;
    }

    public String getDepartment()
    {
      return this.organization.departmentName;
    }
  }

  public static class AddressItem extends ContactItem
  {
    private final VCardEntry.PostalData postal;

    AddressItem(VCardEntry.PostalData postal, String label)
    {
      super(TYPE_ADDRESS, postal.getFormattedAddress(VCardConfig.VCARD_TYPE_DEFAULT), label, postal.type);
      this.postal = postal;
    }

    public String getStreet()
    {
      return this.postal.street;
    }

    public String getCity()
    {
      return this.postal.localty;
    }

    public String getProvince()
    {
      return this.postal.region;
    }

    public String getPostCode()
    {
      return this.postal.postalCode;
    }

    public String getCountry()
    {
      return this.postal.country;
    }

    public String getAddress()
    {
      return getValue();
    }
  }
}
