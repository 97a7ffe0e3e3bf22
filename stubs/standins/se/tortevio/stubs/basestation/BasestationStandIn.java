// Stand-in for a basestation of the store, the device the server reaches on host:port (see README).
package se.tortevio.stubs.basestation;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Plays one basestation with one transceiver (port 1, cable 1) and labels in range, on a port of
 * 127.0.0.1. It answers the boot chain (ids, one transceiver in the port scan, application state,
 * transceiver ready) and every other command with its own code and sequence. A label frame is
 * answered as heard by the transceiver, unless the labels are silent or the frame asks for a
 * state the label is not in (low battery, a checksum, firmware, hardware or feature that is not
 * OK). After a reset the server connects again, so connections are accepted again and again.
 */
public class BasestationStandIn implements Runnable {

    static final String HARDWARE_ID = "STANDIN-BS-00001";
    static final String SOFTWARE_ID = "STANDIN-BS-SW-1.0";
    static final String TRX_HARDWARE_ID = "STANDIN-TRX-00001";
    static final String TRX_SOFTWARE_ID = "STANDIN-TRX-SW-1.0";

    private static final int TRIRPL = 0x01;
    private static final int SETPAR = 0x03;
    private static final int GETPAR = 0x04;
    private static final int GETTRXPAR = 0x06;
    private static final int PARAM_RESET = 0x11;
    /** A label command that asks for a state the label is not in: low battery, checksum not OK. */
    private static final int[] NOT_OK_COMMANDS = { 0x14, 0x23 };
    /** The display-module load command and its not-OK sub commands (battery, firmware, alarm LED, page, hardware, feature). */
    private static final int DM_LOAD = 0x34;
    private static final int[] NOT_OK_DM_COMMANDS = { 0x3B, 0x44, 0x53, 0x55, 0x57, 0x5B };
    /** The firmware check sub commands, with the version asked for in the two bytes after them, and the labels' firmware. */
    private static final int FW_OK = 0x43;
    private static final int FW_NOK = 0x44;
    private static final int FIRMWARE = 0x1200;

    private final ServerSocket serverSocket;
    private volatile boolean silent;

