package foster.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import harness.Emulator;

/**
 * Runs the MIDlet's loop. Painting a frame lets the loop run the next update, so the tests paint
 * into an image and read its top left pixel: the game's sky, or black for the pause and about
 * screens. Exit ends the loop for good, so that test runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FosterCanvasTest {
    /**
     * The game's sky, seen at the top left pixel.
     */
    private static final int SKY = 0x6699cc;
    private static App midlet;
    private static FosterCanvas canvas;
    private static Image screen;

    /**
     * Records destroyApp, which the exit test waits for.
     */
    public static class App extends MainMIDlet {
        boolean destroyed;

        protected void destroyApp(boolean unconditional) {
            destroyed = true;
            super.destroyApp(unconditional);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        midlet = new App();
        midlet.startApp();
        // There is no bound here: this waits for the MIDlet to show its canvas.
        while (Display.getDisplay(midlet).getCurrent() == null) {
            Thread.sleep(10);
        }
        canvas = (FosterCanvas) Display.getDisplay(midlet).getCurrent();
        // The emulator's screen is not 320x240; the game is given the one size it takes.
        canvas.sizeChanged(320, 240);
        screen = Image.createImage(320, 240);
    }

    private static boolean shows(int rgb) throws InterruptedException {
        int[] pixel = new int[1];
        // Up to 100 paints 20 ms apart, two seconds, for the screen to show the colour.
        for (int i = 0; i < 100; i++) {
            canvas.paint(screen.getGraphics());
            screen.getRGB(pixel, 0, 1, 0, 0, 1, 1);
            if ((pixel[0] & 0xffffff) == rgb) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Presses a soft key once the loop has run its update and waits for the paint, as the loop
     * clears the soft keys after every update.
     */
    private static void press(int key) throws InterruptedException {
        Thread.sleep(100);
        canvas.KEYPRESSED(key);
    }

    @Test
    public void keysSetFlagBitsUntilReleased() {
        canvas.KEYPRESSED(Canvas.KEY_NUM4);
        canvas.KEYPRESSED(canvas.getKeyCode(Canvas.RIGHT));
        // Key 4 sets two bits, 8 and 4096. Right sets 2.
        assertTrue(FosterCanvas.isKeyHeld(8) && FosterCanvas.isKeyHeld(4096) && FosterCanvas.isKeyHeld(2));
        canvas.KEYRELEASED(Canvas.KEY_NUM4);
        // 4104 is 8 | 4096, and both bits go when key 4 is released.
        assertFalse(FosterCanvas.isKeyHeld(4104));
        assertTrue(FosterCanvas.isKeyHeld(2));
        // Cancel replaces the held keys instead of adding to them.
        canvas.KEYPRESSED(-20);
        assertFalse(FosterCanvas.isKeyHeld(2));
        canvas.KEYRELEASED(-20);
        canvas.KEYPRESSED(Canvas.KEY_STAR);
        assertTrue(FosterCanvas.consumeKey(262144));
        // consumeKey clears the bit, so a second call returns false.
        assertFalse(FosterCanvas.consumeKey(262144));
    }

    @Test
    public void hidingPausesUntilKey5() throws Exception {
        assertTrue(shows(SKY));
        canvas.hideNotify();
        assertTrue(shows(0x000000));
        Thread.sleep(50);
        // Read after the pause has set in. It must not move until key 5.
        int time = FosterCanvas.gameTime;
        // While paused, key 6 is not taken as held.
        canvas.KEYPRESSED(Canvas.KEY_NUM6);
        assertFalse(FosterCanvas.isKeyHeld(2));
        Thread.sleep(100);
        assertEquals(time, FosterCanvas.gameTime);
        canvas.KEYPRESSED(Canvas.KEY_NUM5);
        assertTrue(shows(SKY));
        assertTrue(FosterCanvas.gameTime > time);
    }

    @Test
    public void softKeysOpenAboutAndExitEndsTheMidlet() throws Exception {
        assertTrue(shows(SKY));
        // -6 opens the about screen (black). The first -7 returns to the sky, and the second ends
        // the MIDlet.
        press(-6);
        assertTrue(shows(0x000000));
        press(-7);
        assertTrue(shows(SKY));
        press(-7);
        for (int i = 0; i < 100 && !midlet.destroyed; i++) {
            canvas.paint(screen.getGraphics());
            Thread.sleep(20);
        }
        assertTrue(midlet.destroyed);
    }
}
