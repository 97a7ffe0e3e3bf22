/*
 * Checks that SerialPort.isSerialPortAvailable answers false for an ethernet-style host:port
 * address, asked twice so that a repeated call must give the same answer as the first.
 */
package se.tortevio.infrastructure.basestation;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SerialPortTest {

	/**
	 * Every basestation start asks for serial ports. Without the native serial library each ask,
	 * not only the first, finds none, and the address is taken as an ethernet one.
	 */
	@Test
	public void withoutNativeSerialLibraryNoCallFindsAPort() {
		assertFalse(SerialPort.isSerialPortAvailable("127.0.0.1:950"));
		assertFalse(SerialPort.isSerialPortAvailable("127.0.0.1:950"));
	}
}
