/*
 * Sends label drawings to one named system printer through java.awt.print. The constructor binds a
 * PrinterJob to the print service found by name. print with a label and amount prints one page
 * that many times, while addToBook collects pages, each sized to its drawing. The no-argument
 * print then sends the collected book as one job.
 */
package se.tortevio.printstickers;

import java.awt.Dimension;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.PrintService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.esl.image.PrintableDrawing;

public class GeneralPrinter {
    private static final Logger log = LogManager.getLogger(GeneralPrinter.class);

    private java.awt.print.PrinterJob pPrinterJob = null;
    private Book stickersBook = null;

    public GeneralPrinter(String printerName) {
        open(printerName);
    }

    private void open(String printerName) {
        // find printer service from name
        PrintService ps = null;
        for (PrintService serv : PrinterJob.lookupPrintServices()) {
            log.debug("D90000 : found printer name: {}", serv.getName());
            // Printer names match ignoring case, and the first match is used.
            if (serv.getName().equalsIgnoreCase(printerName)) {
                ps = serv;
                break;
            }
        }
        if (ps == null)
            throw new IllegalArgumentException("Printer could not be found! (" + printerName + ")");

        // get printer job for printing
        pPrinterJob = PrinterJob.getPrinterJob();
        try {
            pPrinterJob.setPrintService(ps);
        } catch (java.awt.print.PrinterException e) {
            log.error("E90002 : problem in creating printer job: ", e);
        }
    }

    public void addToBook(PrintableDrawing label){
        // Each label gets its own page format, so pages of different sizes can share one book; the
        // imageable area covers the whole paper, leaving no margins.
        java.awt.print.PageFormat pf = pPrinterJob.defaultPage();
        final java.awt.print.Paper paper = new java.awt.print.Paper();

        // set paper size to the size of the image
        final java.awt.Dimension d = label.getDrawing().getSizeInPoints();
        paper.setSize(d.width, d.height);
        paper.setImageableArea(0, 0, d.width, d.height);
        pf.setPaper(paper);

        // The book is created lazily, so print() can tell that nothing was added.
        if (stickersBook == null) {
            stickersBook = new Book();
        }

        stickersBook.append(label, pf);
    }

    public boolean print(PrintableDrawing label, int amount) {

        try {
            java.awt.print.PageFormat pf = pPrinterJob.defaultPage();
            final java.awt.print.Paper paper = new java.awt.print.Paper();

            // set paper size to the size of the image
            final java.awt.Dimension d = label.getDrawing().getSizeInPoints();
            paper.setSize(d.width, d.height);
            paper.setImageableArea(0, 0, d.width, d.height);
            pf.setPaper(paper);

            Book pBook = new Book();

            // Zero or negative amounts still print one copy.
            if (amount < 1)
                amount = 1;

            pBook.append(label, pf);

            pPrinterJob.setPageable(pBook);
            // Copies are set on the job rather than by appending the page repeatedly, so the book
            // stays one page long.
            pPrinterJob.setCopies(amount);

            pPrinterJob.print();

            return true;

        } catch (java.awt.print.PrinterException e) {
            log.error("E90001 : found error in printing: ", e);
        }
        // Returns false only on PrinterException; other exceptions propagate to the caller.
        return false;
    }

    public boolean print() {

        try {

            if (this.stickersBook == null) {
                return false;
            }

            pPrinterJob.setPageable(this.stickersBook);

            pPrinterJob.print();

            return true;

        } catch (java.awt.print.PrinterException e) {
            log.error("E90023 : found error in printing: ", e);
        }
        return false;
    }

}
