// Stand-in for an ELM327 OBD-II Bluetooth adapter (a device). Given a socket's two streams it reads
// each command the app writes (ending in CR) and answers as an ELM327 v1.5 does: the echo of the
// command (echo is on after ATZ), the answer lines, then "\r\r>". AT commands change the adapter's
// settings (headers, protocol, ...); OBD requests go to a SimulatedCar on the selected protocol and
// come back framed as that bus shows them (CAN 11/29-bit with PCI bytes, J1850/ISO 9141/KWP with
// header and checksum). A car with its ignition off leaves the requests unanswered, and the adapter
// says so as an ELM327 does (UNABLE TO CONNECT, CAN ERROR, BUS INIT: ...ERROR, NO DATA).
// serve() attaches it to each Bluetooth socket the app opens under Robolectric, e.g.
//   Elm327Adapter.serve(car, () -> BluetoothManager.getInstance().getBTSocket())
package elm;

import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import static org.robolectric.Shadows.shadowOf;

public class Elm327Adapter {

    private static final String VERSION = "ELM327 v1.5";
    private static final String[] PROTOCOL_NAMES = {
            "AUTO", "SAE J1850 PWM", "SAE J1850 VPW", "ISO 9141-2", "ISO 14230-4 (KWP 5BAUD)",
            "ISO 14230-4 (KWP FAST)", "ISO 15765-4 (CAN 11/500)", "ISO 15765-4 (CAN 29/500)",
            "ISO 15765-4 (CAN 11/250)", "ISO 15765-4 (CAN 29/250)", "SAE J1939 (CAN 29/250)"};

    private final SimulatedCar mCar;
    private final List<String> mCommands = Collections.synchronizedList(new ArrayList<String>());

    // Adapter settings; ATZ and ATD restore them.
    private boolean mEcho;
    private boolean mHeaders;
    private int mProtocol;        // selected by ATSP, 0 = automatic
    private int mActiveProtocol;  // protocol of the open session with the car, 0 = none
    private String mLastCommand = "";
    private byte[] mSecondUnitReply;   // the message of the second control unit, framed as its own

    private volatile boolean mRunning;
    private Thread mThread;
    private volatile InputStream mFromApp;
    private volatile OutputStream mToApp;
    private Supplier<BluetoothSocket> mAppSocket;
    private BluetoothSocket mSocket;

    public Elm327Adapter(SimulatedCar car) {
        mCar = car;
        defaults();
    }

    /**
     * Attaches to the socket the app opens (and to each new one after a reconnect): appSocket gives
     * the app's current socket, or null while it has none.
     */
    public static Elm327Adapter serve(SimulatedCar car, Supplier<BluetoothSocket> appSocket) {
        Elm327Adapter adapter = new Elm327Adapter(car);
        adapter.mAppSocket = appSocket;
        adapter.start();
        return adapter;
    }

    /** Answers what the app writes on fromApp, writing the replies to toApp. */
    public void attach(InputStream fromApp, OutputStream toApp) {
        mFromApp = fromApp;
        mToApp = toApp;
        start();
    }

    /** Attaches to one Robolectric Bluetooth socket's two streams. */
    public void attach(BluetoothSocket socket) {
        ShadowBluetoothSocket shadow = shadowOf(socket);
        attach(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
    }

    public void stop() {
        mRunning = false;
        if (mThread != null) mThread.interrupt();
    }

    public SimulatedCar getCar() {
        return mCar;
    }

    /** Every command received so far, lower case without spaces, in order. */
    public List<String> getCommands() {
        synchronized (mCommands) {
            return new ArrayList<String>(mCommands);
        }
    }

    private synchronized void start() {
        if (mThread != null) return;
        mRunning = true;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "elm327-adapter");
        mThread.setDaemon(true);
        mThread.start();
    }

