package se.tortevio.basesupport.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.file.FileSource;
import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.exception.UnsupportedImageTypeException;
import se.tortevio.basesupport.pojo.file.FileContentWrapper;
import se.tortevio.basesupport.pojo.file.FileType;
import se.tortevio.dbaccess.util.SystemParameterInternal;

/**
 * The bean is registered under the name "ImageUtils".
 */
@Service("ImageUtils")
public final class ImageUtilsImpl implements ImageUtils {

  public static final String IMAGE_BASE_DIR = "image_api";

  @Autowired
  private SystemParameterInternal systemParams;

  @Autowired
  private FileSource fileSource;

  @Override
  public boolean writeImageToDisk(BufferedImage bufferedImage,
    String cacheFileName, String imageType) throws IOException {

    boolean ret = false;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    // ImageIO.write returns false when no writer exists for imageType, and that result is what
    // this method returns.
    ret = ImageIO.write(bufferedImage, imageType, baos);

    boolean stored = fileSource.storeFile(new FileContentWrapper(FileType.Image, cacheFileName, "image/png", new Date(0), null, baos.toByteArray()));
    // A refused store becomes an IOException, so a true return always means the bytes reached
    // fileSource.
    if(!stored){
      throw new IOException("Access denied when writing image: " + cacheFileName);
    }

    return ret;
  }

  @Override
  public BufferedImage readImageFromDisk(String imgFileName) throws IOException {
    // ImageIO.read returns null when no registered reader can decode the file, and throws
    // IOException when the file cannot be read.
    return ImageIO.read(new File(imgFileName));
  }

  @Override
  public void initCacheDirectories() {
    String storageDir = systemParams.getString(SystemParameters.DROP_FOLDER_LOCATION);

    // mkdirs also creates the parent "images" folder. The loop below uses mkdir, which creates
    // only the last level, so this call must run first.
    new File("images" + File.separatorChar + IMAGE_BASE_DIR).mkdirs();

    String baseDir = "images" + File.separatorChar + IMAGE_BASE_DIR + File.separator;
    // %03d zero-pads the index, so i=7 gives images/image_api/007.
    final String createDirPattern = baseDir + "%03d";
    // This creates folders 000 through 999. Folders that already exist are left as they are, so
    // repeated calls are harmless.
    for (int i=0; i<1000; i++) {
      new File(String.format(createDirPattern, i)).mkdir();
    }

    // separatorsToSystem turns the separators in the configured path into the platform's own
    // separator.
    new File(FilenameUtils.separatorsToSystem(storageDir)).mkdirs();
  }

  @Override
  public BufferedImage getImage(final byte[] data)
    throws UnsupportedImageTypeException, ImageParseException {

    // Null is rejected here because getFormat indexes the array directly.
    if (data == null) {
      throw new IllegalArgumentException("Null not allowed for image data.");
    }

    //Use a Java ImageIO
    String format = getFormat(data);
    ByteArrayInputStream stream = new ByteArrayInputStream(data);
    // getFormat only returns bmp, png or jpg, which the standard ImageIO plugins can read, so
    // next() finds a reader.
    ImageReader reader = ImageIO.getImageReadersByFormatName(format).next();

    ImageInputStream in = null;

    try {
      in = ImageIO.createImageInputStream(stream);
    } catch (IOException e) {
      // A failure here is thrown unchecked as PricerRuntimeException, not as ImageParseException.
      throw new PricerRuntimeException(
        "Unable to create image from data array supplied by client. "
          + "Unable to create cache: " + e.getMessage(), e);
    }

    // With seekForwardOnly set to true, the reader may discard data before the current image. Only
    // image index 0 is read.
    reader.setInput(in, true);
    final ImageReadParam param = reader.getDefaultReadParam();

    try {
      return reader.read(0, param);

    } catch (IOException | RuntimeException e) {
      throw new ImageParseException("Error while reading image: " + e.getMessage(), e);
    }
  }

