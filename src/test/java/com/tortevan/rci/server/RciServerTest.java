package com.tortevan.rci.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortevan.rci.NullObject;
import com.tortevan.rci.Packet;
import com.tortevan.rci.RciException;
import com.tortevan.rci.TimeoutException;
import com.tortevan.rci.client.Rci;

import example.test.ServerKeyEvent;
import example.test.SingletonSample;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Calls through Rci, with certification switched off.
 */
class RciServerTest extends ServerTestSupport {
	static RciServer server;
	Rci rci;

	@BeforeAll
	static void start() throws Exception {
		server = startServer();
	}

	@BeforeEach
	void connectWithoutCertification() throws Exception {
		serverConfig().setServerCertification(false);
		rci = connect(server);
	}

	@AfterEach
	void restore() {
		serverConfig().setServerCertification(true);
		serverConfig().setWrappedException(false);
	}

	@Test
	void staticCall() throws Exception {
		Packet result = rci.invoke("static", "java.lang.System", "getProperty", "user.dir");
		assertEquals(System.getProperty("user.dir"), result.getResult());

		rci.getInvoker().setRecvSleepRetryCount(100);
		assertThrows(TimeoutException.class, () -> rci.invoke("static", "java.lang.Thread", "sleep", 3000L));
	}

	@Test
	void newExecAndRelease() throws Exception {
		Packet map = rci.invoke("new", "java.util.HashMap");
		rci.exec(map, "put", "age", 21);
		int age = rci.exec(map, "get", "age").toResult(0);
		assertEquals(21, age);

		rci.exec(map);
		RciException released = assertThrows(RciException.class, () -> rci.exec(map, "size"));
		assertTrue(released.getMessage().contains("not found instance"), released.getMessage());
	}

	@Test
	void singleKeepsWhatTheStaticGetterReturns() throws Exception {
		Packet single = rci.invoke("single", "example.test.SingletonSample", "getInstance");
		single = rci.exec(single, "setCount", 42);
		assertEquals(42, SingletonSample.getInstance().getCount());
		assertEquals(42, rci.exec(single, "getCount").getResult());
	}

	@Test
	void lookupByParamTypesOrByTheTypesThatAcceptTheArgs() throws Exception {
		assertEquals(2.0, rci.invokeType(new Class<?>[] { double.class }, "static", "java.lang.Math", "abs", -2).getResult());
		assertEquals(2, rci.invoke("static", "java.lang.Math", "abs", -2).getResult());

		Packet map = rci.invoke("new", "java.util.HashMap");
		rci.exec(map, "put", "key", new NullObject());
		assertEquals(true, rci.exec(map, "containsKey", "key").getResult());
		assertEquals(null, rci.exec(map, "get", "key").getResult());
	}

	@Test
	void exceptionOfTheCalledMethodPlainOrWrapped() throws Exception {
		NumberFormatException plain = assertThrows(NumberFormatException.class,
				() -> rci.invoke("static", "java.lang.Integer", "parseInt", "x"));
		assertEquals("For input string: \"x\"", plain.getMessage());

		serverConfig().setWrappedException(true);
		RciException wrapped = assertThrows(RciException.class,
				() -> rci.invoke("static", "java.lang.Integer", "parseInt", "x"));
		assertInstanceOf(NumberFormatException.class, wrapped.getCause());

		RciException failure = assertThrows(RciException.class, () -> rci.invoke("static", "no.such.Sample", "run"));
		assertTrue(failure.getMessage().contains("no.such.Sample"), failure.getMessage());
		assertEquals(5, rci.invoke("static", "java.lang.Integer", "parseInt", "5").getResult());
	}

	public static class ReceivedKeys implements KeyListener {
		final BlockingQueue<KeyEvent> typed = new LinkedBlockingQueue<>();

		@Override
		public void keyTyped(KeyEvent e) {
			typed.add(e);
		}

		@Override
		public void keyPressed(KeyEvent e) {
		}

		@Override
		public void keyReleased(KeyEvent e) {
		}
	}

	@Test
	void listenerCallbackReachesTheClientListener() throws Exception {
		Packet label = rci.invoke("new", "javax.swing.JLabel");
		ReceivedKeys keys = new ReceivedKeys();
		label = rci.registListener(label, new Class<?>[] { KeyListener.class }, keys, "addKeyListener",
				new ServerKeyEvent());
		int hashcode = (Integer) label.getOptionMap().get("listerHashcode");
		KeyEvent event = new KeyEvent(new JLabel(), KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'a');

		assertTrue(RciListenerInvoker.gi().invokeClientListener(hashcode, "keyTyped", event));
		assertEquals('a', keys.typed.poll(10, TimeUnit.SECONDS).getKeyChar());
		// a callback that fails on the client is not taken as the answer to the next call
		assertTrue(RciListenerInvoker.gi().invokeClientListener(hashcode, "keyMissing", event));
		assertEquals("", rci.exec(label, "getText").getResult());

		rci.exec(label);
		assertFalse(RciListenerInvoker.gi().invokeClientListener(hashcode, "keyTyped", event));
	}

	public static class Hook implements RciServerInitialize {
		static RciServer initialized;

		@Override
		public void initialize(RciServer rciServer) {
			initialized = rciServer;
		}
	}

	@Test
	void openRunsTheInitializeHook() throws Exception {
		String shipped = serverConfig().getInitializeClass();
		serverConfig().setInitializeClass(Hook.class.getName());
		try {
			assertSame(startServer(), Hook.initialized);
		} finally {
			serverConfig().setInitializeClass(shipped);
		}
	}
}
