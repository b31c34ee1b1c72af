/*
 * Stand-in for the handset's M3G (JSR 184) renderer, which draws nothing: a 4x4 matrix kept as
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
        if (matrix.length < 16) {
            throw new IllegalArgumentException("matrix needs 16 elements");
        }
        System.arraycopy(matrix, 0, this.matrix, 0, 16);
    }
}
