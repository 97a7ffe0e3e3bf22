package se.tortevio.eslalert;

/**
 * The server alert service as the ESL field generation is handed it.
 */
public interface EslAlertService {
}
