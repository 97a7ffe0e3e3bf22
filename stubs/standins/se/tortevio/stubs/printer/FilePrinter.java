/*
 * Stand-in for a sticker and report printer: a print service that takes what the server sends (a
 * Pageable from java.awt.print.PrinterJob; the server's lookups ask for Printable) and writes each
 * job as a PostScript file, through the JDK's own PostScript stream print service, into the folder
 * that the system property printer.folder or else the environment variable PRINTER_FOLDER names
 * (default data/printer).
 */
package se.tortevio.stubs.printer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.ServiceUIFactory;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.AttributeSetUtilities;
import javax.print.attribute.HashPrintJobAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.PrinterName;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

public class FilePrinter implements PrintService {

	public static final String NAME = "File printer";

	private static final DocFlavor[] FLAVORS = { DocFlavor.SERVICE_FORMATTED.PAGEABLE, DocFlavor.SERVICE_FORMATTED.PRINTABLE };

	private static final AtomicInteger jobCount = new AtomicInteger();

	private final StreamPrintServiceFactory postScript = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(FLAVORS[0],
			"application/postscript")[0];

	/** Answers what a PostScript printer supports; nothing is printed through it. */
	private final StreamPrintService capabilities = postScript.getPrintService(new ByteArrayOutputStream());

	public static File getFolder() {
		String folder = System.getenv("PRINTER_FOLDER");
		return new File(System.getProperty("printer.folder", folder != null ? folder : "data/printer"));
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public DocPrintJob createPrintJob() {
		return new FileJob();
	}

	@Override
	public PrintServiceAttributeSet getAttributes() {
		PrintServiceAttributeSet attributes = new HashPrintServiceAttributeSet(capabilities.getAttributes());
		attributes.add(new PrinterName(NAME, null));
		return AttributeSetUtilities.unmodifiableView(attributes);
	}

	@Override
	public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
		return category.cast(getAttributes().get(category));
	}

	@Override
	public DocFlavor[] getSupportedDocFlavors() {
		return FLAVORS.clone();
	}

	@Override
	public boolean isDocFlavorSupported(DocFlavor flavor) {
		return Arrays.asList(FLAVORS).contains(flavor);
	}

	@Override
	public Class<?>[] getSupportedAttributeCategories() {
		return capabilities.getSupportedAttributeCategories();
	}

	@Override
	public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
		return capabilities.isAttributeCategorySupported(category);
	}

	@Override
	public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
		return capabilities.getDefaultAttributeValue(category);
	}

	@Override
	public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes) {
		return capabilities.getSupportedAttributeValues(category, flavor, attributes);
	}

	@Override
	public boolean isAttributeValueSupported(Attribute attribute, DocFlavor flavor, AttributeSet attributes) {
		return capabilities.isAttributeValueSupported(attribute, flavor, attributes);
	}

	@Override
	public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
		return capabilities.getUnsupportedAttributes(flavor, attributes);
	}

	@Override
	public ServiceUIFactory getServiceUIFactory() {
		return null;
	}

	// The printer's attributes never change, so there is nothing to tell a listener.
	@Override
	public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {
	}

	@Override
	public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {
	}

	/** One job, one file: job-<time>-<count>.ps */
	private class FileJob implements DocPrintJob {

		private final List<PrintJobListener> listeners = new ArrayList<>();

		@Override
		public PrintService getPrintService() {
			return FilePrinter.this;
		}

		@Override
		public PrintJobAttributeSet getAttributes() {
			// An empty, modifiable set, new on each call. The DocPrintJob contract describes an
			// unmodifiable set of the job's printing attributes.
			return new HashPrintJobAttributeSet();
		}

		@Override
		public void addPrintJobListener(PrintJobListener listener) {
			if (listener != null) {
				listeners.add(listener);
			}
		}

		@Override
		public void removePrintJobListener(PrintJobListener listener) {
			listeners.remove(listener);
		}

		// The job's attributes never change.
		@Override
		public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes) {
		}

		@Override
		public void removePrintJobAttributeListener(PrintJobAttributeListener listener) {
		}

		@Override
		public void print(Doc doc, PrintRequestAttributeSet attributes) throws PrintException {
			File folder = getFolder();
			folder.mkdirs();
			File file = new File(folder, "job-" + System.currentTimeMillis() + "-" + jobCount.incrementAndGet() + ".ps");
			try (OutputStream out = new FileOutputStream(file)) {
				DocPrintJob job = postScript.getPrintService(out).createPrintJob();
				// The listeners are handed to the PostScript job, so their events name that job as
				// source rather than the FileJob they were added to. A listener added while print
				// runs is not passed on.
				listeners.forEach(job::addPrintJobListener);
				job.print(doc, attributes);
			} catch (IOException e) {
				throw new PrintException(e);
			}
		}
	}
}
