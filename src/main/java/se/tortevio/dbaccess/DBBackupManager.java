/*
 * Single-operation contract for purging old data from the database.
 */
package se.tortevio.dbaccess;

public interface DBBackupManager {

	void purgeDatabase();

}
