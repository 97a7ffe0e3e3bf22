package se.tortevio.pricerlabel.dm;

import se.tortevio.eslconfig.configpojo.ESLFieldData;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.pricerlabel.PLRequest;

/**
 * Implementations also receive the repeat index and transmission parameters from the display
 * command, together with the view, field data and model.
 */
public interface FrameGenerator {

    /**
     * Generates a PLFTRequest from a PLRequest.
     * @param request The PLRequest.
     * @param view The ESLView as loaded from ESL Config.
     * @param fieldData The fielddata as loaded from ESL Config.
     * @return The new PLFTRequest.
     */
    PLFTRequest generateRequest(PLRequest request, ESLView view, ESLFieldData fieldData, int repeatIndex,
            TransmissionParameters parameters, ESLModel eslModelInfo);
}
