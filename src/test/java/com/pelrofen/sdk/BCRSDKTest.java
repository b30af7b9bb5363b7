/*
 * Exercises BCRSDK on top of BCREngine and a ServiceStub: the licence check and regional server
 * choice in InitEngine, the update query and how often it is repeated, recognition from a path or
 * from bytes with its callbacks, and the frame helpers for QR decoding, card edges and image type.
 * Recognition results arrive through one shared callback that appends a line per event to events,
 * so each test checks their order. The SDK instance, the engine's vendor, the default locale and
 * the services outlive a single call, so start() and stop() put them back around every test.
 */
package com.pelrofen.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelrofen.common.BaseApiClient;
import com.pelrofen.nativelib.BCREngine;
import com.pelrofen.server.ServiceStub;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BCRSDKTest
{
  /**
   * The instance from getInstance is used by every test, which is why start() clears its settings
   * store and region code first.
   */
  private final BCRSDK sdk = BCRSDK.getInstance();
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Saved so stop() can restore it after the tests that switch to FRANCE or CHINA.
   */
  private final Locale locale = Locale.getDefault();
  /**
   * Each update callback adds "lib template", the two URLs joined by a space.
   */
  private final List<String> updates = new ArrayList<String>();
  private ServiceStub services;
  private File tmpDir;

  /** What the SDK hands to its callback, in order. */
  private final List<String> events = new ArrayList<String>();
  /**
   * Every method appends one line to events; add on an ArrayList always returns true, so the three
   * boolean methods always answer true.
   */
  private final BCRSDK.ProgressCallback callback = new BCRSDK.ProgressCallback()
  {
    public boolean onRecognize(int result, ContactInfo info)
    {
      return events.add("recognize " + result + " " + info.getItems().size() + " items");
    }

    public boolean onImageProcessed(int result, String imagePath)
    {
      try
      {
        BufferedImage image = ImageIO.read(new File(imagePath));
        return events.add("image " + result + " " + image.getWidth() + "x" + image.getHeight());
      }
      catch (Exception exception)
      {
        // ImageIO.read gives null for a file it has no reader for, and getWidth then throws; a
        // missing file throws too, and either way only the result code is recorded.
        return events.add("image " + result);
      }
    }

    public boolean onReceivePrecisedResult(int result, ContactInfo info)
    {
      // The fifth item is the e-mail address.
      return events.add("precise " + result + " " + info.getItems().get(4).getValue());
    }

    public int onProgress(int progress)
    {
      events.add("progress " + progress);
      return 1;
    }
  };

  @Before
  public void start() throws Exception
  {
    // Without these resets, the settings (such as the last update check time) and the region
    // chosen by an earlier test would carry into the next.
    sdk.mSettingsStore = null;
    sdk.currentRegionCode = -1;
    // A fresh directory per test, passed to InitEngine as its working directory.
    tmpDir = Files.createTempDirectory("bcrsdk").toFile();
    services = ServiceStub.start(BCREngine.GetVersion());
  }

  @After
  public void stop()
  {
    services.stop();
    // The vendor is a static field of BCREngine, so a test that changes it would otherwise affect
    // the others.
    BCREngine.SetVendor("StandInVendor");
    Locale.setDefault(locale);
  }

  /**
   * Passes the template and address file names with the key "KEY", which the services refuse (see
   * the first test).
   */
  private int initEngine(BCRSDK.OnUpdateCallback onUpdate)
  {
    return sdk.InitEngine(context, tmpDir, "template.dat", "address.dat", "KEY", onUpdate);
  }

  /** How many update queries the server saw, once it has seen the expected number (or 5 s passed). */
  private long updateQueries(int expected) throws Exception
  {
    // Polls every 50 ms, at most 100 times, so it gives up after about 5 s.
    for (int i = 0; (i < 100) && (services.requests.stream().filter("/query_updates2"::equals).count() < expected); i++)
      Thread.sleep(50);
    // The extra wait lets a query that should not have been sent arrive too, so a count above
    // expected still fails the assertion.
    Thread.sleep(300);
    return services.requests.stream().filter("/query_updates2"::equals).count();
  }

  @Test
  public void initEngineAnswersTheLicenceVerdict()
  {
    assertEquals(BCRSDK.SDK_INIT_KEY_ERROR, initEngine(null));
    assertEquals(Arrays.asList("/auth"), services.requests);
    // Nothing listens on port 1, so the licence request fails and InitEngine reports an initialise
    // error instead of a key verdict.
    System.setProperty(BaseApiClient.API_HOST_PROPERTY, "https://localhost:1");
    assertEquals(BCRSDK.SDK_INIT_ERROR_INITIALIZE, initEngine(null));
  }

  @Test
  public void exampleVendorChoosesTheRegionalServer()
  {
    BCREngine.SetVendor("ExampleVendor");
    initEngine(null);
    // With the test JVM's default locale this vendor gets the first server of BAPILIST.
    assertEquals(sdk.BAPILIST[0], sdk.getAPI(1));
    Locale.setDefault(Locale.FRANCE);
    sdk.InitEngine(context, tmpDir, "template.dat", "KEY", null, false);
    // A French locale selects the fourth server, BAPILIST[3].
    assertEquals(sdk.BAPILIST[3], sdk.getAPI(1));
    Locale.setDefault(Locale.CHINA);
    sdk.InitEngine(context, tmpDir, "template.dat", "KEY", null, false);
    // A Chinese locale yields the host from the API_HOST_PROPERTY system property.
    assertEquals(System.getProperty(BaseApiClient.API_HOST_PROPERTY), sdk.getAPI(1));
    assertNull(sdk.queryPrecisedResult(tmpDir.getPath(), callback));
  }

  @Test
  public void updateCheckHandsOnTheUrlsAtMostWeekly() throws Exception
  {
    services.stop();
    // Restarted to offer version 6.10.0, newer than the engine's 6.8.2, so the update query finds
    // an update and calls onUpdate.
    services = ServiceStub.start("6.10.0");
    BCRSDK.OnUpdateCallback onUpdate = (lib, template) -> updates.add(lib + " " + template);
    initEngine(onUpdate);
    assertEquals(1, updateQueries(1));
    String server = sdk.getAPI(2) + "/updates/6.10.0/";
    // Both URLs sit under the update server from getAPI(2), in a folder named after the offered
    // version.
    assertEquals(Arrays.asList(server + "libBCREngine.so " + server + "IS_BCRAllTemplete.dat"), updates);
    initEngine(onUpdate);
    // A second InitEngine right after a check with an update sends no new query.
    assertEquals(1, updateQueries(1));
    // Moving the last check back 8 days (691,200,000 ms), more than a week, makes the next
    // InitEngine ask again.
    sdk.mSettingsStore.setValue(BCRSDK.KEY_LAST_CHECK_UPDATE_TIME, System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
    initEngine(onUpdate);
    assertEquals(2, updateQueries(2));
  }

  @Test
  public void updateCheckWithoutAnUpdateAsksAgainNextTime() throws Exception
  {
    BCRSDK.OnUpdateCallback onUpdate = (lib, template) -> updates.add(lib + " " + template);
    initEngine(onUpdate);
    assertEquals(1, updateQueries(1));
    initEngine(onUpdate);
    // When the last query found no update, the very next InitEngine asks again, and onUpdate is
    // never called.
    assertEquals(2, updateQueries(2));
    assertEquals(0, updates.size());
  }

  @Test
  public void recognizeCardFromAPathTurnsTheCardBackAndGetsThePreciseResult() throws Exception
  {
    initEngine(null);
    // The turned card is 800x1200 with its QR code on its side.
    File image = CardImages.write(CardImages.turned(CardImages.card()), "png");
    assertEquals(0, sdk.RecognizeCard(image.getPath(), new int[] { BCRSDK.ISLangOpt_English }, true, true, callback));
    // Ten items come from the card's vCard; the processed image is 900x500, the card alone cut
    // from its background and turned upright.
    assertEquals(Arrays.asList("recognize 0 10 items", "image 0 900x500", "precise 0 jane.baker@example.com"), events);
    assertTrue(services.requests.contains("/BCR_VCF3"));
    // The working file scaled.jpg is gone once recognition has finished.
    assertFalse(new File(tmpDir, "scaled.jpg").exists());
  }

  @Test
  public void recognizeCardFromBytesReportsProgress() throws Exception
  {
    initEngine(null);
    byte[] card = Files.readAllBytes(new File("src/test/resources/card.png").toPath());
    assertEquals(0, sdk.RecognizeCardWithProgress(card, new int[] { BCRSDK.ISLangOpt_English }, true, true, callback));
    // The engine reports 0 before and 100 after recognising the bytes.
    assertEquals(Arrays.asList("progress 0", "progress 100", "recognize 0 10 items", "image 0 900x500", "precise 0 jane.baker@example.com"), events);
    events.clear();
    assertEquals(0, sdk.RecognizeCardWithProgress(card, new int[] { BCRSDK.ISLangOpt_English }, false, true, callback));
    // With the first flag false, the image callback is not called and only progress, recognize and
    // precise events remain.
    assertEquals(Arrays.asList("progress 0", "progress 100", "recognize 0 10 items", "precise 0 jane.baker@example.com"), events);
    events.clear();
    // Three bytes are no image, so recognition stops at BCR_ERROR_BADINPUTDATA (-10) with an empty
    // ContactInfo and no other events.
    assertEquals(BCRSDK.BCR_ERROR_BADINPUTDATA, sdk.RecognizeCard(new byte[] { 1, 2, 3 }, new int[] { BCRSDK.ISLangOpt_English }, true, true, callback));
    assertEquals(Arrays.asList("recognize -10 0 items"), events);
  }

  @Test
  public void framesGiveTheirCodeCardEdgesAndKind() throws Exception
  {
    BufferedImage card = CardImages.card();
    byte[] frame = CardImages.nv21(card);
    assertTrue(sdk.DecodeQRYUV(frame, 1200, 800).startsWith("BEGIN:VCARD"));
    // The card spans 150 to 150 + 900 - 1 = 1049 across and 150 to 150 + 500 - 1 = 649 down, so
    // these are its corners, clockwise from top left.
    int[] corners = { 150, 150, 1049, 150, 1049, 649, 150, 649 };
    assertArrayEquals(corners, sdk.DetectCardEdge(frame, 1200, 800));
    // A frame of one flat value has no pixel unlike its top left corner, so no card is found.
    assertNull(sdk.DetectCardEdge(new byte[frame.length], 1200, 800));
    byte[] rgb = new byte[1200 * 800 * 3];
    for (int i = 0; i < 1200 * 800; i++)
      for (int c = 0; c < 3; c++)
        rgb[3 * i + c] = (byte)(card.getRGB(i % 1200, i / 1200) >> (16 - 8 * c));
    assertEquals(Arrays.toString(corners), sdk.DetectCardEdgeArray(rgb, 1200, 800, BCRSDK.DETECT_RGB).toString());
    // The card and its slate background differ in hue, so the frame counts as colour (2).
    assertEquals(2, sdk.DetectImageType(frame, 1200, 800));
    // An all-black image is one flat colour and counts as blank (0).
    assertEquals(0, sdk.DetectImagePathType(CardImages.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png").getPath()));
  }

  @Test
  public void imageProcessDataWithBorderCutsToTheCorners() throws Exception
  {
    byte[] card = Files.readAllBytes(new File("src/test/resources/card.png").toPath());
    File cut = new File(tmpDir, "cut.jpg");
    // The box of these corners is 1049 - 150 + 1 = 900 wide and 649 - 150 + 1 = 500 high, the card
    // alone.
    assertEquals(0, sdk.ImageProcessDataWithBorder(card, new int[] { 150, 150, 1049, 150, 1049, 649, 150, 649 }, cut.getPath()));
    BufferedImage image = ImageIO.read(cut);
    assertEquals("900x500", image.getWidth() + "x" + image.getHeight());
    // Eight zeros describe a box with no width or height, which is refused as an illegal point or
    // rectangle.
    assertEquals(BCRSDK.BCR_ERROR_ILLEGAL_POINT_OR_RECT, sdk.ImageProcessDataWithBorder(card, new int[8], cut.getPath()));
  }
}
