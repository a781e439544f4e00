package com.tortevan.rci;

/**
 * If you catch it, you can get an error while calling an object on the server.
 * Depending on the implementation of the server you call, you may receive various
 * derived exceptions.
 *
 */
public class RciException extends Exception {

	public RciException() {
		super();
	}

	/**
	 * Passes Throwable's four-argument form through, so a subclass can turn off suppression or
	 * stack trace capture for cheap, frequent errors.
	 */
	public RciException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public RciException(String message, Throwable cause) {
		super(message, cause);
	}

	public RciException(String message) {
		super(message);
	}

	public RciException(Throwable cause) {
		super(cause);
	}

}
