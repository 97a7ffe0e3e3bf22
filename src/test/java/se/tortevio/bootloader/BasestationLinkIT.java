/*
 * Plays a basestation on a loopback socket: registers its address with the server, accepts the
 * server's connection, and checks the boot chain's first two requests byte for byte. readFrame
 * cuts frames off the stream by their length byte. getParFrame builds the expected requests with
 * IRFrame, and idResponse builds the hardware id answer. The basestation is removed in a finally
 * block, so a failed assertion leaves none registered.
 */
package se.tortevio.bootloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import se.tortevio.infrastructure.InfrastructureService;
import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.BasestationParams;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.log.LogService;
import se.tortevio.webcontainer.PublicServices;

/**
 * Boots the server as BootStrapIT does, then adds a basestation through the infrastructure service
 * that PublicServices hands to web applications. The test plays the basestation on a socket of its
 * own on 127.0.0.1.
 */
public class BasestationLinkIT {

	private static AnnotationConfigApplicationContext ctx;

	@BeforeClass
	public static void bootServer() throws Exception {
		new LogService().initialize();
		ctx = new AnnotationConfigApplicationContext(AppConfig.class);
		PricerApplicationContextHolder.setContext(ctx);
		ctx.getBean(BootStrap.class).bootStrapServer();
	}

	/**
	 * The boot chain asks first for the hardware id, then for the software id, each as a framed
	 * TD_GETPAR with its sequence number and checksum.
	 */
	@Test
	public void addedBasestationIsConnectedAndBootChainReadsItsIds() throws Exception {
		InfrastructureService infra = ctx.getBean(PublicServices.class).getInfraService();
		// Port 0 lets the system pick a free port; a backlog of 1 is enough since only the server
		// connects.
		try (ServerSocket device = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			// accept gives up after 30 seconds instead of hanging the build when the server never
			// connects.
			device.setSoTimeout(30000);
			String address = "127.0.0.1:" + device.getLocalPort();
			// The port in the name keeps it unique among basestations left from other runs, and
			// the filter below finds this one by it.
			String name = "BSLINK-IT-" + device.getLocalPort();
			infra.addBasestation(name, address, null);
			try (Socket link = device.accept()) {
				try {
					link.setSoTimeout(30000);
					DataInputStream in = new DataInputStream(link.getInputStream());
					byte[] hwIdRequest = readFrame(in);
					// Byte 5 carries the sequence. The expected frame is rebuilt with that same
					// sequence, and the second request must carry sequence + 1.
					int sequence = hwIdRequest[5] & 0xFF;
					assertArrayEquals(getParFrame(BasestationParams.PARAM_HWID, sequence), hwIdRequest);

					link.getOutputStream().write(idResponse(hwIdRequest, "BSLINK-IT-00001"));
					assertArrayEquals(getParFrame(BasestationParams.PARAM_SWID, sequence + 1), readFrame(in));
					// The hardware id from the answer has been stored by the time the software id
					// request arrives, so no wait is needed.
					assertEquals("BSLINK-IT-00001", infra.getAllBasestationInfos().stream()
							.filter(info -> info.getName().equals(name)).findFirst().get().getHardwareId());
				} finally {
					infra.removeBasestation(address);
				}
			}
		}
	}

	/**
	 * A frame is 0x02, its type, a length byte n and n + 1 more bytes.
	 */
	private static byte[] readFrame(DataInputStream in) throws Exception {
		byte[] head = new byte[3];
		in.readFully(head);
		// The copy keeps the three head bytes and grows the array to n + 4 in all. For n = 39 that
		// is 43 bytes, the size idResponse builds.
		byte[] frame = Arrays.copyOf(head, (head[2] & 0xFF) + 4);
		in.readFully(frame, 3, frame.length - 3);
		return frame;
	}

	private static byte[] getParFrame(BasestationParams param, int sequence) {
		IRFrame frame = new IRFrame(null, BasestationFrameSpecification.buildGetParFrame(param.getCode()));
		frame.setSequence(sequence);
		return frame.getBytes();
	}

	/**
	 * The answer echoes the command and the sequence, and carries the id in a 32-byte field.
	 */
	private static byte[] idResponse(byte[] request, String id) {
		// 43 bytes, matching the length byte 39 under readFrame's n + 4 rule.
		byte[] response = new byte[43];
		response[0] = 2;
		response[1] = 1;
		response[2] = 39;
		response[3] = 2;
		// Byte 4 is copied from the request, so the answer echoes its command.
		response[4] = request[4];
		response[8] = 32;
		// %-32s pads the id with spaces to at least 32 characters, and only 32 bytes are copied,
		// into offsets 9 to 40. "BSLINK-IT-00001" gets 17 spaces, and a longer id would be cut.
		System.arraycopy(String.format("%-32s", id).getBytes(StandardCharsets.US_ASCII), 0, response, 9, 32);
		response[41] = 3;
		IRFrame frame = new IRFrame(null, response);
		// The request's sequence is set on the answer before getBytes produces the final frame.
		frame.setSequence(request[5] & 0xFF);
		return frame.getBytes();
	}
}
