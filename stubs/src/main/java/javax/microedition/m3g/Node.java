/*
 * Stand-in for the handset's M3G (JSR 184) renderer, which draws no scene: a scene graph node
 * with its parent link and rendering-enable flag.
 */
package javax.microedition.m3g;

public abstract class Node extends Transformable {

    Node parent;
    private boolean renderingEnabled = true;

    Node() {
    }

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    void copyNodeTo(Node copy) {
        copy.renderingEnabled = renderingEnabled;
    }

    boolean isDescendantOf(Group group) {
        for (Node node = parent; node != null; node = node.parent) {
            if (node == group) {
                return true;
            }
        }
        return false;
    }
}
