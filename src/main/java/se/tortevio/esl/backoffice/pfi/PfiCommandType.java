/*
 * Command kinds passed to the data file parser, one per keyword.
 */
package se.tortevio.esl.backoffice.pfi;

enum PfiCommandType {
	
	UPDATE, TARGETLINK, PRINT, REFRESH, SETGLOBAL, DELETE, ESLUPDATE, LINKUPDATE, LED
}
