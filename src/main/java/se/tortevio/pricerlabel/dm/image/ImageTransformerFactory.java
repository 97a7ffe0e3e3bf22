/*
 * Picks the packing subclass for a label from the palette size of its default driver. Two colours
 * give one bit per pixel, three give two bit planes, and any other size is logged and rejected
 * with IllegalArgumentException.
 */
package se.tortevio.pricerlabel.dm.image;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.pricerlabel.PricerLabel;

public class ImageTransformerFactory {

	private static final Logger logger = LogManager.getLogger(ImageTransformerFactory.class);

	public static ImageTransformer create(PricerLabel label,
			DeviceCapabilityReaderInternal devCap, ESLType eslType) {
		// This uses the default driver, while transform later looks up the extended driver for the
		// same label.
		EslDriverType driverType = devCap.getDefaultDriver(label.getBarcode());
		if (driverType.getColorPalette().size() == 2) {
			return new ImageTransformerTwoColor(label, devCap, eslType);
		} 
		if (driverType.getColorPalette().size() == 3) {
			return new ImageTransformerThreeColor(label, devCap, eslType);
		} 
		logger.error("L67227 : Unsupported Color palette, size: {}", driverType.getColorPalette().size());
		throw new IllegalArgumentException("Unsupported Color palette");
	}

}
