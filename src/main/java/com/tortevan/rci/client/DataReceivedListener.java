package com.tortevan.rci.client;

import com.tortevan.rci.Packet;

import java.util.EventListener;

/**
 * If data is received by the Invoker's read thread, the class that implemented this listener is fired.
 * A typical example is when the com.tortevan.rci.client.Rci#registListener(Packet, Class[], EventListener, Object...) method is applied at a later time.
 *
 *
 */
interface DataReceivedListener extends EventListener {
	
	/**
	 * 
	 * callback executed when called.
	 * @param res response packet
	 * @return has been treated or not
	 */
	public boolean received(Packet res);
}
