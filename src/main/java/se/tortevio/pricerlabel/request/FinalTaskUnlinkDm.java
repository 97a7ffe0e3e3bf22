/*
 * Final step of unlinking a DM label. After the shared unlink step it records the label as
 * unlinked when roaming, removes the label's images through the image service bean, and deletes
 * its DM label and register rows, returning the shared result unchanged.
 */
package se.tortevio.pricerlabel.request;

import java.sql.SQLException;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.dm.DMPLDBManager;
import se.tortevio.pricerlabel.service.PricerLabelImageServiceInternal;

public class FinalTaskUnlinkDm extends FinalTaskUnlink {


    public FinalTaskUnlinkDm(CommonServices commonServices) {
        super(commonServices);
    }

    @Override
    public PLRequestTaskResult finish(QueryExecutor qe, PLFTResponse response, PricerLabel label, CommandState commandState) throws SQLException {
        PLRequestTaskResult finalTaskUnlink = super.finish(qe, response, label, commandState);

        if(response.isRoaming()) {
            PLDBManager.getInstance().insertUnlinked(qe, response.getEslBarcode(), label.getAccessCode());
        }

        // The image service is looked up from the application context on each call rather than
        // held as a field.
        PricerApplicationContextHolder.getBean(PricerLabelImageServiceInternal.class).removeImages(label.getBarcode());

        DMPLDBManager.getDmInstance().deleteLabel(qe, label.getBarcode());
        DMPLDBManager.getDmInstance().deleteRegisters(qe, label.getBarcode());

        return finalTaskUnlink;
    }



}