    private void loop() {
        byte[] buf = new byte[256];
        StringBuilder line = new StringBuilder();
        while (mRunning) {
            try {
                if (mAppSocket != null) {
                    BluetoothSocket socket = mAppSocket.get();
                    if (socket != null && socket != mSocket) {
                        mSocket = socket;
                        ShadowBluetoothSocket shadow = shadowOf(socket);
                        mFromApp = shadow.getOutputStreamSink();
                        mToApp = shadow.getInputStreamFeeder();
                        line.setLength(0);
                    }
                }
                InputStream in = mFromApp;
                // The app writes from short-lived threads: poll, never block on the pipe.
                int n = in == null ? 0 : in.available();
                if (n <= 0) {
                    Thread.sleep(5);
                    continue;
                }
                n = in.read(buf, 0, Math.min(n, buf.length));
                for (int i = 0; i < n; i++) {
                    char c = (char) (buf[i] & 0xff);
                    if (c == '\r') {
                        String reply = answer(line.toString());
                        line.setLength(0);
                        OutputStream out = mToApp;
                        if (out != null) {
                            out.write(reply.getBytes("ISO-8859-1"));
                            out.flush();
                        }
                    } else if (c != '\n') {
                        line.append(c);
                    }
                }
            } catch (IOException e) {
                // The link is gone (socket closed by the app): wait for the next one.
                mFromApp = null;
                mToApp = null;
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The adapter's whole reply to one command line: echo, answer lines, "\r\r>". */
    public String answer(String received) {
        String command = received.replace(" ", "").toLowerCase(Locale.US);
        if (command.isEmpty()) {
            command = mLastCommand;       // a bare CR repeats the last command
        }
        mLastCommand = command;
        mCommands.add(command);
        String echo = mEcho ? received + "\r" : "";
        String body = command.startsWith("at") ? atCommand(command.substring(2)) : request(command);
        return echo + body + "\r\r>";
    }

    private void defaults() {
        mEcho = true;
        mHeaders = false;
        mProtocol = 0;
        mActiveProtocol = 0;
    }

    private String atCommand(String c) {
        if (c.equals("z")) {
            defaults();
            return "\r\r" + VERSION;
        }
        if (c.equals("d")) {
            defaults();
            return "OK";
        }
        if (c.equals("i")) return VERSION;
        if (c.equals("@1")) return "OBDII to RS232 Interpreter";
        if (c.equals("rv")) return String.format(Locale.US, "%.1fV", mCar.batteryVoltage());
        if (c.equals("e0") || c.equals("e1")) {
            mEcho = c.endsWith("1");
            return "OK";
        }
        if (c.equals("h0") || c.equals("h1")) {
            mHeaders = c.endsWith("1");
            return "OK";
        }
        if (c.matches("sp[0-9a-c]") || c.matches("spa[0-9a-c]") || c.matches("tp[0-9a-c]")) {
            mProtocol = Integer.parseInt(c.substring(c.length() - 1), 16);
            mActiveProtocol = 0;
            return "OK";
        }
        if (c.equals("pc")) {
            mActiveProtocol = 0;
            return "OK";
        }
        if (c.equals("dp")) {
            if (mProtocol == 0) {
                return mActiveProtocol == 0 ? "AUTO" : "AUTO, " + PROTOCOL_NAMES[mActiveProtocol];
            }
            return PROTOCOL_NAMES[mProtocol];
        }
        if (c.equals("dpn")) {
            int p = mProtocol == 0 ? mActiveProtocol : mProtocol;
            return (mProtocol == 0 ? "A" : "") + Integer.toHexString(p).toUpperCase(Locale.US);
        }
        if (c.matches("l[01]|s[01]|m[01]|caf[01]|al|nl|at[0-2]|st[0-9a-f]{2}|iia[0-9a-f]{2}"
                + "|sh([0-9a-f]{6}|[0-9a-f]{8})|c[fm]([0-9a-f]{3}|[0-9a-f]{8})")) {
            return "OK";
        }
        return "?";
    }

    private String request(String c) {
        if (c.length() < 2 || c.length() % 2 != 0 || !c.matches("[0-9a-f]+")) return "?";
        byte[] req = new byte[c.length() / 2];
        for (int i = 0; i < req.length; i++) {
            req[i] = (byte) Integer.parseInt(c.substring(2 * i, 2 * i + 2), 16);
        }
        StringBuilder out = new StringBuilder();
        if (mActiveProtocol == 0) {
            // The first request opens a session with the car: a search, or the selected bus's init.
            boolean carAnswers = mCar.isIgnitionOn()
                    && (mProtocol == 0 || mProtocol == mCar.getProtocol());
            if (mProtocol == 0) {
                out.append("SEARCHING...\r");
                if (!carAnswers) return out + "UNABLE TO CONNECT";
            } else if (!carAnswers) {
                return failedInit(mProtocol);
            } else if (mProtocol >= 3 && mProtocol <= 5) {
                out.append("BUS INIT: OK\r");
            }
            mActiveProtocol = mCar.getProtocol();
        }
        List<byte[]> messages = mCar.isIgnitionOn() ? ecu(req) : null;
        if (messages == null) return out + "NO DATA";
        List<String> lines = new ArrayList<String>();
        for (byte[] m : messages) {
            frame(m, lines);
        }
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) out.append('\r');
            out.append(lines.get(i));
        }
        return out.toString();
    }

    private static String failedInit(int protocol) {
        if (protocol >= 6) return "CAN ERROR";
        if (protocol >= 3) return "BUS INIT: ...ERROR";
        return "NO DATA";
    }

    private boolean isCan(int protocol) {
        return protocol >= 6;
    }

    // ---------------------------------------------------------------- the car's ECU

    /** The ECU's reply messages to one request, or null when it does not answer. */
    private List<byte[]> ecu(byte[] req) {
        int mode = req[0] & 0xff;
        int protocol = mActiveProtocol;
        List<byte[]> replies = new ArrayList<byte[]>();
        if (protocol == 10) return null;      // J1939 has no OBD services
        if (mode == 0x01 && req.length == 2) {
            byte[] value = pid(req[1] & 0xff);
            if (value == null) return null;
            replies.add(concat(new byte[]{0x41, req[1]}, value));
        } else if (mode == 0x03 && req.length == 1) {
            List<String> codes = mCar.getTroubleCodes();
            if (isCan(protocol)) {
                ByteArrayOutputStream m = new ByteArrayOutputStream();
                m.write(0x43);
                m.write(codes.size());
                for (String code : codes) m.write(dtc(code), 0, 2);
                replies.add(m.toByteArray());
                List<String> second = mCar.getSecondUnitTroubleCodes();
                if (!second.isEmpty()) {
                    m.reset();
                    m.write(0x43);
                    m.write(second.size());
                    for (String code : second) m.write(dtc(code), 0, 2);
                    replies.add(mSecondUnitReply = m.toByteArray());
                }
            } else {
                // Three codes per message, empty slots as 00 00.
                for (int i = 0; i == 0 || i < codes.size(); i += 3) {
                    byte[] m = new byte[7];
                    m[0] = 0x43;
                    for (int k = 0; k < 3 && i + k < codes.size(); k++) {
                        System.arraycopy(dtc(codes.get(i + k)), 0, m, 1 + 2 * k, 2);
                    }
                    replies.add(m);
                }
            }
        } else if (mode == 0x04 && req.length == 1) {
            mCar.clearTroubleCodes();
            replies.add(new byte[]{0x44});
        } else if (mode == 0x09 && req.length == 2 && req[1] == 0x02) {
            byte[] vin = mCar.getVin().getBytes();
            if (isCan(protocol)) {
                replies.add(concat(new byte[]{0x49, 0x02, 0x01}, vin));
            } else {
                // Five messages of four bytes each, the first padded with three zeros.
                byte[] padded = concat(new byte[20 - vin.length], vin);
                for (int i = 0; i < 5; i++) {
                    replies.add(concat(new byte[]{0x49, 0x02, (byte) (i + 1)},
                            java.util.Arrays.copyOfRange(padded, 4 * i, 4 * i + 4)));
                }
            }
        } else if (protocol == 4 || protocol == 5) {
            return kwp(req);
        } else {
            return null;
        }
        return replies;
    }

    /** Mode 01 data bytes for one PID, or null when the car does not support it. */
    private byte[] pid(int pid) {
        SimulatedCar car = mCar;
        switch (pid) {
            case 0x00: {
                int[] supported = {0x01, 0x03, 0x04, 0x05, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F,
                        0x10, 0x11, 0x13, 0x14, 0x15, 0x1F};
                byte[] map = new byte[4];
                for (int p : supported) map[(p - 1) / 8] |= (byte) (0x80 >> ((p - 1) % 8));
                return map;
            }
            case 0x01: {
                int n = car.getTroubleCodes().size();
                return new byte[]{(byte) ((n > 0 ? 0x80 : 0) | Math.min(n, 0x7f)), 0x07, (byte) 0xE5, 0x00};
            }
            case 0x03: return new byte[]{(byte) (car.isEngineRunning() ? 0x02 : 0x01), 0x00};
            case 0x04: return one(car.engineLoad() * 255 / 100);
            case 0x05: return one(car.coolantTemp() + 40);
            case 0x0A: return one(car.fuelPressure() / 3);
            case 0x0B: return one(car.manifoldPressure());
            case 0x0C: return two(car.rpm() * 4);
            case 0x0D: return one(car.speed());
            case 0x0E: return one((car.timingAdvance() + 64) * 2);
            case 0x0F: return one(car.intakeAirTemp() + 40);
            case 0x10: return two(car.maf() * 100);
            case 0x11: return one(car.throttle() * 255 / 100);
            case 0x13: return new byte[]{0x03};
            case 0x14:
            case 0x15: return new byte[]{one(car.oxygenVoltage() / 0.005)[0], (byte) 0x80};
            case 0x1F: return two(car.runtime());
            default: return null;
        }
    }

    /**
     * The KWP2000 services of a KWP car (ECU address 11): start communication, data 21 01 and
     * clear diagnostic information 14.
     */
    private List<byte[]> kwp(byte[] req) {
        List<byte[]> replies = new ArrayList<byte[]>();
        int service = req[0] & 0xff;
        if (service == 0x81 && req.length == 1) {
            replies.add(new byte[]{(byte) 0xC1, (byte) 0xEF, (byte) 0x8F});
        } else if (service == 0x21 && req.length == 2 && req[1] == 0x01) {
            SimulatedCar car = mCar;
            byte[] p = new byte[88];
            p[0] = 0x61;
            p[1] = 0x01;
            p[5] = one(car.coolantTemp() / 0.78 + 55)[0];
            p[7] = one(car.intakeAirTemp() / 0.78 + 55)[0];
            p[8] = one(car.throttle() / 0.6757)[0];
            p[12] = one(car.maf() / 0.0139)[0];
            int inj = (int) Math.round(car.injectorPulse() * 125);
            p[13] = (byte) inj;
            p[14] = (byte) (inj >> 8);
            p[20] = one(car.speed())[0];
            int rpm = (int) Math.round(car.rpm());
            p[21] = (byte) rpm;          // low byte first
            p[22] = (byte) (rpm >> 8);
            p[27] = one(car.oxygenVoltage() / 0.00392)[0];
            replies.add(p);
        } else if (service == 0x14 && req.length == 3) {   // clear diagnostic information
            mCar.clearTroubleCodes();
            replies.add(new byte[]{0x54, req[1], req[2]});
        } else {
            return null;
        }
        return replies;
    }

    /** "P0133" to its two bytes: letter in the top two bits, then the four digits. */
    static byte[] dtc(String code) {
        int letter = "PCBU".indexOf(Character.toUpperCase(code.charAt(0)));
        int value = Integer.parseInt(code.substring(1), 16);
        return new byte[]{(byte) ((letter << 6) | (value >> 8)), (byte) value};
    }

    // ---------------------------------------------------------------- framing on the bus

    /** Adds the lines the adapter prints for one ECU message on the active protocol. */
    private void frame(byte[] m, List<String> lines) {
        int protocol = mActiveProtocol;
        if (isCan(protocol)) {
            String header = (protocol == 6 || protocol == 8) ? (m == mSecondUnitReply ? "7E9 " : "7E8 ")
                    : (m == mSecondUnitReply ? "18 DA F1 18 " : "18 DA F1 10 ");
            if (m.length <= 7) {
                lines.add(mHeaders ? header + hex(concat(new byte[]{(byte) m.length}, m)) : hex(m));
                return;
            }
            // ISO-TP: a first frame with the length, then consecutive frames of seven bytes.
            byte[] first = concat(new byte[]{(byte) (0x10 | (m.length >> 8)), (byte) m.length},
                    java.util.Arrays.copyOfRange(m, 0, 6));
            if (!mHeaders) lines.add(String.format("%03X", m.length));
            lines.add(mHeaders ? header + hex(first) : "0: " + hex(java.util.Arrays.copyOfRange(m, 0, 6)));
            int seq = 1;
            for (int i = 6; i < m.length; i += 7, seq++) {
                byte[] part = java.util.Arrays.copyOfRange(m, i, i + 7);   // padded with 00
                lines.add(mHeaders ? header + hex(concat(new byte[]{(byte) (0x20 | (seq & 0x0f))}, part))
                        : Integer.toHexString(seq & 0x0f).toUpperCase(Locale.US) + ": " + hex(part));
            }
            return;
        }
        if (!mHeaders) {
            lines.add(hex(m));
            return;
        }
        byte[] header;
        if (protocol == 4 || protocol == 5) {
            header = m.length <= 0x3f ? new byte[]{(byte) (0x80 | m.length), (byte) 0xF1, 0x11}
                    : new byte[]{(byte) 0x80, (byte) 0xF1, 0x11, (byte) m.length};
        } else if (protocol == 1) {
            header = new byte[]{0x41, 0x6B, 0x10};
        } else {
            header = new byte[]{0x48, 0x6B, 0x10};
        }
        byte[] all = concat(header, m);
        int sum = 0;
        for (byte b : all) sum += b & 0xff;
        lines.add(hex(concat(all, new byte[]{(byte) sum})));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X ", b & 0xff));
        return sb.toString();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static byte[] one(double value) {
        return new byte[]{(byte) Math.max(0, Math.min(255, Math.round(value)))};
    }

    private static byte[] two(double value) {
        int v = (int) Math.max(0, Math.min(65535, Math.round(value)));
        return new byte[]{(byte) (v >> 8), (byte) v};
    }
}
