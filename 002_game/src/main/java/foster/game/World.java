/*
 * Runs the playing screen: start turns the layout's hex cells into objects and places the player,
 * update moves the camera, player, shot and objects and checks contacts, and paint draws them with
 * the soft-key labels. Positions and the camera are fixed point with 10 fractional bits, so 1 <<
 * 10 is one pixel. The player's x is rebuilt each frame as cameraX plus playerOffset, which keeps
 * it on screen while the view scrolls. update answers 1 to stay, 2 for the about screen and 0 when
 * key bit 128 is held.
 */
package foster.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The game. The camera scrolls over the objects of the layout while the player bounces along the
 * floor, moves with the left and right keys and fires with 5. An object the player or its shot
 * meets shows a label. At the end of the layout the run stops in phase 1 until 5 starts it again.
 */
final class World implements GameState {
    /**
     * Pixels per layout cell: column 24 starts at 384 pixels, stored as 384 << 10.
     */
    static final int cellSize = 16;
    // Per type from 1: sprite set, animation, 1 if it scrolls left on its own. Type 1 is the
    // player, 11 its shot, 12 what type 13 drops.
    static final int[][] objectTypes = {
        {0, 0, 0}, {0, 1, 0}, {0, 1, 0}, {0, 1, 0}, {0, 1, 0}, {0, 1, 0}, {0, 8, 0}, {0, 6, 0},
        {0, 7, 0}, {0, 2, 1}, {0, 3, 0}, {0, 4, 0}, {0, 5, 0}
    };
    /**
     * One set; each animation is used through the animation column of objectTypes. The player's
     * animation has two 200 ms frames, the second starting 2 pixels lower.
     */
    static final SpriteSet[] sprites = {new SpriteSet(new int[][] {
        {200, 0xffcc00, 0, 0, 23, 29, 0, 2, 23, 29},
        {1000, 0x996633, 0, 0, 15, 15},
        {300, 0x66ff66, 0, 0, 15, 11, 1, 1, 14, 12},
        {100, 0xffffff, 0, 0, 7, 3},
        {100, 0xff3333, 0, 0, 5, 5},
        {250, 0xcc66ff, 0, 0, 15, 23, 0, 1, 15, 23},
        {1000, 0xff9933, 0, 0, 15, 31},
        {1000, 0x33cccc, 0, 0, 31, 15},
        {150, 0xff66cc, 2, 2, 13, 13, 0, 0, 15, 15},
        {150, 0xff66cc, 0, 0, 15, 15, 2, 2, 13, 13}
    })};
    /**
     * Camera left edge in fixed point; it only grows in phase 0 and returns to 0 in start.
     */
    static int cameraX;
    /**
     * 0 while scrolling, 1 once the camera has reached the end of the layout.
     */
    static int phase;
    // One string per row of cells, one character per cell: an object type in hex, or '.'.
    private static final String[] layout = {
        "............................................................",
        "............................................................",
        "............................................................",
        "........................a...................................",
        "............a.........................................a.....",
        "..........................................a.................",
        ".................................a..........................",
        "............................................................",
        "............................................................",
        "............................................................",
        "............................................................",
        "...................9........a........9........a.............",
        "......................d...7.......8.....d.......7...d.......",
        "................2.............2.............2...........2..."
    };
    GameObject[] objects;
    GameObject player;
    /**
     * Player x relative to cameraX, in fixed point, changed only by the left and right keys.
     */
    private int playerOffset;

    public void enter() {
        // start runs before the sound starts, so the objects exist before the first update.
        start();
        SoundManager.initPlayers(1);
        SoundManager.playTrack(0, true);
    }

