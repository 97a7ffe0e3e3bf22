/*
 * Updates the label's item link properties locally with no transmission. execute takes the
 * PLRequestTypeDataLinkProperties from the request, passes its valid item id and properties to the
 * label, and finishes at once, so handleResponse only throws.
 */
package se.tortevio.pricerlabel.d1dm;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.cmd.AbstractCommand;
import se.tortevio.pricerlabel.exception.DoneProcessNextException;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLinkProperties;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

/**
 * Command for updating a link on this pricer label.
 */
public class UpdateLinkPropertiesD1DM extends AbstractCommand {

    public UpdateLinkPropertiesD1DM(PricerLabel pl, CommonServices services) {
        super(pl, services);
    }

    /**
     * A response here belongs to a command that sends nothing, so the ESL is failed through
     * ESLFailStateException.
     */
    @Override
    public CommandState handleResponse(PLFTResponse plftResponse) throws ESLFailStateException, TransmissionRequestAddException, DoneProcessNextException {
        throw new ESLFailStateException(
                "Internal error, no response expected for command " + this.getClass().getSimpleName()
        );
    }

    @Override
    public CommandState execute(PLRequest request) throws TransmissionRequestAddException, ESLFailStateException, DoneProcessNextException {
        /* Update the item properties of the label */
        PLRequestTypeDataLinkProperties linkProperties = request.getCommandData(PLRequestTypeDataLinkProperties.class);
        // The request must carry PLRequestTypeDataLinkProperties, since it is read without a
        // presence check.
        label.updateItemProperties(linkProperties.getValidItemId(), linkProperties.getLinkProperties());
        // DONE_PROCESS_NEXT lets the next queued request start without waiting for a reply.
        return CommandState.DONE_PROCESS_NEXT;
    }
}
