/*
 * Keeps one process-wide map from integer listener keys to RciServer.Invoker objects and forwards
 * client listener calls to the registered invoker. Registration goes through the package-private
 * map accessor.
 */
package com.tortevan.rci.server;

import com.tortevan.rci.util.Logger;

import java.util.HashMap;

public class RciListenerInvoker {

	protected static RciListenerInvoker own = new RciListenerInvoker();

	protected HashMap<Integer, RciServer.Invoker> listenerInvoker = new HashMap<Integer, RciServer.Invoker>();

	private RciListenerInvoker() {
	}

	public static RciListenerInvoker gi() {
		return own;
	}

	HashMap<Integer, RciServer.Invoker> getListenerInvoker() {
		return listenerInvoker;
	}

	public int getListenerCount() {
		return listenerInvoker.size();
	}

	/**
	 * Returns true only when an invoker exists for the key and its call completes; a missing key
	 * or any exception is logged as a warning and reported as false.
	 */
	public boolean invokeClientListener(int listenerKey, Object... objects) {
		boolean result;
		try {
			RciServer.Invoker invoker = listenerInvoker.get(listenerKey);
			if (invoker == null)
				throw new NullPointerException("listenerKey not found:" + listenerKey);
			invoker.invokeClientListener(listenerKey, objects);
			result = true;
		} catch (Exception e) {
			Logger.warn("callback failed", e);
			result = false;
		}
		return result;
	}

}
