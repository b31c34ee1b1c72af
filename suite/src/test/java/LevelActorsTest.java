/*
 * Drives level play through PlayerTest's frame helpers, one 40 ms frame per call, and checks the
 * actors a level holds: the objective count, robot shots and hit recovery, the timer, respawning
 * robots, switches, pickups, the quake spawner and a gun's missile. Most tests start from
 * PlayerTest.startLevel, which loads a level and dismisses its opening speech, and then poll
 * GameScene's static fields. Each poll is capped at a number of frames before its assertion, so a
 * missing event fails the test instead of hanging it. GameScene, MenuScreen and FantasticFour hold
 * their state in static fields, so a value one test changes is still there for the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

/** The level's actors of 001 (issue 5): objective, damage, timer, respawn, switches, pickups. */
public class LevelActorsTest {
    /**
     * Fixed-point scale of positions, 1024 per world unit as PlayerTest defines it; e.g. 300 *
     * UNIT is x 300.
     */
    static final int UNIT = PlayerTest.UNIT;

    @BeforeClass
    public static void start() throws Exception {
        // Brings the handset up to the language list once, before any test, so each test can go on
        // to the main menu or straight into a level.
        Handset.start();
        Handset.run(() -> Handset.toLanguageList());
    }

    /**
     * PlayerTest.frame marks as new presses only the keys not held on the previous frame, advances
     * the clock by 40 ms, and runs MenuScreen.update while FantasticFour.state is 5 and
     * GameScene.update otherwise.
     */
    static void frame(int keys) {
        PlayerTest.frame(keys);
    }

    /**
     * The same keys are held for all n frames, so only the first of them sees a new press.
     */
    static void frames(int n, int keys) {
        PlayerTest.frames(n, keys);
    }

    /** Frames without input until a robot's shot has hit the player. */
    static void waitForHit() {
        // Capped at 300 frames, 12 seconds at 40 ms each, so a robot that never fires fails the
        // assertion below instead of looping forever.
        for (int i = 0; i < 300 && !GameScene.recoveringFromHit; i++)
            frame(0);
        assertTrue(GameScene.recoveringFromHit);
    }

    /** Select pressed until the cut-scene has ended. */
    static void skipCutscene() {
        // Each round presses and then releases 0x800, because a key held over two frames counts as
        // one press; at most 40 rounds, ending once pendingLevel is back to -1.
        for (int i = 0; i < 40 && GameScene.pendingLevel != -1; i++) {
            frame(0x800);
            frame(0);
        }
    }

    /** Right and up are pressed as FullCn hands them on, so the player walks and jumps. */
    @Test
    public void aNewGameLoadsLevelOneWithItsObjectiveAndSpeechAndTheKeysWalkAndJump() throws Exception {
        // The level comes from the menu flow here, the main menu and a new game, rather than from
        // startLevel.
        Handset.run(() -> {
            Handset.mainMenu();
            Handset.newGame();
            assertEquals(1, GameScene.currentLevel);
            // MIDlet's private destroyed flag is read by reflection to prove the new game did not
            // end the MIDlet.
            Field destroyed = MIDlet.class.getDeclaredField("destroyed");
            destroyed.setAccessible(true);
            assertFalse(destroyed.getBoolean(Handset.app));
            assertTrue(GameScene.levelReady);
            assertEquals(3, MenuScreen.leftCount);
            assertTrue(GameScene.objectiveActive);
            assertEquals(FantasticFour.strings[141], GameScene.objectiveLabel);
            assertEquals(6, GameScene.objectiveTarget);
            assertEquals(0, GameScene.objectiveProgress);
            assertTrue(!GameScene.timerRunning);
            assertEquals(100, GameScene.displayedHealth);
            assertTrue(GameScene.speechActive);
            assertEquals(120, GameScene.speechIndex);
            // Select dismisses the opening speech before the movement keys are tried.
            Handset.press(Handset.SELECT);
            assertFalse(GameScene.speechActive);
            Actor player = GameScene.player;
            int x = player.x, y = player.y;
            // The key codes go to the canvas as raw codes and stay pressed across the paced
            // frames, so both the walk and the jump can be seen before they are released.
            FantasticFour.canvas.KEYPRESSED(-4);
            Handset.paced(10);
            assertTrue(player.x > x);
            FantasticFour.canvas.KEYPRESSED(-1);
            Handset.paced(3);
            // A larger y means the player has risen, as PlayerTest's floor at 0 and block top at
            // 100 also show.
            assertTrue(player.y > y);
            // Both keys are released so that no key stays held for later tests on the same canvas.
            FantasticFour.canvas.KEYRELEASED(-1);
            FantasticFour.canvas.KEYRELEASED(-4);
        });
    }

