/*
 * Reads JVM and operating system facts from system properties, with a fallback for each when the
 * property is missing.
 */
package se.tortevio.basesupport.util;

/**
 * Facts about the JVM and the operating system, read from the system properties.
 */
public class SystemProperties {

    private SystemProperties() {
    }

    /**
     * The JVM's data model, e.g. "64", or "UNKNOWN" when the JVM does not tell.
     */
    public static String getArchDataModel() {
        String model = System.getProperty("sun.arch.data.model");
        // An empty value counts as missing, so the IBM bit mode property is tried next.
        if (model == null || model.isEmpty()) {
            model = System.getProperty("com.ibm.vm.bitmode", "UNKNOWN");
        }
        return model;
    }

    /**
     * The operating system's name, e.g. "Linux" or "Windows 10".
     */
    public static String getOperatingSystem() {
        return System.getProperty("os.name", "");
    }
}
