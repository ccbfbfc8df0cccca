/*
 * Full-screen canvas that reports a fixed 176 by 208 size and lets the controller draw each frame.
 * When the platform does not double-buffer, the controller paints into an offscreen image of that
 * size, which is then copied to the screen in one call. Key presses, releases and repeats are
 * passed on unchanged, and every callback does nothing while host is null.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that hands painting and key events on to the QuabedorController.
 */
public class DisplayCanvas extends Canvas {

	protected QuabedorController host;
	private Image backBuffer;
	private Graphics backGraphics;
	private int width;
	private int height;

	public DisplayCanvas( QuabedorController host) {
		super();
		
		setFullScreenMode( true);
		
		this.host = host;
		
		width = 176;
		height = 208;
		
		// The back buffer exists only in this case, and paint draws into backGraphics only when
		// isDoubleBuffered is false, so the two checks must stay in step.
		if (!isDoubleBuffered()) {
			backBuffer = Image.createImage(width, height);
			backGraphics = backBuffer.getGraphics();
		}

	}

	public int getScreenWidth() {
		return width;
	}

	public int getScreenHeight() {
		return height;
	}

	public void paint(Graphics g) {

		if (host == null)
			return;
		
		if (isDoubleBuffered()) {
			host.paintCurrentScreen(g);
		} else {
			host.paintCurrentScreen(backGraphics);
			g.drawImage( backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
		}
		
	}

	protected void keyPressed(int keyCode) {

		if (host == null)
			return;
		
		host.keyPressed(keyCode);
	}

	protected void keyReleased(int keyCode) {

		if (host == null)
			return;
		
		host.keyReleased( keyCode); 
	}

	protected void keyRepeated(int keyCode) {
		
		if (host == null)
			return;
		
		host.keyRepeated( keyCode);
	}

	protected void sizeChanged(int w, int h) {
		// nothing to do here
	}

}