    private void start() {
        Vector list = new Vector();
        for (int row = 0; row < layout.length; row++) {
            for (int col = 0; col < layout[row].length(); col++) {
                // '.' gives -1 and '0' gives 0, so neither makes an object; 'd' gives type 13.
                int type = Character.digit(layout[row].charAt(col), 16);
                if (type > 0) {
                    list.addElement(new GameObject(type, col * cellSize << 10, row * cellSize << 10));
                }
            }
        }
        // The Vector sizes the array to exactly the objects found.
        this.objects = new GameObject[list.size()];
        list.copyInto(this.objects);
        cameraX = 0;
        phase = 0;
        this.playerOffset = Screen.quarterWidth << 10;
        // The player stands 31 pixels above the bottom, the height of its box plus one.
        this.player = new GameObject(1, this.playerOffset, (Screen.screenHeight - 31) << 10);
    }

    public void exit() {
        SoundManager.release();
    }

    public void pause() {
    }

    public void resume() {
        SoundManager.playTrack(0, true);
    }

    public int update(int frameMs) {
        if (FosterCanvas.isKeyHeld(32)) {
            return 2;
        }
        if (FosterCanvas.isKeyHeld(128)) {
            return 0;
        }
        if (phase == 0) {
            cameraX += frameMs * 64;
            // The limit is the layout width, 60 cells or 960 pixels, less the screen width. On a
            // 240 pixel screen that is 720 pixels, reached after about 11.5 s at 62.5 pixels a
            // second.
            if (cameraX >= (layout[0].length() * cellSize - Screen.screenWidth) << 10) {
                phase = 1;
            }
            if (FosterCanvas.consumeKey(8208)) {
                // A new shot replaces any earlier one, so at most one shot exists. It starts at
                // the player's x, 12 pixels below its top.
                this.player.child = new GameObject(11, this.player.x, this.player.y + (12 << 10));
            }
        } else if (FosterCanvas.consumeKey(8208)) {
            // Restarting rebuilds every object and resets the camera, phase and player.
            start();
        }
        if (FosterCanvas.isKeyHeld(8) && this.playerOffset > 0) {
            // 160 units per ms is about 156 pixels a second. The test comes before the step, so
            // one frame can carry the offset slightly below 0.
            this.playerOffset -= frameMs * 160;
        }
        // 24 is the player box's width, so the right limit keeps the box on screen.
        if (FosterCanvas.isKeyHeld(2) && this.playerOffset < (Screen.screenWidth - 24) << 10) {
            this.playerOffset += frameMs * 160;
        }
        this.player.x = cameraX + this.playerOffset;
        this.player.update(frameMs);
        for (int i = 0; i < this.objects.length; i++) {
            GameObject o = this.objects[i];
            o.update(frameMs);
            // A labelled object is not checked again, so each object reacts once.
            if (o.active && o.label == null) {
                int[] box = o.getBounds();
                GameObject shot = this.player.child;
                // Contact with the player wins over a shot hitting the same object in the same
                // frame.
                if (this.player.overlapsRect(box)) {
                    o.setLabel(TextRenderer.getText(60));
                    FosterCanvas.vibrate(500);
                } else if (shot != null && shot.active && shot.overlapsRect(box)) {
                    o.setLabel(TextRenderer.getText(61));
                    // Dropping the shot lets it hit only one object.
                    this.player.child = null;
                }
            }
        }
        return 1;
    }

    public void paint(Graphics g) {
        // The backdrop comes first, then the objects and the player, with the texts on top.
        Backdrop.draw(1);
        for (int i = 0; i < this.objects.length; i++) {
            this.objects[i].draw();
        }
        this.player.draw();
        TextRenderer.setFont(2);
        // Anchors 7 and 9 put the two labels in the bottom corners, 2 pixels in from the edges.
        TextRenderer.drawText(63, 2, Screen.screenHeight - 2, 7);
        TextRenderer.drawText(64, Screen.screenWidth - 2, Screen.screenHeight - 2, 9);
        if (phase == 1) {
            TextRenderer.setFont(1);
            // Anchor 5 centres the text on the screen's midpoint.
            TextRenderer.drawText(62, Screen.halfWidth, Screen.halfHeight, 5);
        }
    }
}
