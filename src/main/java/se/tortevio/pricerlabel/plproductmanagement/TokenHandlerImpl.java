/*
 * Guards one configuration update token along with a database connection kept in manual-commit
 * mode. acquire takes a pooled connection, issues a new id and schedules a TokenInvalidator.
 * release frees the connection, zeroes the id and cancels that task, and if the task fires first
 * it rolls back and releases. Every change to this state happens under the lock, which getLock
 * exposes to callers using getConnection.
 */
package se.tortevio.pricerlabel.plproductmanagement;

import java.sql.Connection;
import java.sql.SQLException;

import lombok.Data;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.DBConnectionManager;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.eslconfig.configpojo.Remotable;
import se.tortevio.pricerlabel.scheduler.ISchedulableTask;
import se.tortevio.pricerlabel.scheduler.Scheduler;
import se.tortevio.serverapi.ec.ECConfigurationToken;

/**
 * Handles the single EasyConfig update token and the database connection held with it
 */
@Service("TokenHandler")
public class TokenHandlerImpl implements Remotable<ECConfigurationToken>,TokenHandler{
    private final static Logger logger = LogManager.getLogger(TokenHandlerImpl.class);
    private Connection connection;
    /**
     * Counts issued tokens and is never reset, so ids only grow: 1, 2, 3 and so on. A stale
     * invalidator therefore never matches a later token.
     */
    private long tokenCounter=0;
    private long currentTokenId= 0;
    private final Object lock = new Object();
    private TokenInvalidator invalidator;
    private final SystemParameterInternal systemParameters;
    private final Scheduler scheduler;

    @Autowired
    public TokenHandlerImpl(SystemParameterInternal systemParameters, Scheduler scheduler){
        this.systemParameters=systemParameters;
        this.scheduler=scheduler;
    }
    /**
     * @return true if could be aquired false if not
     */
    @Override
    public boolean acquire(){
        synchronized (lock) {
            if (isHeld()) {
                return false;
            }
            try {
                connection = DBConnectionManager.getSingleton().getConnection();
                if (connection == null) {
                    logger.error("L65173 : Unable to get connection to database.");
                    return false;
                }
            } catch (SQLException e) {
                logger.error("L65172 : Unable to get connection to database: " + e.getMessage());
                return false;
            }
            try {
                // With auto-commit off, work done on this connection stays one transaction until
                // it is committed or, on timeout, rolled back in invalidate.
                connection.setAutoCommit(false);
            } catch (SQLException e) {
                logger.error("E44166 : Unable to set transactional argument on db connection: "+e.getMessage(),e);
                DBConnectionManager.getSingleton().freeConnection(connection);
                connection = null;
                return false;
            }
            currentTokenId=++tokenCounter;
            invalidator= new TokenInvalidator(currentTokenId);
            // The timeout parameter is in seconds and is multiplied by 1000, so a value of 60 is
            // scheduled as 60000.
            scheduler.schedule(invalidator, 1000*systemParameters.getInt(SystemParameters.EASY_CONFIG_UPDATE_TOKEN_TIMEOUT_SECS));

            return true;
        }
    }
    @Override
    public boolean isHeld(){
        return connection!=null;
    }
    @Override
    public ECConfigurationToken getRemoteObject(){
        return new ECConfigurationToken(currentTokenId);
    }

    /**
     * This also checks if its held
     */
    @Override
    public boolean isValid(ECConfigurationToken token) {
        synchronized (lock) {
           // An id match alone is not enough: after release the id is 0 and the connection is
           // null, so even a token carrying 0 fails.
           return token != null && token.getToken() == currentTokenId && isHeld();
        }
    }

    @Override
    public void release(){
        synchronized (lock) {
            // Closes the executor wrapped around the connection before freeing it, then resets the
            // token state and cancels the timeout task so it cannot fire later.
            QueryExecutor queryExecutor = new QueryExecutor(connection);
            queryExecutor.close();
            DBConnectionManager.getSingleton().freeConnection(connection);
            connection = null;
            currentTokenId=0;
            scheduler.cancel(invalidator);
            invalidator=null;
        }
    }
    private void invalidate(long eslIdFromTask) {
        synchronized (lock) {
            // A task from an earlier token finds a newer id here, for example task 1 while token 2
            // is held, and leaves that token alone.
            if (currentTokenId != eslIdFromTask) {
                logger.info("I44168 : Trying to invalide token : " + eslIdFromTask + ". Already invalid.");
                return;
            }
            if (isHeld()) {
                logger.info("I44167 : Invalidating token : " + eslIdFromTask + ". ");
                QueryExecutor queryExecutor = new QueryExecutor(connection);
                // Rolls back uncommitted work before release frees the connection. release
                // re-enters the same lock, which Java monitors allow.
                queryExecutor.rollback();
                release();
            }
        }

    }

    @Override
    public Connection getConnection(){
        return connection;
    }

    @Override
    public long getTokenId(){
        return currentTokenId;
    }

    @Override
    public Object getLock(){
        return lock;
    }


    @Data
    private class TokenInvalidator implements ISchedulableTask {
        private final long tokenId;

        @Override
        public void execute() {
            invalidate(tokenId);
        }
    }
}