    /** Level 1: a shot from the start destroys the first robot, the last one the objective needs. */
    @Test
    public void theLastRobotShotEndsTheLevelAndTheTallySavesAndStartsTheNext() throws Exception {
        Handset.run(() -> {
            PlayerTest.startLevel(1);
            // The test depends on level 1's layout, with the first robot, type 20, in slot 4.
            Actor robot = GameScene.sceneActors[4];
            assertEquals(20, robot.type);
            // One short of the target, so this robot's destruction completes the objective; e.g. a
            // target of 6 gives progress 5 here and 6 after the hit.
            GameScene.objectiveProgress = GameScene.objectiveTarget - 1;
            // A new press of 0x800 fires a shot into projectiles slot 0, which stays in state 1
            // while in flight.
            frame(0x800);
            Actor shot = GameScene.projectiles[0];
            assertEquals(1, shot.state);
            assertTrue(shot.velX > 0);
            // At most 40 frames for the shot to land.
            for (int i = 0; i < 40 && shot.state == 1; i++)
                frame(0);
            // This robot loses its slot and its own state becomes -1, unlike the respawning robot
            // tested below, which keeps its slot.
            assertEquals(null, GameScene.sceneActors[4]);
            assertEquals(-1, robot.state);
            assertEquals(GameScene.objectiveTarget, GameScene.objectiveProgress);
            assertEquals(10, GameScene.playerHealth);
            assertEquals(1, GameScene.effectSprites[0].state);
            // pendingEvent 1 marks the win, while 2 marks a loss in the tests below; one more
            // frame turns it into speech 181.
            assertEquals(1, GameScene.pendingEvent);
            frame(0);
            assertEquals(181, GameScene.speechIndex);
            // 54 frames let the speech run until FantasticFour.state is 5, after which frame hands
            // each update to MenuScreen.
            frames(54, 0);
            assertEquals(5, FantasticFour.state);
            assertEquals(16, MenuScreen.state);
            // Up to 300 frames wait out MenuScreen state 16 until state 10 follows with level 2
            // current.
            for (int i = 0; i < 300 && MenuScreen.state == 16; i++)
                frame(0);
            assertEquals(10, MenuScreen.state);
            assertEquals(2, GameScene.currentLevel);
            // The level is zeroed in memory before reloading, so the 2 read back must come from
            // the stored save.
            FantasticFour.saveData[4] = 0;
            FantasticFour.loadSaveData();
            assertEquals(2, FantasticFour.saveData[4]);
            frames(20, 0);
            assertEquals(6, FantasticFour.state);
            // Level 2 plays character 1, as PlayerTest's flying test also finds.
            PlayerTest.launch();
            assertEquals(1, GameScene.player.type);
        });
    }

    @Test
    public void aHitLowersHealthAndTheRecoveryLastsASecond() throws Exception {
        Handset.run(() -> {
            PlayerTest.startLevel(1);
            // A robot's shot takes 10 off the starting 100.
            waitForHit();
            assertEquals(90, GameScene.displayedHealth);
            // The hit effect, type 95, sits six slots from the end of the actor list and is in
            // state 1 while it shows.
            Actor playerHit = GameScene.sceneActors[GameScene.actorCount - 6];
            assertEquals(95, playerHit.type);
            assertEquals(1, playerHit.state);
            // After 24 frames, 960 ms, recovery still holds; after 2 more, 1040 ms, it has ended,
            // so it lasts about a second.
            frames(24, 0);
            assertTrue(GameScene.recoveringFromHit);
            frames(2, 0);
            assertTrue(!GameScene.recoveringFromHit);
            // The end of the recovery gives no health back.
            assertEquals(90, GameScene.displayedHealth);
        });
    }

