/*
 * A server initialization hook whose constructor and initialize callback each only print a
 * message, so the console shows when the server creates and calls it.
 */
package example.test;

import com.tortevan.rci.server.RciServer;
import com.tortevan.rci.server.RciServerInitialize;

public class RciServerInitializeImpl implements RciServerInitialize {

	public RciServerInitializeImpl() {
		System.out.println("RciServerInitializeImpl constructor called");
	}

	@Override
	public void initialize(RciServer server) {
		System.out.println("RciServerInitializeImpl initialize called");
	}
}
