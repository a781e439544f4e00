package com.tortevan.rci.server;

import com.tortevan.rci.client.Rci;
import com.tortevan.rci.server.config.ServerConfig;

import java.io.IOException;
import java.util.ArrayList;

import org.junit.jupiter.api.AfterEach;

/**
 * Starts RciServer in-process on a free port, on the copy of data/ in target/test-work.
 */
abstract class ServerTestSupport {
	private final ArrayList<Rci> clients = new ArrayList<>();

	static ServerConfig serverConfig() {
		return Cm.gi().getConfig().getServerConfig();
	}

	static RciServer startServer() throws Exception {
		serverConfig().setPort(0);
		RciServer server = new RciServer();
		server.open();
		Thread th = new Thread(server);
		th.setDaemon(true);
		th.start();
		return server;
	}

	Rci connect(RciServer server) throws IOException {
		Rci rci = new Rci();
		rci.connect("127.0.0.1", server.getPort());
		clients.add(rci);
		return rci;
	}

	@AfterEach
	void disconnect() throws IOException {
		for (Rci rci : clients) {
			rci.disconnect();
		}
	}
}
