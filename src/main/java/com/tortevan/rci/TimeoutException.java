package com.tortevan.rci;

import java.io.IOException;

/**
 * Thrown when no response arrives from the server within the retry time of the receiving queue.
 */
public class TimeoutException extends IOException {

	/**
	 * Being an IOException, a timeout is caught wherever the client's IOExceptions are caught.
	 */
	public TimeoutException(String message) {
		super(message);
	}

}
