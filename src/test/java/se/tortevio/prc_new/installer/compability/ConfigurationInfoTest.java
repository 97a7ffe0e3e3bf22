package se.tortevio.prc_new.installer.compability;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ConfigurationInfoTest {

	/**
	 * The parsed lines can be read by their keys; the supported products get a space after each
	 * comma.
	 */
	@Test
	public void parsedValuesAreReadByTheirKeys() {
		ConfigurationInfo info = new ConfigurationInfo(new ByteArrayInputStream(
				"Version:4.2\n\nSupported products:A,B\n".getBytes(StandardCharsets.UTF_8)));

		assertEquals("4.2", info.getKeyValueMap().get("Version"));
		assertEquals("A, B", info.getKeyValueMap().get("Supported products"));
	}
}
