/*
 * Contract for work run after a label response arrives; implementations update the database
 * through the executor and report state adjustments.
 */
package se.tortevio.pricerlabel.request;

import java.sql.SQLException;

import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PricerLabel;

public interface FinalTaskPLRequest {

    PLRequestTaskResult finish(QueryExecutor qe, PLFTResponse response, PricerLabel label, CommandState commandState) throws SQLException;

}
