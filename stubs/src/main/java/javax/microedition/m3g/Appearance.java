/*
 * Stand-in for the handset's M3G (JSR 184) renderer, which draws no scene: it keeps its
 * compositing mode and texture. It offers one texture unit, the least JSR 184 allows.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Appearance extends Object3D {

    private CompositingMode compositingMode;
    private Texture2D texture;

    public Appearance() {
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    public void setTexture(int index, Texture2D texture) {
        // The index is ignored; JSR 184 throws for one out of range.
        this.texture = texture;
    }

    Object3D copy() {
        Appearance copy = new Appearance();
        copy.compositingMode = compositingMode;
        copy.texture = texture;
        return copy;
    }

    void addReferences(Vector refs) {
        addReference(refs, compositingMode);
        addReference(refs, texture);
    }
}
