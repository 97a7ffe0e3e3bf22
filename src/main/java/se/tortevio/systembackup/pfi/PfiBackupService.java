package se.tortevio.systembackup.pfi;

/**
 * Starts PFI backups of items, links or both, and reports their status. The status is one of
 * not_started, running, success or failed.
 */
public interface PfiBackupService
{
    /**
     * Returns status of the last initialized PFI backup.
     * @return status as String.
     */
    String getStatus();

    /**
     * Initialize creation of a PFI backup. The current and running status can be retrieved with getStatus.
     * @return false if backup cannot be initialized or true if is has been initialized.
     */
    boolean createPfiBackup(boolean backupItems, boolean backupLinks);
}
