/*
 * Stand-in for the handset's M3G (JSR 184) loader. It reads no M3G, PNG or other data: every
 * load throws IOException, as the real one does for a resource that is missing.
 */
package javax.microedition.m3g;

import java.io.IOException;

public class Loader {

    private Loader() {
    }

    public static Object3D[] load(String name) throws IOException {
        throw new IOException("not loaded, this stand-in reads no data: " + name);
    }

    public static Object3D[] load(byte[] data, int offset) throws IOException {
        throw new IOException("not loaded, this stand-in reads no data");
    }
}
