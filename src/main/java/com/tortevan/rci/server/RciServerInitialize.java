/*
 * A single-method callback that is handed the RciServer instance for setup work.
 */
package com.tortevan.rci.server;

public interface RciServerInitialize {

	public void initialize(RciServer rciServer);
	
}
