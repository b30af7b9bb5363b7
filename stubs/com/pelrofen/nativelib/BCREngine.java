/*
 * STAND-IN for the vendor's native recognition engine (com.pelrofen.nativelib.BCREngine and its
 * native library), which can't be had here. It keeps just the calls that BCRSDK makes and works
 * every answer out of its input, in plain Java (javax.imageio) and ZXing:
 * - Recognition reads the card's vCard QR code in place of its printed text: the code's text is
 *   the card's vCard, its orientation the rotate angle (0, 90, 180 or 270, clockwise). No code:
 *   BCR_NOT_RECOGNIZABLE (-7); an image that can't be read: BCR_ERROR_BADINPUTDATA (-10).
 * - The card region is the box of the pixels that differ from the background, the colour at the
 *   image's top left corner.
 * - DetectImageType / DetectImagePathType answer 0 for a blank image (one flat colour), 1 for grey
 *   scale, 2 for colour, and -10 for an image that can't be read.
 * - Camera frames are YUV420SP (NV21); DETECT_RGB frames hold 3 bytes a pixel, R G B.
 */
package com.pelrofen.nativelib;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pelrofen.sdk.BCRSDK;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collections;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class BCREngine
{
  private static String vendor = "StandInVendor";
  private static int[] languages;
  private static BCRSDK.ProgressCallback progressCallback;

  public static class Result
  {
    private final int resultCode;
    private final int rotateAngle;
    private final String vcard;

    Result(int resultCode, int rotateAngle, String vcard)
    {
      this.resultCode = resultCode;
      this.rotateAngle = rotateAngle;
      this.vcard = vcard;
    }

    public int getResultCode()
    {
      return this.resultCode;
    }

    public int getRotateAngle()
    {
      return this.rotateAngle;
    }

    /** The recognised card as vCard text; null when nothing was recognised. */
    public String getVCard()
    {
      return this.vcard;
    }
  }

  public static String GetVersion()
  {
    return "6.8.2";
  }

  public static String GetVendor()
  {
    return vendor;
  }

  /** For tests of the vendor's region rule only. */
  public static void SetVendor(String name)
  {
    vendor = name;
  }

  public static void SetLanguage(int[] languageCodes)
  {
    languages = languageCodes;
  }

  public static void SetProgressCallback(BCRSDK.ProgressCallback callback)
  {
    progressCallback = callback;
  }

  public static Result RecognizeCard(String imagePath)
  {
    return ReadCard(read(imagePath));
  }

  public static Result RecognizeCard(byte[] encodedImage)
  {
    BCRSDK.ProgressCallback callback = progressCallback;
    if (callback != null)
      callback.onProgress(0);
    Result result = ReadCard(read(encodedImage));
    if (callback != null)
      callback.onProgress(100);
    return result;
  }

  /** The card that the image's QR code holds; null is an image that could not be read. */
  public static Result ReadCard(BufferedImage image)
  {
    if (image == null)
      return new Result(BCRSDK.BCR_ERROR_BADINPUTDATA, 0, null);
    int width = image.getWidth();
    int height = image.getHeight();
    try
    {
      com.google.zxing.Result code = decode(new RGBLuminanceSource(width, height, image.getRGB(0, 0, width, height, null, 0, width)));
      // The points are bottom left, top left and top right: the top edge's direction gives the turn.
      ResultPoint[] points = code.getResultPoints();
      double angle = Math.toDegrees(Math.atan2(points[2].getY() - points[1].getY(), points[2].getX() - points[1].getX()));
      return new Result(0, (int)((Math.round(angle / 90) * 90 + 360) % 360), code.getText());
    }
    catch (ReaderException readerException)
    {
      return new Result(BCRSDK.BCR_NOT_RECOGNIZABLE, 0, null);
    }
  }

  public static String DecodeQRYUV(byte[] yuvData, int width, int height)
  {
    try
    {
      return decode(new PlanarYUVLuminanceSource(yuvData, width, height, 0, 0, width, height, false)).getText();
    }
    catch (ReaderException | IllegalArgumentException exception)
    {
      return null;
    }
  }

  public static int ImageProcess(String imagePath, String outputPath)
  {
    return cutCard(read(imagePath), outputPath);
  }

  public static int ImageProcessData(byte[] encodedImage, String outputPath)
  {
    return cutCard(read(encodedImage), outputPath);
  }

  /** Cuts the image to the box around the four corners (x, y pairs) in border. */
  public static int ImageProcessDataWithBorder(byte[] encodedImage, String outputPath, int[] border)
  {
    BufferedImage image = read(encodedImage);
    if ((image == null) || (border == null) || (border.length < 8))
      return BCRSDK.BCR_ERROR_BADINPUTDATA;
    int left = Math.max(0, Math.min(Math.min(border[0], border[2]), Math.min(border[4], border[6])));
    int top = Math.max(0, Math.min(Math.min(border[1], border[3]), Math.min(border[5], border[7])));
    int right = Math.min(image.getWidth() - 1, Math.max(Math.max(border[0], border[2]), Math.max(border[4], border[6])));
    int bottom = Math.min(image.getHeight() - 1, Math.max(Math.max(border[1], border[3]), Math.max(border[5], border[7])));
    if ((right <= left) || (bottom <= top))
      return BCRSDK.BCR_ERROR_ILLEGAL_POINT_OR_RECT;
    return writeJpeg(image.getSubimage(left, top, right - left + 1, bottom - top + 1), 90, outputPath);
  }

  /** Turns the image clockwise by angle (a multiple of 90), scales it, and writes it as JPEG. */
  public static int ScaleImage(String imagePath, int angle, float scale, int quality, String outputPath)
  {
    BufferedImage image = read(imagePath);
    if ((image == null) || (scale <= 0))
      return BCRSDK.BCR_ERROR_BADINPUTDATA;
    int quarters = (angle % 360 + 360) % 360 / 90;
    int width = Math.max(1, Math.round(image.getWidth() * scale));
    int height = Math.max(1, Math.round(image.getHeight() * scale));
    BufferedImage turned = (quarters % 2 == 0) ? new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB) : new BufferedImage(height, width, BufferedImage.TYPE_INT_RGB);
    Graphics2D graphics = turned.createGraphics();
    graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    graphics.translate(turned.getWidth() / 2.0, turned.getHeight() / 2.0);
    graphics.rotate(quarters * Math.PI / 2);
    graphics.translate(-width / 2.0, -height / 2.0);
    graphics.drawImage(image, 0, 0, width, height, null);
    graphics.dispose();
    return writeJpeg(turned, quality, outputPath);
  }

  public static int DetectCardEdge(byte[] yuvData, int width, int height, int[] corners)
  {
    return DetectCardEdgeArray(yuvData, width, height, corners, BCRSDK.DETECT_YUV420SP);
  }

  /** Fills corners with the card's four corners (x, y, clockwise from top left); answers how many cards. */
  public static int DetectCardEdgeArray(byte[] imageData, int width, int height, int[] corners, int detectType)
  {
    BufferedImage image = frame(imageData, width, height, detectType);
    if (image == null)
      return BCRSDK.BCR_ERROR_BADINPUTDATA;
    int[] box = cardBox(image);
    if (box == null)
      return BCRSDK.BCR_NOT_RECOGNIZABLE;
    int[] found = { box[0], box[1], box[2], box[1], box[2], box[3], box[0], box[3] };
    System.arraycopy(found, 0, corners, 0, 8);
    return 1;
  }

  public static int DetectImageType(byte[] yuvData, int width, int height)
  {
    return imageType(frame(yuvData, width, height, BCRSDK.DETECT_YUV420SP));
  }

  public static int DetectImagePathType(String imagePath)
  {
    return imageType(read(imagePath));
  }

  private static com.google.zxing.Result decode(LuminanceSource source)
    throws ReaderException
  {
    return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
  }

  private static BufferedImage read(String imagePath)
  {
    try
    {
      return (imagePath == null) ? null : ImageIO.read(new File(imagePath));
    }
    catch (IOException ioException)
    {
      return null;
    }
  }

  private static BufferedImage read(byte[] encodedImage)
  {
    try
    {
      return (encodedImage == null) ? null : ImageIO.read(new ByteArrayInputStream(encodedImage));
    }
    catch (IOException ioException)
    {
      return null;
    }
  }

  private static int writeJpeg(BufferedImage image, int quality, String outputPath)
  {
    BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
    rgb.createGraphics().drawImage(image, 0, 0, null);
    ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
    try (ImageOutputStream output = ImageIO.createImageOutputStream(new File(outputPath)))
    {
      ImageWriteParam param = writer.getDefaultWriteParam();
      param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      param.setCompressionQuality(quality / 100f);
      writer.setOutput(output);
      writer.write(null, new IIOImage(rgb, null, null), param);
      return 0;
    }
    catch (IOException | RuntimeException exception)
    {
      return BCRSDK.BCR_ERROR_BADINPUTDATA;
    }
    finally
    {
      writer.dispose();
    }
  }

  private static int cutCard(BufferedImage image, String outputPath)
  {
    if (image == null)
      return BCRSDK.BCR_ERROR_BADINPUTDATA;
    int[] box = cardBox(image);
    if (box == null)
      return writeJpeg(image, 90, outputPath);
    return writeJpeg(image.getSubimage(box[0], box[1], box[2] - box[0] + 1, box[3] - box[1] + 1), 90, outputPath);
  }

  /** {left, top, right, bottom} of the pixels unlike the background, or null when there are none. */
  private static int[] cardBox(BufferedImage image)
  {
    int background = image.getRGB(0, 0);
    int[] box = { image.getWidth(), image.getHeight(), -1, -1 };
    for (int y = 0; y < image.getHeight(); y++)
    {
      for (int x = 0; x < image.getWidth(); x++)
      {
        if (difference(image.getRGB(x, y), background) > 40)
        {
          box[0] = Math.min(box[0], x);
          box[1] = Math.min(box[1], y);
          box[2] = Math.max(box[2], x);
          box[3] = Math.max(box[3], y);
        }
      }
    }
    return (box[2] < 0) ? null : box;
  }

  private static int imageType(BufferedImage image)
  {
    if (image == null)
      return BCRSDK.BCR_ERROR_BADINPUTDATA;
    boolean blank = true;
    for (int y = 0; y < image.getHeight(); y++)
    {
      for (int x = 0; x < image.getWidth(); x++)
      {
        int rgb = image.getRGB(x, y);
        int red = rgb >> 16 & 0xff, green = rgb >> 8 & 0xff, blue = rgb & 0xff;
        if (Math.max(Math.abs(red - green), Math.max(Math.abs(green - blue), Math.abs(red - blue))) > 24)
          return 2;
        blank &= difference(rgb, image.getRGB(0, 0)) <= 16;
      }
    }
    return blank ? 0 : 1;
  }

  /** The largest difference of two colours' R, G and B. */
  private static int difference(int rgb1, int rgb2)
  {
    int most = 0;
    for (int shift = 0; shift < 24; shift += 8)
      most = Math.max(most, Math.abs((rgb1 >> shift & 0xff) - (rgb2 >> shift & 0xff)));
    return most;
  }

  /** A camera frame as an image: YUV420SP (NV21), or R G B bytes for DETECT_RGB; null when too short. */
  private static BufferedImage frame(byte[] data, int width, int height, int detectType)
  {
    int pixels = width * height;
    if ((data == null) || (width <= 0) || (height <= 0) || (data.length < ((detectType == BCRSDK.DETECT_RGB) ? 3 * pixels : pixels * 3 / 2)))
      return null;
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < height; y++)
    {
      for (int x = 0; x < width; x++)
      {
        int i = y * width + x;
        if (detectType == BCRSDK.DETECT_RGB)
        {
          image.setRGB(x, y, (data[3 * i] & 0xff) << 16 | (data[3 * i + 1] & 0xff) << 8 | (data[3 * i + 2] & 0xff));
          continue;
        }
        int luma = data[i] & 0xff;
        int chroma = pixels + (y / 2) * width + (x & ~1);
        int v = (data[chroma] & 0xff) - 128;
        int u = (data[chroma + 1] & 0xff) - 128;
        image.setRGB(x, y, clamp(luma + 1.402 * v) << 16 | clamp(luma - 0.344 * u - 0.714 * v) << 8 | clamp(luma + 1.772 * u));
      }
    }
    return image;
  }

  private static int clamp(double value)
  {
    return (int)Math.max(0, Math.min(255, Math.round(value)));
  }
}
