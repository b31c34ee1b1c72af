/*
 * Stand-in for the handset's M3G (JSR 184) renderer, which draws no scene: only a loader makes
 * meshes here, and this stand-in's Loader reads none, so a Mesh carries no geometry.
 */
package javax.microedition.m3g;

public class Mesh extends Node {

    Mesh() {
    }

    Object3D copy() {
        Mesh copy = new Mesh();
        copyNodeTo(copy);
        return copy;
    }
}
