/*
 * Stand-in for the handset's M3G (JSR 184) renderer, which draws no scene; it keeps the scene
 * graph the code builds so that find, duplicate and getReferences answer from it.
 */
package javax.microedition.m3g;

import java.util.Vector;

public abstract class Object3D {

    // Set by a loader from the file; this stand-in's Loader reads none, so it stays 0.
    int userID;

    Object3D() {
    }

    public int getUserID() {
        return userID;
    }

    public final int animate(int time) {
        // No object here has an animation track, so nothing changes and the result is valid forever.
        return Integer.MAX_VALUE;
    }

    public final Object3D duplicate() {
        Object3D copy = copy();
        copy.userID = userID;
        return copy;
    }

    public Object3D find(int userID) {
        if (this.userID == userID) {
            return this;
        }
        Vector refs = references();
        for (int i = 0; i < refs.size(); i++) {
            Object3D found = ((Object3D) refs.elementAt(i)).find(userID);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public int getReferences(Object3D[] references) {
        Vector refs = references();
        if (references != null) {
            // A short array throws ArrayIndexOutOfBoundsException here; JSR 184 throws
            // IllegalArgumentException.
            refs.copyInto(references);
        }
        return refs.size();
    }

    /** A new object of this class holding this object's values (user ID aside). */
    abstract Object3D copy();

    /** Adds this object's direct references to refs; the parent of a Node is not one. */
    void addReferences(Vector refs) {
    }

    static void addReference(Vector refs, Object3D ref) {
        if (ref != null) {
            refs.addElement(ref);
        }
    }

    private Vector references() {
        Vector refs = new Vector();
        addReferences(refs);
        return refs;
    }
}
