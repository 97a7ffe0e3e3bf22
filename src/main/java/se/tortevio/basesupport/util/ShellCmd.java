/*
 * Runs the given commands as one shell invocation in workDir, streams its output line by line to
 * the console, and returns the shell's exit code. execCommands gets the argument list from
 * buildShellCommand, starts the process, and drains standard error on its own thread while the
 * calling thread drains standard output. Both streams are read to the end before the exit code is
 * returned, so every line has reached the console by then.
 */
package se.tortevio.basesupport.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs a list of commands in one shell, one after the other, so that a "cd" affects the commands
 * that follow. The run stops at the first command that fails.
 */
public class ShellCmd {
    private static final Logger log = LogManager.getLogger(ShellCmd.class);

    private ShellCmd() {
    }

    /**
     * @return the exit code of the shell, 0 when every command succeeded, -1 when the shell could
     *         not be run
     */
    public static int execCommands(List<String> commands, File workDir, StdConsole console) {
        // A backslash file separator is taken as the sign of Windows.
        List<String> shell = buildShellCommand(commands, File.separatorChar == '\\');
        try {
            Process process = new ProcessBuilder(shell).directory(workDir).start();
            // Reading both pipes at once keeps the child from blocking on a full error pipe while
            // the caller is still reading standard output.
            Thread errReader = new Thread(() -> copyLines(process.getErrorStream(), console::err), "ShellCmd-stderr");
            errReader.start();
            copyLines(process.getInputStream(), console::out);
            int exitCode = process.waitFor();
            // Joining after waitFor makes sure the last error lines are delivered before
            // returning.
            errReader.join();
            return exitCode;
        } catch (IOException e) {
            log.error("L46620 : Unable to run {}: {}", shell, e.getMessage(), e);
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.error("L46621 : Interrupted while running {}", shell);
            return -1;
        }
    }

    /**
     * The commands joined with "&&" for cmd on Windows, else for sh.
     */
    static List<String> buildShellCommand(List<String> commands, boolean windows) {
        List<String> shell = new ArrayList<>();
        if (windows) {
            shell.add("cmd");
            shell.add("/c");
        } else {
            shell.add("sh");
            shell.add("-c");
        }
        // For example "cd build" and "make" become "cd build && make", so make runs only when cd
        // succeeded, and runs in the new folder.
        shell.add(String.join(" && ", commands));
        return shell;
    }

    private static void copyLines(InputStream stream, Consumer<String> sink) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, Charset.defaultCharset()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sink.accept(line);
            }
        } catch (IOException e) {
            log.warn("L46622 : Unable to read command output: {}", e.getMessage());
        }
    }
}
