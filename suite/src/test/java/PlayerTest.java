import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The player of 001 (issue 4), driven through GameScene.update as the frame loop does. */
public class PlayerTest {
    /**
     * Fixed point: 1024 per unit of position or speed.
     */
    static final int UNIT = 1024;
    /**
     * The keys held in the last frame. keyBits gets only the keys not held then: frame(0x800)
     * twice gives 0x800, then 0.
     */
    private static int held;

    @BeforeClass
    public static void start() throws Exception {
        Handset.start();
    }

    /**
     * Within a Handset step: the language and the loader run to its end (GameCanvas.paint runs it).
     */
    static void ready() {
        FantasticFour.loadLanguage(0);
        for (int i = 0; i < 400 && !GameScene.loadDone; i++)
            GameScene.runLoader();
    }

    /**
     * Within a Handset step: loads a level through GameScene's load steps, lets the launch second
     * pass and dismisses the level's opening speech.
     */
    static void startLevel(int level) {
        ready();
        // A cheat left by an earlier test would change the level.
        FantasticFour.cheatFlags = 0;
        FantasticFour.state = 6;
        GameScene.pendingLevel = -1;
        GameScene.currentLevel = level;
        GameScene.levelReady = false;
        // Loading starts again from its first step.
        GameScene.loadStep = 0;
        launch();
    }

    /** Within a Handset step: the level being loaded becomes ready and its opening speech is dismissed. */
    static void launch() {
        // There is no bound here: a level that never gets ready hangs at this loop.
        while (!GameScene.levelReady)
            frame(0);
        // 26 frames, 1040 ms, cover the launch second before the speech shows.
        frames(26, 0);
        assertTrue(GameScene.speechActive);
        frame(0x800);
        // Released so the next select counts as a new press.
        frame(0);
        assertTrue(!GameScene.speechActive);
    }

    /** One 40 ms frame with these keys held, new presses in keyBits as GameCanvas.updateKeys makes them. */
    static void frame(int keys) {
        FantasticFour.keyBits = keys & ~held;
        FantasticFour.keyState = keys;
        held = keys;
        // Game time moves 40 ms per frame whatever the real clock does.
        FantasticFour.lastTime += 40;
        FantasticFour.frameDelta = 40;
        GameScene.frameDelta = 40;
        // State 5 is the menus, and any other state runs the game.
        if (FantasticFour.state == 5)
            MenuScreen.update();
        else
            GameScene.update();
    }

    static void frames(int n, int keys) {
        for (int i = 0; i < n; i++)
            frame(keys);
    }

    /** Level 4 (VEIL): the floor is at 0, a block 500..700 rises to 100. */
    @Test
    public void walksIntoAWallJumpsOntoItAndTurns() throws Exception {
        Handset.run(() -> {
            startLevel(4);
            Actor player = GameScene.player;
            assertEquals(0, player.y);
            frames(60, 2);
            int stopped = player.x;
            // Held right, he stops before the block at 500.
            assertTrue(stopped > 400 * UNIT && stopped <= 480 * UNIT);
            frame(2);
            assertEquals(stopped, player.x);
            // 4 jumps while 2 keeps him moving right.
            frames(12, 2 | 4);
            frames(30, 0);
            assertTrue(player.x > 500 * UNIT && player.x < 700 * UNIT);
            assertEquals(100 * UNIT, player.y);
            assertEquals(1, player.animData[0]);
            frame(1);
            assertEquals(1, player.animData[2]);
            assertTrue(player.velX < 0);
        });
    }

    /** Level 2 plays BLAZE (character 1): no gravity, up and down fly. */
    @Test
    public void blazeFliesAndHovers() throws Exception {
        Handset.run(() -> {
            startLevel(2);
            Actor player = GameScene.player;
            assertEquals(1, player.type);
            frames(20, 4);
            int top = player.y;
            assertTrue(top > 150 * UNIT);
            frames(20, 0);
            assertTrue(player.y >= top && player.y < top + 25 * UNIT);
            frames(10, 8);
            assertTrue(player.y < top - 50 * UNIT);
        });
    }

    /** Level 1 plays VEIL: her power is the force field (state 4), ten seconds of the bar. */
    @Test
    public void aFullBarStartsThePowerUntilItIsEmpty() throws Exception {
        Handset.run(() -> {
            startLevel(1);
            Actor player = GameScene.player;
            // With the bar not full, the power key does nothing.
            frame(0x200);
            assertEquals(1, player.state);
            GameScene.playerHealth = 100;
            frame(0);
            assertEquals(FantasticFour.strings[44], FantasticFour.canvas.hudLeft);
            frame(0x200);
            assertEquals(4, player.state);
            // 125 frames are 5 s, half of the ten, so the bar is about half gone.
            frames(125, 0);
            assertEquals(4, player.state);
            assertEquals(50, GameScene.playerHealth, 2);
            // 255 frames in all, just over ten seconds, empty the bar and end the power.
            frames(130, 0);
            assertEquals(1, player.state);
            assertEquals(0, GameScene.playerHealth);
        });
    }

    /** Level 3 plays DR. FLEX: his power (state 6, drained by GameScene) dashes on at double speed. */
    @Test
    public void flexDashesWhilePowered() throws Exception {
        Handset.run(() -> {
            startLevel(3);
            Actor player = GameScene.player;
            GameScene.playerHealth = 100;
            frame(0);
            frame(0x200);
            assertEquals(6, player.state);
            frames(3, 0);
            // 20 units a frame, double his walking speed.
            assertEquals(20 * UNIT, player.velX);
            frames(260, 0);
            assertEquals(1, player.state);
        });
    }
}
