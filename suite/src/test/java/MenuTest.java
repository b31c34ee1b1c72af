/*
 * Drives FantasticFour's menus with Handset's key presses and item choices, and checks
 * MenuScreen.state, the item labels and the save data after each step. Screens are reached by
 * choosing items by index, so moving a menu item changes which screen a test lands on. Save values
 * are set in memory and then stored or reloaded with storeSaveData and loadSaveData, which shows
 * whether a menu action wrote to the store or only changed memory. The state is static and shared
 * with the other test classes, so changes to saveData or cheatFlags carry over from test to test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** FantasticFour's menus, driven by keys as the handset hands them on. */
public class MenuTest {

    @BeforeClass
    public static void start() throws Exception {
        // Reaches the language list once; the language test returns to it with
        // MenuScreen.setState(0, 0).
        Handset.start();
        Handset.run(() -> Handset.toLanguageList());
    }

    static void press(int keyCode) {
        Handset.press(keyCode);
    }

    static void choose(int item) {
        Handset.choose(item);
    }

    /** The pixels of the screen as FantasticFour paints it now. */
    static int[] screen() {
        // Paints the current screen into an off-screen image of the game's size and returns its
        // pixels, so two calls can be compared to see whether a value changed what is drawn.
        int w = FantasticFour.width, h = FantasticFour.height;
        Image image = Image.createImage(w, h);
        FantasticFour.paint(image.getGraphics());
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }

    @Test
    public void eachLanguageOfTheListGivesTheMainMenuInIt() throws Exception {
        // The first main-menu item in each of the five languages, in list order.
        String[] play = {"PLAY", "JOUER", "SPIELEN", "GIOCA", "JUGAR"};
        Handset.run(() -> {
            for (int i = 0; i < 5; i++) {
                // Each language is chosen from the language list, which is set again before every
                // choice.
                MenuScreen.setState(0, 0);
                choose(i);
                assertEquals(1, MenuScreen.state);
                assertEquals(play[i], MenuScreen.menuItems[0]);
            }
        });
    }

    @Test
    public void eachMainMenuItemOpensItsScreenAndBackReturns() throws Exception {
        String[] labels = {"PLAY", "OPTIONS", "HELP", "ABOUT", "EXIT"};
        // The MenuScreen state each item opens, paired by index with labels.
        int[] opens = {14, 2, 3, 4, 13};
        Handset.run(() -> {
            Handset.mainMenu();
            for (int item = 0; item < 5; item++) {
                assertEquals(labels[item], MenuScreen.menuItems[item]);
                choose(item);
                assertEquals(opens[item], MenuScreen.state);
                press(Handset.BACK);
                // Twenty frames pass after back, then the main menu must show with the item just
                // chosen still selected.
                Handset.frames(20);
                assertEquals(1, MenuScreen.state);
                assertEquals(item, MenuScreen.selectedIndex);
            }
        });
    }

