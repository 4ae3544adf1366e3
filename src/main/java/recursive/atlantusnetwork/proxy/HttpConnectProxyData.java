/*
 * Opens a TCP connection to an HTTP proxy and asks it to tunnel to a target with a CONNECT
 * request, as a trilead ProxyData. The host field may list several comma-separated proxies, which
 * openConnection tries in order; in that multi-host mode a failing host just moves the loop on,
 * while with one host the failure is thrown. Each request comes from buildConnectRequest, goes
 * first to ProxyHelper.writeRequest and is written directly only when that returns false. The
 * static activeProxyHost records the winning host in multi-host mode and is shared by every
 * instance.
 */
package recursive.atlantusnetwork.proxy;

import com.trilead.ssh2.HTTPProxyException;
import com.trilead.ssh2.ProxyData;
import com.trilead.ssh2.transport.ClientServerHello;
import com.trilead.ssh2.transport.TransportManager;
import recursive.atlantusnetwork.log.HtmlLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

public final class HttpConnectProxyData implements ProxyData {
    /**
     * Static, so the last successful multi-host connection of any instance overwrites it; nothing
     * here clears it.
     */
    public static String activeProxyHost;
    /**
     * When true, openConnection returns right after sending the request and reads no reply, so the
     * first proxy that accepts the TCP connect wins.
     */
    public boolean skipReply = false;
    /**
     * Multi-host mode is decided by whether this string contains a comma, not by how many hosts
     * split yields: "a," splits to just "a" yet is still treated as multi-host.
     */
    public final String proxyHosts;
    /**
     * One port is used for every host in the list.
     */
    public final int proxyPort;
    /**
     * Null selects the plain CONNECT request; otherwise ProxyHelper builds the request from it.
     */
    public final String proxyAuth;

