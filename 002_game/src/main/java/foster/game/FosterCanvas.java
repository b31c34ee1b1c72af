/*
 * Runs the game on a full-screen canvas. Its own thread loops at a fixed rate: it updates the
 * current GameState, switches state when update returns a different id, and repaints. The
 * constructor reads the config and application properties, sets the screen metrics through
 * sizeChanged and enters state 1. Key and pointer events are merged into one static bit set that
 * states read through isKeyHeld and consumeKey. The renderPending flag passes each frame from the
 * loop to paint, so a new update happens only after the previous frame was drawn. Pausing stops
 * updates and sound until the 5 key is pressed.
 */
package foster.game;

import com.hellomoto.fullscreen.FullCn;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class FosterCanvas extends FullCn
        implements Runnable, CommandListener {
    /**
     * Milliseconds between the last two loop passes. It is passed to GameState.update and also
     * sets the length of the loop's sleep.
     */
    public static int frameTime = 1;
    /**
     * Grows by frameTime only on updates that run while unpaused with a state present; this class
     * never resets it.
     */
    public static int gameTime = 0;
    /**
     * Set by sizeChanged for any size other than 320x240. While it is true, paint shows only a
     * notice and any key press ends the app.
     */
    private boolean unsupportedSize = false;
    private static boolean paused;
    private static boolean destroyed;
    public static Graphics graphics;
    /**
     * Handshake between run and paint: run sets it after an update and does no further update
     * until paint has drawn the frame and cleared it.
     */
    private boolean renderPending;
    private long lastTime;
    private Thread gameThread = null;
    /**
     * Bit set of held keys, built from keyToFlags masks.
     */
    private static int keyFlags;
    private static FosterCanvas instance;
    private static MainMIDlet midlet;
    private static GameState state;
    /**
     * Id last passed to switchState; run compares the result of update with it to detect a state
     * change.
     */
    private static int currentStateId;

    public FosterCanvas(MainMIDlet app) {
        setFullScreenMode(true);
        midlet = app;
        state = null;
        instance = this;
        GameConfig.init();
        try {
            if (midlet.getAppProperty("MIDlet-Version") != null) {
                GameConfig.version = midlet.getAppProperty("MIDlet-Version");
            }
            // A value that parseInt cannot read throws into the catch below, which also leaves -1.
            if (midlet.getAppProperty("default-lang") != null) {
                GameConfig.defaultLanguage = (byte) Integer.parseInt(midlet.getAppProperty("default-lang"));
            } else {
                GameConfig.defaultLanguage = -1;
            }
        } catch (Exception ex) {
            GameConfig.defaultLanguage = -1;
        }
        // Built after the property lookup so the version line uses MIDlet-Version when it is
        // present.
        GameConfig.aboutText = "Foster's Home for imaginary friends\nCheese phone home\n"
                + "Version " + GameConfig.version + "\n"
                + "\n"
                + "Foster's Home for imaginary friends and all related characters and elements are trademarks of and (c) 2009 Sample Studios.\n"
                + "An Example Holdings Company.\n"
                + "All Rights Reserved.\n\n"
                + "Developed by\n"
                + "Sample Games\n"
                + "contact@samplegames.example\n"
                + "www.samplegames.example\n\n\n\n"
                + "PRODUCER\nAlex Morgan\n\n"
                + "LEAD DESIGNER\nJordan Reyes\n\n"
                + "LEAD PROGRAMMER\nSam Patel\n\n"
                + "PROGRAMMING\nChris Lane\nDana Fox\nLee Park\n\n"
                + "ART DIRECTOR\nJordan Reyes\n\n"
                + "ART\nRobin Hale\nCasey Ward\nJamie Cole\nTaylor Reed\n\n"
                + "QA ANALYST\nSydney Blake\nDrew Stone\n\n"
                + "PORTING\nKim Ellis\n\n"
                + "COMPOSER\nPat Quinn\n\n"
                + "SAMPLE STUDIOS\n\n"
                + "DIGITAL MEDIA DIRECTOR\n"
                + "Riley Shaw\n\n"
                + "BUSINESS DEVELOPMENT DIRECTOR\n"
                + "Avery Knox\n\n"
                + "CREATIVE LEADER\n"
                + "Quinn Harper\n\n"
                + "MOBILE & GAMES PRODUCT MANAGER\n"
                + "Jesse Brooks\n\n";
        // Screen fields must be set before the first state is created, since game objects read
        // them, for example in GameObject's static speedUnit.
        sizeChanged(getWidth(), getHeight());
        // Enters state 1 now; the loop thread starts only later, in showNotify.
        switchState(1);
    }

    /**
     * Needs a constructed canvas, because instance is null before the constructor runs and after
     * shutdown.
     */
    public static InputStream loadResource(String path) {
        return instance.getClass().getResourceAsStream(path);
    }

    /**
     * Exits the state, releases sound and config, then sets destroyed so that run leaves its loop,
     * and asks the MIDlet to destroy itself.
     */
    private void shutdown() {
        if (state != null) {
            state.exit();
        }
        SoundManager.release();
        GameConfig.close();
        instance = null;
        destroyed = true;
        midlet.destroyApp(false);
    }

    public final void commandAction(Command c, Displayable d) {
    }

    /**
     * Recomputes the screen size and its halves, quarters and eighths by shifts; for example
     * 320x240 gives 160x120, 80x60 and 40x30.
     */
    protected final void sizeChanged(int width, int height) {
        if (width != 320 || height != 240) {
            unsupportedSize = true;
        }
        if (width == 320 && height == 240) {
            unsupportedSize = false;
        }
        Screen.width = width;
        Screen.screenWidth = width;
        Screen.height = height;
        Screen.screenHeight = height;
        Screen.halfWidth = Screen.width >> 1;
        Screen.halfHeight = Screen.height >> 1;
        Screen.quarterWidth = Screen.width >> 2;
        Screen.quarterHeight = Screen.height >> 2;
        Screen.eighthWidth = Screen.width >> 3;
        Screen.eighthHeight = Screen.height >> 3;
    }

    /**
     * Does nothing while paused, so resuming must clear paused first, as KEYPRESSED does. The
     * first show starts the loop thread; later shows only request a repaint.
     */
    protected final void showNotify() {
        if (!paused) {
            if (gameThread == null) {
                gameThread = new Thread(this);
                gameThread.start();
            } else {
                repaint();
            }
            // Resetting lastTime keeps the time spent hidden out of the next frameTime.
            lastTime = System.currentTimeMillis();
            if (state != null) {
                state.resume();
            }
            // Cleared so that run updates at once instead of waiting for a paint.
            renderPending = false;
            System.gc();
        }
    }

    protected final void hideNotify() {
        if (!paused) {
            pause();
            repaint();
            serviceRepaints();
        }
        // Clears held keys so that keys down when the canvas lost focus do not stay pressed.
        keyFlags = 0;
    }

    public final void pause() {
        if (state != null) {
            state.pause();
        }
        paused = true;
        SoundManager.stopPlayer();
        // paused is already true here, so hideNotify skips its own pause call and only repaints
        // and clears the keys.
        hideNotify();
    }

    /**
     * Each pass updates and repaints once if the previous frame was painted, then sleeps, aiming
     * at about 40 ms per frame.
     */
    public final void run() {
        try {
            while (!destroyed) {
                if (!renderPending) {
                    long now = System.currentTimeMillis();
                    // Includes the previous pass's sleep, so it is the real wall-clock gap between
                    // updates.
                    frameTime = (int) (now - lastTime);
                    lastTime = now;
                    renderPending = true;
                    if (!paused && state != null) {
                        gameTime += frameTime;
                        try {
                            int newStateId = state.update(frameTime);
                            // 160 is 32|128, the masks keyToFlags gives codes -6 and -7, so those
                            // presses count for a single update.
                            clearKeys(160);

                            if (newStateId != currentStateId) {
                                switchState(newStateId);
                            }
                        } catch (Exception e) {
                        } catch (OutOfMemoryError e) {
                        }
                    }
                    // Starts any track queued by playTrack, from this thread.
                    SoundManager.resumeTrack();
                    repaint();
                    serviceRepaints();
                }
                Thread.yield();

                try {
                    // Below 37 ms the loop tops the frame up to 40 ms; a 25 ms frame sleeps 15 ms.
                    // Slower frames sleep only 3 ms.
                    if (frameTime < 37) {
                        Thread.sleep(40 - frameTime);

                    } else {
                        Thread.sleep(3);

                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The static graphics field holds g only for the length of this call.
     */
    public final synchronized void paint(Graphics g) {

        graphics = g;
        try {
            if (unsupportedSize) {
                g.setColor(0xffffff);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(0x000000);
                g.drawString("Landscape Mode", getWidth() >> 1, 10,
                        Graphics.HCENTER | Graphics.TOP);
                g.drawString("not supported!", getWidth() >> 1, 40,
                        Graphics.HCENTER | Graphics.TOP);
                g.drawString("Please return", getWidth() >> 1, 90,
                        Graphics.HCENTER | Graphics.TOP);
                g.drawString("to normal mode", getWidth() >> 1, 120,
                        Graphics.HCENTER | Graphics.TOP);
                g.drawString("to continue.", getWidth() >> 1, 150,
                        Graphics.HCENTER | Graphics.TOP);
                // Returns before the pause and state branches, so nothing else is drawn on an
                // unsupported size.
                return;
            }
            if (paused) {
                TextRenderer.setFont(1);
                Backdrop.draw(0);
                TextRenderer.drawText(59, Screen.screenWidth >> 1, Screen.screenHeight >> 1, 5);
                graphics = null;
                return;
            }
            // With no frame pending nothing new is drawn. Clearing the flag afterwards lets run do
            // the next update.
            if (renderPending) {
                if (state == null) {
                    TextRenderer.setFont(0);
                    TextRenderer.drawText(37, Screen.halfWidth, Screen.halfHeight, 5);
                } else {
                    try {
                        Renderer.setGraphics(g);
                        state.paint(g);
                    } catch (RuntimeException e) {
                        // A state's paint exception is printed with its class name, and
                        // renderPending is still cleared afterwards.
                        String msg = state.getClass().toString() + ".paint()";
                        System.out.println(msg + ": " + e);

                    }
                }
                renderPending = false;
            }
        } catch (Exception ex) {
        }
        graphics = null;
    }

    /**
     * Drops the old state before gc so its memory can be reclaimed before the new one is built. A
     * null from createState ends the app through shutdown. Clearing renderPending gives the new
     * state an update before its first paint.
     */
    private void switchState(int id) {
        if (state != null) {
            state.exit();
            state = null;
            System.gc();
        }

        state = GameConfig.createState(id);
        if (state != null) {
            state.enter();
        } else {
            shutdown();
        }
        // Reset so that the loading time is not counted in the new state's first frameTime.
        lastTime = (int) System.currentTimeMillis();

        currentStateId = id;
        renderPending = false;
    }

    /**
     * Touches in the bottom eighth act as soft keys, left half as -6 and right half as -7. At
     * height 240 that means y above 210.
     */
    public final void pointerPressed(int x, int y) {
        if (y > (getHeight() * 7) >> 3) {
            if (x < getWidth() >> 1) {
                KEYPRESSED(-6);
            } else {
                KEYPRESSED(-7);
            }
        }
    }

    public final void pointerReleased(int x, int y) {
        if (y > (getHeight() * 7) >> 3) {
            if (x < getWidth() >> 1) {
                KEYRELEASED(-6);
            } else {
                KEYRELEASED(-7);
            }
        }
    }

    /**
     * On an unsupported size any key exits. While paused, only KEY_NUM5 resumes, and that press is
     * used up by the resume.
     */
    protected final void KEYPRESSED(int keyCode) {
        if (unsupportedSize) {
            pause();
            shutdown();
            return;
        }
        if (paused && keyCode == KEY_NUM5) {
            paused = false;
            showNotify();
            return;
        } else if (paused) {
            return;
        }
        int keyMask = keyToFlags(keyCode, 0);
        // soft and cancel keys replace the held keys, the others add to them
        if ((keyMask & 0xe0) == 0) {
            keyFlags |= keyMask;
        } else {
            keyFlags = keyMask;
        }
    }

    protected final void KEYRELEASED(int keyCode) {
        if (paused) {
            return;
        }
        int keyMask = keyToFlags(keyCode, 0);
        // Clears only the released key's bits. KEY_NUM4 and LEFT share 4104, so releasing either
        // one clears both.
        keyFlags &= keyMask ^ 0x0007FFFF;
    }

    /**
     * Digit keys and their matching game actions share masks, so states cannot tell them apart;
     * KEY_NUM2 and UP both give 1025. Checks run in order: some digits, the other digits, the
     * codes -6, -7 and -20, then getGameAction. A key that matches nothing gives the keyMask
     * passed in, which callers pass as 0, so it changes no flags.
     */
    private int keyToFlags(int keyCode, int keyMask) {
        switch (keyCode) {

            case KEY_STAR:
                keyMask = 262144;
                break;

            case KEY_POUND:
                keyMask = 524288;
                break;

            case KEY_NUM0:
                keyMask = 256;
                break;

            case KEY_NUM5:
                keyMask = 8208;
                break;
        }
        if (keyMask == 0) {
            switch (keyCode) {


                case KEY_NUM1:
                    keyMask = 512;
                    break;


                case KEY_NUM2:
                    keyMask = 1025;
                    break;


                case KEY_NUM3:
                    keyMask = 2048;
                    break;


                case KEY_NUM4:
                    keyMask = 4104;
                    break;


                case KEY_NUM6:
                    keyMask = 16386;
                    break;


                case KEY_NUM7:
                    keyMask = 32768;
                    break;


                case KEY_NUM8:
                    keyMask = 65540;
                    break;


                case KEY_NUM9:
                    keyMask = 131072;
                    break;
            }

            if (keyMask == 0) {
                switch (keyCode) {
                    case -6:
                        keyMask = 32;
                        break;
                    case -7:
                        keyMask = 128;
                        break;
                    case -20:
                        keyMask = 64;
                        break;
                    default:
                        // Reached only for codes not matched above, so digit keys never go through
                        // getGameAction.
                        int action = getGameAction(keyCode);
                        switch (action) {
                            case UP:
                                keyMask = 1025;
                                break;
                            case LEFT:
                                keyMask = 4104;
                                break;
                            case DOWN:
                                keyMask = 65540;
                                break;
                            case RIGHT:
                                keyMask = 16386;
                                break;
                            case FIRE:
                                keyMask = 8208;
                                break;
                        }
                        break;
                }
            }
        }
        return keyMask;
    }

    /**
     * Does nothing when vibration is off; errors from the display are ignored.
     */
    public static final void vibrate(int ms) {
        if (!GameConfig.vibrationEnabled) {
            return;
        }
        try {
            Display.getDisplay(midlet).vibrate(ms);
        } catch (Exception e) {
        }
    }

    /**
     * True if any bit of the mask is held, so a combined mask matches any one of its keys.
     */
    public static final boolean isKeyHeld(int keyMask) {
        if ((FosterCanvas.keyFlags & keyMask) != 0) {
            return true;
        }
        return false;
    }

    public static final void clearKeys(int keyMask) {
        FosterCanvas.keyFlags &= keyMask ^ 0x0007FFFF;
    }

    /**
     * Reads and clears in one step, so a press is reported to only one caller.
     */
    public static final boolean consumeKey(int keyMask) {
        boolean held = (keyFlags & keyMask) != 0;
        FosterCanvas.keyFlags &= keyMask ^ 0x0007FFFF;
        return held;
    }
}
