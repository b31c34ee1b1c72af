/*
 * Stand-in for the handset's M3G (JSR 184) renderer: rendering a world clears the viewport of the
 * bound Graphics as its Background says (black when it has none) and draws nothing else.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {

    private static Graphics3D instance;

    private Object target;
    private int x;
    private int y;
    private int width;
    private int height;

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        this.target = target;
    }

    public void setViewport(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void render(World world) {
        Background background = world.getBackground();
        // JSR 184 throws with no target or no active camera; here render only skips drawing.
        if (target instanceof Graphics && (background == null || background.colorClearEnabled)) {
            Graphics g = (Graphics) target;
            g.setColor(background == null ? 0 : background.color);
            g.fillRect(x, y, width, height);
        }
    }

    public void releaseTarget() {
        target = null;
    }
}
