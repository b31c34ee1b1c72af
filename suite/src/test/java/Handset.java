import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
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

    static final int DOWN = -2, SELECT = -5, BACK = -7;

    static FantasticFour app;
    static Graphics graphics;

    /**
     * Synchronized and guarded, so the emulator and game start only once however many tests call
     * start.
     */
    static synchronized void start() throws Exception {
        if (app == null) {
            harness.Emulator.start();
            app = new FantasticFour();
            MIDletBridge.setCurrentMIDlet(app);
            run(() -> {
                app.startApp();
                // Steps draw frames of their own on this image, the first before the loop's paint.
                graphics = Image.createImage(FantasticFour.width, FantasticFour.height).getGraphics();
                FantasticFour.paint(graphics);
            });
        }
    }

    /** Within a step: frames as GameCanvas.run makes them, an update and then a paint. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            FantasticFour.update();
            FantasticFour.canvas.paint(graphics);
        }
    }

    /** Within a step: frames at the frame loop's pace, one each 40 ms, for the game's clock. */
    static void paced(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            // The sleep keeps the game's clock in step, at 40 ms of real time per frame.
            Thread.sleep(40);
            frames(1);
        }
    }

    /** Within a step: a key pressed for a frame and released, as FullCn hands keys on. */
    static void press(int keyCode) {
        // One frame runs between press and release, so at least one update sees the key down.
        FantasticFour.canvas.KEYPRESSED(keyCode);
        frames(1);
        FantasticFour.canvas.KEYRELEASED(keyCode);
        frames(1);
    }

    /** Within a step: moves a menu's highlight down to an item, selects it and lets the move end. */
    static void choose(int item) {
        // The item must be reachable with DOWN, or this loop never ends.
        while (MenuScreen.selectedIndex != item)
            press(DOWN);
        press(SELECT);
        frames(20);
    }

    /** Within a step after the start: the logos skipped with select and the loader run to its end. */
    static void toLanguageList() {
        // Stops at state 5 or after 50 presses, so a stuck loader cannot hang the step.
        for (int i = 0; i < 50 && FantasticFour.state != 5; i++)
            press(SELECT);
    }

    /** Within a step after the start: the language list, ENGLISH chosen, and the main menu. */
    static void mainMenu() {
        // Sets the flags and the menu directly, so each test starts from the same menu whatever
        // earlier steps left behind.
        FantasticFour.paused = false;
        FantasticFour.started = false;
        FantasticFour.cheatFlags = 0;
        FantasticFour.state = 5;
        MenuScreen.setState(0, 0);
        choose(0);
    }

    /**
     * Within a step from the main menu: PLAY, NEW GAME, the intro skipped with select, and level 1
     * loaded at the frame loop's pace and launched, its opening speech showing.
     */
    static void newGame() throws InterruptedException {
        choose(0);
        choose(1);
        // Waits up to 100 frames for the menu to give way.
        for (int i = 0; i < 100 && FantasticFour.state == 5; i++)
            frames(1);
        // Skips intro screens with select until no level is pending, at most 40 presses.
        for (int i = 0; i < 40 && GameScene.pendingLevel != -1; i++)
            press(SELECT);
        for (int i = 0; i < 40 && !GameScene.levelReady; i++)
            frames(1);
        // 26 frames at 40 ms is about a second, time for the opening speech to show.
        paced(26);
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
