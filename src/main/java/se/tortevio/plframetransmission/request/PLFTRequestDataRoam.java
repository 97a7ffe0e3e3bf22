/*
 * Holds the state of one roaming transmission: a roam stage (level, sweep, time entered roaming),
 * an ordered list of trx groups, and the response info collected per trx group. handleResponse
 * stores each incoming frame. Once a frame matches the last frame of the current frame chain, it
 * marks the request TRANSMITTED and passes the frame to the transmission service's roam
 * arbitrator. Callers store parsed response lists per group with putResponseInfo, then call
 * selectBestResponse to pick a winner. They can prune groups from both the queue and the
 * responses. The responseSent and done flags are plain state that only callers set and read.
 */
package se.tortevio.plframetransmission.request;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.globalenum.RoamLevel;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.SingleTrxGroup;
import se.tortevio.plframetransmission.TrxGroup;
import se.tortevio.plframetransmission.response.PLFTResponseDataImpl;
import se.tortevio.plframetransmission.response.ResponseInfo;
import se.tortevio.plframetransmission.response.ResponseInfoList;
import se.tortevio.plframetransmission.roam.RoamStage;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.d1dm.RoamCommandData;

public class PLFTRequestDataRoam extends PLFTRequestData {
	private static final Logger logger5 = LogManager.getLogger(PLFTRequestDataRoam.class);
	
	/**
	 * Final reference created in the constructor. configureRoam and resetRoamStage change the
	 * stage object in place, so anyone holding it from getRoamStage sees the new values.
	 */
	@Getter
	private final RoamStage roamStage;
	
	/**
	 * Used as a queue: index 0 is the head that getFirstTrxGroup returns and removeFirstTrxGroup
	 * drops.
	 */
	@Setter
	private List<TrxGroup> trxGroups = new ArrayList<TrxGroup>();

	/**
	 * Keyed by TrxGroup equality, so storing a group twice replaces its earlier list.
	 * clearTrxGroups empties this map together with the group list.
	 */
	private Map<TrxGroup, ResponseInfoList> responseInfoMap = new HashMap<TrxGroup, ResponseInfoList>();

	private boolean responseSent;
	
	private boolean done;
	
	public PLFTRequestDataRoam(PLFTRequest request) {
		super(request);
		// Defaults are FAST level, sweep 1 and the current time.
		// PLFTRequestFactory.createRoamRequest overwrites them at once through configureRoam.
		roamStage = new RoamStage(RoamLevel.FAST, 1, new Timestamp(System.currentTimeMillis()));
	}
	
	@Override
	protected void applyAdjustment(int percent) {
	}

	@Override
	public void handleResponse(Frame frame) {
		logger5.debug("D26221 : " + plftRequest.getBarcode() + " Processing roam response from trx group: " + plftRequest.getTrxGroup().toKeyString());
		// The frame is stored before the chain check, so getResponseInfo can parse it even when it
		// does not end the chain.
		setLastFrame(frame);
		// A frame that is not the chain's last frame stops here and leaves the request state
		// unchanged.
		if (!currentFrameChain.matchesLastFrame(frame))
			return;
		// The state is set before the arbitrator call, so the arbitrator already sees the request
		// as TRANSMITTED.
		plftRequest.setState(PLFTRequestState.TRANSMITTED);
		plftRequest.getTransmissionService().getRoamArbitrator().handleResponse(frame, plftRequest);
	}
	
	@Override
	public String toString() {
		return "PLFTRoamRequest [barcode=" + plftRequest.getBarcode() + ", roamingStage="
				+ getRoamStage() + "]";
	}

	public boolean shouldRespondAfterAck() {
		// Returns false only when the request carries RoamCommandData whose nacked command is
		// LINK. Every other case returns true, including a request with no roam data.
		Optional<RoamCommandData> roamData =
				plftRequest.getRequest().findCommandData(RoamCommandData.class);
		if (roamData.isPresent() && roamData.get().getNackedCommand() == PLRequestType.LINK) {
			logger5.debug("L44586 : " + plftRequest.getBarcode() +
					" Roam after link, responding after first ACK.");
			return false;
		}
		return true;
	}
	
	public ResponseInfoList getResponseInfo() {
		// Needs handleResponse to have stored a frame first; otherwise this throws instead of
		// returning an empty list.
		if (getLastFrame() == null) {
			throw new PricerRuntimeException("Internal Error : No ack frame to calculate response info from");
		}
		return PLFTResponseDataImpl.parseResponseInfos(getLastFrame());
	}
	
	public void configureRoam(RoamLevel roamLevel, int roamSweep, Timestamp timeEnteredRoaming) {
		roamStage.setRoamLevel(roamLevel);
		roamStage.setRoamSweep(roamSweep);
		roamStage.setEnteredRoaming(timeEnteredRoaming);
	}
	
