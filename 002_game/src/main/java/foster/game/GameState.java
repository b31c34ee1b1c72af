package foster.game;

import javax.microedition.lcdui.Graphics;

/**
 * A screen FosterCanvas runs. update answers the id of the state to run next, its own id to stay.
 */
interface GameState {
    void enter();

    void exit();

    void pause();

    void resume();

    /**
     * frameMs is the frame's length in milliseconds; World scales every speed by it.
     */
    int update(int frameMs);

    void paint(Graphics g);
}
