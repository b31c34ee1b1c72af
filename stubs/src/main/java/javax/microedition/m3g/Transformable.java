/*
 * Stand-in for the handset's M3G (JSR 184) renderer, which draws no scene: it keeps no
 * translation, orientation, scale or matrix, so getTranslation reads back 0, 0, 0.
 */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {

    Transformable() {
    }

    public void setTranslation(float tx, float ty, float tz) {
    }

    public void translate(float tx, float ty, float tz) {
    }

    public void getTranslation(float[] xyz) {
        xyz[0] = xyz[1] = xyz[2] = 0.0f;
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
    }

    public void preRotate(float angle, float ax, float ay, float az) {
    }

    public void setScale(float sx, float sy, float sz) {
    }

    public void setTransform(Transform transform) {
    }
}
