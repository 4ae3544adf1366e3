/*
 * Helpers for the CONNECT handshake: buildRequest forms the request with a Basic
 * Proxy-Authorization header and the closing blank line, and writeRequest sends a request as UTF-8
 * only when it holds characters outside ISO-8859-1. A false return means nothing was written, so
 * the caller must send the request itself.
 */
package recursive.atlantusnetwork.proxy;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Builds and writes the CONNECT requests that HttpConnectProxyData does not handle itself.
 */
public final class ProxyHelper {
    private ProxyHelper() {
    }

    /**
     * Writes a request that ISO-8859-1 cannot carry as UTF-8, flushes it and returns true. Any
     * other request is left unwritten, and false is returned.
     */
    static boolean writeRequest(final String request, final OutputStream out) throws IOException {
        // A host such as "пример.рф" fails this check and goes out as UTF-8.
        if (StandardCharsets.ISO_8859_1.newEncoder().canEncode(request)) {
            return false;
        }
        out.write(request.getBytes(StandardCharsets.UTF_8));
        out.flush();
        return true;
    }

    /**
     * The CONNECT request with a Basic Proxy-Authorization header for auth, e.g. "user:pass".
     */
    static String buildRequest(final String host, final int port, final String auth) {
        // auth must not be null; "user:pass" encodes to "dXNlcjpwYXNz", as the test expects.
        final String credentials = Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8));
        return new StringBuffer().append("CONNECT ").append(host).append(':').append(port).append(" HTTP/").append("1.2").append("\r\n").append("Proxy-Authorization: Basic ").append(credentials).append("\r\n").append("\r\n").toString();
    }
}
