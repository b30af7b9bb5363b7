/*
 * Checks how ContactInfo turns vCard text into items and a rotation: each TEL, EMAIL, ADR, URL,
 * X-IS-IM and X-IS-SNS line becomes one item with a type number, a label and a value, while
 * X-IS-ANGLE becomes the rotation instead of an item.
 */
package com.pelrofen.sdk;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactInfoTest
{
  @Test
  public void itemsCarryTheirTypesLabelsAndTheCardsAngle()
  {
    // Lines are joined with "\n" alone, not "\r\n".
    ContactInfo info = new ContactInfo(String.join("\n", "BEGIN:VCARD", "TEL;TYPE=CELL:555 0101",
        "TEL;TYPE=X-Reception:555 0102", "EMAIL;TYPE=HOME:a@example.com", "ADR;TYPE=WORK:;;1 Road",
        "URL;TYPE=BLOG:https://blog.example", "X-IS-IM;TYPE=QQ:12345", "X-IS-SNS;TYPE=X-Mastodon:@a",
        "X-IS-ANGLE:180", "END:VCARD"));
    List<String> items = new ArrayList<String>();
    for (ContactInfo.ContactItem item : info.getItems())
      items.add(item.type + " " + item.getLabel() + " " + item.getValue());
    // CELL shows as the label MOBILE, custom types lose their X- prefix, and the ADR value keeps
    // only its filled field; the angle line adds no item, so seven remain.
    assertEquals(Arrays.asList("3 MOBILE 555 0101", "3 Reception 555 0102", "2 HOME a@example.com", "5 WORK 1 Road",
        "6 BLOG https://blog.example", "7 QQ 12345", "9 Mastodon @a"), items);
    assertEquals(180, info.getRotation());
    // Text that is not a vCard yields no items.
    assertEquals(0, new ContactInfo("Jane Baker, 555 0101").getItems().size());
  }
}
