package foster.game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

import harness.Emulator;

public class SoundManagerTest {

    @BeforeClass
    public static void start() {
        Emulator.start();
        new FosterCanvas(new MainMIDlet());
    }

    /**
     * Whether playing the track in the language gets as far as its player. No audio ships, so the
     * load itself fails and the game goes on silent.
     */
    private static boolean tried(int language, int track) throws Exception {
        GameConfig.language = language;
        SoundManager.release();
        SoundManager.playTrack(track, false);
        SoundManager.resumeTrack();
        Field players = SoundManager.class.getDeclaredField("players");
        players.setAccessible(true);
        return ((Object[]) players.get(null))[0] != null;
    }

    @Test
    public void languageTracksPlayOnlyInTheirLanguages() throws Exception {
        assertTrue(tried(0, 1));
        assertFalse(tried(0, 10));
        assertTrue(tried(2, 10));
        assertTrue(tried(1, 12));
        assertFalse(tried(2, 12));
        assertTrue(tried(2, 15));
        assertFalse(tried(1, 15));
    }
}
