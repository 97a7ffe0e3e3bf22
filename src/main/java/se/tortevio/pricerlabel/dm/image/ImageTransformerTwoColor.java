/*
 * Packs an image into one bit per pixel, set for any non-zero colour index and clear for index 0.
 * Rows are either packed as they are or padded to a multiple of 8 pixels.
 */
package se.tortevio.pricerlabel.dm.image;

import java.awt.image.BufferedImage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.pricerlabel.PricerLabel;

public class ImageTransformerTwoColor extends ImageTransformer {
	private static final Logger logger = LogManager
			.getLogger(ImageTransformerTwoColor.class);
	
	public ImageTransformerTwoColor(PricerLabel label,
			DeviceCapabilityReaderInternal devCap, ESLType eslType) {
		super(label, devCap, eslType);
	}

	@Override
	protected ImageStringInfo encodeAligned(BufferedImage alignedImage) {
		int xAdjustment = 8 - alignedImage.getWidth()%8;
		int[] pixels = alignedImage.getRGB(0, 0, alignedImage.getWidth(), alignedImage.getHeight(), null, 0, alignedImage.getWidth());
		BitArrayImage image = new BitArrayImage(pixels.length + alignedImage.getHeight()*xAdjustment);

		int padIndex = 0;
		for(int i = 0; i < pixels.length; i++) {
			int val = getColorRef(pixels[i]);
			if (val != 0) {
				image.setBit(padIndex);
			}
			padIndex++;
			// At the last pixel of each row, the padding pixels take that pixel's value; width 13
			// and height 2 give 26 + 2 * 3 = 32 bits.
			if(i != 0 && (i+1)%(alignedImage.getWidth()) == 0) {
				for(int j = 0; j < xAdjustment; j++) {
					if (val != 0) {
						image.setBit(padIndex);
					}
				padIndex++;
				}
			}
		}
		return new ImageStringInfo(image, (short)xAdjustment);
	}
	
	@Override
	protected ImageStringInfo encode(BufferedImage bufferedImage) {
		int pixels[] = bufferedImage.getRGB(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight(), null, 0, bufferedImage.getWidth());
		// The length is exactly width times height, so a row may end in the middle of a byte.
		BitArrayImage image = new BitArrayImage(pixels.length);

		for(int i = 0; i < pixels.length; i++) {
			int val = getColorRef(pixels[i]);
			if (val != 0) {
				image.setBit(i); 
			}
		}
		return new ImageStringInfo(image, (short)0);
	}
}
