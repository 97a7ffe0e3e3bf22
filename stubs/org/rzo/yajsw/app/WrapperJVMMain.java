// Compile-time stand-in for the service wrapper's JVM-side entry class, which no registry here
// serves. It is compiled only for the build and is not on the run-time class path, so the server
// takes its own "wrapper absent" path (NoClassDefFoundError) as it does when run without the wrapper.
package org.rzo.yajsw.app;

public class WrapperJVMMain {

	/** The wrapper's manager; only its restart call is used. */
	public static WrapperManager WRAPPER_MANAGER;

	public interface WrapperManager {
		void restart();
	}
}
