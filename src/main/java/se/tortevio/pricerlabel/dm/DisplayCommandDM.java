/*
 * Base for DM display commands: it turns a response into the next command state and builds the
 * transmission request for a view. A roaming response goes to onNack, and any other goes to
 * processAckResponse, which subclasses must override because the default throws. Subclasses must
 * also override getPriceRegister, whose result getRegisterSource wraps in a new DMRegistrySource
 * on each call, so cached register lookups last only as long as that source.
 */
package se.tortevio.pricerlabel.dm;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.eslconfig.configpojo.ESLFieldData;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestation.ir.FrameType;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestDataDM;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.d1dm.DisplayCommand;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public abstract class DisplayCommandDM extends DisplayCommand {
    private static final Logger LOG = LogManager.getLogger(DisplayCommandDM.class);

    /**
     * Package-private, so only subclasses in this package can construct it.
     */
    DisplayCommandDM(PricerLabel label, CommonServices services) {
        super(label, services);
    }

    protected CommandState processAckResponse(PLFTResponse response) throws ESLFailStateException, TransmissionRequestAddException {
        throw new PricerRuntimeException("Internal error, if this process response default impl is used, the "
                                         + "processAckResponse method should be implemented in the subclass.");
    }

    @Override
    public CommandState handleResponse(PLFTResponse response) throws ESLFailStateException,
            TransmissionRequestAddException {
        CommandState nextState;
        if (response.isRoaming()) {
            nextState = onNack(response);
        } else {
            nextState = processAckResponse(response); // Let the sub-classes handle the response.
        }
        return nextState;
    }

    @Override
    protected PLFTRequest createPlftRequest(PLRequest request, ESLModel model, ESLView view, ESLFieldData fieldData,
            int index, TransmissionParameters trxParams) {
        // Generate the frame sets from PLRequest.
        DMFrameGenerator frameGenerator = new DMFrameGenerator(label,
                services.getDevCap(),
                services.getConfigService(),
                services.getSystemParameter());
        // A new DMFrameGenerator is built for each request from the services' device capabilities,
        // config service and system parameters.
        PLFTRequest requestDM = frameGenerator.generateRequest(request, view, fieldData, index, trxParams, model);
        LOG.debug("L43589 : {} Frame Set created for {}", this.getBarcode(), request.getRequestType());

        return requestDM;
    }

    /**
     * Clears the keycode status only when the request data is DM data and its first frame is a
     * keycode frame; any other data leaves the status as it is. An empty frame list would throw on
     * get(0).
     */
    void handleKeycodeResponse(PLFTResponse response) {
        PLFTRequest plftRequest = response.getPlftRequest();

        // Reset the keycode status if this was a keycode request
        if (plftRequest.getData() instanceof PLFTRequestDataDM) {
            PLFTRequestDataDM pldmrequest = (PLFTRequestDataDM) plftRequest.getData();
            if (pldmrequest.getAllFrames().get(0).getType() == FrameType.KEYCODE_FRAME) {
                label.setKeycodeStatus(null, (byte)0);
            }
        }
    }

    @Override
    protected ESLView.RegisterSource getRegisterSource() {
        return new DMRegistrySource(getPriceRegister(), label, services.getConfigService());
    }

    protected DMRegistrySource.PriceRegister getPriceRegister() {
        throw new PricerRuntimeException("Internal error, should be handled in sub-class");
    }
}