    /** Losing the health costs a life and replays the level; losing the last life ends the game. */
    @Test
    public void losingTheHealthCostsALifeAndTheLastLifeEndsTheGame() throws Exception {
        Handset.run(() -> {
            PlayerTest.startLevel(1);
            // With two lives the loop runs twice: the first loss leaves 1 and replays the level,
            // the second leaves 0 and ends the game.
            MenuScreen.leftCount = 2;
            for (int life = 1; life >= 0; life--) {
                // Health 10 makes the next hit, which costs 10, bring it to 0.
                GameScene.displayedHealth = 10;
                waitForHit();
                assertEquals(0, GameScene.displayedHealth);
                // pendingEvent 2 marks the loss; the next frame shows speech 182.
                assertEquals(2, GameScene.pendingEvent);
                frame(0);
                assertEquals(182, GameScene.speechIndex);
                frames(50, 0);
                assertEquals(16, MenuScreen.state);
                frames(40, 0);
                assertEquals(life, MenuScreen.leftCount);
                // Up to 100 frames while the menu side still runs, until FantasticFour.state is
                // back to 6.
                for (int i = 0; i < 100 && FantasticFour.state == 5; i++)
                    frame(0);
                assertEquals(6, FantasticFour.state);
                // Only a replay with a life left has a level to launch; after the last loss, scene
                // type 4 follows instead.
                if (life > 0)
                    PlayerTest.launch();
            }
            assertEquals(4, GameScene.pendingSceneType);
            skipCutscene();
            // The cut-scene ends at the main menu with FantasticFour.started cleared.
            assertEquals(1, MenuScreen.state);
            assertFalse(FantasticFour.started);
        });
    }

    /** Level 13 won: the ending scene, the ending text, then the main menu. */
    @Test
    public void finishingLevelThirteenPlaysTheEndingThenItsTextThenTheMainMenu() throws Exception {
        Handset.run(() -> {
            PlayerTest.startLevel(13);
            // One short of the objective, so the shot fired next can finish the level.
            GameScene.objectiveProgress = GameScene.objectiveTarget - 1;
            frame(0x800);
            // Up to 600 frames, 24 seconds, for the win to move the game off level 13.
            for (int i = 0; i < 600 && GameScene.currentLevel == 13; i++)
                frame(0);
            assertEquals(6, FantasticFour.state);
            // Scene type 3, with its script data loaded, is the ending; skipping it leads to
            // MenuScreen state 21, the ending text, which one select press closes.
            assertEquals(3, GameScene.pendingSceneType);
            assertTrue(GameScene.scriptData != null);
            skipCutscene();
            assertEquals(21, MenuScreen.state);
            frame(0x800);
            assertEquals(1, MenuScreen.state);
        });
    }

    /** Level 4 gives three switches and 120 seconds. */
    @Test
    public void aShotSwitchCountsAndTheTimeRunsOut() throws Exception {
        Handset.run(() -> {
            PlayerTest.startLevel(4);
            // Level 4 starts with the timer running and objective kind 1.
            assertTrue(GameScene.timerRunning);
            assertEquals(1, GameScene.objectiveKind);
            // Slot 3 holds a switch, type 32, in state 0 until it is shot.
            Actor sw = GameScene.sceneActors[3];
            assertEquals(32, sw.type);
            assertEquals(0, sw.state);
            frame(0x800);
            // At most 30 frames for the shot to reach the switch, then one more frame before the
            // state and the count are checked.
            for (int i = 0; i < 30 && sw.state == 0; i++)
                frame(0);
            frame(0);
            assertEquals(1, sw.state);
            assertEquals(1, GameScene.objectiveProgress);
            // With only 100 left on the timer, six frames are enough for the time to run out,
            // which sets the same pendingEvent 2 as a lost life.
            GameScene.timeLeft = 100;
            frames(6, 0);
            assertEquals(2, GameScene.pendingEvent);
        });
    }

