package com.quarorel.clearvale.http.exception;

/**
 * This exception means the request could not reach the server: the host refused the connection,
 * or the protocol or the transfer failed. It is unrelated to FailException, which carries a
 * response the server did send.
 */
public class ConnectionException extends Exception {

	public ConnectionException() {
		super();
	}

	public ConnectionException(String detailMessage) {
		super(detailMessage);
	}

	public ConnectionException(Throwable cause) {
		super(cause);
	}
}
