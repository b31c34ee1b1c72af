/*
 * Stand-in for the handset's M3G (JSR 184) renderer, which draws no scene: the root group with
 * its active camera and background.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class World extends Group {

    private Camera activeCamera;
    private Background background;

    public World() {
    }

    public Camera getActiveCamera() {
        return activeCamera;
    }

    public void setActiveCamera(Camera camera) {
        activeCamera = camera;
    }

    public Background getBackground() {
        return background;
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    Object3D copy() {
        World copy = new World();
        copyGroupTo(copy);
        copy.background = background;
        copy.activeCamera = activeCamera != null ? (Camera) counterpart(activeCamera, copy) : null;
        return copy;
    }

    void addReferences(Vector refs) {
        super.addReferences(refs);
        addReference(refs, background);
        if (activeCamera != null && !activeCamera.isDescendantOf(this)) {
            refs.addElement(activeCamera);
        }
    }

    /** The node at the same place in copy as node in this world; node itself if outside it. */
    private Node counterpart(Node node, World copy) {
        if (node == this) {
            return copy;
        }
        if (node.parent == null) {
            return node;
        }
        Group parentCopy = (Group) counterpart(node.parent, copy);
        if (parentCopy == node.parent) {
            return node;
        }
        return (Node) parentCopy.children.elementAt(((Group) node.parent).children.indexOf(node));
    }
}
