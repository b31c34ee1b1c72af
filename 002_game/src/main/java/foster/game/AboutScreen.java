package foster.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Rolls the credits up the screen until a soft key goes back to the game.
 */
final class AboutScreen implements GameState {
    private String[] lines;
    private int time;

    public void enter() {
        // The text is cut into lines at its line breaks, and at spaces where it is wider than the
        // screen.
        TextRenderer.setFont(2);
        String text = GameConfig.aboutText;
        Vector list = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            // Moves back to the last space that fits; the space itself is dropped by the next
            // start.
            while (TextRenderer.font.substringWidth(text, start, end - start) > Screen.screenWidth - 8) {
                end = text.lastIndexOf(' ', end - 1);
            }
            list.addElement(text.substring(start, end));
            // Skips the break character, whether a newline or a space.
            start = end + 1;
        }
        this.lines = new String[list.size()];
        list.copyInto(this.lines);
        this.time = 0;
    }

    public void exit() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public int update(int frameMs) {
        if (FosterCanvas.isKeyHeld(160)) {
            return 1;
        }
        this.time += frameMs;
        return 2;
    }

    public void paint(Graphics g) {
        Backdrop.draw(0);
        TextRenderer.setFont(2);
        int lineHeight = TextRenderer.font.getHeight();
        // 40 pixels a second, from the bottom edge until the last line has left the top.
        int top = Screen.screenHeight - this.time / 25 % (Screen.screenHeight + this.lines.length * lineHeight);
        for (int i = 0; i < this.lines.length; i++) {
            TextRenderer.drawString(this.lines[i], Screen.halfWidth, top + i * lineHeight, 2);
        }
        TextRenderer.drawText(65, Screen.screenWidth - 2, Screen.screenHeight - 2, 9);
    }
}
