/*
 * A key listener that passes each typed, pressed and released event, with its method name and this
 * object's hash code, to the remote-call invoker, and prints the event locally when the invoker
 * returns true.
 */
package example.test;

import com.tortevan.rci.server.RciListenerInvoker;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public class ServerKeyEvent implements KeyListener {

	@Override
	public void keyTyped(KeyEvent e) {
		// The string names the method that receives the event, so it must match the listener
		// method exactly.
		boolean result = RciListenerInvoker.gi().invokeClientListener(hashCode(), "keyTyped",
				e);
		if (result) {
			System.out.println(e);
		}
	}

	@Override
	public void keyPressed(KeyEvent e) {
		boolean result = RciListenerInvoker.gi().invokeClientListener(hashCode(), "keyPressed",
				e);
		if (result) {
			System.out.println(e);
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
		boolean result = RciListenerInvoker.gi().invokeClientListener(hashCode(), "keyReleased",
				e);
		if (result) {
			System.out.println(e);
		}
	}
}
