import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** FantasticFour's start, the save it reads and the exit; the exit ends the MIDlet, so it runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    /**
     * Eight save values; saveData[0] is the sound, off here, [1] the difficulty and [4] the level,
     * as the menu tests use them.
     */
    static final int[] SAVE = {0, 2, 4321, 3, 7, 2, 900, 3};

    @BeforeClass
    public static void start() throws Exception {
        harness.Emulator.start();
        // The emulator must run before storeSaveData writes, and the write must come before
        // Handset.start so that the game finds it at start.
        System.arraycopy(SAVE, 0, FantasticFour.saveData, 0, 8);
        FantasticFour.storeSaveData();
        Handset.start();
    }

    @Test
    public void aFreshStartShowsTheLogosThenTheLoaderAndTheLanguageList() throws Exception {
        Handset.run(() -> {
            assertEquals(1, FantasticFour.state);
            Handset.press(Handset.SELECT);
            assertEquals(2, FantasticFour.state);
            Handset.press(Handset.SELECT);
            assertEquals(4, FantasticFour.state);
            Handset.toLanguageList();
            assertEquals(5, FantasticFour.state);
            assertEquals(0, MenuScreen.state);
            assertEquals("ENGLISH", MenuScreen.menuItems[0]);
            // Every image listed in imageOrder has been loaded by the time the language list
            // shows.
            for (int i = 0; i < FantasticFour.imageOrder.length; i++)
                assertNotNull(FantasticFour.loadedImages[FantasticFour.imageOrder[i]]);
        });
    }

    @Test
    public void theSaveStoredBeforeTheStartIsReadBack() throws Exception {
        Handset.run(() -> {
            assertArrayEquals(SAVE, FantasticFour.saveData);
            assertFalse(FantasticFour.soundPlayer.enabled);
        });
    }

    @Test
    public void yesOnExitShowsTheClosingScreenAndEndsTheMidletAfterNoReturnedToTheMenu() throws Exception {
        // destroyed is MIDlet's private flag, read by reflection.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        Handset.run(() -> {
            Handset.mainMenu();
            Handset.choose(4);
            assertEquals(13, MenuScreen.state);
            Handset.choose(0);
            assertEquals(1, MenuScreen.state);
            assertFalse(destroyed.getBoolean(Handset.app));
            Handset.choose(4);
            Handset.choose(1);
            assertEquals(15, MenuScreen.state);
            assertFalse(destroyed.getBoolean(Handset.app));
            // The closing screen, state 15, ends the MIDlet through FantasticFour.update, called
            // here every 100 ms for at most 6 s.
            for (int i = 0; i < 60 && !destroyed.getBoolean(Handset.app); i++) {
                Thread.sleep(100);
                FantasticFour.update();
            }
            assertTrue(destroyed.getBoolean(Handset.app));
        });
    }
}
