package se.tortevio.infrastructure.basestation.ir.commands;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Checksum;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.infrastructure.basestationframecommunication.FirmwareDistributionPackage;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.util.CCITT16;

/**
 * Write one image (kernel or RAM) built from the firmware package.
 * 
 */
public class IRBsWriteImageCmd extends BSCommand {
	private static final Logger logger = LogManager.getLogger(IRBsWriteImageCmd.class);

	/**
	 * Type byte written into the image payload: 0 for kernel, 1 for RAM.
	 */
	private enum ImageType {
		IMAGE_TYPE_KERNAL(0), IMAGE_TYPE_RAM(1);

		private int value;

		/**
		 * Constructor.
		 * 
		 * @param value
		 *            The value for this image type.
		 */
		private ImageType(int value) {
			this.value = value;
		}

		/**
		 * Get value as byte typr.
		 * 
		 * @return The byte value for this image type.
		 */
		public byte getValue() {
			return((byte) value);
		}
	}

	/**
	 * ID byte written into the image payload. It also picks which image of the package is sized
	 * and checksummed.
	 */
	public enum ImageID {
		ID_KERNAL(4), ID_RAM(8);

		private int value;

		/**
		 * Constructor.
		 * 
		 * @param value
		 *            The value for this image ID.
		 */
		private ImageID(int value) {
			this.value = value;
		}

		/**
		 * Get value as byte typr.
		 * 
		 * @return The byte value for this image id.
		 */
		public byte getValue() {
			return((byte) value);
		}
	}

	private ImageID imageId;
	FirmwareDistributionPackage firmwarePackage;

	/**
	 * Constructor.
	 * 
	 * @param basestation
	 *            Destination basestation.
	 * @param fdp
	 *            The complete firmware package.
	 * @param imageId
	 *            The ID of the image to build.
	 */
	public IRBsWriteImageCmd(Basestation basestation, FirmwareDistributionPackage fdp, ImageID imageId) {
		super(basestation, BasestationCommand.TD_IMAGE, null);
		this.imageId = imageId;
		this.firmwarePackage = fdp;
	}

	/**
	 * Builds one frame carrying only the image's type, ID, size and CRC, not the image bytes.
	 */
	@Override
	public IRFrame buildFrame() {
		ImageType imageType = null;
		int imageSize = 0;
		InputStream is = null;
		Checksum crc16_checksum = new CCITT16();
		
		try {
			// Any ID other than ID_KERNAL takes the RAM branch.
			if (imageId == ImageID.ID_KERNAL) {
				imageType = ImageType.IMAGE_TYPE_KERNAL;
				imageSize = (int) firmwarePackage.getKernelImageSize();
				is = firmwarePackage.getKernelImageStream();

			} else {
				imageType = ImageType.IMAGE_TYPE_RAM;
				imageSize = (int) firmwarePackage.getRamImageSize();
				is = firmwarePackage.getRamImageStream();
			}
			/* Calculate CRC of image */
			calculateChecksum(is, crc16_checksum);
		} catch (IOException e) {
			// A read failure is only logged. The frame is still built, with the checksum of the
			// bytes read before the failure.
			logger.error("E14272 : problem in calculate checksum", e);
			
		}
		int crc16Image = (int) crc16_checksum.getValue();

		byte[] data = BasestationFrameSpecification.buildLongValueFrame(imageType.getValue(),
				imageId.getValue(), imageSize, crc16Image);
        frame = new IRFrame(this, data);
		return frame;
	}

	/**
	 * Block-wise calculates checksum for an InputStream.
	 * 
	 * @param is
	 *            The stream to calculate checksum on.
	 * @param checksum
	 *            The checksum instance used.
	 * @throws IOException
	 *             I/O problems when reading the stream.
	 */
	private void calculateChecksum(InputStream is, Checksum checksum) throws IOException {
		// Reads the whole stream in 32750-byte blocks. Both the buffer and the given stream are
		// closed, so the caller cannot read that stream again. An empty stream leaves the checksum
		// at its initial value.
		int length = 0;
		int blockSize = 32750;
		byte[] block = new byte[blockSize];
		byte[] byteArray = new byte[blockSize];
		BufferedInputStream bufferedInput = new BufferedInputStream(is, blockSize);

		while ((length = bufferedInput.read(block)) > 0) {
			byteArray = new byte[length];
			System.arraycopy(block, 0, byteArray, 0, length);
			checksum.update(byteArray, 0, byteArray.length);
		}
		bufferedInput.close();
		is.close();
	}

	@Override
	protected void parseResponse(byte[] data) throws BadResponseException {
		// No specified response frame.
	}
	
	@Override
	public String describe() {
		return "IRBsWriteImageCmd";
	}

	/**
	 * Releases the firmware package when the command is closed. A null package is skipped.
	 */
	@Override
	public void close() throws IOException {
		if(firmwarePackage != null) {
			firmwarePackage.close();
		}
	}

}
