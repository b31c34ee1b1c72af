/*
 * Stand-in for the handset's M3G (JSR 184) renderer, which draws no scene: it keeps the
 * translation, orientation, scale and matrix that are set.
 */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {

    private final float[] translation = new float[3];
    // Orientation as a unit quaternion x, y, z, w.
    private final float[] orientation = {0.0f, 0.0f, 0.0f, 1.0f};
    private final float[] scale = {1.0f, 1.0f, 1.0f};
    private final Transform transform = new Transform();

    Transformable() {
    }

    public void setTranslation(float tx, float ty, float tz) {
        translation[0] = tx;
        translation[1] = ty;
        translation[2] = tz;
    }

    public void translate(float tx, float ty, float tz) {
        translation[0] += tx;
        translation[1] += ty;
        translation[2] += tz;
    }

    public void getTranslation(float[] xyz) {
        System.arraycopy(translation, 0, xyz, 0, 3);
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        System.arraycopy(rotation(angle, ax, ay, az), 0, orientation, 0, 4);
    }

    /** Multiplies the orientation from the left by the given rotation. */
    public void preRotate(float angle, float ax, float ay, float az) {
        float[] r = rotation(angle, ax, ay, az);
        float[] q = orientation;
        float x = r[3] * q[0] + r[0] * q[3] + r[1] * q[2] - r[2] * q[1];
        float y = r[3] * q[1] - r[0] * q[2] + r[1] * q[3] + r[2] * q[0];
        float z = r[3] * q[2] + r[0] * q[1] - r[1] * q[0] + r[2] * q[3];
        float w = r[3] * q[3] - r[0] * q[0] - r[1] * q[1] - r[2] * q[2];
        q[0] = x;
        q[1] = y;
        q[2] = z;
        q[3] = w;
    }

    public void setScale(float sx, float sy, float sz) {
        scale[0] = sx;
        scale[1] = sy;
        scale[2] = sz;
    }

    /** Copies the matrix; null sets the identity. */
    public void setTransform(Transform transform) {
        Transform source = transform != null ? transform : new Transform();
        float[] m = source.matrix;
        this.transform.set(m);
    }

    void copyTransformTo(Transformable copy) {
        System.arraycopy(translation, 0, copy.translation, 0, 3);
        System.arraycopy(orientation, 0, copy.orientation, 0, 4);
        System.arraycopy(scale, 0, copy.scale, 0, 3);
        copy.transform.set(transform.matrix);
    }

    /** The unit quaternion of a rotation by angle degrees about the axis. */
    private static float[] rotation(float angle, float ax, float ay, float az) {
        if (angle == 0.0f) {
            return new float[] {0.0f, 0.0f, 0.0f, 1.0f};
        }
        float length = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        double half = Math.toRadians(angle) / 2.0;
        float s = (float) Math.sin(half) / length;
        return new float[] {ax * s, ay * s, az * s, (float) Math.cos(half)};
    }
}
