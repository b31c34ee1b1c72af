/*
 * Stand-in for the handset's M3G (JSR 184) renderer, which draws nothing: a texture keeping its
 * image.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Texture2D extends Transformable {

    private final Image2D image;

    public Texture2D(Image2D image) {
        if (!isPowerOfTwo(image.width) || !isPowerOfTwo(image.height)) {
            throw new IllegalArgumentException("texture image sides must be powers of two");
        }
        this.image = image;
    }

    private static boolean isPowerOfTwo(int n) {
        return n > 0 && (n & (n - 1)) == 0;
    }

    Object3D copy() {
        Texture2D copy = new Texture2D(image);
        copyTransformTo(copy);
        return copy;
    }

    void addReferences(Vector refs) {
        refs.addElement(image);
    }
}
