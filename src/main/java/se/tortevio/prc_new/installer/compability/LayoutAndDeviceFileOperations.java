/*
 * Compiles the layout source files under LayoutFiles/src/se/pricer/layout with the javac from
 * PRICER_JAVA_HOME and adds the resulting classes to lib/layout.jar. It does nothing when that
 * folder has no .java files.
 */
package se.tortevio.prc_new.installer.compability;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.util.ShellCmd;
import se.tortevio.basesupport.util.StdConsole;

public class LayoutAndDeviceFileOperations {

	private static final Logger log = LogManager.getLogger(LayoutAndDeviceFileOperations.class);
	public void addLayoutAndDeviceFile() {

		String separator = File.separator;
		String pathSeparator = File.pathSeparator;

		FilenameFilter filterJava = (dir, name) -> name.endsWith(".java");

		// The commands are run from the current working directory.
		File pricerLabelDir = new File(".");
		String javc = System.getenv("PRICER_JAVA_HOME") + separator + "bin" + separator + "javac";
		String jar = System.getenv("PRICER_JAVA_HOME") + separator + "bin" + separator + "jar";

		// Directories
		File devDir, layoutDir;
		List<String> commandList;

		devDir = new File("DeviceFiles");
		layoutDir = new File("LayoutFiles" + separator + "src" + separator + "se" + separator + "pricer" + separator
				+ "layout" + separator);
		// Compilation is skipped unless at least one .java file exists in the layout source
		// folder.
		if (layoutDir.exists() && layoutDir.listFiles(filterJava).length > 0) {
			log.info("L45237 : Start addition of layout files...");
			commandList = new ArrayList<>();
			// The later commands use paths relative to LayoutFiles: the jars one level up go on
			// the classpath, and class files are written into LayoutFiles itself under their
			// package folders.
			commandList.add("cd LayoutFiles");
			commandList.add("\"" + javc + "\" -nowarn -classpath ."
					+ pathSeparator + ".." + separator + "R3Server.jar" + pathSeparator + ".." + separator + "lib"
					+ separator + "trove.jar" + pathSeparator + ".." + separator + "lib" + separator + "layout.jar"
					+ " -d . src" + separator + "se" + separator + "pricer" + separator + "layout" + separator
					+ "*.java");
			// The -uf options update the existing ../lib/layout.jar, adding the compiled classes
			// under se/pricer/layout.
			commandList.add("\"" + jar + "\" -uf .." + separator + "lib" + separator + "layout.jar" + " se" + separator
					+ "pricer" + separator + "layout" + separator + "*.class");

			// A return value of 0 counts as success; a failure is only logged.
			if (ShellCmd.execCommands(commandList, pricerLabelDir, new StdConsole()) == 0) {
				log.info("L45238 : Successful compilation of layout files");
			} else {
				log.error("L45239 : Error on compilation of layout files!");
			}
		}
	}
}
