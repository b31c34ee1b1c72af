/*
 * Stand-in for the handset's M3G (JSR 184) renderer, which draws no scene: only a loader makes
 * keyframe sequences here, and this stand-in's Loader reads none.
 */
package javax.microedition.m3g;

public class KeyframeSequence extends Object3D {

    KeyframeSequence() {
    }

    public int getDuration() {
        // Only a loaded file sets a duration, and this stand-in's Loader reads none.
        return 0;
    }

    Object3D copy() {
        return new KeyframeSequence();
    }
}
