/*
 * Plays one track at a time through a single SoundPlayer slot. playTrack only records a request.
 * FosterCanvas.run calls resumeTrack on each pass, and that loads and starts the track, so
 * playback begins on the game loop thread. Some tracks depend on the language and get a language
 * prefix on their file name. initPlayers must run first, since every other method reads
 * players[0].
 */
package foster.game;

import javax.microedition.media.control.VolumeControl;

public final class SoundManager {
    private static SoundPlayer[] players;
    /**
     * -1 means no request is pending; playTrack sets it and resumeTrack uses it up.
     */
    private static int pendingTrack = -1;
    /**
     * Track loaded in the slot; asking for it again starts it without reloading.
     */
    private static int currentTrack = -1;
    private static boolean pendingLoop = false;

    public static void initPlayers(int sfxCount) {
        players = new SoundPlayer[1];
    }

    public static void playTrack(int track, boolean loop) {
        if (!GameConfig.soundEnabled) {
            return;
        }
        stopPlayer();
        pendingTrack = track;
        pendingLoop = loop;
    }

    /**
     * Returns true on every path, including when a track is skipped or fails to load.
     */
    private static boolean startTrack(int track, boolean loop) {
        if (track < 0 || !GameConfig.soundEnabled) {
            return true;
        }

        boolean started = false;

        String fileName = GameConfig.soundFiles[track];

        String langPrefix = "";

        if (GameConfig.language == 1) {
            langPrefix = "es_";
        } else if (GameConfig.language == 2) {
            langPrefix = "pt_";
        }

        // these tracks only exist in some languages and are skipped otherwise
        switch (track) {
            // Tracks 10, 11 and 13 play in languages 1 and 2, tracks 12 and 14 only in 1, and 15
            // and 16 only in 2. For example, track 12 in language 1 loads "es_" plus its file
            // name.
            case 10:
            case 11:
            case 13:
                if (GameConfig.language != 1 && GameConfig.language != 2) {
                    return true;
                }
                fileName = langPrefix + fileName;
                break;

            case 12:
            case 14:
                if (GameConfig.language != 1) {
                    return true;
                }
                fileName = langPrefix + fileName;
                break;

            case 15:
            case 16:
                if (GameConfig.language != 2) {
                    return true;
                }
                fileName = langPrefix + fileName;
                break;
        }

        if (currentTrack == track) {
            started = true;
        } else {
            // Loading a different track first closes the previous one and resets currentTrack, so
            // a failed load leaves no track recorded.
            if (players[0] == null) {
                players[0] = new SoundPlayer();
            } else {
                players[0].close();
                currentTrack = -1;
            }
            if (players[0].load(fileName)) {
                currentTrack = track;
                started = true;
            }
        }

        if (!started) {
            return true;
        }

        if (players[0] != null) {
            SoundPlayer sound = players[0];
            sound.stop();
            if (sound.player != null) {
                try {
                    try {
                        VolumeControl control = (VolumeControl) sound.player.getControl("VolumeControl");
                        if (control != null) {
                            // Sets the level to 33 on the 0 to 100 volume scale; a player without
                            // a VolumeControl is skipped.
                            control.setLevel(33);
                        }
                    } catch (Throwable e) {
                    }
                    if (loop) {
                        // A loop count of -1 repeats until stopped.
                        sound.player.setLoopCount(-1);
                    } else {
                        sound.player.setLoopCount(1);
                    }
                    sound.player.start();
                } catch (Exception e) {
                }
            }
        }

        return true;
    }

    public static void stopTrack(int track) {
        if (track < 0) {
            return;
        }

        if (players[0] != null) {
            players[0].stop();
        }
    }

    public static void stopPlayer() {
        if (players[0] != null) {
            players[0].stop();
        }
    }

    public static void resumeTrack() {
        if (pendingTrack >= 0) {
            startTrack(pendingTrack, pendingLoop);
            pendingTrack = -1;
        }
    }

    /**
     * Stops and closes the slot and forgets the loaded track, so the next start loads again.
     */
    public static int release() {
        if (players[0] != null) {
            stopTrack(0);
            players[0].close();
            players[0] = null;
            currentTrack = -1;
        }
        return 0;
    }
}