    /** Level 1's robot at 1600 comes back to its place four seconds after it is destroyed. */
    @Test
    public void aDestroyedRespawningRobotWaitsAndComesBack() throws Exception {
        Handset.run(() -> {
            PlayerTest.startLevel(1);
            // Slot 6 holds a robot with flag 0x40 set, the respawning kind.
            Actor robot = GameScene.sceneActors[6];
            assertEquals(0x40, robot.flags & 0x40);
            // Moving it 300 units ahead of the player puts it in the shot's path.
            robot.x = GameScene.player.x + 300 * UNIT;
            frame(0x800);
            for (int i = 0; i < 30 && robot.state == 1; i++)
                frame(0);
            // It keeps its slot, waits in state 3 and is already back at x 1600.
            assertEquals(3, robot.state);
            assertSame(robot, GameScene.sceneActors[6]);
            assertEquals(1600 * UNIT, robot.x);
            // After 90 frames, 3.6 s, it still waits; after 15 more, 4.2 s in all, it is back in
            // state 1, so the wait ends between the two.
            frames(90, 0);
            assertEquals(3, robot.state);
            frames(15, 0);
            assertEquals(1, robot.state);
        });
    }

    @Test
    public void aHealthPickupGivesHealthBack() throws Exception {
        Handset.run(() -> {
            PlayerTest.startLevel(1);
            Actor health = GameScene.sceneActors[9];
            assertEquals(40, health.type);
            // Health 50 plus the pickup gives 80, so it is worth 30, and its slot is emptied once
            // it is taken.
            GameScene.displayedHealth = 50;
            // On the player's x, a single frame is enough to collect it.
            health.x = GameScene.player.x;
            frame(0);
            assertEquals(80, GameScene.displayedHealth);
            assertEquals(null, GameScene.sceneActors[9]);
        });
    }

    /** Level 1's quake: past x 300 debris falls and the camera shakes. */
    @Test
    public void passingTheQuakeTurnsOnLevelOnesDebris() throws Exception {
        Handset.run(() -> {
            PlayerTest.startLevel(1);
            assertTrue(!GameScene.spawnEnabled);
            // Key bit 2 is held for up to 100 frames, as in PlayerTest's walking test, until the
            // spawner turns on.
            for (int i = 0; i < 100 && !GameScene.spawnEnabled; i++)
                frame(2);
            assertTrue(GameScene.player.x >= 300 * UNIT);
            assertTrue(GameScene.spawnEnabled);
            assertEquals(24 * UNIT, Actor.shakeStrength);
        });
    }

    /** Level 12's gun fires a missile at the player, which hurts him and is gone. */
    @Test
    public void theGunAimsAndItsMissileHits() throws Exception {
        Handset.run(() -> {
            PlayerTest.startLevel(12);
            // Slot 7 holds the gun, type 30.
            Actor gun = GameScene.sceneActors[7];
            assertEquals(30, gun.type);
            GameScene.player.x = 2700 * UNIT;
            Actor missile = null;
            // Each frame scans the first five enemy slots for one with a positive type, the
            // missile; if several match, the last one found is kept.
            for (int i = 0; i < 100 && missile == null; i++) {
                frame(0);
                for (int j = 0; j < 5; j++)
                    if (GameScene.enemies[j].type > 0)
                        missile = GameScene.enemies[j];
            }
            // A negative velX means the missile flies toward smaller x.
            assertTrue(missile.velX < 0);
            waitForHit();
            assertTrue(GameScene.displayedHealth < 100);
            // After it hits, its type is zero or less, so the scan above would no longer count it.
            assertTrue(missile.type <= 0);
        });
    }
}
