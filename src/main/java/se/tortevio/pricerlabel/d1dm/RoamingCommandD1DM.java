/*
 * Roaming command for D1DM labels. On a roaming acknowledgement it chooses a follow-up request
 * based on the access code. When security is on and the code needs resynchronizing, it queues a
 * set-new-access-code request that names a forced update to follow. Otherwise it queues a plain
 * forced update. The follow-up is queued through the base class with the label's current
 * multi-link config id and the roam stage and transmitter group from the reply. generateRequest
 * builds the roam transmission, while generateFollowUpRequest builds an ordinary request that uses
 * the same D1DM roaming data generator.
 */
package se.tortevio.pricerlabel.d1dm;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.esl.security.AccessCodeService;
import se.tortevio.plframetransmission.ProvidesNewHomeTrxListInformation;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGeneratorD1DMRoam;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;
import se.tortevio.plframetransmission.request.PLFTRequestDataRoam;
import se.tortevio.plframetransmission.request.PLFTRequestFactory;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.serverapi.ec.ConfigId;

public class RoamingCommandD1DM extends RoamingCommandBase {

    private static final Logger log4 = LogManager.getLogger(RoamingCommandD1DM.class);

    public RoamingCommandD1DM(final PricerLabel pricerLabel, CommonServices commonServices) {
        super(pricerLabel, commonServices);
    }

    @Override
    protected CommandState handleRoamResponse(final PLFTResponse response, ProvidesNewHomeTrxListInformation oldTrxGroupList) {
        PLRequest followup;

        // Do we have a security mismatch ? If so we resynchronize.
        Integer currentAccessCode = null;
        // A security level of zero or below skips the access-code lookup and leaves
        // currentAccessCode null, so only the plain forced update branch can run.
        int securityLevel = services.getSystemParameter().getInt(SystemParameters.ESL_SECURITY_LEVEL);

        if (securityLevel > 0) {
            AccessCodeService acs = PricerApplicationContextHolder.getBean(AccessCodeService.class);
            currentAccessCode = acs.getAccessCode(getBarcode());
        }

        // No stored access code, or the label has just been linked: reset the access code to 0.
        if (securityLevel > 0 && (currentAccessCode == null || response.isRoamLink())) {
            log4.debug("L67310 : {} Roaming ACK after link, do a SNAC with target access code: 0 and a post FORCED_UPDATE", getBarcode());

            followup = new PLRequest(PLRequestType.SET_NEW_ACCESS_CODE, getBarcode(), TransmissionPriority.SNAC);
            followup.addCommandData(new SetNewAccessCodeData(0, null, PLRequestType.FORCED_UPDATE));
        } else if (securityLevel > 0 && currentAccessCode != null && currentAccessCode.intValue() != label.getAccessCode().intValue()) {
            log4.debug("L67296 : {} AccessService::accessCode differs from ESL access code, doing a SNAC with a post FORCED_UPDATE.", getBarcode());

            followup = new PLRequest(PLRequestType.SET_NEW_ACCESS_CODE, getBarcode(), TransmissionPriority.SNAC);
            followup.addCommandData(new SetNewAccessCodeData(currentAccessCode, null, PLRequestType.FORCED_UPDATE));
        } else {
            log4.debug("L42937 : {} System creates the Forced Update Command", getBarcode());

            // The plain forced update keeps the roam request's priority, whereas both SNAC
            // follow-ups use the SNAC priority.
            followup = new PLRequest(PLRequestType.FORCED_UPDATE, getBarcode(), response.getRequest().getPriority());
        }

        // The label's current multi-link config id is fetched after the follow-up is chosen, and
        // it is applied to whichever follow-up was built.
        ConfigId newConfigId = PLDBManager.getInstance().getMultiLink(getBarcode()).getConfigId();

        return queueRoamRequest(followup, newConfigId, oldTrxGroupList.getRoamStage(), oldTrxGroupList.getTrxGroup());
    }

    @Override
    public PLFTRequest generateRequest(PLRequest basePriceRequest) {
        PLFTRequest plftRequest = PLFTRequestFactory.createRoamRequest(label, basePriceRequest, getRechargeTime());

        // Setup roaming data generator
        PLFTDataGeneratorD1DMRoam dataGenerator = new PLFTDataGeneratorD1DMRoam(plftRequest);
        plftRequest.getData().setDataGenerator(dataGenerator);

        log4.debug("D43305 : {} TransmissionRequest created", getBarcode());

        // With a roam stage, its level, sweep and entered-roaming value are copied into the
        // transmission data. The cast relies on createRoamRequest producing roam data for this
        // request.
        if (basePriceRequest.getRoamStage() != null) {
            PLFTRequestDataRoam data = (PLFTRequestDataRoam) PLFTRequestDataFactory.getData(plftRequest);
            data.configureRoam(
                    basePriceRequest.getRoamStage().getRoamLevel(),
                    basePriceRequest.getRoamStage().getRoamSweep(),
                    basePriceRequest.getRoamStage().getEnteredRoaming());
        }

        return plftRequest;
    }

    @Override
    public PLFTRequest generateFollowUpRequest(PLRequest basePriceRequest) {
        // Unlike generateRequest, this uses the plain request factory and applies no roam stage,
        // but it still attaches the D1DM roaming data generator.
        PLFTRequest plftRequest = PLFTRequestFactory.createRequest(basePriceRequest, getRechargeTime());

        // Setup roaming data generator
        PLFTDataGeneratorD1DMRoam dataGenerator = new PLFTDataGeneratorD1DMRoam(plftRequest);
        plftRequest.getData().setDataGenerator(dataGenerator);

        log4.debug("L67370 : {} TransmissionRequest created", getBarcode());

        return plftRequest;
    }
}
