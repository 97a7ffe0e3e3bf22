/*
 * Final step of unlinking a poster label: it runs the shared unlink step, then deletes the label
 * row and returns the shared result as is.
 */
package se.tortevio.pricerlabel.request;

import java.sql.SQLException;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PricerLabel;

public class FinalTaskUnlinkPoster extends FinalTaskUnlink {

    public FinalTaskUnlinkPoster(CommonServices commonServices) {
        super(commonServices);
    }


    @Override
    public PLRequestTaskResult finish(QueryExecutor qe, PLFTResponse response, PricerLabel label, CommandState commandState) throws SQLException {
        PLRequestTaskResult finalTaskUnlink = super.finish(qe, response, label, commandState);
        // Runs after the links are removed in the shared step, whatever that step's result code
        // was.
        PLDBManager.getInstance().deleteLabel(qe, label.getBarcode());
        return finalTaskUnlink;
    }

}
