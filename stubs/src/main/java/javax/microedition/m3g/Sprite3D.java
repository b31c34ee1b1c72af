/*
 * Stand-in for the handset's M3G (JSR 184) renderer, which draws no scene: a sprite keeping its
 * image, appearance and crop rectangle.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Sprite3D extends Node {

    private final boolean scaled;
    private final Image2D image;
    private final Appearance appearance;
    private final int[] crop = new int[4];

    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
        this.scaled = scaled;
        this.image = image;
        this.appearance = appearance;
        setCrop(0, 0, image.width, image.height);
    }

    public void setCrop(int cropX, int cropY, int width, int height) {
        crop[0] = cropX;
        crop[1] = cropY;
        crop[2] = width;
        crop[3] = height;
    }

    Object3D copy() {
        Sprite3D copy = new Sprite3D(scaled, image, appearance);
        copyNodeTo(copy);
        copy.setCrop(crop[0], crop[1], crop[2], crop[3]);
        return copy;
    }

    void addReferences(Vector refs) {
        refs.addElement(image);
        addReference(refs, appearance);
    }
}
