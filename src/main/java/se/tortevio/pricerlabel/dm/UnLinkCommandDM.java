/*
 * Unlinks a label. execute attaches an LED-off command and replaces the label's view list with a
 * single off view. It then dispatches with the unlink model, an empty link order, empty link
 * properties, and ESL properties holding only the barcode. Any response sets a final unlink task
 * and completes the command. The hooks below fix the price register at zero, take field
 * orientation from the driver, and send with only the unlink flag.
 */
package se.tortevio.pricerlabel.dm;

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
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.OffViewFactory;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.ViewList;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.posttransmission.FlashLedStatsJob;
import se.tortevio.pricerlabel.request.FinalTaskUnlinkDm;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLEDOff;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class UnLinkCommandDM extends DisplayCommandDM {

    private static final Logger logger = LogManager.getLogger(UnLinkCommandDM.class);

    public UnLinkCommandDM(PricerLabel label, CommonServices services) {
        super(label, services);
    }

    @Override
    public CommandState execute(PLRequest request) throws TransmissionRequestAddException, ESLFailStateException {
        // The LED-off data is added before dispatch so it is sent with the unlink request.
        request.addCommandData(new PLRequestTypeDataLEDOff(FlashLedStatsJob.createOff(getBarcode())));
        OffViewFactory offViewFactory = PricerApplicationContextHolder.getBean(OffViewFactory.class);
        ViewList viewList = ViewList.fromView(offViewFactory.createView(getBarcode()));
        label.setViewList(viewList);
        ESLProperties esLProperties = new ESLProperties();
        // The only property set is PLBARCODE, filled with the label's barcode string, so the off
        // view has no item data beyond it.
        esLProperties.addESLProperty(SystemDefinedItemProperty.PLBARCODE.getDefaultItemPropertyId(), getBarcode().getBarcode());
        return dispatchCommand(request, ESLModel.eslModelForUnlink(), ESLFieldGenerator.LinkOrderMapBuilder.empty(), new HashMap<>(), esLProperties);

    }

    @Override
    public CommandState handleResponse(PLFTResponse response) {
        // handleResponse is overridden rather than processAckResponse. The unlink final task is
        // therefore attached whatever the response, and the command always completes.
        response.setFinalTaskRequest(new FinalTaskUnlinkDm(services));
        return CommandState.DONE_PROCESS_NEXT;
    }

    @Override
    protected DMRegistrySource.PriceRegister getPriceRegister() {
        return DMRegistrySource.PriceRegister.ALWAYS_ZERO;
    }

    @Override
    protected void onFieldDataGenerated(ESLFieldData eslFieldData) {
        // Field data takes its orientation from the driver rather than from a linked model.
        eslFieldData.setEslOrientation(getDriver().getOrientation());
    }

    @Override
    protected TransmissionParameters createTransmissionParameters(PLRequest request, ESLView view) {
        // Only the unlink flag is set, with no keep or preload flags.
        return new TransmissionParameters().withUnlink();
    }
}
