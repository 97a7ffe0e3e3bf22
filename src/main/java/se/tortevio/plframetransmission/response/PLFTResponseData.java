package se.tortevio.plframetransmission.response;

/**
 * Something that holds specific response data of some sort
 *
 */
public interface PLFTResponseData {

}
