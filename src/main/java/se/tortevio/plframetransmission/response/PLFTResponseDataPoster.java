package se.tortevio.plframetransmission.response;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class holds response data for any request where the response shall be
 * used for parsing the client response parameters.
 * 
 *
 */
@AllArgsConstructor
@ToString
public class PLFTResponseDataPoster implements PLFTResponseData {

	private static final Logger logger = LogManager.getLogger(PLFTResponseDataPoster.class);

	/**
	 * The response this data belongs to, set only through the generated all-args constructor.
	 */
	@Getter protected final PLFTResponse plftResponse;

}
