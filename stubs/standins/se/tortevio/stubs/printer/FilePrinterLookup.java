/*
 * Stand-in for the printers of the machine (no print system here): the Java print service lookup
 * finds one printer through META-INF/services/javax.print.PrintServiceLookup when
 * target/store-server-printer.jar is on the class path.
 */
package se.tortevio.stubs.printer;

import java.util.Arrays;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.AttributeSet;

/**
 * Offers one fixed printer as default and sole service, filtered by flavor and attributes, and no
 * multi-doc service.
 */
public class FilePrinterLookup extends PrintServiceLookup {

	private final FilePrinter printer = new FilePrinter();

	@Override
	public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
		boolean matches = (flavor == null || printer.isDocFlavorSupported(flavor))
				&& (attributes == null || Arrays.stream(attributes.toArray()).allMatch(printer.getAttributes()::containsValue));
		return matches ? getPrintServices() : new PrintService[0];
	}

	@Override
	public PrintService[] getPrintServices() {
		return new PrintService[] { printer };
	}

	@Override
	public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
		return new MultiDocPrintService[0];
	}

	@Override
	public PrintService getDefaultPrintService() {
		return printer;
	}
}
