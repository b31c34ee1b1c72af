/*
 * Stand-in for the handset's M3G (JSR 184) renderer, which draws no scene: it keeps no blending
 * mode.
 */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {

    public static final int ALPHA = 64;

    public CompositingMode() {
    }

    public void setBlending(int mode) {
    }

    Object3D copy() {
        return new CompositingMode();
    }
}
