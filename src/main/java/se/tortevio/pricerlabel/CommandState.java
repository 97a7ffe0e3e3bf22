package se.tortevio.pricerlabel;

/**
 * Status a command returns after handling a request or response.
 */
public enum CommandState {
	DONE_PROCESS_NEXT, // completed process the next command in queue
	FAILED, // problem, drop the request
	WAITING_FOR_RESPONSE, // waiting for response
	NACK_RESPONSE_SEND_TO_ROAMING,
	ESL_IN_ROAMING_WAITING_FOR_RESPONSE;
}
