/*
 * Static pixel sizes of the screen and its fractions, shared by the drawing and game code; World
 * reads several.
 */
package foster.game;

/**
 * Screen metrics in pixels, filled by FosterCanvas.sizeChanged.
 */
final class Screen {
    static int width;
    static int height;
    static int screenWidth;
    static int screenHeight;
    static int halfWidth;
    static int halfHeight;
    static int quarterWidth;
    static int quarterHeight;
    static int eighthWidth;
    static int eighthHeight;
}
