/*
 * Checks VCardParser.parse on whole vCard texts: a 3.0 card whose properties land in VCardEntry's
 * typed lists, a 2.1 card using bare parameters, quoted-printable and base64 values and folded
 * lines, and four kinds of broken input, each of which must throw its own exception. Lines are
 * joined with "\r\n" as vCard text uses. Each list element carries a type number, the data and,
 * for custom types, a label; the tests compare them joined into one string so one assertion covers
 * several fields.
 */
package com.pelrofen.vcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelrofen.vcard.exception.VCardFormatException;
import com.pelrofen.vcard.exception.VCardInvalidDataException;
import com.pelrofen.vcard.exception.VCardParseException;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VCardParserTest
{
  @Test
  public void aCardBecomesAnEntryWithTypesLabelsAndDisplayName() throws Exception
  {
    VCardEntry entry = VCardParser.parse(String.join("\r\n", "BEGIN:VCARD", "VERSION:3.0",
        "N:Smith;John;;Dr.;", "TEL;TYPE=CELL:6505550123", "TEL;TYPE=WORK,FAX:6505550188", "TEL:555 0100",
        "EMAIL;TYPE=WORK:john@example.com", "ORG:Example Corp;Research;Chief Scientist",
        "ADR;TYPE=HOME:;;12 Elm St;Springfield;IL;62704;USA", "URL:https://example.com/john",
        "X-SKYPE-USERNAME;TYPE=WORK:john.smith", "X-IS-LARGE-AVATAR:", "X-IS-SNS;TYPE=TWITTER:@john", "END:VCARD"));
    // The N fields are family;given;middle;prefix;suffix, so the display name puts the prefix Dr.
    // before John Smith.
    assertEquals("Dr. John Smith", entry.getDisplayName());
    // The ten-digit number is shown as 650-555-0123; the spaced "555 0100" keeps its form; the
    // line without TYPE still gets a type, 1.
    assertEquals("2 650-555-0123, 4 650-555-0188, 1 555 0100", entry.getPhoneList().get(0).type + " " + entry.getPhoneList().get(0).data
        + ", " + entry.getPhoneList().get(1).type + " " + entry.getPhoneList().get(1).data + ", " + entry.getPhoneList().get(2).type + " " + entry.getPhoneList().get(2).data);
    assertEquals("2 john@example.com", entry.getEmailList().get(0).type + " " + entry.getEmailList().get(0).data);
    // The three ORG fields are joined with ", ".
    assertEquals("Example Corp, Research, Chief Scientist", entry.getOrganizationList().get(0).getFormattedString());
    VCardEntry.PostalData postal = entry.getPostalList().get(0);
    // The two empty ADR fields at the front are dropped and the rest joined with spaces.
    assertEquals("1 12 Elm St Springfield IL 62704 USA", postal.type + " " + postal.getFormattedAddress(VCardConfig.VCARD_TYPE_DEFAULT));
    assertEquals("7 https://example.com/john", entry.getWebsiteList().get(0).type + " " + entry.getWebsiteList().get(0).data);
    // The property name, not its TYPE, gives the instant messaging protocol number; the empty
    // X-IS-LARGE-AVATAR line before END parses without error.
    assertEquals("4 2 john.smith", entry.getImList().get(0).protocol + " " + entry.getImList().get(0).type + " " + entry.getImList().get(0).data);
    assertEquals("2 @john", entry.getSnsList().get(0).type + " " + entry.getSnsList().get(0).data);
  }

  @Test
  public void vCard21ParametersEncodingsAndFoldedLines() throws Exception
  {
    VCardEntry entry = VCardParser.parse(String.join("\r\n", "BEGIN:VCARD", "VERSION:2.1",
        "N;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:=E7=8E=8B;=E5=B0=8F=", "=E6=98=8E",
        "TEL;CELL;PREF:+86 10 1234 5678", "TEL;X-Assistant:555 0100", "NOTE:first line\\nsecond\\; part",
        "PHOTO;ENCODING=BASE64;TYPE=JPEG:AQID", " BAU=", "", "END:VCARD"));
    assertEquals("王小明", entry.getFormatName());
    // Version 2.1 allows bare parameters such as CELL and PREF with no TYPE=; PREF marks the
    // number as primary.
    assertEquals(2, entry.getPhoneList().get(0).type);
    assertTrue(entry.getPhoneList().get(0).isPrimary);
    // An X- type gets type 0, with the rest of its name kept as the label.
    assertEquals("0 Assistant", entry.getPhoneList().get(1).type + " " + entry.getPhoneList().get(1).label);
    // The escaped \n becomes a real line break and \; a plain semicolon.
    assertEquals(Arrays.asList("first line\nsecond; part"), entry.getNotes());
    // The folded line's leading space is removed and its text joined to "AQID" before base64
    // decoding, giving five bytes; the blank line after it ends the photo data.
    assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, entry.getPhotoList().get(0).photoBytes);
  }

  @Test
  public void malformedTextIsRefused()
  {
    // Text without BEGIN:VCARD is a format error.
    assertThrows(VCardFormatException.class, () -> VCardParser.parse("N:Smith;John\r\nEND:VCARD"));
    // Text that ends before END:VCARD is a parse error.
    assertThrows(VCardParseException.class, () -> VCardParser.parse("BEGIN:VCARD\r\nN:Smith;John"));
    // A property line without a colon is a parse error.
    assertThrows(VCardParseException.class, () -> VCardParser.parse("BEGIN:VCARD\r\nno colon\r\nEND:VCARD"));
    // "=ZZ" is not a valid quoted-printable escape, so the value itself is refused as invalid
    // data.
    assertThrows(VCardInvalidDataException.class, () -> VCardParser.parse("BEGIN:VCARD\r\nNOTE;ENCODING=QUOTED-PRINTABLE:=ZZ\r\nEND:VCARD"));
  }
}
