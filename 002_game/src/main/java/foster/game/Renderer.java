package foster.game;

import javax.microedition.lcdui.Graphics;

/**
 * Holds the Graphics the sprite sets draw with while a state paints.
 */
final class Renderer {
    static Graphics graphics;

    static void setGraphics(Graphics g) {
        // SpriteSet.draw reads this field, so it must be set before any sprite draws.
        graphics = g;
    }
}
