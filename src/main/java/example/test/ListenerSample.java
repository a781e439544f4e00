/*
 * Shows a Swing window with a typing prompt, and addKeyListener then attaches listeners to that
 * window.
 */
package example.test;

import java.awt.event.KeyListener;

import javax.swing.JFrame;
import javax.swing.JLabel;

public class ListenerSample {

	private JFrame frame;

	public void showFrame() {
		frame = new JFrame("ListenerSample callback test");
		frame.setBounds(200, 200, 200, 160);
		frame.setSize(400, 200);
		frame.add(new JLabel(" please type some key "));
		frame.setVisible(true);
	}

	/**
	 * Call showFrame first, or frame is still null here.
	 */
	public void addKeyListener(KeyListener l) {
		frame.addKeyListener(l);
	}
}
