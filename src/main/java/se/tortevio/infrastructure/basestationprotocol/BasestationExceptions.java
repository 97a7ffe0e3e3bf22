/*
 * Maps basestation exception numbers 0 to 22 to fixed English messages through one static lookup
 * that keeps no state; every other number gets a generic text.
 */
package se.tortevio.infrastructure.basestationprotocol;

/**
 * 
 * @description Pricer Basestation Exception class mapping basestation
 * exception numbers to error messages.
 *
 */
public class BasestationExceptions {

	/**
	 * return exception message from number
	 * @param nbr The exception number.
	 * @return message The exception message.
	 */
	public static String getExceptionMessage(int nbr){

		// Each code is an exact match and every case returns at once, so no case falls through to
		// the next.
		switch(nbr){
		// Code 0 is the success value, so a text comes back even when nothing failed.
		case 0: return "No exception has occurred.";
		case 1: return "Undefined command ID.";
		case 2: return "Illegal get or set parameter ID.";
		case 3: return "Too few or too many data bytes supplied with command.";
		case 4: return "An internal buffer couldn't hold all data bytes supplied with command.";
		case 5: return "Command may not be sent as a broadcast message to TRX'es.";
		case 6: return "An illegal TRX address was specified.";
		case 7: return "No command response was received from TRX.";
		case 8: return "Command response from TRX was corrupt.";
		case 9: return "Mismatch between command transmitted and response received from TRX";
		case 10: return "Command parameter is out of range.";
		case 11: return "IR frame not containing a multiple of 8 bits.";
		// Codes 12 and 14 both report a bus briefly occupied by the basestation itself, unlike
		// code 15, which reports a fatal bus error.
		case 12: return "I2C bus temporarily used by an internal TRXD process when temperature sensor is read.";
		case 13: return "Downloading of new Altera image failed.";
		case 14: return "E2PROM is in internal write state or I2C bus temporarily used by an internal TRXD process.";
		case 15: return "Fatal I2C bus communication error";
		case 16: return "Data couldn't be written to memory";
		case 17: return "Command can't be performed while frames are sent continuously.";
		case 18: return "An internal buffer couldn't hold all data bytes received with a response from TRX";
		case 19: return "The limit for maximum number of transparent TRX'es was exceeded.";
		case 20: return "A RIM reception error was detected while RIM bytes was processed.";
		case 21: return "The transmit power can not be set during transmission of IR frames.";
		case 22: return "Receive mask is too large (larger than specified with RXMASKLIM parameter).";
		// Negative numbers and any number above 22, e.g. 23, land here and get "unknown
		// exception".
		default: return "unknown exception";
		}


	}
}