    /**
     * Tries each host of the comma-separated proxy host list in turn and returns the first
     * socket whose proxy accepted the CONNECT request.
     */
    @Override
    public final Socket openConnection(final String targetHost, final int targetPort, final int connectTimeout, final int readTimeout) throws IOException {
        for (final String host : this.proxyHosts.split(",")) {
            InetAddress inetAddress = null;
            try {
                // Trimming lets lists like "a, b" resolve each name without the space.
                inetAddress = TransportManager.createInetAddress(host.trim());
            }
            catch (UnknownHostException e) {
                // An unresolvable host is skipped only in multi-host mode. For a single host the
                // caller gets the exception.
                if (this.proxyHosts.contains(",")) {
                    continue;
                }
                throw e;
            }
            // A fresh socket per host; every non-returning path below closes it.
            final Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(inetAddress, this.proxyPort), connectTimeout);
                // The read timeout bounds the wait for the reply line read below.
                socket.setSoTimeout(readTimeout);
                final String connectRequest = this.buildConnectRequest(targetHost, targetPort);
                final OutputStream outputStream = socket.getOutputStream();
                // A true result is taken to mean ProxyHelper already sent the request, so nothing
                // is written or flushed here.
                final boolean handled = ProxyHelper.writeRequest(connectRequest, outputStream);
                if (!handled) {
                    try {
                        outputStream.write(connectRequest.getBytes(StandardCharsets.ISO_8859_1));
                    }
                    catch (UnsupportedEncodingException e) {
                        outputStream.write(connectRequest.getBytes());
                    }
                    outputStream.flush();
                }
                if (this.skipReply) {
                    return socket;
                }
                // readLineRN fills this buffer and returns the line's length, so a reply line is
                // decoded from at most these 1024 bytes.
                final byte[] buffer = new byte[1024];
                final InputStream inputStream = socket.getInputStream();
                final String responseLine = new String(buffer, 0, ClientServerHello.readLineRN(inputStream, buffer), StandardCharsets.ISO_8859_1);
                // The status code is taken from characters 9 to 11. For example, "HTTP/1.1 200 OK"
                // gives 200. A line without three digits there gives -1.
                final int statusCode = responseLine.length() >= 12 && responseLine.substring(9, 12).matches("\\d{3}") ? Integer.parseInt(responseLine.substring(9, 12)) : -1;
                // Success is a substring test, accepted before the status field is validated.
                if (responseLine.indexOf("200") >= 0) {
                    if (this.proxyHosts.contains(",")) {
                        HttpConnectProxyData.activeProxyHost = host.trim();
                    }
                    return socket;
                }
                // For these codes a single host still gets the socket back, and in multi-host mode
                // only 101 is accepted; e.g. 403 with "a,b" is logged, fails the checks below, and
                // the loop tries b.
                if (statusCode == 101 || statusCode == 418 || statusCode == 302 || statusCode == 530 || statusCode == 204 || statusCode == 400 || statusCode == 100 || statusCode == 771 || statusCode == 301 || statusCode == 403) {
                    HtmlLogger.log("<strong><font color='#828A82'>Proxy Redirect Status: " + statusCode + "</font></strong>");
                    if (this.proxyHosts.contains(",") && statusCode != 101) {
                        HtmlLogger.log("<strong><font color='orange'>Proxy Rejeitado: " + statusCode + "</font></strong>");
                    }
                    if (this.proxyHosts.contains(",") && statusCode == 101) {
                        HttpConnectProxyData.activeProxyHost = host.trim();
                        return socket;
                    }
                    if (!this.proxyHosts.contains(",")) {
                        return socket;
                    }
                }
                // In multi-host mode every failing branch below only falls through to the close,
                // so the next host is tried.
                if (!responseLine.startsWith("HTTP/")) {
                    if (!this.proxyHosts.contains(",")) {
                        throw new IOException("The proxy did not send back a valid HTTP response.");
                    }
                }
                else if (responseLine.length() < 14 || responseLine.charAt(8) != ' ' || responseLine.charAt(12) != ' ') {
                    if (!this.proxyHosts.contains(",")) {
                        throw new IOException("The proxy did not send back a valid HTTP response.");
                    }
                }
                else {
                    try {
                        final int parsedStatus = Integer.parseInt(responseLine.substring(9, 12));
                        if (parsedStatus < 0 || parsedStatus > 999) {
                            if (!this.proxyHosts.contains(",")) {
                                throw new IOException("The proxy did not send back a valid HTTP response.");
                            }
                        }
                        else {
                            if (parsedStatus == 200) {
                                if (this.proxyHosts.contains(",")) {
                                    HttpConnectProxyData.activeProxyHost = host.trim();
                                }
                                return socket;
                            }
                            if (!this.proxyHosts.contains(",")) {
                                // The reason phrase starts after the space at index 12, so
                                // "HTTP/1.1 407 Auth" gives "Auth" with code 407.
                                throw new HTTPProxyException(responseLine.substring(13), parsedStatus);
                            }
                        }
                    }
                    catch (NumberFormatException e) {
                        if (!this.proxyHosts.contains(",")) {
                            throw new IOException("The proxy did not send back a valid HTTP response.");
                        }
                    }
                }
                // Reached only in multi-host mode, since for a single host every non-200 path
                // above returns or throws.
                socket.close();
            }
            catch (IOException e) {
                // The IOExceptions thrown above also land here. A single host's reaches the caller;
                // in multi-host mode the next host is tried.
                socket.close();
                if (!this.proxyHosts.contains(",")) {
                    throw e;
                }
            }
        }
        // Reached when every host in a multi-host list was skipped or rejected.
        throw new IOException("Nenhum host ou IP do proxy funcionou.");
    }

    /**
     * Nothing is held here; each returned socket belongs to the caller.
     */
    @Override
    public final void close() {
    }

    /**
     * Only a null host list and a negative port are rejected; proxyAuth may be null and an empty
     * host string is accepted.
     */
    public HttpConnectProxyData(final String proxyHosts, final int proxyPort, final String proxyAuth, final boolean skipReply) {
        if (proxyHosts == null) {
            throw new IllegalArgumentException("proxyHost must be non-null");
        }
        if (proxyPort < 0) {
            throw new IllegalArgumentException("proxyPort must be non-negative");
        }
        this.proxyHosts = proxyHosts;
        this.proxyPort = proxyPort;
        this.proxyAuth = proxyAuth;
        this.skipReply = skipReply;
    }

    /**
     * Without auth, host "srv" and port 22 give "CONNECT srv:22 HTTP/1.2" followed by an empty
     * line.
     */
    public final String buildConnectRequest(final String targetHost, final int targetPort) {
        if (this.proxyAuth != null) {
            return ProxyHelper.buildRequest(targetHost, targetPort, this.proxyAuth);
        }
        // The second CRLF is the empty line that ends the request headers.
        return new StringBuffer().append("CONNECT ").append(targetHost).append(':').append(targetPort).append(" HTTP/").append("1.2").append("\r\n").append("\r\n").toString();
    }
}
