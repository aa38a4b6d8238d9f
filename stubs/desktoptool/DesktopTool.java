// Stands in for the desktop host tool, the PC program that drives the app over its local socket
// "maingbsocket" (on a phone reached through adb forward). Here it connects to the Unix domain socket
// that carries that name on this machine (hostshadows.ShadowLocalServerSocket), sends the command
// codes and prints what comes back.
//
//   java stubs/desktoptool/DesktopTool.java [--socket PATH] COMMAND...
//   COMMAND: apps | info | start PKG | record PKG SECONDS | stop | time | version | splash | bye | raw CODE
//   PATH defaults to <system property localsocket.dir, else java.io.tmpdir>/maingbsocket.
//
// Protobuf messages are printed by field number (field:value), read with protobuf's wire format.
package desktoptool;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class DesktopTool implements Closeable {

    /** One entry of the app list: a DashboardItemMessage and the icon bytes. */
    public record App(byte[] item, byte[] icon) {}

    /** The device info reply: a DiscoveryMessage, the Samsung sysfs flag and the closing int. */
    public record DeviceInfo(byte[] discovery, boolean samsungSysfs, int end) {}

    private final SocketChannel channel;
    public final DataInputStream in;
    public final DataOutputStream out;

    public DesktopTool(Path socket) throws IOException {
        channel = SocketChannel.open(StandardProtocolFamily.UNIX);
        channel.connect(UnixDomainSocketAddress.of(socket));
        // Streams straight on the channel, so a reading thread does not block a writing one.
        in = new DataInputStream(new InputStream() {
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                return channel.read(ByteBuffer.wrap(b, off, len));
            }
        });
        out = new DataOutputStream(new OutputStream() {
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
            }
        });
    }

    public static Path defaultSocket() {
        return Paths.get(System.getProperty("localsocket.dir", System.getProperty("java.io.tmpdir")), "maingbsocket");
    }

    /** Command 1: reply 11, count, then per app 1, delimited DashboardItemMessage, icon length, icon; then 2. */
    public List<App> apps() throws IOException {
        out.writeInt(1);
        expect(11, in.readInt());
        int count = in.readInt();
        System.out.println("apps: " + count);
        List<App> apps = new ArrayList<>();
        int code;
        while ((code = in.readInt()) == 1) {
            byte[] item = readDelimited();
            byte[] icon = new byte[in.readInt()];
            in.readFully(icon);
            System.out.println("  app " + fields(item) + " icon " + icon.length + " bytes");
            apps.add(new App(item, icon));
        }
        expect(2, code);
        return apps;
    }

    /** Command 3: reply a delimited DiscoveryMessage, a boolean and int 4. */
    public DeviceInfo info() throws IOException {
        out.writeInt(3);
        DeviceInfo info = new DeviceInfo(readDelimited(), in.readBoolean(), in.readInt());
        System.out.println("device " + fields(info.discovery()) + " samsungSysfs " + info.samsungSysfs()
                + " end " + info.end());
        return info;
    }

    /** Command 2 and the package: reply 1 started, -1 not installed or no helper daemon. */
    public int start(String pkg) throws IOException {
        out.writeInt(2);
        out.writeUTF(pkg);
        int reply = in.readInt();
        System.out.println("start " + pkg + ": " + reply);
        return reply;
    }

    /** Prints the metric frames (int id, int size, bytes) until the end frame -1; returns their ids. */
    public List<Integer> frames() throws IOException {
        List<Integer> ids = new ArrayList<>();
        int id;
        while ((id = in.readInt()) != -1) {
            byte[] payload = new byte[in.readInt()];
            in.readFully(payload);
            System.out.println("  frame " + id + " " + fields(payload));
            ids.add(id);
        }
        System.out.println("frames: " + ids.size() + ", end of recording");
        return ids;
    }

    /** Sends a code that is answered by one int, or by none (reply false): prints and returns the reply. */
    public int command(String name, int code, boolean reply) throws IOException {
        out.writeInt(code);
        if (!reply) {
            System.out.println(name + " sent");
            return 0;
        }
        int answer = in.readInt();
        System.out.println(name + ": " + answer);
        return answer;
    }

    /** Command 32: reply 32 and the app's clock in ms. */
    public long time() throws IOException {
        out.writeInt(32);
        expect(32, in.readInt());
        long ms = in.readLong();
        System.out.println("time: " + ms + " ms");
        return ms;
    }

    /** True when the app has closed the connection (nothing more to read). */
    public boolean closedByApp() throws IOException {
        return in.read() < 0;
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }

    private byte[] readDelimited() throws IOException {
        byte[] message = new byte[(int) varint(in)];
        in.readFully(message);
        return message;
    }

    private static void expect(int wanted, int got) throws IOException {
        if (wanted != got) {
            throw new IOException("expected " + wanted + ", got " + got);
        }
    }

    private static long varint(InputStream stream) throws IOException {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            int b = stream.read();
            if (b < 0) {
                throw new EOFException();
            }
            value |= (long) (b & 0x7f) << shift;
            if (b < 0x80) {
                return value;
            }
        }
    }

    /** A protobuf message as field:value pairs (length-delimited fields shown as text). */
    static String fields(byte[] message) throws IOException {
        java.io.ByteArrayInputStream stream = new java.io.ByteArrayInputStream(message);
        StringBuilder text = new StringBuilder("{");
        while (stream.available() > 0) {
            long key = varint(stream);
            text.append(text.length() > 1 ? " " : "").append(key >>> 3).append(':');
            switch ((int) (key & 7)) {
                case 0:
                    text.append(varint(stream));
                    break;
                case 1:
                    text.append(ByteBuffer.wrap(stream.readNBytes(8)).order(java.nio.ByteOrder.LITTLE_ENDIAN).getLong());
                    break;
                case 5:
                    text.append(ByteBuffer.wrap(stream.readNBytes(4)).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt());
                    break;
                case 2:
                    text.append('"').append(new String(stream.readNBytes((int) varint(stream)), StandardCharsets.UTF_8)).append('"');
                    break;
                default:
                    throw new IOException("unknown wire type in " + key);
            }
        }
        return text.append('}').toString();
    }

    public static void main(String[] args) throws Exception {
        int i = 0;
        Path socket = defaultSocket();
        if (args.length > 1 && args[0].equals("--socket")) {
            socket = Paths.get(args[1]);
            i = 2;
        }
        try (DesktopTool tool = new DesktopTool(socket)) {
            for (; i < args.length; i++) {
                switch (args[i]) {
                    case "apps": tool.apps(); break;
                    case "info": tool.info(); break;
                    case "start": tool.start(args[++i]); break;
                    case "record": {
                        // Start, print the frames on a second thread, stop after the given seconds.
                        if (tool.start(args[++i]) != 1) {
                            break;
                        }
                        Thread reader = new Thread(() -> {
                            try {
                                tool.frames();
                            } catch (IOException e) {
                                System.out.println("frames: " + e);
                            }
                        });
                        reader.start();
                        Thread.sleep(Long.parseLong(args[++i]) * 1000);
                        tool.command("stop", 45, false);
                        reader.join();
                        break;
                    }
                    case "stop": tool.command("stop", 45, false); break;
                    case "time": tool.time(); break;
                    case "version": tool.command("daemon version", 33, true); break;
                    case "splash": tool.command("splash", 5, true); break;
                    case "bye": tool.command("disconnect", 34, false); break;
                    case "raw": {
                        int code = Integer.parseInt(args[++i]);
                        tool.command("code " + code, code, true);
                        break;
                    }
                    default: throw new IllegalArgumentException("unknown command " + args[i]);
                }
            }
        }
    }
}
