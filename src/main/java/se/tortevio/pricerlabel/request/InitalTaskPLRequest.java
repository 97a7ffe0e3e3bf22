/*
 * Contract for work run on a label request, with access to the database executor and the request's
 * waiter.
 */
package se.tortevio.pricerlabel.request;

import java.sql.SQLException;

import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.service.PLRequestWaiterer;

public interface InitalTaskPLRequest {

    PLRequestTaskResult execute(QueryExecutor qe, PLRequest request, PLRequestWaiterer waiterer) throws SQLException;
}