  public static class ImageParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public ImageParseException(String message, Throwable e) {
      super(message, e);
    }
  }

  /**
   * Tries to find the image format of an image array. Checks for
   * magic byte sequences identifying image file formats.
   * @param image
   * @return Identified image format.
   * @throws UnsupportedImageTypeException
   * 
   * UnsupportedImageTypeException is thrown if format can not be
   * identified.
   */
  private static String getFormat(final byte[] image) throws UnsupportedImageTypeException {

    // Java bytes are signed, so values above 0x7F are masked with 0xFF before comparing. Without
    // the mask, 0x89 would be read as -119 and never match. The checks use the BMP "BM", PNG 0x89
    // "PNG" and JPEG FF D8 signatures. An array shorter than two bytes throws
    // ArrayIndexOutOfBoundsException here.
    if (image[0] == 'B' && image[1] == 'M') {
      return "bmp";
    } else if ((0xFF & image[0]) == 0x89 && image[1] == 'P' && image[2] == 'N'
      && image[3] == 'G') {
      return "png";
    } else if ((0xFF & image[0]) == 0xFF && (0xFF & image[1]) == 0xD8) {
      return "jpg";
    } else {
      throw new UnsupportedImageTypeException("Image type not supported");
    }
  }

  /**
   * Scales image to a given image width and height. Uses bilinear
   * interpolation.
   * 
   * @param original
   *          Image to be resized.
   * @param resizedWidth
   *          New image width.
   * @param resizedHeight
   *          New image height.
   * @param maintainAspectRatio
   *          Resize in same aspect ratio as original. Note that
   *          setting resizedWidth and resizedHeight parameters does
   *          not guarantee their values after resize if aspect ratio
   *          is maintained, as whichever value results in the smallest
   *          target image is applied to both width and height.
   * @return Resized version of the image.
   */
  public static BufferedImage scaleImage(final BufferedImage original,
    final int resizedWidth,
    final int resizedHeight,
    final boolean maintainAspectRatio) {
    AffineTransform at = new AffineTransform();

    double scaleX;
    double scaleY;

    final int originalWidth = original.getWidth();
    final int originalHeight = original.getHeight();

    scaleX = (double)resizedWidth / originalWidth;
    scaleY = (double)resizedHeight / originalHeight;

    if (maintainAspectRatio) {
      // This is the width the original would have if scaled to the target height. Example: 400x300
      // into 200x100 gives 400*100/300 = 133.3. That is not above 200, so scaleY (0.333) is used
      // for both axes and the result is 133x100.
      final double aspectRatio = (double)(originalWidth * resizedHeight) / originalHeight;
      // When the height-fitted width would overflow the target width, width is the tighter bound,
      // so scaleX is used on both axes.
      if (aspectRatio > resizedWidth) {
        at.setToScale(scaleX, scaleX);
      } else {
        at.setToScale(scaleY, scaleY);
      }
    } else {
      at.setToScale(scaleX, scaleY);
    }

    AffineTransformOp scaleOp = new AffineTransformOp(at, AffineTransformOp.TYPE_BILINEAR);

    //draw the scaled image onto a white binary image
    BufferedImage target = new BufferedImage(resizedWidth, resizedHeight, BufferedImage.TYPE_BYTE_BINARY);
    Graphics2D g = target.createGraphics();
    g.setBackground(new Color(255, 255, 255));
    g.setColor(new Color(0, 0, 0));

    // clearRect fills with the background colour, so any area the scaled image does not cover
    // stays white.
    g.clearRect(0,0, resizedWidth, resizedHeight);
    // The scaled image is drawn at the top-left corner, so a kept aspect ratio leaves a white
    // margin on the right or bottom. The one-bit target reduces every pixel to black or white.
    g.drawImage(scaleOp.filter(original, null), 0, 0, null);

    g.dispose();
    return target;
  }
}
