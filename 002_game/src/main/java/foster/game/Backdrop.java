package foster.game;

import javax.microedition.lcdui.Graphics;

/**
 * Backdrops are plain fills: 0 for the pause and about screens, 1 the game's sky.
 */
final class Backdrop {
    private static final int[] colours = {0x000000, 0x6699cc};

    /**
     * n must be 0 or 1; any other value throws.
     */
    static void draw(int n) {
        Graphics g = FosterCanvas.graphics;
        g.setColor(colours[n]);
        g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
    }
}
