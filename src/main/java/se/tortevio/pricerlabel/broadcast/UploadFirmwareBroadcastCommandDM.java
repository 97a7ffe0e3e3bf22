/*
 * Sends a firmware upgrade to DM labels as one broadcast transmission and drops the pending
 * upgrade request once a response comes back. The constructor pulls the upload-firmware data out
 * of the incoming request and looks up the upgrade service. execute builds a transmission request
 * with broadcast data, attaches a generator made from the firmware data and queues it, then
 * returns WAITING_FOR_RESPONSE. handleResponse closes the cycle by removing the request from the
 * upgrade service and moving on to the next request.
 */
package se.tortevio.pricerlabel.broadcast;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGenerator;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGeneratorFactory;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestDataBroadcast;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.EslFirmwareUpgradeService;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.cmd.NonDisplayCommand;
import se.tortevio.pricerlabel.exception.DoneProcessNextException;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.request.PLRequestTypeDataUploadFirmware;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class UploadFirmwareBroadcastCommandDM extends NonDisplayCommand {

    private static final Logger logger = LogManager.getLogger(UploadFirmwareBroadcastCommandDM.class);

    /**
     * Holds the firmware payload and its target group, taken from the request. Construction fails
     * with PricerRuntimeException if the request carries no such data, so this command can only
     * exist for requests that hold it.
     */
    private final PLRequestTypeDataUploadFirmware firmwareData;
    private final EslFirmwareUpgradeService firmwareUpgradeService;

    public UploadFirmwareBroadcastCommandDM(final PricerLabel label, final PLRequest request, final CommonServices services) {
        super(label, services);

        firmwareData = request.findCommandData(PLRequestTypeDataUploadFirmware.class)
                              .orElseThrow(() -> new PricerRuntimeException("Command data was expected but missing."));

        // Fetched from the application context at construction rather than taken from the services
        // bundle.
        firmwareUpgradeService = PricerApplicationContextHolder.getBean(EslFirmwareUpgradeService.class);
    }

    @Override
    public CommandState handleResponse(final PLFTResponse response) throws ESLFailStateException, TransmissionRequestAddException,
                                                                           DoneProcessNextException {
        // Any response ends the command, whatever it contains. The transmission request is dropped
        // from the upgrade service and DONE_PROCESS_NEXT lets the next request run.
        firmwareUpgradeService.removeRequest(response.getRequest());
        return CommandState.DONE_PROCESS_NEXT;
    }

    @Override
    public CommandState execute(final PLRequest pricerLabelRequest) throws TransmissionRequestAddException, ESLFailStateException,
                                                                           DoneProcessNextException {
        logger.debug("L46182 : Broadcasting upgrade to labels: {}", firmwareData.getAllDmEslsForFWUpgrade());

        // The trx group from the firmware data is passed to the transmission request, with null
        // and 0 for the second and fourth arguments.
        PLFTRequest pricerLabelTransmissionRequest = new PLFTRequest(pricerLabelRequest, null, firmwareData.getTrxGroup(), 0);
        pricerLabelTransmissionRequest.setData(new PLFTRequestDataBroadcast(pricerLabelTransmissionRequest));
        PLFTDataGenerator generator = PLFTDataGeneratorFactory.createUploadFirmwareGenerator(pricerLabelTransmissionRequest, firmwareData,
            services);
        // The generator is set on the data object installed two lines up, so setData must run
        // first. That generator was built from this same request and the firmware data.
        pricerLabelTransmissionRequest.getData().setDataGenerator(generator);
        sendRequest(pricerLabelTransmissionRequest);
        return CommandState.WAITING_FOR_RESPONSE;
    }
}
