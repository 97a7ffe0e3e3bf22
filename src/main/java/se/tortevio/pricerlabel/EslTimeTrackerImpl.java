/*
 * Records label activity from link requests and frame transmission responses into per-label
 * persistent properties and a timeline. Both entry points ignore broadcast barcodes and run inside
 * a transaction. A LINK request makes sure the label's properties record exists and then stamps
 * its last link time. A response updates the last update time, except for roaming-type requests,
 * and then logs acknowledged error frames and the total frame count. Poster labels skip all
 * response tracking.
 */
package se.tortevio.pricerlabel;

import java.beans.ConstructorProperties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.esl.timeline.service.PricerLabelTimelineService;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.request.PLFTRequestData;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.plframetransmission.response.PLFTResponseDataImpl;
import se.tortevio.plframetransmission.response.ResponseInfoList;
import se.tortevio.pricerlabel.service.PricerLabelPersistentPropertiesService;

@Service("EslTimeTracker")
@lombok.AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"pricerLabelTimelineService", "pricerLabelPersistentPropertiesService"})))
public class EslTimeTrackerImpl implements EslTimeTracker {
    private static final Logger logger = LogManager.getLogger(EslTimeTrackerImpl.class);

    private final PricerLabelTimelineService timelineService;

    private final PricerLabelPersistentPropertiesService persistentPropertiesService;

    @Override
    @Transactional
    public void trackRequest(PricerLabel label, PLRequest request) {
        if (label.getBarcode().isBroadcastESL()) {
            return;
        }

        // Other request types leave persistent properties unchanged.
        if (request.isOfType(PLRequestType.LINK)) {
            // The record is created first, so the link time update that follows in the same
            // transaction has a record to write to.
            persistentPropertiesService.createNewIfNotAlreadyExisting(label.getBarcode());
            persistentPropertiesService.updateLastLinkTime(label.getBarcode());
        }
    }

    @Override
    @Transactional
    public void trackResponse(PricerLabel label, PLFTResponse response) {
        if (label.getBarcode().isBroadcastESL()) {
            return;
        }

        PLRequestType type = response.getPlftRequest().getRequestType();

        // Poster labels get neither an update time nor any frame statistics.
        if (!label.hasFeature3(EslFeature.POSTER)) {
            if (type != PLRequestType.ROAMING) {
                // A response flagged as roaming counts as a failed update; any other response
                // counts as a success.
                boolean success = !response.isRoaming();
                persistentPropertiesService.updateLastUpdateTime(label.getBarcode(), success);
            }

            // This runs for ROAMING-type requests too, so their frames are still counted even
            // though no update time is written.
            recordTransmittedFrames(response);
        }
    }

    // Walks the frames of the response's original request, then adds that request's frame count to
    // the label's running total.
    private void recordTransmittedFrames(PLFTResponse response) {
        for (Frame frame : ((PLFTRequestData) PLFTRequestDataFactory.getData(response.getPlftRequest())).getAllFrames()) {
            // Only frames that requested an ack and carry the error flag add an ack-received
            // entry, with the count of the first parsed response info as its strength.
            if (frame != null && frame.getAckRequested() && frame.hasErrorFlag()) {
                ResponseInfoList responseInfos =PLFTResponseDataImpl.parseResponseInfos(frame);
                timelineService.addAckReceived(response.getEslBarcode(), responseInfos.peekHead().getCount());
            }
        }

        // The request data is fetched again from the factory to count all its frames, not only
        // those that matched the filter above.
        int nrOfFrames = ((PLFTRequestData) PLFTRequestDataFactory.getData(response.getPlftRequest())).countFrames();
        timelineService.increaseTotalFramesTransmitted(response.getEslBarcode(), nrOfFrames);
    }

}
