package foster.game;

import javax.microedition.lcdui.Graphics;

/**
 * Animations drawn as filled boxes. Each animation is {ms per frame, colour, then one box per
 * frame}; a box is {left, top, right, bottom}, edges inclusive, relative to the object's position.
 */
final class SpriteSet {
    private final int[][] anims;

    SpriteSet(int[][] anims) {
        this.anims = anims;
    }

    int frameAt(int anim, int timeMs) {
        int[] a = this.anims[anim];
        // There are 2 header ints, then 4 per box. {200, colour, 8 box ints} has 2 frames, so 450
        // ms gives 450 / 200 = 2, 2 % 2 = frame 0.
        return timeMs / a[0] % ((a.length - 2) >> 2);
    }

    void draw(int x, int y, int anim, int frame) {
        int[] a = this.anims[anim];
        int i = 2 + (frame << 2);
        Graphics g = Renderer.graphics;
        g.setColor(a[1]);
        // Edges are inclusive, hence the +1: left 0 to right 15 is 16 pixels wide.
        g.fillRect(x + a[i], y + a[i + 1], a[i + 2] - a[i] + 1, a[i + 3] - a[i + 1] + 1);
    }

    int[] bounds(int anim, int frame) {
        int[] a = this.anims[anim];
        int i = 2 + (frame << 2);
        return new int[] {a[i], a[i + 1], a[i + 2], a[i + 3]};
    }
}
