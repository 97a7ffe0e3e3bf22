/*
 * Pairs a label barcode with its home transceiver list and turns that list into a set of
 * descriptions. The two-argument constructor decodes a stored list, while fromUnencodedHomeTrxList
 * takes one that is already plain text.
 */
package se.tortevio.jpa.entity;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import se.tortevio.commons.util.ConversionUtil;
import se.tortevio.plframetransmission.response.ResponseInfo;
import se.tortevio.plframetransmission.response.ResponseInfoList;

@NoArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class PricerLabelHomeTransceivers {
	private static final Logger log = LogManager.getLogger(PricerLabelHomeTransceivers.class);
	private String barcode;
	private String homeTrxList;

	public PricerLabelHomeTransceivers(String barcode, String encodedHomeTrxList) {
		this.barcode = barcode;
		try {
			// If decoding fails the error is only logged and homeTrxList stays null, so
			// getHomeTrxSet returns an empty set.
			this.homeTrxList = ConversionUtil.restoreString(encodedHomeTrxList);
		} catch (UnsupportedEncodingException e) {
			log.error("L46154 : Unsupported encoding", e);
		}
	}

	public static PricerLabelHomeTransceivers fromUnencodedHomeTrxList(String barcode, String homeTrxList) {
		PricerLabelHomeTransceivers unsavedEntity = new PricerLabelHomeTransceivers();
		unsavedEntity.setBarcode(barcode);
		unsavedEntity.setHomeTrxList(homeTrxList);
		return unsavedEntity;
	}

	public Set<String> getHomeTrxSet() {
		if (homeTrxList == null) {
			return Collections.emptySet();
		}
		// Parses the list into ResponseInfo entries and keeps their descriptions; duplicates
		// collapse in the set.
		return new ResponseInfoList(homeTrxList).toList().stream().map(ResponseInfo::getDescription)
				.collect(Collectors.toSet());
	}
}
