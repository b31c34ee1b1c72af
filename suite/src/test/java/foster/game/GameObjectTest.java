/*
 * Tests GameObject movement, timing and bounds, and the World's key handling, on one shared
 * emulator and canvas. The class-level setup starts the emulator and sizes the canvas once. The
 * per-test setup clears the static camera and phase that World keeps, because several tests move
 * the camera or switch the phase. The World tests build a state through GameConfig, enter it, then
 * drive it with fixed 40 ms updates and canvas key events.
 */
package foster.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import harness.Emulator;

/**
 * GameObject's rules, and the World that moves GameObjects. The canvas sizes the Screen and builds
 * the World tables before the first GameObject exists, as in the game.
 */
public class GameObjectTest {
    /**
     * 100 pixels in the 10-bit fixed point used for positions; the bounds test shows getBounds
     * shifting this back to 100.
     */
    private static final int X = 100 << 10;
    private static FosterCanvas canvas;

    @BeforeClass
    public static void start() {
        Emulator.start();
        canvas = new FosterCanvas(new MainMIDlet());
        canvas.sizeChanged(320, 240);
    }

    /**
     * World.cameraX and World.phase are static, so without this reset one test's camera jump or
     * phase change would carry into the next test.
     */
    @Before
    public void camera() {
        World.cameraX = 0;
        World.phase = 0;
    }

    @Test
    public void playerFallsAndBouncesOffTheFloor() {
        GameObject player = new GameObject(1, X, 0);
        player.update(40);
        player.update(40);
        // Two 40 ms steps from rest move the player 65 and then 130 more, 195 in all.
        assertEquals(65 + 130, player.y);
        // Minus binds tighter than the shift, so this is (screenHeight - 31) << 10, the floor line
        // in fixed point.
        int floor = Screen.screenHeight - 31 << 10;
        player.y = floor + 5000;
        // Starting 5000 below the floor, one step leaves the player 2000 above it.
        player.update(40);
        assertEquals(floor - 2000, player.y);
    }

    @Test
    public void typesMoveAtTheirSpeedsOnlyNearTheCamera() {
        GameObject still = new GameObject(2, X, 0);
        GameObject drifting = new GameObject(10, X, 0);
        GameObject drop = new GameObject(12, X, 0);
        GameObject shot = new GameObject(11, X, 0);
        GameObject ahead = new GameObject(10, 2000 << 10, 0);
        GameObject[] all = {still, drifting, drop, shot, ahead};
        for (int i = 0; i < all.length; i++) {
            all[i].update(10);
        }
        // The distance type 10 moves left in 10 ms is the unit that the other speeds are measured
        // in: type 12 moves twice as far left, type 11 eight times as far right, and type 2 stays
        // put.
        int step = X - drifting.x;
        assertTrue(step > 0);
        assertEquals(X, still.x);
        assertEquals(X - 2 * step, drop.x);
        assertEquals(X + 8 * step, shot.x);
        // At 2000 pixels, far from a camera at 0, the object neither moves nor stays active.
        assertEquals(2000 << 10, ahead.x);
        assertFalse(ahead.active);
    }

    @Test
    public void walkerDropsAChildAndCarriesItAlong() {
        GameObject walker = new GameObject(13, X, 50 << 10);
        // A 0 ms update moves nothing, so the loop only waits, for up to 10000 tries, until the
        // walker drops a type 12 child at its own x.
        for (int i = 0; i < 10000 && walker.child == null; i++) {
            walker.update(0);
        }
        assertEquals(12, walker.child.type);
        assertEquals(X, walker.child.x);
        walker.update(10);
        // After one 10 ms step the child has moved left four times as far as the walker.
        assertEquals(4 * (X - walker.x), X - walker.child.x);
    }

    @Test
    public void labelLastsOneAndAHalfSecondsExceptInPhase1() {
        GameObject block = new GameObject(2, X, 0);
        block.setLabel("Hit!");
        // At exactly 1500 ms the label remains; one more millisecond clears it and deactivates the
        // object, and further time does not undo that.
        block.update(1500);
        assertEquals("Hit!", block.label);
        block.update(1);
        assertNull(block.label);
        assertFalse(block.active);
        block.update(1000);
        assertFalse(block.active);
        // In phase 1 an update reactivates the object, and a label outlives 5000 ms.
        World.phase = 1;
        block.update(1);
        assertTrue(block.active);
        block.setLabel("Hit!");
        block.update(5000);
        assertEquals("Hit!", block.label);
    }

