// Stand-in for the SSH library's HTTPProxyException: only the members this project calls.
package com.trilead.ssh2;

import java.io.IOException;

/**
 * An HTTP proxy refused the CONNECT request with the given status code and reason phrase.
 */
public class HTTPProxyException extends IOException {
    public final String httpErrorText;
    public final int httpErrorCode;

    public HTTPProxyException(final String httpErrorText, final int httpErrorCode) {
        super(httpErrorCode + " " + httpErrorText);
        this.httpErrorText = httpErrorText;
        this.httpErrorCode = httpErrorCode;
    }
}
