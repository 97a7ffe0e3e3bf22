/*
 * Turns a rendered label image into the bit data and header sent to the label. transform asks
 * prepareImage for the region to send, which compares the new image with the one stored for the
 * label and colour table and then stores the new one. toImageStringInfo hands that region to a
 * subclass, which packs each pixel's colour into a BitArrayImage. The bits are then compressed,
 * and the smaller form is chosen unless the label demands compression. Subclasses supply only the
 * two packing methods and map pixel colours through getColorRef.
 */
package se.tortevio.pricerlabel.dm.image;

import java.awt.image.BufferedImage;
import java.beans.ConstructorProperties;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.layout.imaging.ImageComparator;
import se.tortevio.layout.imaging.exception.SizeDifferenceException;
import se.tortevio.plframetransmission.ImageTransmissionInfo;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.dm.FirmwareFeature;
import se.tortevio.pricerlabel.dm.Image;
import se.tortevio.pricerlabel.dm.ImageCompressorBitArrayImage;
import se.tortevio.pricerlabel.dm.TransmissionParameters;
import se.tortevio.pricerlabel.service.PricerLabelImageServiceInternal;

public abstract class ImageTransformer {
	private static final Logger logger = LogManager
			.getLogger(ImageTransformer.class);
	protected final PricerLabel label;
	protected final DeviceCapabilityReaderInternal capabilityReader;
	protected final ESLType eslType;
	
	/**
	 * Packed pixel bits paired with the number of padding pixels added to the end of each row, 0
	 * when no padding was added.
	 */
	public static class ImageStringInfo {
		private final BitArrayImage image;
		private final short xAdjustment;
		
		@ConstructorProperties({"image", "xAdjustment"})
		public ImageStringInfo(BitArrayImage image, short xAdjustment) {
			this.image = image;
			this.xAdjustment = xAdjustment;
		}

		public BitArrayImage getImage() {
			return image;
		}

		public short getXAdjustment() {
			return xAdjustment;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (!(obj instanceof ImageStringInfo)) {
				return false;
			}
			ImageStringInfo other = (ImageStringInfo) obj;
			// canEqual lets a subclass refuse equality with this class, so equals stays symmetric
			// across the hierarchy.
			if (!other.canEqual(this)) {
				return false;
			}
			final Object this$image = this.getImage();
			final Object other$image = other.getImage();
			if (this$image == null ? other$image != null : !this$image
					.equals(other$image)) {
				return false;
			}
			if (this.getXAdjustment() != other.getXAdjustment()) {
				return false;
			}
			return true;
		}

		protected boolean canEqual(Object other) {
			return other instanceof ImageStringInfo;
		}

		@Override
		public int hashCode() {
			final int PRIME = 59;
			int result = 1;
			final Object $image = this.getImage();
			result = result * PRIME + ($image == null ? 43 : $image.hashCode());
			result = result * PRIME + this.getXAdjustment();
			return result;
		}

		@Override
		public String toString() {
			return "ImageTransformer.ImageStringInfo(image=" + this.getImage()
					+ ", xAdjustment=" + this.getXAdjustment() + ")";
		}
	}

	public Optional<ImageTransmissionInfo> transform(BufferedImage bi, int colorTable,
			TransmissionParameters params) {
		// The extended driver is looked up on each call and is used both for comparing images and
		// for choosing aligned encoding.
		EslDriverType driverType = capabilityReader.getExtendedDriver(label.getBarcode());
		Optional<Image> oImage = prepareImage(bi, colorTable, driverType, params);
		if(!oImage.isPresent()) {
			return Optional.empty();
		}
		Image img = oImage.get();
		ImageStringInfo imageStringInfo = toImageStringInfo(img.getBufferedImage(), driverType);
		BitArrayImage image = imageStringInfo.getImage();
		// Measured before compression so the two sizes can be compared below; for three colours it
		// counts both planes, each including its padding bits up to whole bytes.
		int uncompLength = image.getLength();
	
		BitArrayImage compressedImage = ImageCompressorBitArrayImage.compress(image);
		BitArrayImage transImage = compressedImage;
		boolean compressed = true;
		int compLength = compressedImage.getLength();
		if(label.hasFeature3(EslFeature.REQUIRES_COMPRESSION)) {
			logger.debug("D67228 : {} Always sending compressed data.", label.getBarcode());
		} else {
			// Compressed data must be strictly smaller to win: when compression gives the same
			// number of bits, the uncompressed data is sent.
			if(uncompLength > compLength) {
				logger.trace("L67230 : {} Not DMPL and compressed size smaller than uncompressed, sending compressed.", label.getBarcode());
			} else {					
				compressed = false;
				transImage = image;
				logger.trace("L67229 : {} Not DMPL and compressed size larger than uncompressed, sending uncompressed.", label.getBarcode());
			}
		} 
		
		if(logger.isDebugEnabled()) {
			logger.debug(
					"L67231 : {} Image has size ({},{}) with start ({},{}) Compressed: {} Total no of pixels: {}",
					label.getBarcode(), img.getBufferedImage().getWidth(),
					img.getBufferedImage().getHeight(), img.getStartX(),
					img.getStartY(), compressed, compressed?compLength:uncompLength);
		}
		// The block count passed is that of the uncompressed image, whichever form is sent.
		ImageTransmissionInfo imageTransmissionInfo = new ImageTransmissionInfo(img.toImageInformation(),
				transImage, compressed, img.isEnabled(), image.getBlockCount());
		// The image size field is the image width plus the per-row padding from encodeAligned, which
		// is 0 for encode.
		imageTransmissionInfo.getInformation().setWidth((short)(img.getBufferedImage().getWidth() + imageStringInfo.getXAdjustment()));
		return Optional.of(imageTransmissionInfo);
	}
	
