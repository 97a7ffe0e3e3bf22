/*
 * Sets up a D1DM label's LED keep-alive registration and reports each confirmed setup to the
 * flash-LED keep-alive service. The label's model comes in through setModel, and the data
 * generator later uses it to work out the used registers from the add flag, the driver type and
 * the barcode. execute builds and sends the transmission. handleResponse tells the keep-alive
 * service about an acknowledgement before the command finishes, and passes roaming replies to
 * onNack.
 */
package se.tortevio.pricerlabel.d1dm;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGenerator;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGeneratorFactory;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestFactory;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.cmd.NonDisplayCommand;
import se.tortevio.pricerlabel.cmdfactory.NeedsModelInfo;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLEDKeepAliveSetup;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class FlashLedKeepAliveSetupCommandD1DM extends NonDisplayCommand implements NeedsModelInfo {

    private static final Logger log = LogManager.getLogger(FlashLedKeepAliveSetupCommandD1DM.class);

    /**
     * The model comes through the NeedsModelInfo hook rather than the constructor, so it stays
     * null until setModel is called.
     */
    private ESLModel model;

    public FlashLedKeepAliveSetupCommandD1DM(final PricerLabel label, final CommonServices commonServices) {
        super(label, commonServices);
    }

    @Override
    public CommandState execute(final PLRequest request) throws TransmissionRequestAddException, ESLFailStateException {
        PLFTRequest plftRequest = PLFTRequestFactory.createRequest(request, getRechargeTime());
        PLRequestTypeDataLEDKeepAliveSetup data = plftRequest.getRequest().getCommandData(PLRequestTypeDataLEDKeepAliveSetup.class);
        // The register lookup sits in a supplier, so model is read only when the generator calls
        // it, not when execute runs. setModel must have run by then.
        PLFTDataGenerator generator = PLFTDataGeneratorFactory.createLedKeepAliveSetupGenerator(plftRequest, getLabelId(), () -> model.getUsedRegisters(data.isAddToKeepAlive(), request.getEslDriverType(), getBarcode()));
        plftRequest.getData().setDataGenerator(generator);

        log.debug("L67458 : {} Led DM Keep Alive TransmissionRequest created, add to keep alive: {}", getBarcode(), data.isAddToKeepAlive());
        sendRequest(plftRequest);
        return CommandState.WAITING_FOR_RESPONSE;
    }

    @Override
    public CommandState handleResponse(PLFTResponse response)
            throws ESLFailStateException, TransmissionRequestAddException {

        final boolean isAck = !response.isRoaming();

        // Only acknowledged setups are reported, so the keep-alive service records only setups the
        // label confirmed.
        if(isAck) {
            services.getFlashLedKeepAliveService().keepAliveSetupAck(getBarcode());
        }

        return isAck ? CommandState.DONE_PROCESS_NEXT : onNack(response);
    }

    @Override
    public void setModel(ESLModel model) {
        this.model = model;
    }
}
