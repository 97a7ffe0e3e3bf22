package se.tortevio.storeinformation;

import se.tortevio.jpa.entity.storeinformation.StoreInformation;

/**
 * Access to the one store information record kept in the repository. Holding more than one record
 * is an error.
 */
public interface StoreInformationService
{
    /**
     * Revise a new, or an existing, storeconfiguration to the database.
     * @param storeInformation the storeinformation to save.
     * @return a fresh storeinformation from the database.
     */
    StoreInformation saveStoreInformation(final StoreInformation storeInformation);

    /**
     * Gets a store information object from the repo
     * @return the stored store information, or a new empty one with id -1 if none exists.
     */
    StoreInformation getStoreInformation();
}
