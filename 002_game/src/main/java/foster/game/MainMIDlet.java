package foster.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The suite's second MIDlet. Everything runs on FosterCanvas; it ends the MIDlet through
 * destroyApp when it shuts down.
 */
public class MainMIDlet extends MIDlet {
    private FosterCanvas canvas;

    protected void startApp() {
        // startApp runs again after each pause, so the canvas is made only once and then shown
        // again.
        if (canvas == null) {
            canvas = new FosterCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
