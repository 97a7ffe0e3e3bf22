/*
 * Checked SQLException subtype carrying an optional reason message; it adds no state of its own.
 */
package se.tortevio.dbaccess;

import java.sql.SQLException;

public class ConnectionChangedException extends SQLException {

  private static final long serialVersionUID = 1L;

  public ConnectionChangedException() {
    super();
  }

  public ConnectionChangedException(String reason) {
    super(reason);
  }

}
