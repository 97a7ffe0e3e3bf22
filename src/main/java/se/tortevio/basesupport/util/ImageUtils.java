package se.tortevio.basesupport.util;

import java.awt.image.BufferedImage;
import java.io.IOException;

import se.tortevio.basesupport.pojo.exception.UnsupportedImageTypeException;

/**
 * Internal service for generic support handling images.
 * 
 */

public interface ImageUtils {

  /**
   * The order of these constants fixes their ordinal values, so reordering or inserting one
   * changes ordinal() and compareTo() for every existing constant.
   */
  public static enum ImageCacheType {
    LATEST,
    PROCESSING;
  }

  /**
   * Writes an image to disk.
   * 
   * @param bufferedImage
   *          Image to write to disk.
   * @param cacheFileName
   *          Filename to write to.
   * @param imageType
   *          Type of image.
   * @return True if image was successfully written.
   * @throws IOException
   *           If writing error occurs.
   */
  public boolean writeImageToDisk(BufferedImage bufferedImage,
      String cacheFileName, String imageType) throws IOException;

  /**
   * Reads an image file from disk.
   * 
   * @param imgFileName
   * @return An image, null if read failed.
   */
  public BufferedImage readImageFromDisk(String imgFileName) throws IOException;

  /**
   * Creates the image cache directories images/image_api/&lt;number&gt; and
   * the drop folder, as needed.
   */
  public void initCacheDirectories();

  /**
   * Gets an image from a data array. Parses bitmap data and converts data to a
   * BufferedImage.
   * 
   * @param data
   * @return A BufferedImage
   * @throws UnsupportedImageTypeException
   *           If the image format is not recognized.
   * @throws ImageUtilsImpl.ImageParseException
   *           If reading the image fails.
   */
  BufferedImage getImage(byte[] data)
    throws UnsupportedImageTypeException, ImageUtilsImpl.ImageParseException;

}
