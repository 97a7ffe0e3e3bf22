/*
 * Puts the jar at ./lib/layout.jar, relative to the working directory, onto the system class path
 * at startup, and reports whether the JVM data model is 64-bit. loadDeviceAndLayoutJarFiles first
 * checks that each listed file exists, then hands it to addJarFile. addJarFile reflectively calls
 * the protected URLClassLoader.addURL on the system class loader and turns any of the caught
 * reflective errors into a logged false. The loader then raises InitializationException on a
 * missing jar or on that false.
 */
package se.tortevio.bootloader;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.util.SystemProperties;

public final class ServerStartupUtilities {

	private static final Logger log = LogManager.getLogger(ServerStartupUtilities.class);

	private ServerStartupUtilities() {}
	
	public static void loadDeviceAndLayoutJarFiles() throws InitializationException {
	
		// The list holds a single entry; on a Unix-style system the path resolves to
		// ./lib/layout.jar.
		List<File> jarFiles = Arrays.asList(new File("./lib" + File.separator + "layout.jar"));
		
		for (File jarFile : jarFiles) {
			
			// A missing file is reported here under its own message, so it never reaches the
			// reflective load.
			if (!jarFile.exists() ) {
				log.error("E36904 : Could not find jar: " + jarFile.getAbsolutePath());
				throw new InitializationException("Could not find jar: " + jarFile.getAbsolutePath());
			} else {
				log.info("I36905 : Loading "+jarFile.getAbsolutePath());
			}
			// The first failing jar ends the loop, and later entries are never attempted.
			if (!addJarFile(jarFile)) {
				throw new InitializationException("Could not load jar: " + jarFile.getAbsolutePath());
			}
		}
	}
	
	// Adds the jar to the system class loader through its protected addURL method
	private static boolean addJarFile(File jarFile) {
		boolean result = true;
		try {
			URLClassLoader sysLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
			Method method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
			// Without this, invoking the protected addURL would raise IllegalAccessException,
			// which is logged and yields false.
			method.setAccessible(true);
			method.invoke(sysLoader, jarFile.toURL());
		} catch (IllegalAccessException e) {
			log.error("E36906 : addJarFile for " + jarFile.getAbsolutePath() + " " + e.getMessage(), e);
			result = false;
		} catch (IllegalArgumentException e) {
			log.error("E36907 : addJarFile for " + jarFile.getAbsolutePath() + " " + e.getMessage(), e);
			result = false;
		} catch (InvocationTargetException e) {
			log.error("E36908 : addJarFile for " + jarFile.getAbsolutePath() + " " + e.getMessage(), e);
			result = false;
		} catch (NoSuchMethodException e) {
			log.error("E36909 : addJarFile for " + jarFile.getAbsolutePath() + " " + e.getMessage(), e);
			result = false;
		} catch (SecurityException e) {
			log.error("E36910 : addJarFile for " + jarFile.getAbsolutePath() + " " + e.getMessage(), e);
			result = false;
		} catch (MalformedURLException e) {
			log.error("E36911 : addJarFile for " + jarFile.getAbsolutePath() + " " + e.getMessage(), e);
			result = false;
		}        
		return result;
	}
	
	public static boolean isJava64Bit() {
		String dataModel = SystemProperties.getArchDataModel();
		// A value such as "64" gives true and "32" gives false; "UNKNOWN" is rejected before the
		// suffix test.
		return !dataModel.equals("UNKNOWN") &&  dataModel.endsWith("64"); 
	}
}
