// Stand-in for the SSH library's ClientServerHello: only the members this project calls.
package com.trilead.ssh2.transport;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the lines that come before the SSH binary protocol.
 */
public final class ClientServerHello {
    private ClientServerHello() {
    }

    /**
     * Reads one line ended by CR LF into the buffer and returns its length without the CR LF.
     */
    public static int readLineRN(final InputStream in, final byte[] buffer) throws IOException {
        int length = 0;
        while (true) {
            final int b = in.read();
            if (b < 0) {
                throw new IOException("The stream ended before the line did.");
            }
            if (b == '\n' && length > 0 && buffer[length - 1] == '\r') {
                return length - 1;
            }
            if (length == buffer.length) {
                throw new IOException("The line is longer than " + buffer.length + " bytes.");
            }
            buffer[length++] = (byte) b;
        }
    }
}
