/*
 * Drives the plugin behind CordovaHost the way JavaScript would: each test calls exec with an
 * action name and JSON arguments and checks the reply string. Each reply carries a callback id
 * that counts up with every exec call, followed by a typed payload. A ServiceStub runs for each
 * test, answers the plugin's server calls and records their paths. The recognise tests must call
 * initialise first; the helpers pair initialise with the permission answer, and recognise with
 * pulling the card JSON out of the reply.
 */
package com.brarolia.gather.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelrofen.nativelib.BCREngine;
import com.pelrofen.sdk.CardImages;
import com.pelrofen.server.ServiceStub;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OCRPluginTest
{
  /**
   * Records the path of every request it receives in services.requests, so a test can check which
   * server calls were made; a new one per test keeps the lists apart.
   */
  private ServiceStub services;
  private CordovaHost host;

  @Before
  public void startHost() throws Exception
  {
    // Started with the engine's own version number; BCRSDKTest shows that a newer version here is
    // what makes the server offer an update, so none is offered in these tests.
    services = ServiceStub.start(BCREngine.GetVersion());
    host = new CordovaHost();
  }

  @After
  public void stopServices()
  {
    services.stop();
  }

  /**
   * Returns the plugin's reply to initialise once the permission request has been answered with
   * grant.
   */
  private String initialise(boolean grant) throws Exception
  {
    // The appKey argument is itself JSON text, a string holding one key per platform, of which
    // only android is set here.
    host.exec("initialise", new JSONObject().put("appKey", "{\"android\": \"KEY\"}"));
    host.answerPermissions(grant);
    // exec's return value is ignored here; the reply is collected with receive() after the
    // permission answer.
    return host.receive();
  }

  private static JSONObject recognise(File image, CordovaHost host) throws Exception
  {
    String answer = host.exec("recognise", new JSONObject().put("imageURL", "file://" + image.getAbsolutePath()).put("language", 1).put("width", 800).put("height", 600));
    // The reply is passed as the assertion message, so a failed or error reply shows in full.
    assertTrue(answer, answer.contains(" S01 OCRPlugin"));
    // Everything before the first '{' is the length, status and callback id prefix; the card JSON
    // starts there.
    return new JSONObject(answer.substring(answer.indexOf('{')));
  }

  private static String sizeAndFormat(File image) throws Exception
  {
    try (ImageInputStream input = ImageIO.createImageInputStream(image))
    {
      // The reader is chosen from the file's bytes, not its suffix, so this reports the format the
      // file really holds; next() throws NoSuchElementException when no reader knows the data.
      ImageReader reader = ImageIO.getImageReaders(input).next();
      reader.setInput(input);
      // Only the first image in the file is measured, e.g. "800x600 png".
      return reader.getWidth(0) + "x" + reader.getHeight(0) + " " + reader.getFormatName().toLowerCase();
    }
  }

  @Test
  public void initialiseCopiesTheTemplatesAndAnswersTheLicenceRefusal() throws Exception
  {
    File bcrsdk = new File(host.activity.getExternalFilesDir(null), "bcrsdk");
    // A template left empty by an earlier failed copy is copied again.
    bcrsdk.mkdirs();
    new File(bcrsdk, "IS_BCRAllTemplete.dat").createNewFile();
    // The leading number is the length of the rest of the reply: "S01 OCRPlugin1 n-1" has 18
    // characters, and the same holds for every expected reply in this class.
    assertEquals("18 S01 OCRPlugin1 n-1", initialise(true));
    for (String template : new String[] { "IS_BCRAllTemplete.dat", "IS_BCRTemplete_AddressParse.dat" })
      assertEquals(new String(Files.readAllBytes(new File("src/main/assets", template).toPath())), new String(Files.readAllBytes(new File(bcrsdk, template).toPath())));
    // The licence check reaches the server during initialise, before any other call.
    assertEquals("/auth", services.requests.get(0));
  }

  @Test
  public void initialiseAnswersADeniedPermission() throws Exception
  {
    // A refused permission gives a reply starting with F instead of S, with the number -9999 as
    // payload.
    assertEquals("21 F09 OCRPlugin1 n-9999", initialise(false));
  }

  @Test
  public void recogniseAnswersTheCardAndRewritesTheImage() throws Exception
  {
    initialise(true);
    // The sample card is 1200x800, so the later 800x600 size can only come from the plugin
    // rewriting the file at the width and height passed in recognise.
    File image = CardImages.write(CardImages.card(), "png");
    JSONObject card = recognise(image, host);
    assertEquals("Jane", card.getString("firstName"));
    assertEquals("Quinn", card.getString("middleName"));
    assertEquals("Baker", card.getString("lastName"));
    assertEquals("JB", card.getString("nickName"));
    assertEquals("{\"label\":\"CELL\",\"value\":\"+44 7700 900123\"}", card.getJSONArray("phoneNos").get(0).toString());
    assertEquals("WORK", card.getJSONArray("phoneNos").getJSONObject(1).getString("label"));
    assertEquals("jane.baker@example.com", card.getJSONArray("emailAddresses").getJSONObject(0).getString("value"));
    assertEquals("https://www.example.com", card.getJSONArray("urls").getJSONObject(0).getString("value"));
    JSONObject company = card.getJSONArray("companies").getJSONObject(0);
    assertEquals("Example Trading Ltd/Sales/Account Manager", company.getString("name") + "/" + company.getString("department") + "/" + company.getString("jobTitle"));
    JSONObject address = card.getJSONArray("addresses").getJSONObject(0);
    assertEquals("1 High Street/London/Greater London/EC1A 1AA/United Kingdom", address.getString("addressLine1") + "/" + address.getString("town") + "/" + address.getString("county") + "/" + address.getString("postCode") + "/" + address.getString("countryDesc"));
    assertEquals(3, card.getJSONArray("socialNetworkingServices").getJSONObject(0).getInt("type"));
    assertEquals("SKYPE", card.getJSONArray("instantMessagingServices").getJSONObject(0).getString("label"));
    // The upright card needs no turn; the turned card in the next test gives 90.
    assertEquals(0, card.getInt("rotateAngle"));
    assertEquals("800x600 png", sizeAndFormat(image));
  }

  @Test
  public void recogniseTurnsATurnedCardBackAndKeepsJpeg() throws Exception
  {
    initialise(true);
    // The turned image is 800x1200 and written as JPEG; after recognise it is 800x600 and still
    // JPEG.
    File image = CardImages.write(CardImages.turned(CardImages.card()), "jpg");
    assertEquals(90, recognise(image, host).getInt("rotateAngle"));
    assertEquals("800x600 jpeg", sizeAndFormat(image));
  }

  @Test
  public void errorsReachJavaScript() throws Exception
  {
    initialise(true);
    File blank = CardImages.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png");
    // A blank image has no QR code, so the engine answers -7 (BCR_NOT_RECOGNIZABLE); the id is
    // OCRPlugin2 because initialise was exec call 1.
    assertEquals("18 F09 OCRPlugin2 n-7", host.exec("recognise", new JSONObject().put("imageURL", "file://" + blank.getAbsolutePath()).put("language", 1)));
    // Differs from the call above only in leaving out width and height, which yields a string
    // error rather than the engine's number.
    assertEquals("36 F09 OCRPlugin3 sUnexpected OCR Error", host.exec("recognise", new JSONObject().put("imageURL", "file://" + blank.getAbsolutePath())));
    // An action the plugin does not handle gets its own failure reply.
    assertEquals("30 F07 OCRPlugin4 sInvalid action", host.exec("scan", new JSONObject()));
  }
}
