/*
 * Stand-in for the handset's M3G (JSR 184) renderer, which draws no scene: a camera keeping its
 * projection type and parameters.
 */
package javax.microedition.m3g;

public class Camera extends Node {

    public static final int GENERIC = 48;
    public static final int PARALLEL = 49;
    public static final int PERSPECTIVE = 50;

    private int projection = GENERIC;
    // fovy or height, aspect ratio, near, far; unused while the projection is GENERIC.
    private final float[] params = new float[4];

    public Camera() {
    }

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        set(PERSPECTIVE, fovy, aspectRatio, near, far);
    }

    public void setParallel(float height, float aspectRatio, float near, float far) {
        set(PARALLEL, height, aspectRatio, near, far);
    }

    /** Returns the projection type and, unless it is GENERIC, fills params with its four values. */
    public int getProjection(float[] params) {
        if (params != null && projection != GENERIC) {
            System.arraycopy(this.params, 0, params, 0, 4);
        }
        return projection;
    }

    private void set(int projection, float a, float b, float near, float far) {
        // Unlike JSR 184, this does not throw IllegalArgumentException for bad values such as near
        // equal to far.
        this.projection = projection;
        params[0] = a;
        params[1] = b;
        params[2] = near;
        params[3] = far;
    }

    Object3D copy() {
        Camera copy = new Camera();
        copyNodeTo(copy);
        copy.set(projection, params[0], params[1], params[2], params[3]);
        return copy;
    }
}
