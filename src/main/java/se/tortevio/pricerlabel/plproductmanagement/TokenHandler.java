/*
 * Contract for a single update token: acquire it, release it, check that it is held or that a
 * given token matches it, and reach its database connection, id and lock.
 */
package se.tortevio.pricerlabel.plproductmanagement;

import java.sql.Connection;

import se.tortevio.serverapi.ec.ECConfigurationToken;

public interface TokenHandler {
    public boolean acquire();

    public boolean isHeld();

    public ECConfigurationToken getRemoteObject();

    public boolean isValid(ECConfigurationToken token);

    public void release();

    public Connection getConnection();

    public long getTokenId();

    public Object getLock();

}
