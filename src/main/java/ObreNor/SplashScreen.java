package ObreNor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas's frame buffer. Where the platform double-buffers the canvas it is direct: paint draws
 * the frame straight on the screen's Graphics, which begin makes the buffer for that paint.
 * Otherwise the game thread draws each frame on an off-screen image of the canvas's size, which
 * begin copies to the screen. Either way what was drawn stays from frame to frame.
 */
class SplashScreen {
  public Graphics buffer;
  private Image image;

  public SplashScreen(Canvas canvas) {
    // A double-buffered canvas gets no image, which makes the buffer direct.
    if (!canvas.isDoubleBuffered()) {
      this.image = Image.createImage(canvas.getWidth(), canvas.getHeight());
      this.buffer = this.image.getGraphics();
    }
  }

  public final boolean isDirect() {
    return this.image == null;
  }

  public final void begin(Graphics g) {
    if (isDirect()) {
      // In direct mode buffer is set only between begin and end, so drawing outside a paint finds
      // it null.
      this.buffer = g;
    } else {
      // Copies the whole off-screen frame at the top left corner.
      g.drawImage(this.image, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
  }

  public final void end() {
    if (isDirect()) {
      // Drops the screen's Graphics, which is only good for the paint that supplied it.
      this.buffer = null;
    }
  }

  /**
   * Has a visible canvas repainted and waits until it is.
   */
  public final void present(Canvas canvas, boolean visible) {
    if (visible) {
      // A hidden canvas is not asked to repaint; its frame stays in the buffer.
      canvas.repaint();
      // serviceRepaints blocks until the paint has run, so the next frame is not drawn before this
      // one is shown.
      canvas.serviceRepaints();
    }
  }

  public final void dispose() {
    this.image = null;
    this.buffer = null;
  }
}
