package foster.game;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One Player and the track loaded into it.
 */
final class SoundPlayer {
    Player player;

    /**
     * Answers false when the track is not among the resources or cannot be played.
     */
    boolean load(String fileName) {
        try {
            InputStream in = FosterCanvas.loadResource("/" + fileName);
            if (in == null) {
                return false;
            }
            // The MIME type follows the extension: .mid is MIDI, and any other name is taken as
            // WAV.
            player = Manager.createPlayer(in, fileName.endsWith(".mid") ? "audio/midi" : "audio/x-wav");
            // realize prepares the data now, so a track that cannot play fails here and load
            // answers false.
            player.realize();
            return true;
        } catch (Exception e) {
            // With no Player, stop and close do nothing.
            player = null;
            return false;
        }
    }

    void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
        }
    }

    void close() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
