/*
 * Lets callers read an item id from any entry type that implements it.
 */
package se.tortevio.jpa.entity.backoffice;

public interface BackOfficeItemCommand {
    String getItemId();
}
