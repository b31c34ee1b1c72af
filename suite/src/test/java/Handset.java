import javax.microedition.lcdui.Display;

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
            run(() -> app.startApp());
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
            while (!done[0]) {
                done.wait();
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
