package se.tortevio.systembackup.pfi;

import java.io.OutputStream;

/**
 * Used to write PFI from database.
 */
public interface PfiWriter
{
    /**
     * Generates a PFI with the update format to an output stream.
     * @param output the stream that will be written to.
     * @param startOfRecord the sign written at the start of each record.
     */
    void allItemsUpdate(OutputStream output, int startOfRecord);

    /**
     * Generates a PFI with the TARGETLINK format to an output stream.
     * @param output the stream that will be written to.
     * @param startOfRecord the sign written at the start of each record.
     */
    void allLinks(OutputStream output, int startOfRecord);
}
