// Stand-in for the SSH library's TransportManager: only the members this project calls.
package com.trilead.ssh2.transport;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Sets up the transport of an SSH connection.
 */
public final class TransportManager {
    private TransportManager() {
    }

    /**
     * Resolves a host name or an IP literal.
     */
    public static InetAddress createInetAddress(final String host) throws UnknownHostException {
        return InetAddress.getByName(host);
    }
}
