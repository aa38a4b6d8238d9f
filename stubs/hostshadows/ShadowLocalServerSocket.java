// Stands in for the Android host's local server socket (android.net.LocalServerSocket, a socket in the
// abstract namespace), which Robolectric cannot create. This Robolectric shadow binds a Unix domain
// socket of this machine instead, at <system property localsocket.dir, else java.io.tmpdir>/<name>.
package hostshadows;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {

    private ServerSocketChannel channel;
    private Path path;

    /** The file that carries the abstract socket name on this machine. */
    public static Path pathOf(String name) {
        return Paths.get(System.getProperty("localsocket.dir", System.getProperty("java.io.tmpdir")), name);
    }

    @Implementation
    protected void __constructor__(String name) throws IOException {
        path = pathOf(name);
        // An abstract name leaves no file behind: drop one left by an earlier run.
        Files.deleteIfExists(path);
        channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        channel.bind(UnixDomainSocketAddress.of(path));
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        LocalSocket socket = new LocalSocket();
        ShadowLocalSocket shadow = Shadow.extract(socket);
        shadow.channel = channel.accept();
        return socket;
    }

    @Implementation
    protected void close() throws IOException {
        channel.close();
        Files.deleteIfExists(path);
    }
}
