package se.tortevio.dbaccess;

import java.sql.SQLException;

/**
 * Extends SQLException, so existing SQLException handlers also catch it.
 */
public class NoDataFoundFoundException extends SQLException {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception with the given error message.
	 */
	public NoDataFoundFoundException(String errMsg) {
		super(errMsg);
	}

	/**
	 * Creates the exception with the given error message and cause.
	 */
	public NoDataFoundFoundException(String errMsg, Throwable t) {
		super(errMsg, t);
	}
}
