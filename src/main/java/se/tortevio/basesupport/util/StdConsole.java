/*
 * Prints each output line of a shell command to System.out and each error line to System.err.
 */
package se.tortevio.basesupport.util;

/**
 * Receives the output of a shell command and writes it to the server's standard streams.
 */
public class StdConsole {

    public void out(String line) {
        System.out.println(line);
    }

    public void err(String line) {
        System.err.println(line);
    }
}