    public BasestationStandIn(int port, boolean silent) throws IOException {
        // Listens on loopback only, so only a server on the same machine reaches it, unlike a
        // basestation on the store network.
        this.serverSocket = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        this.silent = silent;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
        System.out.println("Labels " + (silent ? "silent" : "answer"));
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                Socket link = serverSocket.accept();
                System.out.println("Server connected from " + link.getRemoteSocketAddress());
                Thread thread = new Thread(() -> serve(link), "Basestation stand-in link");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    System.out.println("Accept failed: " + e.getMessage());
                }
            }
        }
    }

    private void serve(Socket link) {
        try (Socket socket = link) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                byte[] request = readFrame(in);
                byte[] answer = answer(request);
                if (answer != null) {
                    out.write(answer);
                    out.flush();
                }
            }
        } catch (IOException e) {
            System.out.println("Server disconnected: " + e.getMessage());
        }
    }

    /**
     * A frame is 0x02, its type and its length: type 1 has a length byte and n + 1 more bytes,
     * type 2 a two-byte length and n + 1 more bytes.
     */
    private static byte[] readFrame(DataInputStream in) throws IOException {
        byte[] head = new byte[3];
        in.readFully(head);
        int header = 3;
        int length = head[2] & 0xFF;
        if (head[1] == 2) {
            header = 4;
            length = (length << 8) | in.readUnsignedByte();
        }
        byte[] frame = Arrays.copyOf(head, header + length + 1);
        if (header == 4) {
            frame[3] = (byte) length;
        }
        in.readFully(frame, header, length + 1);
        return frame;
    }

    /**
     * The answer to one frame, or null where the basestation gives none (a reset).
     */
    byte[] answer(byte[] request) {
        int offset = request[1] == 2 ? 1 : 0;
        int command = request[4 + offset] & 0xFF;
        int sequence = request[5 + offset] & 0xFF;
        if (offset == 0 && command == SETPAR && (request[8] & 0xFF) == PARAM_RESET) {
            System.out.println("Reset: the server connects again");
            // No reply, and this link stays open, whereas a basestation that resets drops its
            // connection. The old link ends only when the server closes it and readFully meets end
            // of stream.
            return null;
        }
        byte[] payload = new byte[1];
        if (offset == 0 && command == GETPAR) {
            payload = basestationParameter(request[8] & 0xFF);
        } else if (offset == 0 && command == GETTRXPAR) {
            payload = transceiverParameter(request[8] & 0xFF, request[9] & 0xFF);
        } else if (offset == 0 && command == TRIRPL) {
            payload = heard(request) ? new byte[] { (byte) 0x80, 0x0F } : new byte[0];
        }
        return frame(command, sequence, payload);
    }

    private static byte[] basestationParameter(int parameter) {
        switch (parameter) {
        case 0x09:
            return text(HARDWARE_ID, 32);
        case 0x08:
            return text(SOFTWARE_ID, 32);
        case 0x21:
            return text("Stand-in", 0);
        case 0x04:
            // Operating state: application
            return new byte[] { 1 };
        default:
            return new byte[1];
        }
    }

    /**
     * Only the transceiver at address 0 (port 1, cable 1 as the server counts) is there.
     */
    private static byte[] transceiverParameter(int parameter, int address) {
        if (address != 0) {
            return new byte[0];
        }
        switch (parameter) {
        case 0x05:
            return text(TRX_HARDWARE_ID, 0);
        case 0x03:
            return text(TRX_SOFTWARE_ID, 0);
        case 0x07:
            // Transceiver type, below the codes that need extra commands
            return new byte[] { 1 };
        case 0x12:
            // Status: application
            return new byte[] { 5 };
        default:
            return new byte[1];
        }
    }

    /**
     * A label in range hears the frame and answers it, unless the labels are silent or the frame
     * asks for a state other than OK.
     */
    private boolean heard(byte[] request) {
        if (silent) {
            return false;
        }
        if (request.length > 22 && (request[16] & 0xFF) == DM_LOAD && ((request[20] & 0xFF) == FW_OK || (request[20] & 0xFF) == FW_NOK)) {
            boolean running = (((request[21] & 0xFF) << 8) | (request[22] & 0xFF)) == FIRMWARE;
            return running == ((request[20] & 0xFF) == FW_OK);
        }
        if (request.length > 20 && (request[16] & 0xFF) == DM_LOAD) {
            return !contains(NOT_OK_DM_COMMANDS, request[20] & 0xFF);
        }
        return request.length <= 16 || !contains(NOT_OK_COMMANDS, request[16] & 0x7F);
    }

    private static boolean contains(int[] values, int value) {
        return Arrays.stream(values).anyMatch(v -> v == value);
    }

    private static byte[] text(String value, int width) {
        return String.format(width > 0 ? "%-" + width + "s" : "%s", value).getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * 0x02, type 1, length, STX, command, sequence, status 0, payload length in bytes 7 and 8, the
     * payload, ETX and the checksum: the low byte of the sum of the bytes before it.
     */
    static byte[] frame(int command, int sequence, byte[] payload) {
        byte[] frame = new byte[payload.length + 11];
        frame[0] = 2;
        frame[1] = 1;
        frame[2] = (byte) (payload.length + 7);
        frame[3] = 2;
        frame[4] = (byte) command;
        frame[5] = (byte) sequence;
        frame[8] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 9, payload.length);
        frame[frame.length - 2] = 3;
        int sum = 0;
        for (byte b : frame) {
            sum += b;
        }
        frame[frame.length - 1] = (byte) sum;
        return frame;
    }

    /**
     * Arguments: the port, and "silent" to start with silent labels. A line "silent" or "answer"
     * on standard input switches the labels while it runs.
     */
    public static void main(String[] args) throws IOException {
        BasestationStandIn basestation = new BasestationStandIn(Integer.parseInt(args[0]), args.length > 1 && args[1].equals("silent"));
        new Thread(basestation, "Basestation stand-in").start();
        System.out.println("Basestation stand-in listening on 127.0.0.1:" + basestation.getPort() + (basestation.silent ? ", labels silent" : ""));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.US_ASCII));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            if (line.trim().equals("silent") || line.trim().equals("answer")) {
                basestation.setSilent(line.trim().equals("silent"));
            }
        }
    }
}
