/*
 * Updates the image shown on a DM label. execute rebuilds the label's view list, stores it on the
 * label, and hands the request to the inherited dispatchCommand along with the model, items and
 * property fields. Each acknowledged frame returns through processAckResponse. It records the sent
 * image as the latest one unless the frame carried LED data only, handles the keycode part of the
 * response, and calls dispatchCommand again with the same inputs. Per-view transmission flags and
 * the choice of price register come from the createTransmissionParameters and getPriceRegister
 * overrides.
 */
package se.tortevio.pricerlabel.dm;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGenerator;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGeneratorDMImage;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.ViewList;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLastSentView;
import se.tortevio.pricerlabel.request.PLRequestTypeDataUpdateDm;
import se.tortevio.pricerlabel.service.PricerLabelImageServiceInternal;
import se.tortevio.serverapi.enums.ViewType;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class UpdateCommandDM extends NeedsESLPropertiesCommand {

    private static final Logger log = LogManager.getLogger(UpdateCommandDM.class);

    public UpdateCommandDM(PricerLabel pl, CommonServices services) {
        super(pl, services);
    }

    @Override
    public CommandState execute(PLRequest request) throws TransmissionRequestAddException, ESLFailStateException {
        // Refresh the label's view list before dispatching
        ViewList list = buildViewList(model, items, true);
        // The newly built list replaces whatever list the label held, before any view is
        // dispatched.
        label.setViewList(list);
        return dispatchCommand(request, model, items, linkProperties, eslProperties);
    }

    @Override
    protected TransmissionParameters createTransmissionParameters(PLRequest request, ESLView eslView) {
        Optional<PLRequestTypeDataUpdateDm> plRequestData = request.findCommandData(PLRequestTypeDataUpdateDm.class);
        TransmissionParameters transmissionParameters = new TransmissionParameters();
        // Final-update and keep flags are added only when the request carries update-DM data
        // asking for a forced keycode reset and the view is a price view. For example, a non-price
        // view with the flag set still gets preload only.
        if (plRequestData.isPresent() && plRequestData.get().isForceKeyCodeReset() && eslView.getType() == ViewType.PRICE) {
            transmissionParameters.withFinalUpdate().withKeepFlag();
        }
        // Preload is added in every case, after the optional flags.
        transmissionParameters.withPreload();
        return transmissionParameters;
    }

    @Override
    protected DMRegistrySource.PriceRegister getPriceRegister() {
        // DM updates resolve their register from the current price.
        return DMRegistrySource.PriceRegister.USE_CURRENT_PRICE;
    }

    @Override
    public CommandState processAckResponse(PLFTResponse response) throws ESLFailStateException, TransmissionRequestAddException {
        PLRequestTypeDataLastSentView lastSentView = response.getRequest().getCommandData(PLRequestTypeDataLastSentView.class);
        PLFTDataGenerator generator = response.getPlftRequest().getDataGenerator();

        // A missing generator, or any generator other than an LED-only DM image generator, counts
        // as an image update. For those the image service marks the register from the
        // last-sent-view data as holding the latest image for this barcode.
        if(generator == null
                || !(generator instanceof PLFTDataGeneratorDMImage )
                || !((PLFTDataGeneratorDMImage) generator).isLedOnly()) {

            // If it is a update display we need to register the image
            PricerApplicationContextHolder.getBean(PricerLabelImageServiceInternal.class)
                    .markAsLatest(getBarcode(), lastSentView.getRegister());
        }

        // Keycode handling runs before the next dispatch, which reuses the same request, model,
        // items and properties.
        handleKeycodeResponse(response);
        return dispatchCommand(response.getRequest(), model, items, linkProperties, eslProperties);
    }
}
