/*
 * Callback invoked once per exported link record, together with an int tag supplied by the caller.
 */
package se.tortevio.pricerlabel;

public interface LinkCallback {
    void processLink(PLDBManager.LinkExport exportLink, int tag);
}
