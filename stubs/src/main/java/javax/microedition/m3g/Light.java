/*
 * Stand-in for the handset's M3G (JSR 184) renderer, which draws no scene: a light keeping its
 * mode, colour and intensity.
 */
package javax.microedition.m3g;

public class Light extends Node {

    public static final int AMBIENT = 128;
    public static final int DIRECTIONAL = 129;
    public static final int OMNI = 130;
    public static final int SPOT = 131;

    private int mode = DIRECTIONAL;
    private int color = 0xFFFFFF;
    private float intensity = 1.0f;

    public Light() {
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setColor(int rgb) {
        color = rgb & 0xFFFFFF;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    Object3D copy() {
        Light copy = new Light();
        copyNodeTo(copy);
        copy.mode = mode;
        copy.color = color;
        copy.intensity = intensity;
        return copy;
    }
}