    @Test
    public void soundOffAndTheDifficultyAreStoredAndTheDifficultySetsTheObjective() throws Exception {
        Handset.run(() -> {
            Handset.mainMenu();
            choose(1);
            // A Player proxy whose every method returns null is set as the music player, so
            // turning sound off can be seen to clear the field.
            FantasticFour.soundPlayer.enabled = true;
            FantasticFour.soundPlayer.musicPlayer = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(),
                    new Class[] {Player.class}, (proxy, method, args) -> null);
            // Options item 0 opens state 7; item 1 there turns the sound off and returns to
            // options.
            choose(0);
            assertEquals(7, MenuScreen.state);
            choose(1);
            assertEquals(2, MenuScreen.state);
            assertNull(FantasticFour.soundPlayer.musicPlayer);
            assertFalse(FantasticFour.soundPlayer.enabled);
            // With difficulty 0 set, the difficulty screen opens with index 0 selected, so the
            // selection follows saveData[1].
            FantasticFour.saveData[1] = 0;
            choose(1);
            assertEquals(0, MenuScreen.selectedIndex);
            // Choosing 2 writes the store at once: the reload replaces the 1s set below with 0 for
            // sound and 2 for difficulty.
            choose(2);
            FantasticFour.saveData[0] = 1;
            FantasticFour.saveData[1] = 1;
            FantasticFour.loadSaveData();
            assertEquals(0, FantasticFour.saveData[0]);
            assertEquals(2, FantasticFour.saveData[1]);
            // Difficulty 2 gives level 1 an objective of 7, and difficulty 0 gives 5.
            PlayerTest.startLevel(1);
            assertEquals(7, GameScene.objectiveTarget);
            FantasticFour.saveData[1] = 0;
            PlayerTest.startLevel(1);
            assertEquals(5, GameScene.objectiveTarget);
            // Difficulty goes back to 1 in memory for the tests that follow.
            FantasticFour.saveData[1] = 1;
        });
    }

    @Test
    public void theHighScoreIsShownAndResetClearsProgressOnlyOnYes() throws Exception {
        Handset.run(() -> {
            Handset.mainMenu();
            choose(1);
            // With no high score stored, the screen is drawn and compared with one drawn after
            // 4321 is set, which shows that the score is painted.
            FantasticFour.saveData[2] = 0;
            choose(2);
            assertEquals(19, MenuScreen.state);
            int[] none = screen();
            FantasticFour.saveData[2] = 4321;
            assertFalse(java.util.Arrays.equals(none, screen()));
            press(Handset.BACK);
            // Level 9 is set in memory before the reset; No, item 0, returns to options with level
            // and score untouched, and Yes, item 1, goes to state 18, after which the reload reads
            // level 1 and score 0 from the store.
            FantasticFour.saveData[4] = 9;
            choose(3);
            assertEquals(17, MenuScreen.state);
            choose(0);
            assertEquals(2, MenuScreen.state);
            assertEquals(9, FantasticFour.saveData[4]);
            assertEquals(4321, FantasticFour.saveData[2]);
            choose(3);
            choose(1);
            assertEquals(18, MenuScreen.state);
            FantasticFour.loadSaveData();
            assertEquals(1, FantasticFour.saveData[4]);
            assertEquals(0, FantasticFour.saveData[2]);
        });
    }

    @Test
    public void theHelpTextScrollsAndAboutRunsOnToTheCredits() throws Exception {
        Handset.run(() -> {
            Handset.mainMenu();
            choose(2);
            choose(0);
            // Help item 0 opens the text, and down moves scrollOffset away from the top.
            assertEquals(11, MenuScreen.state);
            press(Handset.DOWN);
            assertTrue(MenuScreen.scrollOffset > 0);
            press(Handset.BACK);
            assertEquals(3, MenuScreen.state);
            press(Handset.BACK);
            Handset.frames(20);
            choose(3);
            assertEquals(4, MenuScreen.state);
            // Select on the about screen moves on to the credits, state 5, and back from there
            // returns straight to the main menu.
            press(Handset.SELECT);
            assertEquals(5, MenuScreen.state);
            press(Handset.BACK);
            assertEquals(1, MenuScreen.state);
        });
    }

    @Test
    public void loadGameStartsTheSavedLevelAndLevelSelectTakesOnlyOneToThirteen() throws Exception {
        Handset.run(() -> {
            // Level 7 is stored and 1 is set in memory, so load game must read the store to start
            // level 7.
            FantasticFour.saveData[4] = 7;
            FantasticFour.storeSaveData();
            FantasticFour.saveData[4] = 1;
            Handset.mainMenu();
            choose(0);
            choose(0);
            assertEquals(10, MenuScreen.state);
            assertEquals(7, GameScene.currentLevel);
            Handset.mainMenu();
            // cheatFlags 1 makes play-menu item 2 the level select.
            FantasticFour.cheatFlags = 1;
            choose(0);
            choose(2);
            assertEquals(20, MenuScreen.state);
            // Two digits make one entry: 99 is refused and the select stays open, while 13 starts
            // that level at state 10.
            press('9');
            press('9');
            assertEquals(20, MenuScreen.state);
            press('1');
            press('3');
            assertEquals(10, MenuScreen.state);
            assertEquals(13, GameScene.currentLevel);
        });
    }

    /**
     * Code 0 opens the level select (tested above). In level 1, played by VEIL (2): code 1 keeps the
     * power bar full, so the power starts at once and lasts, code 2 keeps the health, and codes 3
     * and 4 play BLAZE (1) and DR. FLEX (0), the bar full too.
     */
    @Test
    public void eachCheatCodeTypedInAMenuSetsItsFlagAndANewGameGivesItsEffect() throws Exception {
        // The character type expected for each code, indexed by c.
        int[] character = {2, 2, 2, 1, 0};
        Handset.run(() -> {
            for (int c = 0; c < 5; c++) {
                Handset.mainMenu();
                // Each code is typed as the hex digits of its value in cheatCodes, after which the
                // flags hold exactly bit c.
                String code = Integer.toHexString(FantasticFour.cheatCodes[c]);
                for (int i = 0; i < code.length(); i++)
                    press(code.charAt(i));
                assertEquals(1 << c, FantasticFour.cheatFlags);
                // Code 0 is tested above with the level select.
                if (c == 0)
                    continue;
                Handset.newGame();
                assertEquals(character[c], GameScene.player.type);
                // Select dismisses the opening speech that a new game shows.
                PlayerTest.frame(0x800);
                // With code 2 on, a robot's hit leaves the health at 100.
                if (c == 2) {
                    LevelActorsTest.waitForHit();
                    PlayerTest.frame(0);
                    assertEquals(100, GameScene.displayedHealth);
                } else {
                    // With the other codes, the bar starts full, 0x200 starts the power, and after
                    // 300 frames, 12 s, the player is still out of state 1 with the bar within 1
                    // of full.
                    assertEquals(100, GameScene.playerHealth);
                    PlayerTest.frame(0x200);
                    PlayerTest.frames(300, 0);
                    assertTrue(GameScene.player.state != 1);
                    assertEquals(100, GameScene.playerHealth, 1);
                }
            }
        });
    }

    @Test
    public void theMenuKeyOpensTheGamesMenuHidingTheGamePausesItThereAKeyResumesAndQuitLeavesIt() throws Exception {
        Handset.run(() -> {
            PlayerTest.startLevel(1);
            // Back during play hands the game to the menu side, FantasticFour.state 5, at
            // MenuScreen state 6, where item 0 resumes play.
            press(Handset.BACK);
            assertEquals(5, FantasticFour.state);
            assertEquals(6, MenuScreen.state);
            choose(0);
            assertEquals(6, FantasticFour.state);
            // hideNotify pauses the game and brings back the in-game menu; select then clears the
            // pause and stays on that menu.
            FantasticFour.canvas.hideNotify();
            assertTrue(FantasticFour.paused);
            assertEquals(5, FantasticFour.state);
            assertEquals(6, MenuScreen.state);
            press(Handset.SELECT);
            assertFalse(FantasticFour.paused);
            assertEquals(6, MenuScreen.state);
            // Item 3 opens state 9, and item 1 there leaves for the main menu with started
            // cleared.
            choose(3);
            assertEquals(9, MenuScreen.state);
            choose(1);
            assertEquals(1, MenuScreen.state);
            assertFalse(FantasticFour.started);
        });
    }
}
