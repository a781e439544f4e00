package com.tortevan.rci;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import example.test.ServerKeyEvent;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.Serializable;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

class PacketTest {

	/** What one side sends and the other receives. */
	private static Packet overTheWire(Packet packet) throws IOException {
		packet.enSerializeParam();
		Packet received = (Packet) Packet.getDecodeXML(Packet.getEncodeXML(packet));
		received.deSerializeParam();
		return received;
	}

	@Test
	void paramsResultAndExceptionSurviveEncodeAndDecode() throws Exception {
		// The null element must come back as null, not as a prefixed string.
		Object[] args = { "山田太郎", 21, new ServerKeyEvent(), null, new Rectangle(1, 2, 3, 4) };
		Object[] original = args.clone();
		Packet packet = new Packet();
		packet.setParams(args);
		packet.setResult(21L);
		packet.setException(new IllegalStateException("broken", new IOException("cause")));

		Packet received = overTheWire(packet);

		// The sender's array must be left exactly as it was set.
		assertArrayEquals(original, args);
		Object[] params = received.getParams();
		assertEquals("山田太郎", params[0]);
		assertEquals(21, params[1]);
		assertInstanceOf(ServerKeyEvent.class, params[2]);
		assertEquals(null, params[3]);
		assertEquals(new Rectangle(1, 2, 3, 4), params[4]);
		// The Long type is kept, not narrowed.
		assertEquals(21L, received.getResult());
		assertInstanceOf(IllegalStateException.class, received.getException());
		assertEquals("broken", received.getException().getMessage());
		assertEquals("cause", received.getException().getCause().getMessage());
	}

	public static class Holder implements Serializable {
		int value;
	}

	@Test
	void copyObjectCopiesFieldsOrLeavesTheObjectAlone() {
		Holder from = new Holder();
		from.value = 30;
		Holder to = new Holder();
		Packet.copyObject(from, to);
		assertEquals(30, to.value);

		JLabel label = new JLabel("client");
		// Each of these must leave the target unchanged and throw nothing.
		Packet.copyObject(new JLabel("server"), label);
		Packet.copyObject(null, label);
		Packet.copyObject("server", label);
		assertEquals("client", label.getText());
		Integer number = 1000;
		Packet.copyObject(2000, number);
		assertEquals(1000, number);
		String text = "client";
		Packet.copyObject("server", text);
		assertEquals("client", text);
	}

	@Test
	void toResultConvertsANumberToTheGivenType() {
		Packet packet = new Packet();
		packet.setResult(21L);
		int age = 0;
		// Assigning to an int relies on toResult returning an Integer when given an Integer.
		age = packet.toResult(age);
		assertEquals(21, age);
		assertEquals(21.0, packet.toResult(0.0));
		packet.setResult("text");
		assertSame("text", packet.toResult(""));
	}
}
