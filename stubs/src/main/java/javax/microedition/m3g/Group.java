/*
 * Stand-in for the handset's M3G (JSR 184) renderer, which draws no scene: a node holding its
 * children.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {

    final Vector children = new Vector();

    public Group() {
    }

    public void addChild(Node child) {
        // Unlike JSR 184, a child that already has a parent is not rejected.
        children.addElement(child);
        child.parent = this;
    }

    Object3D copy() {
        Group copy = new Group();
        copyGroupTo(copy);
        return copy;
    }

    /** Copies the node values and a duplicate of each child, so the copy's subtree is its own. */
    void copyGroupTo(Group copy) {
        copyNodeTo(copy);
        for (int i = 0; i < children.size(); i++) {
            copy.addChild((Node) ((Node) children.elementAt(i)).duplicate());
        }
    }

    void addReferences(Vector refs) {
        for (int i = 0; i < children.size(); i++) {
            refs.addElement(children.elementAt(i));
        }
    }
}
