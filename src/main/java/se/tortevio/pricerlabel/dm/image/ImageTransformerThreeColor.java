/*
 * Packs each pixel of a three-colour image into two bit planes of equal length and joins them into
 * one BitArrayImage, with the first plane's bytes followed by the second's. setPixelBits decides
 * the bit pair for a colour index. The two encode variants differ only in whether rows are padded
 * to a multiple of 8 pixels.
 */
package se.tortevio.pricerlabel.dm.image;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.pricerlabel.PricerLabel;

public class ImageTransformerThreeColor extends ImageTransformer {
	private static final Logger logger = LogManager.getLogger(ImageTransformerThreeColor.class);

	public ImageTransformerThreeColor(PricerLabel label,
			DeviceCapabilityReaderInternal devCap, ESLType eslType) {
		super(label, devCap, eslType);
	}

	@Override
	protected ImageStringInfo encodeAligned(BufferedImage bufferedImage) {
		// Width 13 and height 2 give 3 padding pixels per row, so each plane holds 26 + 2 * 3 = 32
		// bits, which is 4 bytes, and the joined image holds 8 bytes.
		int xAdjustment = 8 - bufferedImage.getWidth()%8;
		int pixels[] = bufferedImage.getRGB(0, 0, bufferedImage.getWidth(),
				bufferedImage.getHeight(), null, 0, bufferedImage.getWidth());
		
		BitArrayImage firstImage = new BitArrayImage(
				pixels.length + bufferedImage.getHeight()*xAdjustment);
		BitArrayImage secondImage = new BitArrayImage(
				pixels.length + bufferedImage.getHeight()*xAdjustment);

		int padIndex = 0;
		for (int i = 0; i < pixels.length; i++) {
			int val = getColorRef(pixels[i]);
			setPixelBits(padIndex, val, firstImage, secondImage);
			padIndex++;
			// (i + 1) % width is 0 at the last pixel of a row, and the padding pixels after it
			// repeat that pixel's colour.
			if(i != 0 && (i+1)%(bufferedImage.getWidth()) == 0) {
				for(int j = 0; j < xAdjustment; ++j) {
					setPixelBits(padIndex, val, firstImage, secondImage);
					padIndex++;
				}
			}
		}

		// Each plane is rounded up to whole bytes on its own, so the second plane always starts on
		// a byte boundary.
		ByteBuffer byteBuffer = ByteBuffer.allocate(firstImage.getBlockCount()
				+ secondImage.getBlockCount());
		byteBuffer.put(firstImage.getData());
		byteBuffer.put(secondImage.getData());
		BitArrayImage image = new BitArrayImage(byteBuffer.array());
		return new ImageStringInfo(image, (short)xAdjustment);
	}

	private void setPixelBits(int padIndex, int val,
			BitArrayImage firstImage, BitArrayImage secondImage) {
		// Index 0 gives bits (0,1), 1 gives (1,1) and 2 gives (1,0) in the first and second plane;
		// any other index leaves both bits clear.
		if (val == 0) {
			secondImage.setBit(padIndex);
		} else if (val == 1) {
			firstImage.setBit(padIndex);
			secondImage.setBit(padIndex);
		} else if (val == 2) {
			firstImage.setBit(padIndex);
		}
	}

	@Override
	protected ImageStringInfo encode(BufferedImage bufferedImage) {
		int pixels[] = bufferedImage.getRGB(0, 0, bufferedImage.getWidth(),
				bufferedImage.getHeight(), null, 0, bufferedImage.getWidth());
		BitArrayImage firstImage = new BitArrayImage(pixels.length);
		BitArrayImage secondImage = new BitArrayImage(pixels.length);
		for (int i = 0; i < pixels.length; i++) {
			int val = getColorRef(pixels[i]);
			setPixelBits(i, val, firstImage, secondImage);
		}

		ByteBuffer byteBuffer = ByteBuffer.allocate(firstImage.getBlockCount()
				+ secondImage.getBlockCount());
		byteBuffer.put(firstImage.getData());
		byteBuffer.put(secondImage.getData());
		BitArrayImage image = new BitArrayImage(byteBuffer.array());
		return new ImageStringInfo(image, (short)0);
	}
}
