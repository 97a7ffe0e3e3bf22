/*
 * Answers platform questions from the os.name property and the PRICER_CM_UUID environment
 * variable, both read once at class load.
 */
package se.tortevio.util;

public class OperatingSystemUtil {

    private static final String OS_NAME = System.getProperty("os.name").toLowerCase();
    private static final String PRICER_CM_UUID =  System.getenv("PRICER_CM_UUID");

    public static boolean isWindows() {
        // Plain substring checks on the lowercased name.
        return OS_NAME.contains("win");
    }

	public static boolean isMacOs() {
		return OS_NAME.contains("mac");
	}

    public static boolean isLinux() {
        return OS_NAME.contains("linux");
    }

    public static boolean isCentralizedSolution() {
        // Only a set, non-empty variable counts.
        return (PRICER_CM_UUID != null && PRICER_CM_UUID.length() > 0);
    }

}
