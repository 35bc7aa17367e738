/**
 * Stands in for a Modbus TCP device (a PLC or meter on the network) for the app's Modbus TCP
 * server. JDK only, on loopback. It keeps coils, discrete inputs, holding registers and input
 * registers (65536 of each, any unit ID) and answers function codes 1-6, the ones the app sends;
 * a test sets and reads the arrays directly. Start: java stubs/ModbusStandIn.java [port] (default
 * 5020).
 */
package stubs;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public class ModbusStandIn {
    public final boolean[] coils = new boolean[65536];
    public final boolean[] discreteInputs = new boolean[65536];
    public final int[] holdingRegisters = new int[65536];   // 0..65535
    public final int[] inputRegisters = new int[65536];
    private final ServerSocket server;
    private final ArrayList<Socket> clients = new ArrayList<>();

    /** Listens on 127.0.0.1:port; port 0 takes a free one. */
    public ModbusStandIn(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "modbus-stand-in");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Stops the device: no more connections, open ones are closed. */
    public synchronized void close() throws IOException {
        server.close();
        for (Socket s : clients) s.close();
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket s = server.accept();
                synchronized (this) {
                    clients.add(s);
                }
                Thread t = new Thread(() -> serve(s), "modbus-stand-in-client");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException closed) {
        }
    }

    private void serve(Socket s) {
        try (s; DataInputStream in = new DataInputStream(s.getInputStream());
             DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()))) {
            while (true) {
                int transaction = in.readUnsignedShort();
                in.readUnsignedShort();                  // protocol 0
                byte[] pdu = new byte[in.readUnsignedShort() - 1];
                int unit = in.readUnsignedByte();
                in.readFully(pdu);
                byte[] answer = answer(pdu);
                out.writeShort(transaction);
                out.writeShort(0);
                out.writeShort(answer.length + 1);
                out.writeByte(unit);
                out.write(answer);
                out.flush();
            }
        } catch (IOException closed) {
        }
    }

    private static int word(byte[] b, int i) {
        return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
    }

    private synchronized byte[] answer(byte[] pdu) {
        // No range check: an address plus count past 65535 throws out of the array and ends that
        // connection's thread, while a Modbus device answers with exception code 2.
        int fc = pdu[0] & 0xFF, address = word(pdu, 1), count = word(pdu, 3);
        switch (fc) {
            case 1:
            case 2: {
                boolean[] bits = fc == 1 ? coils : discreteInputs;
                byte[] r = new byte[2 + (count + 7) / 8];
                r[0] = (byte) fc;
                r[1] = (byte) (r.length - 2);
                for (int i = 0; i < count; i++) if (bits[address + i]) r[2 + i / 8] |= (byte) (1 << (i % 8));
                return r;
            }
            case 3:
            case 4: {
                int[] regs = fc == 3 ? holdingRegisters : inputRegisters;
                byte[] r = new byte[2 + 2 * count];
                r[0] = (byte) fc;
                r[1] = (byte) (2 * count);
                for (int i = 0; i < count; i++) {
                    r[2 + 2 * i] = (byte) (regs[address + i] >> 8);
                    r[3 + 2 * i] = (byte) regs[address + i];
                }
                return r;
            }
            case 5:
                // Any value other than 0xFF00 clears the coil here, while a Modbus device accepts
                // only 0xFF00 or 0x0000 and answers other values with exception code 3.
                coils[address] = count == 0xFF00;
                return pdu;
            case 6:
                holdingRegisters[address] = count;
                return pdu;
            default:
                return new byte[]{(byte) (fc | 0x80), 1};   // illegal function
        }
    }

    public static void main(String[] args) throws Exception {
        ModbusStandIn device = new ModbusStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 5020);
        System.out.println("Modbus TCP stand-in on 127.0.0.1:" + device.getPort());
        Thread.currentThread().join();
    }
}
