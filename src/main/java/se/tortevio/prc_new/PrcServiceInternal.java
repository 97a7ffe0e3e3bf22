/*
 * Adds to PrcService the startup, installation, status, raw PRC download, system backup and
 * single-configuration lookup operations that PrcServiceImpl implements.
 */
package se.tortevio.prc_new;

import java.io.File;
import java.rmi.RemoteException;

import se.tortevio.basesupport.pojo.prc.PricerPrcConfiguration;

public interface PrcServiceInternal extends PrcService {

    void init();

    boolean install(String fileName, boolean upgrade);

    byte[] getPrcFile(String id) throws RemoteException;

    PrcServiceImpl.Status getStatus(String prcFileName);

    PrcServiceImpl.Status getStatus(File prcFileName);

    boolean systemBackup(PricerPrcConfiguration config);

    PricerPrcConfiguration getPrcConfiguration(String name);

}
