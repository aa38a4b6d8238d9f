// Stands in for the Android host's local socket (android.net.LocalSocket), which Robolectric cannot
// connect. This Robolectric shadow carries it over a Unix domain socket of this machine (see
// ShadowLocalServerSocket for where the name lives).
package hostshadows;

import android.net.Credentials;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Paths;

import jdk.net.ExtendedSocketOptions;
import jdk.net.UnixDomainPrincipal;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {

    SocketChannel channel;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        channel = SocketChannel.open(StandardProtocolFamily.UNIX);
        channel.connect(UnixDomainSocketAddress.of(ShadowLocalServerSocket.pathOf(endpoint.getName())));
    }

    // Streams straight on the channel (not Channels.newInputStream/newOutputStream, which share one
    // lock), so one thread can block reading while another writes, as on a socket.
    @Implementation
    protected InputStream getInputStream() throws IOException {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return channel.read(ByteBuffer.wrap(b, off, len));
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
            }
        };
    }

    // The peer's user and group as this machine's kernel reports them; its pid is not carried over.
    @Implementation
    protected Credentials getPeerCredentials() throws IOException {
        UnixDomainPrincipal peer = channel.getOption(ExtendedSocketOptions.SO_PEERCRED);
        return new Credentials(0, idOf(peer.user().getName(), "/etc/passwd"), idOf(peer.group().getName(), "/etc/group"));
    }

    /** The number of a user or group name in this machine's passwd or group file (name:x:id:...). */
    private static int idOf(String name, String file) throws IOException {
        for (String line : Files.readAllLines(Paths.get(file))) {
            String[] fields = line.split(":");
            if (fields.length > 2 && fields[0].equals(name)) {
                return Integer.parseInt(fields[2]);
            }
        }
        // A name with no entry is given as its number.
        return Integer.parseInt(name);
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) {
            channel.close();
        }
    }
}
