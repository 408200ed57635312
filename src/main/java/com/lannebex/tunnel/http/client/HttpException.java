package com.lannebex.tunnel.http.client;

import java.io.IOException;

/**
 * The HTTP tunnel server, or a proxy, answered with an error status.
 */
public class HttpException extends IOException {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public HttpException(int errorCode, String reason) {
        super(errorCode + " " + reason);
        this.errorCode = errorCode;
    }

    /**
     * @return the HTTP status code
     */
    public int getErrorCode() {
        return errorCode;
    }
}
