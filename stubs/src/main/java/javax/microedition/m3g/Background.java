/*
 * Stand-in for the handset's M3G (JSR 184) renderer, which draws no scene: it keeps the clear
 * colour and whether the colour buffer is cleared.
 */
package javax.microedition.m3g;

public class Background extends Object3D {

    int color;
    boolean colorClearEnabled = true;

    public Background() {
    }

    public void setColor(int argb) {
        color = argb;
    }

    public void setColorClearEnable(boolean enable) {
        colorClearEnabled = enable;
    }

    Object3D copy() {
        Background copy = new Background();
        copy.color = color;
        copy.colorClearEnabled = colorClearEnabled;
        return copy;
    }
}
