/*
 * Stand-in for the handset's M3G (JSR 184) renderer, which draws no scene: a 4x4 matrix that is
 * not kept, as nothing here reads one back.
 */
package javax.microedition.m3g;

public class Transform {

    public Transform() {
    }

    public void set(float[] matrix) {
    }
}
