/*
 * Serializable batch header together with its request list. The short constructor builds an
 * unsaved batch with id 0 and no requests. The long one also sets the id and copies the given
 * requests into a new list typed PrintRequest.
 */
package se.tortevio.serverapi.print;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A batch of print requests sent to one printer on one host. A batch id of 0 or less marks a
 * batch that is not stored yet.
 */
@Data
@NoArgsConstructor
public class PrintBatch implements Serializable {

    private static final long serialVersionUID = 1L;

    private int batchId;

    private String batchName;

    private String hostName;

    private String printerName;

    private int startPosition;

    private String userID;

    /**
     * Null on a batch built by the short constructor or the no-args constructor.
     */
    private List<PrintRequest> requests;

    public PrintBatch(String batchName, String hostName, String printerName, int startPosition, String userID) {
        this.batchName = batchName;
        this.hostName = hostName;
        this.printerName = printerName;
        this.startPosition = startPosition;
        this.userID = userID;
    }

    /**
     * The requests are stored ones read back as PrintResponse, or new PrintRequest objects.
     */
    public PrintBatch(int batchId, String batchName, String hostName, String printerName, int startPosition,
            String userID, List<? extends IPrintRequest> requests) {
        // The shared header fields are set first; the id and requests follow.
        this(batchName, hostName, printerName, startPosition, userID);
        this.batchId = batchId;
        // Each element is cast to PrintRequest, so PrintResponse elements pass because they extend
        // it, while any other IPrintRequest type throws ClassCastException. A null list stays
        // null, and an empty list gives an empty one.
        this.requests = requests == null ? null
                : requests.stream().map(PrintRequest.class::cast).collect(Collectors.toList());
    }
}
