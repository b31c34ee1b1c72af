/*
 * Stand-in for the handset's own full-screen Canvas (no registry serves it). It goes on the
 * emulator's classpath beside the suite, as the handset's classes would, not into the suite.
 * It hands key presses and releases to the subclass's KEYPRESSED and KEYRELEASED.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {

    protected void keyPressed(int keyCode) {
        KEYPRESSED(keyCode);
    }

    protected void keyReleased(int keyCode) {
        KEYRELEASED(keyCode);
    }

    protected abstract void KEYPRESSED(int keyCode);

    protected abstract void KEYRELEASED(int keyCode);
}
