/*
 * Link command for D1 labels. It adds forced-update routing to the display flow, delegates prepare
 * and initialize to DisplayCommandD1Setup, and passes the parent's response result through
 * LinkCommandD1Dm's link response handling.
 */
package se.tortevio.pricerlabel.d1;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.ViewList;
import se.tortevio.pricerlabel.d1dm.LinkCommandD1Dm;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.request.PLRequestTypeDataViewTransmissionHandling;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class LinkCommandD1 extends DisplayCommandD1 {
	private static final Logger log = LogManager.getLogger(LinkCommandD1.class);

	private DisplayCommandD1Setup setup = new DisplayCommandD1Setup();
    
    public LinkCommandD1(PricerLabel pricerlabel, CommonServices commonServices) {
        super(pricerlabel, commonServices);
    }

    @Override
    public CommandState execute(PLRequest pricerLabelRequest) throws TransmissionRequestAddException, ESLFailStateException {
    	
    	// A forced update is sent through the label's home transmission group, or through the
    	// back-office group when the label has none.
    	if( pricerLabelRequest.isOfType(PLRequestType.FORCED_UPDATE)) {
            pricerLabelRequest.setTrxGroup( label.getHomeTrxGroup());
            
            if( pricerLabelRequest.getTrxGroup() == null ) {
            	pricerLabelRequest.assignBackOfficeGroup();
            }      
        }

        final int linkOrder = 1;
        final ViewList builtViewList = buildViewList(model, items, true);

        // Keep view list in Pricerlabel
        label.setViewList(builtViewList);
        
        
        pricerLabelRequest.getCommandData(PLRequestTypeDataViewTransmissionHandling.class).updateViews(getBarcode(), builtViewList, services);
        // Only a forced update, or a request that already has a transmission group, is dispatched.
        // Otherwise the views are still recorded, but the command returns
        // NACK_RESPONSE_SEND_TO_ROAMING without sending anything.
        if( pricerLabelRequest.isOfType(PLRequestType.FORCED_UPDATE) || pricerLabelRequest.getTrxGroup() != null ) {
            return dispatchCommand(pricerLabelRequest, model, items, linkedProperties, eslProperties);
        } else {
        	return CommandState.NACK_RESPONSE_SEND_TO_ROAMING;            
        }        
    }

    @Override
    public CommandState handleResponse(final PLFTResponse response) throws ESLFailStateException, TransmissionRequestAddException {
    	// The parent first records the checksums and picks the next state; LinkCommandD1Dm then
    	// receives that state along with the response and decides the final one.
    	CommandState commandState = super.handleResponse(response);
        return LinkCommandD1Dm.handleLinkResponse(services, label, response, commandState);
    }
    
    /**
     * prepare must run before initialize, because initialize only checks for the data that prepare
     * attached.
     */
    @Override
	public void prepare(PLRequest request) {
		setup.prepare(request);
		
	}

	@Override
	public void initialize(PLRequest request) throws ESLFailStateException {
		setup.initialize(request);
		
	}
}
