/*
 * Stand-in for the handset's M3G (JSR 184) renderer, which draws no scene: it keeps an image's
 * format and size, not its pixels.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {

    public static final int ALPHA = 96;
    public static final int RGBA = 100;

    private final int format;
    final int width;
    final int height;

    public Image2D(int format, Object image) {
        this(format, ((Image) image).getWidth(), ((Image) image).getHeight());
    }

    private Image2D(int format, int width, int height) {
        this.format = format;
        this.width = width;
        this.height = height;
    }

    Object3D copy() {
        return new Image2D(format, width, height);
    }
}
