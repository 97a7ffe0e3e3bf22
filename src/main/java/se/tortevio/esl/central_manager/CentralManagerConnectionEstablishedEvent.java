/*
 * Marker event, carrying no data, that announces a successful Central Manager connection.
 */
package se.tortevio.esl.central_manager;

public class CentralManagerConnectionEstablishedEvent {
}
