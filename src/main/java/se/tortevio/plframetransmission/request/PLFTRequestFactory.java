/*
 * Builds PLFTRequest objects and attaches their request data. Ordinary requests get data chosen by
 * the label's driver features; roam requests get a PLFTRequestDataRoam seeded from stored roam
 * info. Each builder creates the PLFTRequest first and then calls setData, because every data
 * object takes the request in its constructor. generateRoamingRequest does not build a request
 * directly: it asks the ROAMING command for a follow-up request.
 */
package se.tortevio.plframetransmission.request;

import java.sql.Timestamp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.RoamLevel;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.jpa.entity.PLRoamInfoEntity;
import se.tortevio.plframetransmission.PLFTDBManager;
import se.tortevio.plframetransmission.TrxGroup;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.RoamingCommandRequestGeneration;
import se.tortevio.pricerlabel.cmd.Command;
import se.tortevio.pricerlabel.cmdfactory.CommandFactory;
import se.tortevio.pricerlabel.exception.DoneProcessNextException;
import se.tortevio.pricerlabel.exception.ESLFailStateException;

public final class PLFTRequestFactory {
	private static final Logger logger = LogManager.getLogger(PLFTRequestFactory.class);

	/**
	 * Private constructor, so the class is only used through its static methods.
	 */
	private PLFTRequestFactory() {
	}

	public static PLFTRequest createRequest(PLRequest request, int initialRetries) {
		return createRequestWithView(request, null, initialRetries);
	}

	public static PLFTRequest createRequestWithView(PLRequest request, ViewInfo viewInfo, int initialRetries) {
		// Uses the trx group carried by the PLRequest; createRequestForGroup takes the group
		// explicitly instead.
		TrxGroup trxGroup = request.getTrxGroup();
		return createBasicRequest(request, viewInfo, trxGroup, initialRetries);
	}

	public static PLFTRequest createRoamRequest(PricerLabel label, PLRequest request, int initialRetries) {
		// Stored roam info is looked up by barcode. With no record, the request starts at level 1,
		// sweep 1 and the current time.
		PLRoamInfoEntity roamInfo = PLFTDBManager.getInstance().findRoamInfo(label.getBarcode());
		int roamLevel = 1;
		int roamSweep = 1;
		Timestamp enteredRoamTimestamp = new Timestamp(System.currentTimeMillis());
		if (roamInfo != null) {
			roamLevel = roamInfo.getRoamLevel();
			roamSweep = roamInfo.getRoamSweep();
			// A new Timestamp is built from the stored millisecond value, so the roam stage holds
			// its own instance.
			enteredRoamTimestamp = new Timestamp(roamInfo.getTimeEnterdRoaming().getTime());
		}

		// Roam requests always start on the label's home trx group and carry no view info.
		PLFTRequest plftReq = new PLFTRequest(request, null, label.getHomeTrxGroup(), initialRetries);
		PLFTRequestDataRoam dataRoam = new PLFTRequestDataRoam(plftReq);
		plftReq.setData(dataRoam);
		// The stored integer level is mapped through RoamLevel.getRoamLevel, replacing the FAST,
		// sweep 1 and current-time defaults set by the PLFTRequestDataRoam constructor.
		dataRoam.configureRoam(RoamLevel.getRoamLevel(roamLevel), roamSweep, enteredRoamTimestamp);
		
		return plftReq;
	}
	
	private static PLFTRequest createBasicRequest(PLRequest request, ViewInfo viewInfo, TrxGroup trxGroup, int initialRetries) {
		PLFTRequest plftReq = new PLFTRequest(request, viewInfo, trxGroup, initialRetries);
		plftReq.setData(createRequestData(plftReq, request.getEslDriverType()));
		return plftReq;
	}
	
	public static PLFTRequest createRequestForGroup(PLRequest request, ViewInfo viewInfo, TrxGroup trxGroup, int initialRetries) {
		// AUDIT_HEAVY and CHECKBATTERY requests are logged and built through createBasicRequest;
		// other types are built the same way inline below.
		if (request.isOfType(PLRequestType.AUDIT_HEAVY)) {
			logger.debug("L67464 : " + request.getBarcode() + " Specifying protocol not supported for AUDIT_HEAVY.");
			return createBasicRequest(request, viewInfo, trxGroup, initialRetries);
		}

		if (request.isOfType(PLRequestType.CHECKBATTERY)) {
			logger.debug("L67465 : " + request.getBarcode() + " Specifying protocol not supported for CHECKBATTERY.");
			return createBasicRequest(request, viewInfo, trxGroup, initialRetries);
		}
		
		PLFTRequest plftReq = new PLFTRequest(request, viewInfo, trxGroup, initialRetries);
		plftReq.setData(createRequestData(plftReq, request.getEslDriverType()));
		return plftReq;
	}

	private static PLFTRequestData createRequestData(PLFTRequest plftRequest, EslDriverType eslDriverType) {
		// The DM feature is checked first, so a label with both DM and POSTER gets DM data. A
		// POSTER label without DM gets null, and any other label gets D1 data.
		if (eslDriverType.hasFeature(EslFeature.DM, plftRequest.getBarcode())) {
			return new PLFTRequestDataDM(plftRequest);
		}
		
		if (eslDriverType.hasFeature(EslFeature.POSTER, plftRequest.getBarcode())) {
			return null;
		}
		
		return new PLFTRequestDataD1(plftRequest);
	}

	public static PLFTRequest generateRoamingRequest(PricerLabel pl, CommonServices cs, PLRequest plRequest)
			throws ESLFailStateException, DoneProcessNextException {
		Command cmd = CommandFactory.create(pl.getBarcode(), PLRequestType.ROAMING, pl, plRequest, cs);
		// Any command that cannot generate a roaming follow-up fails the ESL through
		// ESLFailStateException.
		if (!(cmd instanceof RoamingCommandRequestGeneration)) {
			logger.warn("L67363 : " + plRequest.getBarcode() + " Internal error, unexpected command support, failing esl");
			throw new ESLFailStateException("Internal error, unexpected command support, failing esl");
		}
		return ((RoamingCommandRequestGeneration) cmd).generateFollowUpRequest(plRequest);
	}

}
