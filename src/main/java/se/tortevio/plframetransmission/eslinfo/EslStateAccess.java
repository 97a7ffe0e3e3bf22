/*
 * Reads the current and previous state, and sets the state either directly or through updateState,
 * which takes a JDBC Connection and a flag-reset option.
 */
package se.tortevio.plframetransmission.eslinfo;

import java.sql.Connection;

import se.tortevio.basesupport.pojo.globalenum.ESLState;

public interface EslStateAccess {

	ESLState getState();

	ESLState getLastState();

	void updateState(Connection conn, ESLState state, boolean flagReset);

	void setState(ESLState state);
}
