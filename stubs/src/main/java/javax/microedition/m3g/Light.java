/*
 * Stand-in for the handset's M3G (JSR 184) renderer, which draws no scene: a light that keeps
 * no mode, colour or intensity.
 */
package javax.microedition.m3g;

public class Light extends Node {

    public static final int AMBIENT = 128;

    public Light() {
    }

    public void setMode(int mode) {
    }

    public void setColor(int rgb) {
    }

    public void setIntensity(float intensity) {
    }

    Object3D copy() {
        Light copy = new Light();
        copyNodeTo(copy);
        return copy;
    }
}
