/*
 * Stand-in for the handset's M3G (JSR 184) renderer, which draws no scene: it keeps the culling
 * mode.
 */
package javax.microedition.m3g;

public class PolygonMode extends Object3D {

    public static final int CULL_BACK = 160;
    public static final int CULL_NONE = 162;

    private int culling = CULL_BACK;

    public PolygonMode() {
    }

    public void setCulling(int mode) {
        culling = mode;
    }

    Object3D copy() {
        PolygonMode copy = new PolygonMode();
        copy.culling = culling;
        return copy;
    }
}
