/*
 * Stand-in for the handset's M3G (JSR 184) renderer, which draws no scene: a texture keeping its
 * image.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Texture2D extends Transformable {

    private final Image2D image;

    public Texture2D(Image2D image) {
        this.image = image;
    }

    Object3D copy() {
        return new Texture2D(image);
    }

    void addReferences(Vector refs) {
        refs.addElement(image);
    }
}
