import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

/**
 * Starts FantasticFour once on the headless device and runs test steps on the display's event
 * thread, where the game's own frame loop runs: the loop waits while a step runs.
 */
final class Handset {
    interface Step {
        void run() throws Exception;
    }

    static FantasticFour app;

    static synchronized void start() throws Exception {
        if (app == null) {
            harness.Emulator.start();
            app = new FantasticFour();
            MIDletBridge.setCurrentMIDlet(app);
            run(() -> {
                app.startApp();
                // The headless device paints nothing: the game gets the Graphics paint would give.
                FantasticFour.paint(Image.createImage(FantasticFour.width, FantasticFour.height).getGraphics());
            });
        }
    }

    static void run(Step step) throws Exception {
        Throwable[] failure = new Throwable[1];
        boolean[] done = new boolean[1];
        Display.getDisplay(app).callSerially(() -> {
            try {
                step.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
            synchronized (done) {
                done[0] = true;
                done.notifyAll();
            }
        });
        synchronized (done) {
            // The display runs its events on one thread, which an exception in the game loop ends.
            done.wait(20000);
            if (!done[0]) {
                throw new AssertionError("the display's event thread has stopped");
            }
        }
        if (failure[0] instanceof Exception) {
            throw (Exception) failure[0];
        }
        if (failure[0] != null) {
            throw (Error) failure[0];
        }
    }
}
