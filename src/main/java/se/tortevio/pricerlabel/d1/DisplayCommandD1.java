/*
 * Base for commands that draw views on a D1 label and send them as frames. execute builds the view
 * list from the model and the single linked item, stores it on the label and in the request's
 * view-handling data, then dispatches. handleResponse records the checksum outcome of each frame,
 * then either sends further views or saves the checksums and falls back to the parent's nack
 * handling. The model, items, link properties and ESL properties must be set through the setters
 * before execute, because execute reads those fields directly. Checksums travel in the request's
 * PLRequestTypeDataD1ChecksumMap, which DisplayCommandD1Setup attaches.
 */
package se.tortevio.pricerlabel.d1;

import java.util.ArrayList;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.labelinfo.LinkProperties;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.eslconfig.ESLProperties;
import se.tortevio.eslconfig.configpojo.ESLFieldData;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestation.ir.FrameState;
import se.tortevio.plframetransmission.datagenerator.d1image.PLFTDataGeneratorD1Image;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestFactory;
import se.tortevio.plframetransmission.request.ViewInfo;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.ViewList;
import se.tortevio.pricerlabel.cmdfactory.NeedsESLPropertiesInfo;
import se.tortevio.pricerlabel.cmdfactory.NeedsLinkOrderInfo;
import se.tortevio.pricerlabel.cmdfactory.NeedsModelInfo;
import se.tortevio.pricerlabel.cmdfactory.NeedsPrimaryViewVerification;
import se.tortevio.pricerlabel.cmdfactory.UnsupportedNumberOfLinksException;
import se.tortevio.pricerlabel.d1dm.DisplayCommand;
import se.tortevio.pricerlabel.dm.TransmissionParameters;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.request.PLRequestTypeDataD1ChecksumMap;
import se.tortevio.pricerlabel.request.PLRequestTypeDataViewTransmissionHandling;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public abstract class DisplayCommandD1 extends DisplayCommand
  implements NeedsModelInfo, NeedsLinkOrderInfo, NeedsESLPropertiesInfo, NeedsPrimaryViewVerification {
	private static final Logger log = LogManager.getLogger(DisplayCommandD1.class);
	
    /**
     * Set through setModel before execute and null until then.
     */
    protected ESLModel model;
    protected Map<Integer, LinkProperties> linkedProperties;
    protected ESLProperties eslProperties;
    
    /**
     * Holds exactly one entry once setLinkItems has accepted it.
     */
    protected Map<Integer, Item> items;
    
    DisplayCommandD1(PricerLabel pricerlabel, CommonServices commonServices) {
        super(pricerlabel, commonServices);
    }

    @Override
    public CommandState execute(PLRequest pricerLabelRequest) throws TransmissionRequestAddException, ESLFailStateException {
    	
    	final int linkOrder = 1;
        final ViewList builtViewList = buildViewList(model, items, true);

        // Keep view list in Pricerlabel
        label.setViewList(builtViewList);
        // Relies on DisplayCommandD1Setup.prepare having attached the view-handling data to the
        // request.
        pricerLabelRequest.getCommandData(PLRequestTypeDataViewTransmissionHandling.class).updateViews(getBarcode(), builtViewList, services);
        
        return dispatchCommand(pricerLabelRequest, model, items, linkedProperties, eslProperties);
    }

    @Override
    public CommandState handleResponse(final PLFTResponse response) throws ESLFailStateException, TransmissionRequestAddException {
    	final PLFTRequest request = response.getPlftRequest();
    	
    	// Checksums are updated from the frame states before the branch, so both the continue path
    	// and the finish path see acknowledged registers refreshed.
    	recordFrameChecksums(request.getData().getAllFrames(), request.getRequest().getCommandData(PLRequestTypeDataD1ChecksumMap.class)); 
        
        // The check is true for every non-roaming response, so such a response always goes on to
        // try further views; only a roaming response goes straight to saving the checksums and
        // onNack.
        if (isResponsePending(response)) {
          return continueTransmission(request);
        }

        saveChecksums(response.getRequest().getCommandData(PLRequestTypeDataD1ChecksumMap.class));

        return onNack(response);
    }

    private boolean isResponsePending(PLFTResponse response) {
        return !response.isRoaming();
    }

    /**
     * trySendView reports whether more processing is needed; if so the command keeps waiting,
     * otherwise the checksums are stored and the next command may run.
     */
    private CommandState continueTransmission(PLFTRequest request) throws ESLFailStateException, TransmissionRequestAddException {
        final boolean processingNeeded = trySendView(request.getRequest(), model, items, linkedProperties, eslProperties);
        if (processingNeeded) {
        	return CommandState.WAITING_FOR_RESPONSE;
        }
        saveChecksums(request.getRequest().getCommandData(PLRequestTypeDataD1ChecksumMap.class));
        return CommandState.DONE_PROCESS_NEXT;
    }
    


    /**
     * Uses {@link PLFTDataGeneratorD1Image} for data payload
     */
    @Override
    protected PLFTRequest createPlftRequest(PLRequest pricerlabelRequest, ESLModel model, ESLView view, ESLFieldData frameGeneratorInfo, int linkOrder, TransmissionParameters transmissionParameters) {
      
    	// Labels with the slow flash and scroll feature get the freezer scroll time from the
    	// system parameters as their hard flash-off scroll time.
    	if (getDriver().hasFeature(EslFeature.SLOW_FLASH_AND_SCROLL, getBarcode())) {
    		frameGeneratorInfo.setHardFlashOffScrollTime( services.getSystemParameter().getInt(SystemParameters.FREEZER_SCROLL_TIME_MS));
		}
		
    	if (frameGeneratorInfo == null) {
    		log.error("L65134 : Internal error, frameGeneratorinfo not set.");
            throw new IllegalArgumentException("Internal error, frameGeneratorinfo not set.");
        }
    	
        final PLFTRequest plftRequest = PLFTRequestFactory.createRequestWithView(pricerlabelRequest, new ViewInfo(view.getId(), linkOrder, view.getType()), getRechargeTime());
        final PLFTDataGeneratorD1Image plftDataGenerator = new PLFTDataGeneratorD1Image(plftRequest, label, services.getConfigService(), view, frameGeneratorInfo, services.getSystemParameter());
        
        plftRequest.getData().setDataGenerator(plftDataGenerator);
        plftRequest.armForPreparation();
        plftRequest.getData();	// Result unused; called for its side effect
        return plftRequest;
    }

    /**
     * Frames with slot -1 are skipped. For each other frame, an ACK refreshes the checksum at that
     * slot, and any other state clears that slot's changed flag.
     */
    private void recordFrameChecksums(ArrayList<Frame> frames, PLRequestTypeDataD1ChecksumMap checksums) {
    	for (Frame f : frames) {
            if (f.getSlot() == -1 ) {
              continue;
            }
            if (FrameState.ACK_RECEIVED == f.getState()) {
            	checksums.refreshChecksum(f.getSlot());
            } else {
            	checksums.clearChangedFlag(f.getSlot());
            }
        }
    }
    
	/**
	 * Stores the changed register checksums and clears their changed flags.
     */
    private void saveChecksums(PLRequestTypeDataD1ChecksumMap checksums) {
    	// The flags are cleared even when the database write failed, because
    	// updateRegisterChecksums logs SQL errors instead of throwing.
    	D1PLDBManager.getD1Instance().updateRegisterChecksums(label, checksums);
    	checksums.clearAllChangedFlags();
    }

    @Override
	protected ESLView.RegisterSource getRegisterSource() {
		return ESLView.CONFIG_REGISTRY_SOURCE;
	}

	/**
	 * Accepts exactly one item. A null, empty or multi-item map throws
	 * UnsupportedNumberOfLinksException with 1 expected and the actual count; two items, for
	 * example, give (1, 2).
	 */
	@Override
    public void setLinkItems(Map<Integer, Item> items) throws UnsupportedNumberOfLinksException {
        if (items == null || items.isEmpty()) {
        	log.error("L65505 : Internal error when linking. No item found.");
            throw new UnsupportedNumberOfLinksException("Internal error when linking. No item found.", 1, 0);
        }
        if (items.size() > 1) {
        	log.warn("L65506 : Trying to link Segment ESL as multiitem. Not supported.");
            throw new UnsupportedNumberOfLinksException("Trying to link Segment ESL as multiitem. Not supported.", 1, items.size());
        }
        this.items = items;
    }

    /**
     * Applies the same one-entry rule as setLinkItems to the link properties.
     */
    @Override
    public void setLinkProperties(final Map<Integer, LinkProperties> linkedProperties) throws UnsupportedNumberOfLinksException {
    	if (linkedProperties == null || linkedProperties.isEmpty()) {
    		log.error("L44355 : Internal error when linking. No item found.");
    		throw new UnsupportedNumberOfLinksException("Internal error when linking. No item found.", 1, 0);
    	}
    	if (linkedProperties.size() > 1) {
    		log.warn("L44356 : Trying to link Segment ESL as multiitem. Not supported.");
    		throw new UnsupportedNumberOfLinksException("Trying to link Segment ESL as multiitem. Not supported.", 1, linkedProperties.size());
    	}
    	this.linkedProperties = linkedProperties;
    }

    @Override
    public ESLModel getModel() {
        return model;
    }

    @Override
    public void setModel(ESLModel model) {
		this.model = model;
	}

	@Override
    public void setESLProperties(ESLProperties properties) {
    	this.eslProperties = properties;
    }

	@Override
	public Map<Integer, Item> getItems() {
		return items;
	}
}
