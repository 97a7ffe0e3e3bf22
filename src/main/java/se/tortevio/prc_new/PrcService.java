package se.tortevio.prc_new;

import java.io.File;
import java.rmi.RemoteException;
import java.util.List;

import se.tortevio.basesupport.pojo.prc.PrcHistory;
import se.tortevio.basesupport.pojo.prc.PricerPrcConfiguration;
import se.tortevio.basesupport.util.R3ServerFileUtil;

public interface PrcService {

  /**
   * The fixed "autostart.prc" file in the DATA folder. It is resolved once, when the interface is
   * loaded.
   */
  public static final File AUTO_STARTED_PRC_FILE = R3ServerFileUtil.getFile(R3ServerFileUtil.R3Folder.DATA, "autostart.prc");

  /**
   * Generate prc data from given config.
   */
  File generatePrc(PricerPrcConfiguration config, boolean autoStart);
  
  List<String> getCustomTables();

  List<PricerPrcConfiguration> getPrcConfigurations(PricerPrcConfiguration.PrcType type) throws RemoteException;
  /**
   * Save prc config specified as remote object.
   */
  void savePrcConfiguration(PricerPrcConfiguration remotePrcconfig);

  /**
   * delete prc config specified as remote object.
   */
  void deletePrcConfiguration(PricerPrcConfiguration remotePrcConfig) throws RemoteException;

  List<PrcHistory> getHistory();

}
