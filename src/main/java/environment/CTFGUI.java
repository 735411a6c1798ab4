/*
 * Sizes the window 100 pixels smaller than the screen in each dimension, fills it with an Arena of
 * that size, and routes the frame's key events to that arena.
 */
package environment;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JFrame;

public class CTFGUI {

	static Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	
	/**
	 * Marker derives its radius from the product of these two values, so changing them also
	 * resizes every marker.
	 */
	public static final int frameWidth = (int) screenSize.getWidth() - 100;
	public static final int frameHeight = (int) screenSize.getHeight() - 100;
	
	public static void main(String[] args) {
		
		Arena arena = new Arena(frameWidth, frameHeight);
		
		JFrame frame = new JFrame();
		frame.setContentPane(arena);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);		
		frame.pack();
		frame.addKeyListener(arena);
	}
	
	public static int getFrameWidth() {
		return frameWidth;
	}
}
