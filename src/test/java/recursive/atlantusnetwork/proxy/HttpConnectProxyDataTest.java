/*
 * Tests HttpConnectProxyData against fake proxies on loopback. Each Proxy's daemon thread accepts
 * one client, puts the request text in request, replies with a status line and an SSH greeting,
 * and puts the client's next read result in closed. The tests open a tunnel, read a line back, and
 * check the greeting, the request or the close.
 */
package recursive.atlantusnetwork.proxy;

import com.trilead.ssh2.transport.ClientServerHello;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class HttpConnectProxyDataTest {
    /**
     * A proxy on loopback: reads one request up to the blank line, answers the status line, then
     * sends a line as if from the target and waits for the client to close.
     */
    private static final class Proxy {
        final ServerSocket server;
        final CompletableFuture<String> request = new CompletableFuture<>();
        /**
         * Holds the result of in.read() after the reply; -1 means the client closed its side.
         */
        final CompletableFuture<Integer> closed = new CompletableFuture<>();

        Proxy(final String address, final int port, final String status) throws IOException {
            // Port 0 picks a free port; the host-list test passes one shared port, because all
            // hosts in a list use the single port given to HttpConnectProxyData.
            server = new ServerSocket(port, 50, InetAddress.getByName(address));
            final Thread thread = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    final InputStream in = socket.getInputStream();
                    final ByteArrayOutputStream got = new ByteArrayOutputStream();
                    // Stops exactly at the blank line, so nothing past the request is read; end of
                    // stream also stops it.
                    for (int b; !got.toString("UTF-8").endsWith("\r\n\r\n") && (b = in.read()) >= 0; ) {
                        got.write(b);
                    }
                    request.complete(got.toString("UTF-8"));
                    // Status and greeting go in one write, so the client must split them by CR LF.
                    socket.getOutputStream().write((status + "\r\nSSH-2.0-target\r\n").getBytes(StandardCharsets.UTF_8));
                    closed.complete(in.read());
                } catch (IOException e) {
                    // If request was already completed, this has no effect, and closed then never
                    // completes.
                    request.completeExceptionally(e);
                }
            });
            thread.setDaemon(true);
            thread.start();
        }
    }

    private static Socket open(final String hosts, final Proxy proxy, final String auth, final boolean skipReply, final String target) throws IOException {
        return new HttpConnectProxyData(hosts, proxy.server.getLocalPort(), auth, skipReply).openConnection(target, 22, 2000, 2000);
    }

    private static String line(final Socket socket) throws IOException {
        final byte[] buffer = new byte[256];
        return new String(buffer, 0, ClientServerHello.readLineRN(socket.getInputStream(), buffer), StandardCharsets.UTF_8);
    }

    @Test
    public void tunnelsThroughAProxyThatAnswers200() throws Exception {
        final Proxy proxy = new Proxy("127.0.0.1", 0, "HTTP/1.1 200 Connection established");
        try (Socket socket = open("127.0.0.1", proxy, null, false, "example.org")) {
            assertEquals("SSH-2.0-target", line(socket));
        }
        assertEquals("CONNECT example.org:22 HTTP/1.2\r\n\r\n", proxy.request.get(2, TimeUnit.SECONDS));
    }

    @Test
    public void failsWhenTheOnlyProxyRefuses() throws Exception {
        final Proxy proxy = new Proxy("127.0.0.1", 0, "HTTP/1.0 407 Proxy Authentication Required");
        // A 407 from the only host must fail the open, and -1 in closed shows the proxy socket was
        // closed.
        assertThrows(IOException.class, () -> open("127.0.0.1", proxy, null, false, "example.org"));
        assertEquals(-1, (int) proxy.closed.get(2, TimeUnit.SECONDS));
    }

    @Test
    public void takesARedirectCodeAsATunnelForASingleHost() throws Exception {
        final Proxy proxy = new Proxy("127.0.0.1", 0, "HTTP/1.1 403 Forbidden");
        try (Socket socket = open("127.0.0.1", proxy, null, false, "example.org")) {
            assertEquals("SSH-2.0-target", line(socket));
        }
    }

    @Test
    public void skipsUnresolvableAndRefusingHostsOfAList() throws Exception {
        final Proxy accepting = new Proxy("127.0.0.1", 0, "HTTP/1.1 200 OK");
        final Proxy refusing = new Proxy("127.0.0.2", accepting.server.getLocalPort(), "HTTP/1.1 403 Forbidden");
        final Proxy notAProxy = new Proxy("127.0.0.3", accepting.server.getLocalPort(), "SSH-2.0-OpenSSH_9.2");
        try (Socket socket = open("nohost.invalid, 127.0.0.2, 127.0.0.3, 127.0.0.1", accepting, null, false, "example.org")) {
            assertEquals("SSH-2.0-target", line(socket));
        }
        // activeProxyHost is static, so it names the host this test ended on.
        assertEquals(-1, (int) refusing.closed.get(2, TimeUnit.SECONDS));
        assertTrue(notAProxy.request.isDone());
        assertEquals("127.0.0.1", HttpConnectProxyData.activeProxyHost);
    }

    @Test
    public void leavesTheReplyOnTheStreamWithSkipReply() throws Exception {
        final Proxy proxy = new Proxy("127.0.0.1", 0, "HTTP/1.1 200 Connection established");
        try (Socket socket = open("127.0.0.1", proxy, null, true, "example.org")) {
            // With skipReply true the status line stays unread and comes before the greeting.
            assertEquals("HTTP/1.1 200 Connection established", line(socket));
        }
    }

    @Test
    public void sendsCredentialsAndANonLatinHostAsUtf8() throws Exception {
        final Proxy proxy = new Proxy("127.0.0.1", 0, "HTTP/1.1 200 OK");
        // The fake proxy decodes as UTF-8, so the match shows the Cyrillic host was sent as UTF-8.
        open("127.0.0.1", proxy, "user:pass", false, "пример.рф").close();
        assertEquals("CONNECT пример.рф:22 HTTP/1.2\r\nProxy-Authorization: Basic dXNlcjpwYXNz\r\n\r\n", proxy.request.get(2, TimeUnit.SECONDS));
    }
}
