/*
 * Opens a tunnel through one or more HTTP proxies from the command line and prints the target's
 * SSH greeting. The proxy data is built from the host list, the port and optional credentials, and
 * openConnection connects with 5000 ms connect and read timeouts. Lines are then read until one
 * starts with "SSH-". When the host argument holds a comma, the static activeProxyHost is also
 * printed.
 */
import com.trilead.ssh2.transport.ClientServerHello;
import recursive.atlantusnetwork.proxy.HttpConnectProxyData;

import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Does an SSH client's part: opens a tunnel through HttpConnectProxyData and prints the SSH
 * server's greeting.
 * Usage: java -cp target/classes examples/Tunnel.java PROXY_HOSTS PROXY_PORT TARGET_HOST TARGET_PORT [user:password]
 */
public final class Tunnel {
    public static void main(final String[] args) throws Exception {
        final HttpConnectProxyData proxyData = new HttpConnectProxyData(args[0], Integer.parseInt(args[1]), args.length > 4 ? args[4] : null, false);
        try (Socket socket = proxyData.openConnection(args[2], Integer.parseInt(args[3]), 5000, 5000)) {
            final InputStream in = socket.getInputStream();
            final byte[] buffer = new byte[1024];
            String line;
            do {
                // The proxy's header lines come first; an SSH client passes over them.
                line = new String(buffer, 0, ClientServerHello.readLineRN(in, buffer), StandardCharsets.ISO_8859_1);
            } while (!line.startsWith("SSH-"));
            System.out.println(line);
            if (args[0].contains(",")) {
                System.out.println("Proxy host: " + HttpConnectProxyData.activeProxyHost);
            }
        }
    }
}
