/*
 * Parses a two-line Intel HEX file written to a per-test temporary folder and checks the first
 * record's address and data bytes.
 */
package se.tortevio.infrastructure.basestationframecommunication;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HexFileParserTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A firmware line of two data bytes at address 0x0010 is written there with those bytes.
	 */
	@Test
	public void aRecordKeepsItsAddressAndItsData() throws Exception {
		File hex = folder.newFile("firmware.hex");
		// Per Intel HEX, the first record has byte count 02, address 0010, type 00, data 0102 and
		// a checksum; the second is the end-of-file record.
		Files.write(hex.toPath(), ":020010000102EB\n:00000001FF\n".getBytes(StandardCharsets.US_ASCII));

		HexFileRecord record = new HexFileParser(hex.getPath()).getRecords().get(0);

		assertArrayEquals(new byte[] { 0x00, 0x10 }, record.getAddress());
		assertArrayEquals(new byte[] { 0x01, 0x02 }, record.getData());
	}
}
