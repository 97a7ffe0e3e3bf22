/*
 * Sends a preload: a single view is written to the label's preload register without switching the
 * display, and the label is marked preloaded when the ESL acknowledges it. execute builds and
 * resets the view list from the inherited model and items, stores it on the label, and dispatches.
 * processAckResponse reads that same view list back from the label. The label must still hold the
 * list when the ack arrives. SetBasePageAlternatePriceCommandDM checks the preloaded flag set
 * here.
 */
package se.tortevio.pricerlabel.dm;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.ViewList;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLastSentView;
import se.tortevio.pricerlabel.service.PricerLabelImageServiceInternal;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class PreloadCommandDM extends UpdateCommandDM {
    private static final Logger logger = LogManager.getLogger(PreloadCommandDM.class);

    public PreloadCommandDM(PricerLabel label, CommonServices services) {
        super(label, services);
    }

    @Override
    public CommandState execute(PLRequest request) throws TransmissionRequestAddException, ESLFailStateException {
        ViewList viewList = buildViewList(model, items, false);
        // The list is reset before it is stored, so the first pending view is the one dispatched.
        // The ack check below then expects no further pending views.
        viewList.reset();
        label.setViewList(viewList);
        return dispatchCommand(request, model, items, linkProperties, eslProperties, false);
    }

    @Override
    public CommandState processAckResponse(PLFTResponse response) throws ESLFailStateException {
        ViewList viewList = label.getViewList();

        // A preload carries exactly one view. If any further pending view remains after the one
        // just acknowledged, the ESL is put into fail state instead of completing.
        if (viewList.takeNextPendingView().isPresent()) {
            logger.error("L45409 : {} Preload has more than one view in transmit queue, failing ESL.", getBarcode());
            throw new ESLFailStateException("Preload has more than one view in transmit queue, failing ESL");
        }

        // The register the view was sent to is read from the request's last-sent-view data. It is
        // recorded as the latest image for this barcode.
        PLRequestTypeDataLastSentView viewData = response.getRequest().getCommandData(PLRequestTypeDataLastSentView.class);
        PricerLabelImageServiceInternal imageService = PricerApplicationContextHolder.getBean(PricerLabelImageServiceInternal.class);
        imageService.markAsLatest(getBarcode(), viewData.getRegister());

        handleKeycodeResponse(response);
        // The flag is set only after a successful ack, so a failed preload leaves the label not
        // preloaded.
        label.setPreloaded(true);
        return CommandState.DONE_PROCESS_NEXT;
    }

    @Override
    protected DMRegistrySource.PriceRegister getPriceRegister() {
        // Directs register lookup to the preload register instead of the active one.
        return DMRegistrySource.PriceRegister.USE_PRELOAD_REGISTER;
    }

    @Override
    protected TransmissionParameters createTransmissionParameters(PLRequest request, ESLView view) {
        // The keep flag is always set. The preload flag is added only when the request type is
        // PRELOAD, so other request types routed here are sent with the keep flag alone.
        TransmissionParameters parameters = new TransmissionParameters().withKeepFlag();
        if(request.getRequestType() == PLRequestType.PRELOAD) {
            parameters.withPreload();
        }
        return parameters;
    }
}
