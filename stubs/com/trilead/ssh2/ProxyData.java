// Stand-in for the SSH library's ProxyData: only the members this project calls.
package com.trilead.ssh2;

import java.io.IOException;
import java.net.Socket;

/**
 * Opens the socket that an SSH connection runs over, in place of a direct connection.
 */
public interface ProxyData {
    Socket openConnection(String hostname, int port, int connectTimeout, int readTimeout) throws IOException;

    void close();
}
