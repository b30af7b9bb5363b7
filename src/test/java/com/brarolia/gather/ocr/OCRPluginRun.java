package com.brarolia.gather.ocr;

import com.pelrofen.nativelib.BCREngine;
import com.pelrofen.server.ServiceStub;

import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The plug-in's start: OCRPlugin in its Cordova host, with the services' stand-in, called as
 * JavaScript calls it. Prints what JavaScript receives and the image afterwards.
 *
 * mvn -q test -Dtest=OCRPluginRun -Dimage=/tmp/card.png -Dlanguage=1 -Dwidth=800 -Dheight=600 -DappKey=KEY
 */
@RunWith(RobolectricTestRunner.class)
public class OCRPluginRun
{
  @Test
  public void run() throws Exception
  {
    ServiceStub services = ServiceStub.start(BCREngine.GetVersion());
    CordovaHost host = new CordovaHost();
    String appKey = new JSONObject().put("android", System.getProperty("appKey", "")).toString();
    host.exec("initialise", new JSONObject().put("appKey", appKey));
    host.answerPermissions(true);
    System.out.println("initialise -> " + host.receive());

    File image = new File(System.getProperty("image"));
    JSONObject args = new JSONObject().put("imageURL", "file://" + image.getAbsolutePath()).put("language", Integer.getInteger("language", 1));
    if (System.getProperty("width") != null)
      args.put("width", Integer.getInteger("width")).put("height", Integer.getInteger("height"));
    System.out.println("recognise -> " + host.exec("recognise", args));

    try (ImageInputStream input = ImageIO.createImageInputStream(image))
    {
      ImageReader reader = ImageIO.getImageReaders(input).next();
      reader.setInput(input);
      System.out.println("image -> " + reader.getWidth(0) + "x" + reader.getHeight(0) + " " + reader.getFormatName());
    }
    services.stop();
  }
}
