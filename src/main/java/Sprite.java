/*
 * Wraps an Image, packing its width, its height and a set of loaded-slot flags into one int. The
 * image is decoded by the first loadImage call, and later calls only set further flags. The copy
 * constructor instead copies the top-left width by height pixels of another sprite into a new RGB
 * image with alpha.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    // Width in bits 0-11, height in bits 12-23, loaded slot flags from bit 24 up.
    int context;
    public Image buffer;

    protected Sprite() {
        super();
    }

    /**
     * setSize must come first because getRGB uses this.getWidth() as its scan length.
     */
    protected Sprite(Sprite sprite, int index, int width, int height) {
        super();
        this.setSize(width, height);
        this.setFlag(0);
        int[] rgb = new int[width * height];
        sprite.buffer.getRGB(rgb, 0, this.getWidth(), 0, 0, width, height);
        this.buffer = Image.createRGBImage(rgb, width, height, true);
    }

    protected Sprite(byte[] data) {
        super();
        this.loadImage(data, 0);
    }

    protected Sprite(byte[] data, int flags) {
        super();
        // Slots are flagged from 7 down to 0, all from the same data. With flags 0, no image is
        // created and buffer stays null.
        int i = 7;
        while (i >= 0) {
            if ((1 << i & flags) != 0) {
                this.loadImage(data, i);
            }
            --i;
        }
    }

    private void setFlag(int slot) {
        this.context |= 1 << slot + 24;
    }

    private void setSize(int w, int h) {
        // Overwrites the flags too, so loadImage sets its flag after sizing. A width or height
        // above 4095 spills into the next field.
        this.context = w | h << 12;
    }

    public final int getWidth() {
        return this.context & 0xFFF;
    }

    public final void draw(Graphics g, int x, int y) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        this.drawFrame(g, x, y, 20, 0);
    }

    public final void drawAt(Graphics g, int x, int y, int anchor) {
        this.drawFrame(g, x, y, anchor, 0);
    }

    public final void drawFrame(Graphics g, int x, int y, int anchor, int transform) {
        if (transform == 0) {
            g.drawImage(this.buffer, x, y, anchor);
        } else {
            g.drawRegion(this.buffer, 0, 0, this.getWidth(), this.getHeight(), transform, x, y, anchor);
        }
    }

    public final void drawTile(Graphics g, int srcX, int width, int height, int x, int y) {
        g.drawRegion(this.buffer, srcX, 0, width, height, 0, x, y, 20);
    }

    public final void loadImage(byte[] data, int slot) {
        if (this.buffer == null) {
            this.buffer = Image.createImage(data, 0, data.length);
            this.setSize(this.buffer.getWidth(), this.buffer.getHeight());
        }
        this.setFlag(slot);
    }

    public final boolean hasFlag() {
        // context is widened to long with sign extension, so this is true when any of bits 24-31
        // is set.
        return (this.context & 0xFFFFFFFFFF000000L) != 0;
    }

    public final int getHeight() {
        return (this.context & 0xFFF000) >>> 12;
    }
}
