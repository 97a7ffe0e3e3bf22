/*
 * Switches a label's display to a stored base page and, after the ack, optionally queues a final
 * DM update. execute resolves the view from the request and sends the switch unless the label is
 * roaming. buildBasePageRequest attaches a data generator built from the base page number, store
 * key code, page count and the model's used registers. Subclasses reuse buildBasePageRequest and
 * sendBasePageRequest and hook into onBeforeResponse. multiLink must be set before a request is
 * built, because the model is looked up by its config id.
 */
package se.tortevio.pricerlabel.dm;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGeneratorDMSetBasePage;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestFactory;
import se.tortevio.plframetransmission.request.ViewInfo;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.MultiLink;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.cmdfactory.NeedsMultiLinkInfo;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.request.PLRequestTypeDataSetBasePage;
import se.tortevio.pricerlabel.request.PLRequestTypeDataShowViewDM;
import se.tortevio.pricerlabel.request.PLRequestTypeDataUpdateDm;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class SetBasePageCommandDM extends DisplayCommandDM implements NeedsMultiLinkInfo {

    private static final Logger logger = LogManager.getLogger(SetBasePageCommandDM.class);
    protected MultiLink multiLink;
	/**
	 * Resolved once in the constructor from the driver's type. Subclasses pass it to register
	 * lookups.
	 */
	final ESLType eslType;

    public SetBasePageCommandDM(PricerLabel label, CommonServices services) {
        super(label, services);
		eslType = services.getConfigService().getType(getDriver().getType());
	}

    @Override
    public CommandState execute(PLRequest request) throws TransmissionRequestAddException, ESLFailStateException {
		ESLState state = label.getState();

		// Uses the request's ShowViewDM config id, falling back to ConfigId(-99) when the request
		// carries none.
		ConfigId viewConfigId = request.getCommandDataOrDefault(PLRequestTypeDataShowViewDM.class, new ConfigId(-99));
		ESLView eslView = services.getConfigService().getView(viewConfigId);

		// A roaming label gets no transmission, and the command completes immediately.
		if (state != ESLState.ROAMING) {
			// The base page number is the view's register as resolved through the preload register
			// source.
			PLFTRequest plftRequest = buildBasePageRequest(request, eslView.getESLRegister(new DMRegistrySource(DMRegistrySource.PriceRegister.USE_PRELOAD_REGISTER, label, services.getConfigService())), eslView);
            sendBasePageRequest(plftRequest, eslView);
            return CommandState.WAITING_FOR_RESPONSE;
        }
        return CommandState.DONE_PROCESS_NEXT;
    }

    void sendBasePageRequest(PLFTRequest plftRequest, ESLView eslView) throws TransmissionRequestAddException {
        sendRequest(plftRequest);
        logger.debug("L43613 : {} Setting basepage to view {} ", getBarcode(), eslView.getType());
    }

    PLFTRequest buildBasePageRequest(PLRequest request, int basePageNumber, ESLView eslView) {
        ESLModel model = services.getConfigService().getModel(multiLink.getConfigId());
		// ViewInfo carries the view id, base page number and view type. The driver's screen
		// refresh time is passed along with it.
		PLFTRequest plftRequest = PLFTRequestFactory.createRequestWithView(request, new ViewInfo(eslView.getId(), basePageNumber, eslView.getType()), getDriver().getScreenRefreshTime().intValue());
        // Used registers are supplied as a lambda, so they are computed only when the generator
        // asks for them, not while the request is built.
        PLFTDataGeneratorDMSetBasePage generator = new PLFTDataGeneratorDMSetBasePage(plftRequest, basePageNumber, getBlockId(),
                getDriver().getNoOfPages(), () -> model.getUsedRegistersNoLed(getBarcode(), request.getEslDriverType()));
        plftRequest.getData().setDataGenerator(generator);
        return plftRequest;
    }

    private int getBlockId() {
        // The block id sent with the switch is the store key code from PLDBManager.
        return PLDBManager.getInstance().getStoreKeyCode();
    }

    /**
     * Hook called at the start of processAckResponse, before key code handling. It does nothing
     * here.
     */
    void onBeforeResponse() {
        // Empty
    }

    @Override
    public CommandState processAckResponse(PLFTResponse response) {
        PLFTRequest plftRequest = response.getPlftRequest();
        onBeforeResponse();

        handleKeycodeResponse(response);

        // PLRequestTypeDataSetBasePage defaults to false. When it is true, a final DM update is
        // queued at the original priority, to run next for the label.
        Boolean needsUpdate = plftRequest.getRequest().getCommandDataOrDefault(PLRequestTypeDataSetBasePage.class, false);
        // The Boolean is unboxed here. The false default keeps this safe when the request has no
        // set-base-page data.
        if (needsUpdate) {
            PLRequest updateRequest = new PLRequest(PLRequestType.UPDATE, getBarcode(), plftRequest.getRequest().getPriority());
            // The update targets the multi-link's config, so multiLink must still be set when the
            // ack is processed.
            updateRequest.setConfigId(multiLink.getConfigId());
            updateRequest.addCommandData(new PLRequestTypeDataUpdateDm(true));
            // The label is registered as a waiter on the new update request.
            updateRequest.registerWaiter(label);
            logger.debug("L67118 : {} Response handling setBasePage command, an final update requested by PLRequest, new PLRequestId: {}", getBarcode(), updateRequest.getRequestId());
            PLRequestQueue.getInstance().enqueue(updateRequest);
        }
	    return CommandState.DONE_PROCESS_NEXT;
    }

    @Override
    public void setMultiLink(MultiLink multiLink) {
        this.multiLink = multiLink;
    }
}
