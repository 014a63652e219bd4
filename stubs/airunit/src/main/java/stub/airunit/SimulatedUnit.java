/*
 * Stand-in for an air-conditioner unit (a device, not had here): a small simulated unit on
 * 127.0.0.1 that speaks the frames the app reads and writes. Its state is one 196-byte frame
 * (package id at 5, 64-byte header block at 12, 84-byte state block at 76 with the 13-character
 * serial at 110, 34-byte status block at 160, CRC-16/MODBUS little-endian at 194).
 * - listen(): answers the app's unit socket (UartUtility): a 64-byte request (magic 0x55AA, the
 *   50-byte device frame at 12, CRC at 62) in, its frame out. A "CMD+" request changes its state.
 * - report(port): reports to a unit server (UnitAirServer) as a unit does: its frame, the server's
 *   64-byte answer, then its frame again.
 */
package stub.airunit;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class SimulatedUnit {

    /**
     * Where each byte of the 50-byte device frame comes from in the unit's frame: pairs of
     * {device frame offset, unit frame offset}. Byte 4 carries only bit 0 of its source.
     */
    public static final int[][] DEVICE_MAP = {
        {4, 76}, {5, 77}, {6, 78}, {7, 80}, {8, 82}, {9, 83}, {10, 84},
        {11, 189}, {12, 190}, {13, 191}, {14, 192}, {15, 193},
        {16, 12}, {17, 13}, {18, 14}, {19, 15}, {20, 16}, {21, 17}, {22, 18}, {23, 19},
        {24, 20}, {25, 21}, {26, 22}, {27, 23}, {28, 24}, {29, 25}, {30, 26},
        {31, 101}, {32, 186}, {33, 187}, {34, 94}, {35, 95}, {36, 106}, {37, 107},
        {38, 108}, {39, 109}, {40, 104}, {41, 105}, {42, 153},
    };

    /** The unit's state, without its CRC (sealed() adds it). */
    public final byte[] frame = new byte[196];

    /** Requests answered by listen(). */
    public volatile int answered = 0;

    private ServerSocket server;

    public SimulatedUnit(String serial, int packageId) {
        frame[0] = (byte) 0xAA;
        frame[1] = (byte) 0x55;
        frame[2] = (byte) 196;
        frame[4] = 1;
        frame[5] = (byte) packageId;
        byte[] text = serial.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, frame, 110, Math.min(13, text.length));
    }

    /** CRC-16/MODBUS (reflected 0xA001, from 0xFFFF) of the first length bytes. */
    public static int crc(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    /** Whether the last two bytes of the packet hold the CRC of the others. */
    public static boolean crcOk(byte[] packet) {
        int n = packet.length - 2;
        return crc(packet, n) == ((packet[n] & 0xFF) | (packet[n + 1] & 0xFF) << 8);
    }

    /** A copy of the frame with its CRC. */
    public synchronized byte[] sealed() {
        byte[] out = frame.clone();
        int crc = crc(out, 194);
        out[194] = (byte) crc;
        out[195] = (byte) (crc >> 8);
        return out;
    }

    /** Takes a device frame starting at offset of packet when it is a command ("CMD+"). */
    public synchronized void apply(byte[] packet, int offset) {
        if (!new String(packet, offset, 4, StandardCharsets.US_ASCII).equals("CMD+")) {
            return;
        }
        for (int[] pair : DEVICE_MAP) {
            byte value = packet[offset + pair[0]];
            frame[pair[1]] = pair[0] == 4 ? (byte) ((frame[pair[1]] & ~1) | (value & 1)) : value;
        }
    }

    /** Starts answering the app's requests on a free port of 127.0.0.1; returns the port. */
    public int listen() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    byte[] request = new byte[64];
                    new DataInputStream(socket.getInputStream()).readFully(request);
                    if ((request[0] & 0xFF) == 0xAA && (request[1] & 0xFF) == 0x55 && crcOk(request)) {
                        apply(request, 12);
                        socket.getOutputStream().write(sealed());
                        answered++;
                    }
                } catch (IOException ex) {
                    // a closed server or a request cut short: nothing to answer
                }
            }
        }, "SimulatedUnit");
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    public void close() throws IOException {
        if (server != null) {
            server.close();
        }
    }

    /** Reports to the unit server at 127.0.0.1:port; returns its answer, or null when it gave none. */
    public byte[] report(int port) throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            byte[] answer = send(socket, sealed());
            if (answer != null) {
                apply(answer, 12);
                socket.getOutputStream().write(sealed());
                drain(socket.getInputStream());
            }
            return answer;
        }
    }

    /**
     * Writes one packet on an open link to a unit server and reads its 64-byte answer; null when
     * the server hangs up without one.
     */
    public static byte[] send(Socket socket, byte[] packet) throws IOException {
        socket.setSoTimeout(10000);
        socket.getOutputStream().write(packet);
        socket.getOutputStream().flush();
        byte[] answer = new byte[64];
        try {
            new DataInputStream(socket.getInputStream()).readFully(answer);
        } catch (IOException ex) {
            return null;  // closed (or reset) without an answer
        }
        return answer;
    }

    /** Waits until the server closes the link. */
    public static void drain(InputStream in) throws IOException {
        while (in.read() >= 0) {
            // the server reads the unit's second frame, then closes
        }
    }
}
