/*
 * Checks whether an operating system service is running by running a platform command and scanning
 * its output, lowercased, line by line.
 */
package se.tortevio.util;

import java.util.Scanner;

public class CheckService {
	
	public static boolean isServiceRunningWindows(String serviceName) throws Exception {
		Process p = Runtime.getRuntime().exec("sc query \""+serviceName+"\"");
		Scanner sc = new Scanner(p.getInputStream(), "UTF-8");
		while (sc.hasNextLine()) {
            String line = sc.nextLine().toLowerCase();
            // Any output line containing "running" counts, and the first match ends the scan.
            if (line.contains("running")) {
                return true;
            }
        }
		return false;
	}	
	
	public static boolean isServiceRunningLinux(String serviceName) throws Exception {
		Process p = Runtime.getRuntime().exec("service --status-all");
		Scanner sc = new Scanner(p.getInputStream(), "UTF-8");
		while (sc.hasNextLine()) {
            String line = sc.nextLine().toLowerCase();
            // A line counts only if it names the service and holds the "+" that service
            // --status-all prints for started services.
            if (line.contains(serviceName.toLowerCase()) && line.contains("+")) {
                return true;
            }
        }
		return false;
	}	
}
