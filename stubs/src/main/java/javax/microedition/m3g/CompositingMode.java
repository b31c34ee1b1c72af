/*
 * Stand-in for the handset's M3G (JSR 184) renderer, which draws no scene: it keeps the blending
 * mode.
 */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {

    public static final int ALPHA = 64;
    public static final int REPLACE = 68;

    private int blending = REPLACE;

    public CompositingMode() {
    }

    public void setBlending(int mode) {
        blending = mode;
    }

    Object3D copy() {
        CompositingMode copy = new CompositingMode();
        copy.blending = blending;
        return copy;
    }
}
