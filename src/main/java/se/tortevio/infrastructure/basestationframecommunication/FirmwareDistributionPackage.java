package se.tortevio.infrastructure.basestationframecommunication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Wrapper for firmware package.
 * Contains compressed ram and kernal images.
 * 
 */
public final class FirmwareDistributionPackage {

	private ZipFile zipFile;
	private ZipEntry kernelEntry;
	private ZipEntry ramEntry;

	/**
	 * Open the distribution package for reading.
	 * 
	 * @param zipFile the zipped package.
	 */
	public FirmwareDistributionPackage(File zipFile) {
		try {
			// Any IOException is rethrown as IllegalArgumentException, so callers of open need not
			// catch IOException.
			this.zipFile = new ZipFile(zipFile, ZipFile.OPEN_READ);
			scanEntries();
		} catch (IOException ioe) {
			throw new IllegalArgumentException("Unable to initialize firmware package.");
		}
	}

	private void scanEntries() throws IOException {
		Enumeration<? extends ZipEntry> entries = this.zipFile.entries();
		while (entries.hasMoreElements()) {
			ZipEntry next = entries.nextElement();
			String name = next.getName();
			// Entries are classified by name suffix alone: K.dat or K is the kernel, R.dat or R
			// the RAM image. Anything else is ignored.
			if (name.endsWith("K.dat") || name.endsWith("K")) {
				// A second match is rejected, so a package holds exactly one kernel and one RAM
				// image.
				if (this.kernelEntry != null) {
					throw new IllegalArgumentException("Multiple kernal-image files found in firmware package.");
				}
				this.kernelEntry = next;
			} else if (name.endsWith("R.dat") || name.endsWith("R")) {
				if (this.ramEntry != null) {
					throw new IllegalArgumentException("Multiple ram-image files found in firmware package.");
				}
				this.ramEntry = next;
			}
		}
		if (this.kernelEntry == null) {
			throw new IllegalArgumentException("Kernel image file not found in firmware package.");
		}
		if (this.ramEntry == null) {
			throw new IllegalArgumentException("Ram image file not found in firmware package.");
		}
	}

	/**
	 * Get the size of the ram image.
	 * 
	 * @return byte count.
	 */
	public long getRamImageSize() {
		// ZipEntry.getSize returns -1 when the archive does not record the size.
		return this.ramEntry.getSize();
	}

	/**
	 * Get the size of the kernel image
	 * 
	 * @return byte count
	 */
	public long getKernelImageSize() {
		return this.kernelEntry.getSize();
	}

	/**
	 * Create an input-stream for the kernel image.
	 * 
	 * @return an input-stream
	 */
	public InputStream getKernelImageStream() throws IOException {
		// Each call opens a new stream from the start of the entry. Closing the package also
		// closes streams still open.
		return this.zipFile.getInputStream(this.kernelEntry);
	}

	/**
	 * Create an input-stream for the ram image.
	 * 
	 * @return an input-stream
	 */
	public InputStream getRamImageStream() throws IOException {
		return this.zipFile.getInputStream(this.ramEntry);
	}

	/**
	 * close this package.
	 * 
	 * @throws IOException the package could not be closed.
	 */
	public void close() throws IOException {
		this.zipFile.close();
	}

	/* package private */ long countBytes(InputStream iStream) throws IOException {
		// Reads to the end one byte at a time, so the stream is exhausted afterwards.
		long count = 0;
		while ((iStream.read()) != -1) {
			count++;
		}
		return count;
	}
	
	/**
	 * open package.
	 * 
	 * @param pathToPackage absolute package file path.
	 */
	public static FirmwareDistributionPackage open(String pathToPackage) {
		// Opens the ZIP at once. A missing or malformed file throws IllegalArgumentException.
		FirmwareDistributionPackage fp = null;
		File fwFile = new File(pathToPackage);
		if (fwFile != null) {
			fp = new FirmwareDistributionPackage(fwFile);
		}
		return fp;
	}
}