    @Test
    public void boundsAreTheFrameBoxAtThePositionAndEdgesTouch() {
        GameObject block = new GameObject(2, X, 50 << 10);
        // Bounds are {left, top, right, bottom} in pixels, a 15 by 15 box here.
        assertArrayEquals(new int[] {100, 50, 115, 65}, block.getBounds());
        // Sharing only the corner 115,65 counts as overlap; a box one pixel past the right edge or
        // one pixel above the top does not.
        assertTrue(block.overlapsRect(new int[] {115, 65, 120, 70}));
        assertFalse(block.overlapsRect(new int[] {116, 50, 120, 60}));
        assertFalse(block.overlapsRect(new int[] {100, 30, 115, 49}));
    }

    @Test
    public void rightAndLeftWalkThePlayerAndFireLaunchesAShotThatLabelsWhatItMeets() {
        World world = (World) GameConfig.createState(1);
        world.enter();
        // Measured against the camera, because the camera can follow the player.
        int start = world.player.x - World.cameraX;
        canvas.KEYPRESSED(canvas.getKeyCode(Canvas.RIGHT));
        world.update(40);
        assertTrue(world.player.x - World.cameraX > start);
        canvas.KEYRELEASED(canvas.getKeyCode(Canvas.RIGHT));
        canvas.KEYPRESSED(canvas.getKeyCode(Canvas.LEFT));
        world.update(40);
        world.update(40);
        assertTrue(world.player.x - World.cameraX < start);
        canvas.KEYRELEASED(canvas.getKeyCode(Canvas.LEFT));
        // Fire is the raw number-5 key code, not a game action looked up through getKeyCode.
        canvas.KEYPRESSED(Canvas.KEY_NUM5);
        world.update(40);
        GameObject shot = world.player.child;
        assertEquals(11, shot.type);
        // A block 60 pixels ahead on the shot's line becomes the only object, so the shot cannot
        // meet anything else first.
        GameObject block = new GameObject(2, shot.x + (60 << 10), shot.y);
        world.objects = new GameObject[] {block};
        for (int i = 0; i < 100 && block.label == null; i++) {
            world.update(40);
        }
        // The shot labels the block with text 61 and is detached from the player when it meets it.
        assertEquals(TextRenderer.getText(61), block.label);
        assertNull(world.player.child);
    }

    @Test
    public void withoutAKeyNothingIsLabelledInTheFirstTwoSeconds() {
        World world = (World) GameConfig.createState(1);
        world.enter();
        // 50 frames of 40 ms make up the two seconds.
        for (int i = 0; i < 50; i++) {
            world.update(40);
        }
        for (int i = 0; i < world.objects.length; i++) {
            assertNull(world.objects[i].label);
        }
    }

    @Test
    public void playerMeetingAnObjectLabelsItAndVibratesUnlessSwitchedOff() {
        World world = (World) GameConfig.createState(1);
        world.enter();
        int before = Emulator.Device.vibrations;
        for (int n = 1; n <= 2; n++) {
            GameObject block = new GameObject(2, world.player.x + (40 << 10), world.player.y);
            world.objects = new GameObject[] {block};
            for (int i = 0; i < 100 && block.label == null; i++) {
                world.update(40);
            }
            assertEquals(TextRenderer.getText(60), block.label);
            // The expected count stays at one more than before in both rounds: the first meeting
            // vibrates, and the second runs with vibration switched off.
            assertEquals(before + 1, Emulator.Device.vibrations);
            GameConfig.vibrationEnabled = false;
        }
    }

    @Test
    public void runEndsInPhase1AtTheEndOfTheLayoutAnd5StartsAgain() {
        World world = (World) GameConfig.createState(1);
        world.enter();
        // A camera 100000 pixels along is past the end of the layout, so a single frame ends the
        // run.
        World.cameraX = 100000 << 10;
        world.update(40);
        assertEquals(1, World.phase);
        canvas.KEYPRESSED(Canvas.KEY_NUM5);
        world.update(40);
        assertEquals(0, World.phase);
        // Pressing 5 restarts the run, which puts the phase back to 0 and the camera near the
        // start.
        assertTrue(World.cameraX < 100 << 10);
    }
}
