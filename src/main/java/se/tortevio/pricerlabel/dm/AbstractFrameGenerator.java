/*
 * Renders the image for a label field by looking up device capabilities for the label's type and
 * having the image service draw the field. If the field has a non-zero orientation, the drawn
 * image is then rotated back. Subclasses reach the capability reader and the label through the
 * protected fields.
 */
package se.tortevio.pricerlabel.dm;

import java.awt.image.BufferedImage;

import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.commons.image.ImageUtil;
import se.tortevio.esl.image.impl.EslImageImpl;
import se.tortevio.esl.type.DeviceCapabilities;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.eslconfig.configpojo.ESLFieldData;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.serverapi.enums.ESLOrientation;

public class AbstractFrameGenerator {
	private final EslImageImpl imageService;

	protected final DeviceCapabilityReaderInternal deviceCapabilityReader;

	protected final PricerLabel pricerLabel;

	public AbstractFrameGenerator(DeviceCapabilityReaderInternal deviceCapabilityReader, PricerLabel pricerLabel) {
		super();
		this.deviceCapabilityReader = deviceCapabilityReader;
		this.pricerLabel            = pricerLabel;
		// The image service is fetched from the application context here, so the context must
		// already hold this bean when a generator is constructed.
		this.imageService           = PricerApplicationContextHolder.getBean(EslImageImpl.class);
	}

	protected BufferedImage createFrameImage(ESLFieldData eslFieldData) {
		DeviceCapabilities deviceCapabilities = deviceCapabilityReader.getDeviceCapabilities(pricerLabel.getBarcode().getPLTypeId());
		BufferedImage image                   = imageService.getDMImage(deviceCapabilities, eslFieldData);
		ESLOrientation orientation            = eslFieldData.getEslOrientation();
		// The image is rotated by the negated rotation, keeping its width and height. A null or
		// zero-degree orientation returns the image as drawn.
		if (orientation != null && !orientation.equals(ESLOrientation.DEGREES_0)) {
			image = ImageUtil.scaleAndRotate(image, orientation.getRotation() * -1, image.getWidth(), image.getHeight(),
					                                false, false, false, false);
		}
		return image;
	}

}
