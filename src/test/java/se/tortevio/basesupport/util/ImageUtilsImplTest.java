/*
 * Checks that ImageUtilsImpl.getImage reads bmp, png and jpg bytes and rejects gif as unsupported.
 * Bytes it recognises but cannot decode raise ImageParseException instead. Test images are made in
 * memory with ImageIO.
 */
package se.tortevio.basesupport.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

import se.tortevio.basesupport.pojo.exception.UnsupportedImageTypeException;

public class ImageUtilsImplTest {

    @Test
    public void readsBmpPngAndJpgByTheirSignatureOnly() throws Exception {
        ImageUtilsImpl utils = new ImageUtilsImpl();
        for (String format : new String[] { "bmp", "png", "jpg" }) {
            // A width of 4 shows each format was actually decoded, not just recognised; the format
            // name is the failure message.
            assertEquals(format, 4, utils.getImage(encode(format)).getWidth());
        }
        try {
            // A gif is a valid image but not an accepted type, so it raises
            // UnsupportedImageTypeException.
            utils.getImage(encode("gif"));
            fail("a gif is not read");
        } catch (UnsupportedImageTypeException expected) {
        }
        try {
            // Per the fail message these bytes are a broken png: the type is accepted, so decoding
            // fails with ImageParseException, not UnsupportedImageTypeException.
            utils.getImage(new byte[] { (byte) 0x89, 'P', 'N', 'G', 0 });
            fail("a broken png is not read");
        } catch (ImageUtilsImpl.ImageParseException expected) {
        }
    }

    private static byte[] encode(String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 4x2 image of TYPE_INT_RGB has no alpha channel, so ImageIO's bmp and jpg writers
        // accept it.
        ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }
}
