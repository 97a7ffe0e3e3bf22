/*
 * Lets an implementer answer with one boolean whether further errors go unreported.
 */
package se.tortevio.basesupport;

public interface DoNotReportFurtherErrors {
    boolean doNotReportFurtherErrors();
}
