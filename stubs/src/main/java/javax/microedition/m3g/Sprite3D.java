/*
 * Stand-in for the handset's M3G (JSR 184) renderer, which draws no scene: a sprite keeping its
 * image and appearance; its crop rectangle is not kept.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Sprite3D extends Node {

    private final boolean scaled;
    private final Image2D image;
    private final Appearance appearance;

    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
        // A null image is accepted; JSR 184 throws NullPointerException.
        this.scaled = scaled;
        this.image = image;
        this.appearance = appearance;
    }

    public void setCrop(int cropX, int cropY, int width, int height) {
    }

    Object3D copy() {
        Sprite3D copy = new Sprite3D(scaled, image, appearance);
        copyNodeTo(copy);
        return copy;
    }

    void addReferences(Vector refs) {
        refs.addElement(image);
        addReference(refs, appearance);
    }
}
