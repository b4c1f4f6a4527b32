import javax.microedition.lcdui.Graphics;

public final class GraphicsUtil {
    static int min(final int a, final int b) {
        return (a > b) ? b : a;
    }

    /**
     * Tiles are laid from column x and row y. The last column and row may overrun width and
     * height.
     */
    public static void drawTiled(final Graphics graphics, final Sprite sprite, final int x, final int y, final int width, final int height) {
        for (int i = x; i < x + width; i += sprite.getWidth()) {
            for (int j = y; j < y + height; j += sprite.getHeight()) {
                sprite.draw(graphics, i, j);
            }
        }
    }

    static int max(final int a, final int b) {
        return (a < b) ? b : a;
    }
}
