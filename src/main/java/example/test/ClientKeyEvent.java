package example.test;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * Client-side listener that Rci calls back with the key events of the server's frame; it prints
 * each event it is given, as ServerKeyEvent does on the server.
 */
public class ClientKeyEvent implements KeyListener {

	@Override
	public void keyTyped(KeyEvent e) {
		// KeyEvent.toString names the event id, so output from the three methods can be told
		// apart.
		System.out.println(e);
	}

	@Override
	public void keyPressed(KeyEvent e) {
		System.out.println(e);
	}

	@Override
	public void keyReleased(KeyEvent e) {
		System.out.println(e);
	}
}
