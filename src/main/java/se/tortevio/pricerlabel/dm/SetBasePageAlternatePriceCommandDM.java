/*
 * Switches the label's base page to the inactive register, the one preloads write to, only when
 * the label has been preloaded and is not roaming. Otherwise it queues a plain UPDATE for the
 * multi-link's config and finishes at once. When the switch is acknowledged, onBeforeResponse
 * swaps the active and inactive registers in the DM database and clears the preloaded flag. The
 * next preload and switch then use the other register.
 */
package se.tortevio.pricerlabel.dm;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.MultiLink;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class SetBasePageAlternatePriceCommandDM extends SetBasePageActivePageCommandDM {
    private static final Logger logger = LogManager.getLogger(SetBasePageAlternatePriceCommandDM.class);

    public SetBasePageAlternatePriceCommandDM(PricerLabel label, CommonServices services) {
        super(label, services);
    }

    @Override
    protected int getBasePageNumber() {
        // Targets the inactive register rather than the active one used by the superclass.
        return DMPLDBManager.getDmInstance().getInactiveRegisterId(getBarcode(), eslType, label.getDeviceCapabilities());
    }

    @Override
    protected CommandState executeBasePage(PLRequest request, MultiLink link, ESLView currentView) throws TransmissionRequestAddException {

        if (label.getState() == ESLState.ROAMING || !label.isPreloaded()) { // Update not preloaded (or in ROAMING state yet), queuing UPDATE request
            // The fallback update is queued at UpdateBatch priority, not at the priority of the
            // original request.
            PLRequest updateRequest = new PLRequest(PLRequestType.UPDATE, getBarcode(), TransmissionPriority.UpdateBatch);
            updateRequest.setConfigId(link.getConfigId());
            logger.debug("L67120 : {} SetBasePage command, not preloaded or in roaming, creating new update request: {}", getBarcode(),
                updateRequest);
            PLRequestQueue.getInstance().enqueue(updateRequest);
            return CommandState.DONE_PROCESS_NEXT;
        }
        logger.debug("L67119 : {} SetBasePage command, sending switch basepage command.", getBarcode());
        // Standard execution, including logic from superclass
        return super.executeBasePage(request, link, currentView);
    }

    @Override
    protected void onBeforeResponse() {
        // Runs when the ack arrives, before key code handling. The register swap is therefore
        // recorded only after the ESL has confirmed the switch.
        DMPLDBManager.getDmInstance().toggleActiveRegisters(getBarcode(), eslType, label.getDeviceCapabilities());
        // Clears the flag so another preload is needed before the next alternate-price switch.
        label.setPreloaded(false);
    }
}
