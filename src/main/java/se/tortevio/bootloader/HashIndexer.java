/*
 * Command-line tool that rebuilds the installation hash index from scratch. It deletes any stored
 * history, compares the installed files against that emptied history, and persists the result only
 * when files were added or modified.
 */
package se.tortevio.bootloader;

import java.io.File;

import se.tortevio.basesupport.hash.InstallationHash;
import se.tortevio.basesupport.hash.InstallationHashComparison;

public class HashIndexer {
  public static void main(String[] args) {
    InstallationHashComparison.UpdateReason reason = InstallationHashComparison.UpdateReason.INSTALL;

    // Any argument list other than exactly "install" prints the usage text and exits with status
    // 1.
    if (args.length != 1 || !args[0].equals("install")) {
      System.out.println(usage());
      System.exit(1);
    }

    // The install root is two levels above ./lib in the working directory. For example, run from
    // /opt/app/bin, lib resolves to /opt/app/bin/lib and the root is /opt/app.
    InstallationHash hash = InstallationHash.getInstallationHash(new File("lib").getAbsoluteFile().getParentFile().getParentFile());
    System.out.println("Removing existing index if exists.");
    hash.deleteHistory();
    InstallationHashComparison comparison = InstallationHash.compareFileHashes(reason,
        hash.getInstallPath(), hash.getHistory(), null);

    if (comparison.getAdded().size() > 0 || comparison.getModified().size() > 0) {
      hash.add(comparison);
      hash.persist();
    }

    System.exit(0);
  }

  private static String usage() {
    return "usage: " + HashIndexer.class.getName() + " [install]" + "\n"
        + "    install means first initial and full hash index creation" + "\n"
        + "    if an index exist it is deleted and a new one is created" + "\n";
  }
}
