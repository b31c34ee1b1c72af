import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuAndDataTest {

    @BeforeClass
    public static void start() throws Exception {
        Handset.start();
    }

    @Test
    public void eachLanguageGivesItsMenuAndAMissingFileKeepsTheLast() throws Exception {
        Handset.run(() -> {
            String[] play = new String[5];
            for (int i = 0; i < 5; i++) {
                FantasticFour.loadLanguage(i);
                play[i] = FantasticFour.strings[27];
                assertNotEquals("", FantasticFour.strings[0]);
                assertNotEquals("", FantasticFour.strings[213]);
            }
            assertNotEquals(play[0], play[1]);
            assertNotEquals(play[1], play[2]);
            // pt_utf.txt is listed but not offered and not shipped
            FantasticFour.loadLanguage(5);
            assertEquals(play[4], FantasticFour.strings[27]);
            FantasticFour.loadLanguage(0);
        });
    }

    @Test
    public void theLoaderFinishesWithTheLevelTables() throws Exception {
        for (int i = 0; i < 400 && !GameScene.loadDone; i++) {
            Handset.run(() -> GameScene.runLoader());
        }
        assertTrue(GameScene.loadDone);
    }

    @Test
    public void theLevelIntroStartsPlayAndItsCutsceneRunsToTheLevel() throws Exception {
        Handset.run(() -> {
            FantasticFour.loadLanguage(0);
            GameScene.currentLevel = 1;
            MenuScreen.setState(10, 0);
            FantasticFour.state = 5;
            for (int i = 0; i < 20; i++) {
                FantasticFour.update();
            }
            assertEquals(6, FantasticFour.state);
            Field destroyed = MIDlet.class.getDeclaredField("destroyed");
            destroyed.setAccessible(true);
            assertFalse(destroyed.getBoolean(Handset.app));

            assertEquals(1, GameScene.pendingLevel);
            assertNotNull(GameScene.currentLine);
            for (int i = 0; i < 20 && GameScene.pendingLevel != -1; i++) {
                FantasticFour.keyBits = 0x800;
                GameScene.update();
            }
            assertEquals(-1, GameScene.pendingLevel);
            assertNull(GameScene.scriptData);
            assertFalse(GameScene.levelReady);
        });
    }
}
