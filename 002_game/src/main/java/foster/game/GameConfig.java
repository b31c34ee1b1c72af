package foster.game;

/**
 * Settings. init sets the defaults; FosterCanvas then applies the JAD's version and language.
 */
final class GameConfig {
    static String version;
    // 0 English, 1 Spanish, 2 Portuguese; -1 when the JAD gives none
    static byte defaultLanguage;
    static String aboutText;
    static int language;
    static boolean soundEnabled;
    static boolean vibrationEnabled;
    // Track 0 is the music, 1 to 9 effects, 10 to 16 spoken tracks that exist only in Spanish or
    // Portuguese.
    static final String[] soundFiles = {
        "music.mid",
        "sfx1.wav", "sfx2.wav", "sfx3.wav", "sfx4.wav", "sfx5.wav", "sfx6.wav", "sfx7.wav",
        "sfx8.wav", "sfx9.wav",
        "voice10.wav", "voice11.wav", "voice12.wav", "voice13.wav", "voice14.wav",
        "voice15.wav", "voice16.wav"
    };

    static void init() {
        version = "1.0";
        // Stays -1 unless FosterCanvas finds a language in the JAD; createState then falls back to
        // 0.
        defaultLanguage = -1;
        // Only a start value, since createState sets language from defaultLanguage each time it
        // makes a state.
        language = 0;
        soundEnabled = true;
        vibrationEnabled = true;
    }

    static void close() {
        // init takes nothing that needs releasing.
    }

    /**
     * 1 is the game, 2 the about screen; any other id has no state.
     */
    static GameState createState(int id) {
        // The JAD's language is known by the time the first state is made.
        language = defaultLanguage < 0 ? 0 : defaultLanguage;
        if (id == 1) {
            return new World();
        } else if (id == 2) {
            return new AboutScreen();
        }
        return null;
    }
}
