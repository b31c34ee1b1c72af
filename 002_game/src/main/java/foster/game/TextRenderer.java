/*
 * Looks up short interface texts by id in the current language and draws them in white, offset so
 * the given anchor point of the text lands on x, y. The font chosen last with setFont stays in use
 * for every later draw.
 */
package foster.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in white with one of five fonts. Anchors follow the keypad: 1 is top left, 5 the
 * centre, 9 bottom right.
 */
final class TextRenderer {
    private static final Font[] fonts = {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM)
    };
    // Text ids, and their texts in English, Spanish and Portuguese.
    private static final int[] ids = {37, 59, 60, 61, 62, 63, 64, 65};
    /**
     * Rows follow GameConfig.language and columns follow the position of an id in ids, so each row
     * needs one text per id.
     */
    private static final String[][] texts = {
        {"Please wait", "Paused - press 5", "Ouch!", "Hit!", "The end - press 5", "About", "Exit",
            "Back"},
        {"Espere", "Pausa - pulsa 5", "\u00a1Ay!", "\u00a1Tocado!", "Fin - pulsa 5", "Acerca de",
            "Salir", "Volver"},
        {"Aguarde", "Pausa - aperte 5", "Ai!", "Acertou!", "Fim - aperte 5", "Sobre", "Sair",
            "Voltar"}
    };
    static Font font = fonts[0];

    static void setFont(int n) {
        font = fonts[n];
    }

    static String getText(int id) {
        // The id must be one of ids: the search has no end check, so an unknown id runs past the
        // array and throws ArrayIndexOutOfBoundsException.
        int i = 0;
        while (ids[i] != id) {
            i++;
        }
        return texts[GameConfig.language][i];
    }

    static void drawText(int id, int x, int y, int anchor) {
        drawString(getText(id), x, y, anchor);
    }

    static void drawString(String text, int x, int y, int anchor) {
        // Draws on FosterCanvas.graphics, not on the Graphics held by Renderer.
        Graphics g = FosterCanvas.graphics;
        g.setFont(font);
        g.setColor(0xffffff);
        // The column (anchor - 1) % 3 is 0, 1 or 2; the shift halves the product, so x moves left
        // by none, half or all of the width. Anchor 9 gives column 2 and row 2, moving the text
        // left and up by its full width and height.
        x -= font.stringWidth(text) * ((anchor - 1) % 3) >> 1;
        y -= font.getHeight() * ((anchor - 1) / 3) >> 1;
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
