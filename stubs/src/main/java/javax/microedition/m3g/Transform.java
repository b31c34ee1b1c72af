/*
 * Stand-in for the handset's M3G (JSR 184) renderer, which draws no scene: a 4x4 matrix kept as
 * set.
 */
package javax.microedition.m3g;

public class Transform {

    // Row-major, as in set(float[]).
    final float[] matrix = new float[16];

    public Transform() {
        matrix[0] = matrix[5] = matrix[10] = matrix[15] = 1.0f;
    }

    public void set(float[] matrix) {
        System.arraycopy(matrix, 0, this.matrix, 0, 16);
    }
}
