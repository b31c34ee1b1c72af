/*
 * Stand-in for the handset's M3G (JSR 184) renderer, which draws no scene: it keeps nothing of
 * the image it is made from.
 */
package javax.microedition.m3g;

public class Image2D extends Object3D {

    public static final int RGBA = 100;

    public Image2D(int format, Object image) {
    }

    private Image2D() {
    }

    Object3D copy() {
        return new Image2D();
    }
}
