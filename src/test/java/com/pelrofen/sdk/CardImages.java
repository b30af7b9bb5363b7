/*
 * Gives the tests their card inputs: the sample image itself, that image turned a quarter
 * clockwise, an image written to a temporary file in a chosen format, and an image as an NV21
 * camera frame.
 */
package com.pelrofen.sdk;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Card images for the tests: the sample card of src/test/resources, whose vCard QR code names
 * Jane Quinn Baker, a white 900x500 card at (150, 150) on a 1200x800 slate background.
 */
public final class CardImages
{
  public static BufferedImage card() throws IOException
  {
    return ImageIO.read(new File("src/test/resources/card.png"));
  }

  /** The image turned a quarter clockwise. */
  public static BufferedImage turned(BufferedImage image)
  {
    // The turned image swaps width and height, so the 1200x800 card becomes 800x1200.
    BufferedImage turned = new BufferedImage(image.getHeight(), image.getWidth(), BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < image.getHeight(); y++)
      for (int x = 0; x < image.getWidth(); x++)
        turned.setRGB(image.getHeight() - 1 - y, x, image.getRGB(x, y));
    return turned;
  }

  public static File write(BufferedImage image, String suffix) throws IOException
  {
    // The suffix names both the file extension and the ImageIO format, as "png" or "jpg" do in the
    // tests.
    File file = File.createTempFile("card", "." + suffix);
    ImageIO.write(image, suffix, file);
    return file;
  }

  /** The image as a camera's YUV420SP (NV21) frame. */
  public static byte[] nv21(BufferedImage image)
  {
    int width = image.getWidth(), height = image.getHeight();
    // A full-size luma plane followed by a half-size chroma plane: for 1200x800, 960,000 + 480,000
    // = 1,440,000 bytes.
    byte[] frame = new byte[width * height * 3 / 2];
    for (int y = 0; y < height; y++)
      for (int x = 0; x < width; x++)
      {
        int rgb = image.getRGB(x, y), r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
        frame[y * width + x] = (byte)(0.299 * r + 0.587 * g + 0.114 * b);
        // One V,U pair serves each 2x2 block: row y / 2 of the chroma plane and the even column x
        // & ~1, so the block's last pixel written sets the pair.
        int chroma = width * height + (y / 2) * width + (x & ~1);
        // V comes before U, as NV21 orders them; values are BT.601 with 128 added to centre the
        // chroma, and the cast keeps the low byte.
        frame[chroma] = (byte)(128 + 0.5 * r - 0.419 * g - 0.081 * b);
        frame[chroma + 1] = (byte)(128 - 0.169 * r - 0.331 * g + 0.5 * b);
      }
    return frame;
  }
}