	/**
	 * Maps an RGB pixel value to the label's colour index as the ESL type defines it; the
	 * subclasses compare the result with 0, 1 and 2.
	 */
	protected int getColorRef(int color) {
		return eslType.getESLColorRef(color);
	}
	
	private ImageStringInfo toImageStringInfo(BufferedImage bufferedImage, EslDriverType driverType) {
		// Padded rows are used only when the width is not already a multiple of 8 and either the
		// driver asks for byte-aligned rows or the label firmware is new enough. A 13-pixel-wide
		// image then gets 3 padding pixels per row.
		if ((driverType.hasFeature(EslFeature.ALIGNED_TO_8BIT, label.getBarcode()) || FirmwareFeature.isFirmwareAtLeast(FirmwareFeature.FIRMWARE_4112, label.getBarcode())) 
				&& bufferedImage.getWidth()%8 != 0) {
			return encodeAligned(bufferedImage);
		} else {
			return encode(bufferedImage);
		}
	}

	protected abstract ImageStringInfo encodeAligned(BufferedImage bufferedImage);

	protected abstract ImageStringInfo encode(BufferedImage bufferedImage);

	private Optional<Image> prepareImage(BufferedImage msgImage, int colorTable,
			EslDriverType driverType, TransmissionParameters params) {
		Image transmitImage;
		BufferedImage oldImage = null;
		// Without a preload request oldImage stays null, and the comparison is given no previous
		// image.
		if(params.isPreloadRequested()) {
			oldImage = PricerApplicationContextHolder.getBean(PricerLabelImageServiceInternal.class).getImage(label.getBarcode(), colorTable);
		}
		try {
			transmitImage = ImageComparator.compare(oldImage, msgImage, driverType, label.getBarcode());
			// A null result means the comparator found nothing to send. With the keep flag, a 1x1
			// region at the origin is sent instead, enabled, so the label still gets a
			// transmission.
			if (transmitImage == null) {
				if(params.isKeepFlagSet()) {
					logger.debug("L67283 : {} No image to transmitt. Transmitting minimal image per request to change view data, probably keycode.", label.getBarcode());
					transmitImage = ImageComparator.getAnchoredImage(msgImage, 0, 0, 1, 1, driverType,
							label.getBarcode());
					transmitImage.setEnabled(true);
				} else {
					return Optional.empty();
				}
			}
		} catch (SizeDifferenceException sde) {
			logger.error("E43775 : Difference in image dimension. Should never happen.: "
					+ sde.getMessage());
			return Optional.empty();
		}
		// The new image is stored only after the comparison, so the comparison above saw the
		// previously stored image. An unlink request leaves the stored image unchanged.
		if (!params.isUnlinkRequested()) {
			PricerApplicationContextHolder.getBean(PricerLabelImageServiceInternal.class).putImage(label.getBarcode(), colorTable,
					msgImage);
		}
		boolean updatePartial = PricerApplicationContextHolder
				.getBean(SystemParameterInternal.class).getBoolean(
						SystemParameters.PARTIAL_UPDATE);
		// With partial update off, the full new image from the origin replaces whatever region the
		// comparison picked, and the other fields of that Image are kept.
		if (!updatePartial) {
			logger.trace("L43876 : {} Not using partial update",
					label.getBarcode());
			transmitImage.setBufferedImage(msgImage);
			transmitImage.setStartX((short) 0);
			transmitImage.setStartY((short) 0);
		} else {
			logger.trace("L43877 : {} Using partial update",
					label.getBarcode());
		}
		return Optional.of(transmitImage);
	}

	@ConstructorProperties({"pricerLabel", "devCap", "eslType"})
	public ImageTransformer(PricerLabel label, DeviceCapabilityReaderInternal devCap,
			ESLType eslType) {
		this.label = label;
		this.capabilityReader = devCap;
		this.eslType = eslType;
	}
}
