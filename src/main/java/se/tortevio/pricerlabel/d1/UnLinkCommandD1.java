/*
 * Unlinks a label by replacing its view list with a single OFF view built for its barcode and
 * sending that view through the inherited DisplayCommand send loop. The loop gets no model and no
 * items; the barcode is the only ESL property. createPlftRequest tags the request as an OFF view
 * and attaches an unlink image data generator, and createTransmissionParameters marks the
 * transmission as an unlink. When the response arrives, a FinalTaskUnlinkD1 is attached to it and
 * processing moves on. prepare and initialize are delegated to this command's own
 * DisplayCommandD1Setup instance.
 */
package se.tortevio.pricerlabel.d1;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.eslconfig.ESLFieldGenerator;
import se.tortevio.eslconfig.ESLProperties;
import se.tortevio.eslconfig.configpojo.ESLFieldData;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.plframetransmission.datagenerator.d1image.PLFTDataGeneratorD1ImageUnlink;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestFactory;
import se.tortevio.plframetransmission.request.ViewInfo;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.OffViewFactory;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.ViewList;
import se.tortevio.pricerlabel.d1dm.DisplayCommand;
import se.tortevio.pricerlabel.dm.TransmissionParameters;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.request.FinalTaskUnlinkD1;
import se.tortevio.serverapi.enums.ViewType;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class UnLinkCommandD1 extends DisplayCommand {
	
	private static final Logger logger = LogManager.getLogger(UnLinkCommandD1.class);
	private DisplayCommandD1Setup setup = new DisplayCommandD1Setup();

	public UnLinkCommandD1(PricerLabel label, CommonServices services) {
		super(label, services);
	}
	
	@Override
	public CommandState execute(PLRequest request) throws TransmissionRequestAddException, ESLFailStateException {
		
		// The view list must be replaced before dispatching, because trySendViews takes its
		// pending views from label.getViewList(); this makes the OFF view the only candidate to
		// send.
		ViewList viewList = ViewList.fromView(PricerApplicationContextHolder.getBean(OffViewFactory.class).createView(getBarcode()));
		label.setViewList(viewList);
		
		ESLProperties properties = new ESLProperties();
		// The barcode is stored under the PLBARCODE property id, so field generation for the OFF
		// view can find it.
		properties.addESLProperty(SystemDefinedItemProperty.PLBARCODE.getDefaultItemPropertyId(), getBarcode().getBarcode());
        // Gives WAITING_FOR_RESPONSE when the OFF view produced data and was sent, otherwise
        // DONE_PROCESS_NEXT; preload queuing is on, through the five-argument overload.
        return dispatchCommand(request, null, ESLFieldGenerator.LinkOrderMapBuilder.empty(), new HashMap<>(), properties); 
	}

    @Override
    protected PLFTRequest createPlftRequest(PLRequest request, ESLModel model, ESLView view, ESLFieldData data, int eslRegister, TransmissionParameters transmissionParams) {
     			
     // The register in the ViewInfo is read from CONFIG_REGISTRY_SOURCE, the same source
     // getRegisterSource returns, and the view type is fixed to OFF.
     PLFTRequest plftRequest = 	PLFTRequestFactory.createRequestWithView(request,new ViewInfo(view.getId(), view.getESLRegister(ESLView.CONFIG_REGISTRY_SOURCE),ViewType.OFF), getRechargeTime());
	
     // The generator produces the request's frame data, so whether trySendViews sends this request
     // or skips it as empty depends on it.
     PLFTDataGeneratorD1ImageUnlink dataGeneratorUnlink = new PLFTDataGeneratorD1ImageUnlink(plftRequest,label,services.getConfigService(),view,data);		  
     plftRequest.getData().setDataGenerator(dataGeneratorUnlink);	
	   return plftRequest;
}
    
    @Override
	public CommandState handleResponse(PLFTResponse response) throws TransmissionRequestAddException {
			
			FinalTaskUnlinkD1 finalState = new FinalTaskUnlinkD1(services);
			// Follow-up unlink work is handed to FinalTaskUnlinkD1 on the response; this method
			// reads nothing from the response and always finishes with DONE_PROCESS_NEXT.
			response.setFinalTaskRequest(finalState);
			
			return CommandState.DONE_PROCESS_NEXT;
		}	    
    
    @Override
	protected TransmissionParameters createTransmissionParameters(PLRequest request, ESLView view) {
		return new TransmissionParameters().withUnlink();
	}	

	@Override
	protected ESLView.RegisterSource getRegisterSource() {
		return ESLView.CONFIG_REGISTRY_SOURCE;
	}
	
	/*==========================================
	 * Generic preparation & initialization methods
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
