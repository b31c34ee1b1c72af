/*
 * Checks that a MIDlet started on a screen other than 320x240 paints a notice whose top-left pixel
 * is white, and that pressing 5 then destroys the MIDlet.
 */
package foster.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import harness.Emulator;

/**
 * Starts the MIDlet on the emulator's own screen, which is not 320x240.
 */
public class UnsupportedSizeTest {

    @Test
    public void otherSizesShowTheNoticeAndAKeyEndsTheMidlet() throws Exception {
        Emulator.start();
        FosterCanvasTest.App midlet = new FosterCanvasTest.App();
        midlet.startApp();
        // The MIDlet's canvas becomes current asynchronously, so the test polls every 10 ms until
        // it appears.
        while (Display.getDisplay(midlet).getCurrent() == null) {
            Thread.sleep(10);
        }
        FosterCanvas canvas = (FosterCanvas) Display.getDisplay(midlet).getCurrent();
        Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        // The fill uses the graphics' initial colour, which is black in MIDP, so a white pixel
        // afterwards can only come from paint.
        screen.getGraphics().fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.paint(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // The mask drops the alpha byte that getRGB returns.
        assertEquals(0xffffff, pixel[0] & 0xffffff);
        canvas.KEYPRESSED(Canvas.KEY_NUM5);
        assertTrue(midlet.destroyed);
    }
}
