/*
 * Stand-in for the handset's M3G (JSR 184) renderer, which draws no scene: it keeps no culling
 * mode.
 */
package javax.microedition.m3g;

public class PolygonMode extends Object3D {

    public static final int CULL_BACK = 160;

    public PolygonMode() {
    }

    public void setCulling(int mode) {
    }

    Object3D copy() {
        return new PolygonMode();
    }
}
