/*
 * Starts an executable with collected arguments as a process, passing them as an array rather than
 * through a shell.
 */
package se.tortevio.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProcessExecutor {

	private String executable;
	private List<String> argList;

	public ProcessExecutor(final String executable) {
		this.executable = executable;
		this.argList = new ArrayList<>();
	}
	
	public void addArg(String arg) {
		argList.add(arg);
	}
	
	public void setArg(List<String> argList) {
		this.argList = argList;
	}

	public Process execute() throws IOException {
		// The executable is inserted into the held argument list itself, so it becomes the
		// command's first element.
		argList.add(0, executable);
		return Runtime.getRuntime().exec(argList.toArray(new String[] {}));
	}
}