	public void resetRoamStage() {
		roamStage.advance();
	}
	
	public TrxGroup getFirstTrxGroup() {
		// An empty list is treated as an internal error and throws rather than returning null.
		if (getTrxGroupCount() == 0) {
			logger5.error("L65930 : Internal error, no trx groups for roaming.");
			throw new PricerRuntimeException("Internal error, no trx groups for roaming.");
		}
		return trxGroups.get(0);
	}
	
	public int getTrxGroupCount() {
		return trxGroups.size();
	}
	
	public boolean hasMultipleTrxGroups() {
		return getTrxGroupCount() > 1;
	}

	public void clearTrxGroups() {
		trxGroups.clear();
		logger5.debug("L90152 : clear all trx groups from roam request.");
		responseInfoMap.clear();
	}

	public void removeFirstTrxGroup() {
		// Requires at least two groups, so a group always remains for getFirstTrxGroup afterwards.
		// With one or none left it logs and throws.
		if (!hasMultipleTrxGroups()) {
			logger5.error("L65931 : Internal error, no trx groups left for roaming.");
			throw new PricerRuntimeException("Internal error, no trx groups left for roaming.");
		}
		trxGroups.remove(0);
	}
	
	public void putResponseInfo(TrxGroup trxGroup, ResponseInfoList responseInfo) {
		responseInfoMap.put(trxGroup, responseInfo);
	}

	public boolean hasResponses() {
		return responseInfoMap.size() > 0;
	}

	// Picks the group with the most responses; ties go to the one with more entries.
	public ResponseInfoData selectBestResponse() {
		if (responseInfoMap.isEmpty()) {
			throw new PricerRuntimeException("Internal Error : No ack responses");
		}
		// Starting at -1 lets the first group win even when its total count is zero.
		int bestResponse = -1;
		int bestNoOfEntries = -1;
		ResponseInfoData info = null;
		if (responseInfoMap.keySet().iterator().hasNext()) {
			for (Map.Entry<TrxGroup, ResponseInfoList> entry : responseInfoMap.entrySet()) {
				int totalResponses = 0;
				for (ResponseInfo responseEntry : entry.getValue().toList()) {
					totalResponses += responseEntry.getCount();
				}
				
				// Example: group A has entries with counts 3 and 2 (total 5, two entries), and
				// group B has one entry with count 5. If B is seen first, A ties on total and
				// replaces it with more entries. If A is seen first, B's single entry does not
				// beat two. A wins in both orders.
				if (totalResponses > bestResponse) {
					info = new ResponseInfoData(entry.getKey(), entry.getValue());
					bestResponse = totalResponses;
					bestNoOfEntries = entry.getValue().toList().size();
				} else if (totalResponses == bestResponse) {
					int noOfEntries = entry.getValue().toList().size();
					if (noOfEntries > bestNoOfEntries) {
						info = new ResponseInfoData(entry.getKey(), entry.getValue());
						bestResponse = totalResponses;
						bestNoOfEntries = noOfEntries;
					}
				}
			}
		}
		if (info == null) {
			throw new PricerRuntimeException("Internal Error : No response find.");
		}
		return info;
	}

	public void removeDuplicateTrxGroups(TrxGroup trxGroup) {
		// The given group is compared by identity, so it stays itself. Every other group whose
		// basestation equals its basestation is removed.
		trxGroups.removeIf(tg -> tg != trxGroup && tg.getBasestation().equals(trxGroup.getBasestation()));
	}

	public Collection<ResponseInfoList> getResponseInfoLists() {
		// Returns the HashMap's values view, so later puts and removals in the map show through
		// it.
		return responseInfoMap.values();
	}

	public void removeTrxGroupFromResponses(TrxGroup trxGroup) {
		// First removes the group's entries from every list, then drops lists left empty, so
		// hasResponses and selectBestResponse no longer count those groups.
		responseInfoMap.values().forEach(ril -> ril.removeGroupEntries(trxGroup));
		responseInfoMap.entrySet().removeIf(entry -> entry.getValue().toList().isEmpty());
	}

	public void setResponseSent(boolean responseSent) {
		this.responseSent = responseSent;
	}

	public boolean isResponseSent() {
		return responseSent;
	}

	public void setDone(boolean done) {
		this.done = done;
	}

	public boolean isDone() {
		return done;
	}

	@Data
	@AllArgsConstructor
	public static class ResponseInfoData {
		private final TrxGroup trxGroup;
		private final ResponseInfoList responseInfo;
		
		public SingleTrxGroup toSingleTrxGroup() {
			return SingleTrxGroup.fromResponseInfoList(responseInfo);
		}
	}
	
}
