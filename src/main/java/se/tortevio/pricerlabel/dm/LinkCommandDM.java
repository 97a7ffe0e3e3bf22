/*
 * Links a label: execute builds the view list from the inherited model and items, stores it on the
 * label, and dispatches only when the request is a forced update or has a transmission group,
 * otherwise sending it to roaming. processAckResponse updates keycode, register and image state,
 * dispatches the next step, and after a finished dispatch queues firmware, hardware and feature
 * checks for some labels before LinkCommandD1Dm decides the final state. The register is always 0.
 */
package se.tortevio.pricerlabel.dm;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.ConfigInfo;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.ViewList;
import se.tortevio.pricerlabel.d1dm.LinkCommandD1Dm;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLastSentView;
import se.tortevio.pricerlabel.service.PricerLabelImageServiceInternal;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class LinkCommandDM extends NeedsESLPropertiesCommand {
    @SuppressWarnings("unused")
    private static final Logger LOG2 = LogManager.getLogger(LinkCommandDM.class);

    //@formatter:off
    public LinkCommandDM(PricerLabel pl, CommonServices services) {
        super(pl, services);
    }
    //@formatter:on

    @Override
    public CommandState execute(PLRequest request) throws TransmissionRequestAddException, ESLFailStateException {
        if (request.isOfType(PLRequestType.FORCED_UPDATE)) {
            // A forced update always replaces any group already on the request with the label's
            // home group, falling back to a back-office group when the home group is null.
            request.setTrxGroup(label.getHomeTrxGroup());
            if (request.getTrxGroup() == null) {
                request.assignBackOfficeGroup();
            }
        }

        CommandState nextState;
        ViewList list = buildViewList(model, items, true);

        label.setViewList(list);

        // A forced update is dispatched even if no group could be assigned.
        if (request.isOfType(PLRequestType.FORCED_UPDATE) || request.getTrxGroup() != null) {
            nextState =  dispatchCommand(request,
                    model,
                    items,
                    linkProperties,
                    eslProperties);
        } else {
            // No trx group assigned.
            nextState = CommandState.NACK_RESPONSE_SEND_TO_ROAMING;
        }

        return nextState;
    }

    @Override
    public CommandState processAckResponse(PLFTResponse response) throws TransmissionRequestAddException,
            ESLFailStateException {
        if (PricerApplicationContextHolder.getBean(ConfigInfo.class).isKeycodeSwitchOn()) {
            label.setKeycodeStatus(null, (byte)0);
        }

        PLRequestTypeDataLastSentView sentData = response.getRequest().getCommandData(PLRequestTypeDataLastSentView.class);
        // The active register is reset only when a forced update sent the view that is currently
        // primary, compared by id.
        if (response.getRequestType() == PLRequestType.FORCED_UPDATE && matchesLastSentView(sentData)) {
            // Reset the active register when the forced update sent the primary view.
            DMPLDBManager.getDmInstance().resetActiveRegister(getBarcode());
        }
        // Runs on every ack and dereferences sentData, so each acked request must carry
        // last-sent-view data.
        PricerApplicationContextHolder.getBean(PricerLabelImageServiceInternal.class).markAsLatest(getBarcode(), sentData.getRegister());

        CommandState nextState = dispatchCommand(response.getRequest(),
                model,
                items,
                linkProperties,
                eslProperties);


        // The follow-up checks are queued only when dispatch reports that the link steps are done.
        if(nextState == CommandState.DONE_PROCESS_NEXT) {
            // Checks apply to labels with the D2 feature on any hardware revision, or with type id
            // 1314.
            if(services.getDevCap().getDeviceCapabilities(getBarcode())
                    .hasFeatureOnAnyHardwareRevision(EslFeature.D2) || getBarcode().getPLTypeId() == 1314)
            {
                PLRequestQueue plqueue = PricerApplicationContextHolder.getBean(PLRequestQueue.class);

                // All three checks use the response's transmission group and the same priority.
                PLRequest checkFirmware = new PLRequest(PLRequestType.CHECK_FIRMWARE, getBarcode(), TransmissionPriority.CheckFirmwareAfterLink);
                checkFirmware.setTrxGroup(response.getRequest().getTrxGroup());
                plqueue.enqueue(checkFirmware);

                PLRequest checkHardware = new PLRequest(PLRequestType.CHECK_HARDWARE, getBarcode(), TransmissionPriority.CheckFirmwareAfterLink);
                checkHardware.setTrxGroup(response.getRequest().getTrxGroup());
                plqueue.enqueue(checkHardware);

                PLRequest checkFeature = new PLRequest(PLRequestType.CHECK_ESL_FEATURES, getBarcode(), TransmissionPriority.CheckFirmwareAfterLink);
                checkFeature.setTrxGroup(response.getRequest().getTrxGroup());
                plqueue.enqueue(checkFeature);
            }
        }

        // The final state comes from handleLinkResponse, which is given the state from the
        // dispatch above.
        return LinkCommandD1Dm.handleLinkResponse(services, label, response, nextState);
    }

    private boolean matchesLastSentView(PLRequestTypeDataLastSentView sentData) {
        // Both the last sent view and the label's primary view must be non-null.
        return sentData.getLastSentView().getId().equals(label.getViewList().getPrimaryView().getId());
    }

    @Override
    protected DMRegistrySource.PriceRegister getPriceRegister() {
        // Link Always sends image 0.
        return DMRegistrySource.PriceRegister.ALWAYS_ZERO;
    }
}
