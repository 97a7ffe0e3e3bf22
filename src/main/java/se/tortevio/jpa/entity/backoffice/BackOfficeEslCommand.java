/*
 * Lets callers read a barcode from any entry type that implements it.
 */
package se.tortevio.jpa.entity.backoffice;

public interface BackOfficeEslCommand {
    String getBarcode();
}
