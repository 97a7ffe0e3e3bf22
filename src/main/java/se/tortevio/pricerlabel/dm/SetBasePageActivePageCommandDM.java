/*
 * Switches the label's displayed base page to its active register. execute builds the view list
 * from the injected model and items, stores it on the label, and sends a set-base-page request for
 * the primary view. The model, items and link properties come through setters. multiLink comes
 * from the superclass and must also be set, because buildBasePageRequest reads its config id.
 * SetBasePageAlternatePriceCommandDM overrides executeBasePage, getBasePageNumber and
 * onBeforeResponse to target the inactive register instead.
 */
package se.tortevio.pricerlabel.dm;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.labelinfo.LinkProperties;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.MultiLink;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.ViewList;
import se.tortevio.pricerlabel.cmdfactory.NeedsLinkOrderInfo;
import se.tortevio.pricerlabel.cmdfactory.NeedsModelInfo;
import se.tortevio.pricerlabel.cmdfactory.NeedsPrimaryViewVerification;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class SetBasePageActivePageCommandDM extends SetBasePageCommandDM implements NeedsModelInfo, NeedsPrimaryViewVerification,
        NeedsLinkOrderInfo {

	private static final Logger logger = LogManager.getLogger(SetBasePageActivePageCommandDM.class);
	/**
	 * Kept private, so subclasses reach the model only through getModel.
	 */
	private ESLModel model;
    protected Map<Integer, Item> items;
	protected Map<Integer, LinkProperties> linkProperties;


	public SetBasePageActivePageCommandDM(PricerLabel label, CommonServices services) {
		super(label, services);
	}

    @Override
    public CommandState execute(PLRequest request) throws TransmissionRequestAddException, ESLFailStateException {
        ViewList viewList = buildViewList(model, items, false);
        label.setViewList(viewList);
        ESLView currentView = viewList.getPrimaryView();
        // The link parameter is not used by this implementation, but the alternate-price override
        // reads its config id.
        return executeBasePage(request, multiLink, currentView);
    }

    CommandState executeBasePage(PLRequest request, MultiLink link, ESLView currentView) throws TransmissionRequestAddException {
        
        // The preloaded flag is cleared before the request is built, so it is cleared even when
        // nothing is sent.
        label.setPreloaded(false);
        int basePageNumber = getBasePageNumber();
        PLFTRequest plftRequest = buildBasePageRequest(request, basePageNumber, currentView);
        // A null request means there is nothing to transmit, so the command completes without
        // waiting for an ack.
        if (plftRequest == null) {
            return CommandState.DONE_PROCESS_NEXT;
        }
        sendBasePageRequest(plftRequest, currentView);

        return CommandState.WAITING_FOR_RESPONSE;
    }

    /**
     * The active register id is looked up in the DM database by barcode, ESL type and device
     * capabilities.
     */
    int getBasePageNumber() {
        return DMPLDBManager.getDmInstance().getActiveRegisterId(getBarcode(), eslType, label.getDeviceCapabilities());
    }

    /**
	 * Called before processing the response from the ESL, overridden in subclasses.
	 *
	 */
    @Override
    protected void onBeforeResponse() {
        // Empty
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
    public Map<Integer, Item> getItems() {
        return items;
    }

    @Override
    public void setLinkItems(Map<Integer, Item> items) {
        this.items = items;
    }

    @Override
	public void setLinkProperties(Map<Integer, LinkProperties> linkProperties) {
        this.linkProperties = linkProperties;
    }
}
