import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image plus slicing layout. Most of GameData's drawing methods take one of these;
 * a SpriteSheet with attached graphics also serves as a drawing target.
 *
 * Three storage layouts share the same drawing method, picked by `mode`:
 * mode 0 — single whole image
 * mode 1 — fixed-size tile grid (tileWidth × tileHeight)
 * mode 2 — per-frame rectangles + offsets in frameData
 */
public final class SpriteSheet {

    // ===== Layout fields =====
    public byte mode;             // 0=whole, 1=tile grid, 2=frame table
    /**
     * Used only in mode 1; stored as signed bytes, so sizes above 127 read negative.
     */
    public byte tileWidth;
    public byte tileHeight;
    public byte columns;
    /**
     * Per frame: source x and y as little-endian 16-bit values, then signed width, height, anchor
     * x and anchor y.
     */
    public byte[] frameData;      // 8 bytes per frame for mode 2 (sub-rect table)

    // ===== Cached font/text state (shared across all SpriteSheets) =====
    public static Font font;
    public static int fontHeight;
    public static final void initFont() {
        font = Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        fontHeight = font.getHeight();
    }

    // ===== Image + graphics backing =====
    public Image image;
    public int width;
    public int height;
    public Graphics g;
    public DirectGraphics dg;

    // ===== Constructors =====
    public SpriteSheet(int w, int h, boolean alloc) {
        this.width = w;
        this.height = h;
        // Without alloc, image and g stay null until attachGraphics is called.
        if (alloc) {
            this.image = Image.createImage(w, h);
            this.attachGraphics(this.image.getGraphics());
        }
    }

    /**
     * Load a PNG image from raw bytes. Data following the PNG chunks holds the
     * slicing layout and a table of replacement palettes; `frame` > 0 copies
     * palette number `frame` over the PLTE chunk before decoding.
     */
    public SpriteSheet(byte[] data, int frame) {
        // 33 skips the 8-byte PNG signature and the 25-byte IHDR chunk (length, type, 13 data
        // bytes, CRC).
        int pos = 33;
        int oldLen = 0;
        int newLen = 0;
        int rewritePos = 0;
        int len;
        do {
            // Each chunk is length, type, data, CRC; the scan stops after the first zero-length
            // chunk, which IEND is.
            len = GameData.readInt2(data, pos);
            pos += 4;
            if (GameData.readInt2(data, pos) == 0x504C5445) { // "PLTE" chunk type
                rewritePos = pos + 4;
                // A replacement palette is the PLTE data plus its CRC, written from the start of
                // that data; a 16-colour palette has 48 bytes, so each replacement is 52.
                newLen = len + 4;
            }
            pos = pos + 8 + len;
        } while (len != 0);

        int end = pos;
        DataStream reader = new DataStream(data);
        reader.position = pos;

        int count;
        // Both trailing sections are optional; with none, mode stays 0.
        if (reader.position < reader.buffer.length) {
            this.mode = reader.readByte();
            if (this.mode == 1) {
                this.tileWidth = reader.readByte();
                this.tileHeight = reader.readByte();
            }
            if (this.mode == 2) {
                count = reader.readShort();
                this.frameData = new byte[count * 8];
                reader.readBytes(this.frameData);
            }
        }
        if (reader.position < reader.buffer.length) {
            // The byte stores the palette count minus one, counting the built-in palette as number
            // 0; frame 0 or an out-of-range frame keeps it.
            count = reader.readByte() + 1;
            if (frame > 0 && frame < count) {
                // Replacement k starts k-1 replacement lengths past here and overwrites the
                // caller's array in place.
                System.arraycopy(reader.buffer, reader.position + (frame - 1) * newLen, data, rewritePos, newLen);
            }
        }
        // Only the PNG part, up to the end of the zero-length chunk, is decoded; the trailing
        // layout is not.
        this.image = Image.createImage(data, 0, end);
        this.width = this.image.getWidth();
        this.height = this.image.getHeight();
        if (this.mode == 1) {
            // Columns truncate: a 100-pixel-wide image with 16-pixel tiles has 6 columns, and its
            // last 4 pixels are never used.
            this.columns = (byte)(this.width / this.tileWidth);
        }
    }

    public final void attachGraphics(Graphics g) {
        g.setFont(font);
        // dg wraps the same Graphics and is used for flipped blits.
        this.dg = DirectUtils.getDirectGraphics(g);
        this.g = g;
    }

    // ===== Text helpers — color, shadow, alignment =====

    public final void drawSubstringColored(String str, int offset, int len, int x, int y, int color) {
        // Text lands one pixel above the requested y.
        --y;
        g.setColor(color);
        g.drawSubstring(str, offset, len, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawSubstringShadowed(String str, int offset, int len, int x, int y, int color) {
        // Black shadow one pixel down and right first, then the colored text over it.
        drawSubstringColored(str, offset, len, x + 1, y + 1, 0x000000);
        drawSubstringColored(str, offset, len, x, y, color);
    }

    public final void drawStringColored(String s, int x, int y, int color) {
        --y;
        g.setColor(color);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawStringShadowed(String s, int x, int y, int color) {
        drawStringColored(s, x + 1, y + 1, 0x000000);
        drawStringColored(s, x, y, color);
    }

    public final void drawCenteredShadowed(String s, int y, int color) {
        // Centers on the screen's centerX, not on this sheet's width.
        drawStringShadowed(s, GameScreen.centerX - stringWidth(s) / 2, y, color);
    }

    public final void drawCentered(String s, int y, int color) {
        drawStringColored(s, GameScreen.centerX - stringWidth(s) / 2, y, color);
    }

    public static final int stringWidth(String s) {
        return font.stringWidth(s);
    }

    // ===== Blit primitives =====

    /**
     * Draw frame `frameIdx` of a sprite source. Supports the three storage modes:
     * mode 0 single full image, mode 1 fixed grid, mode 2 arbitrary rectangles.
     * Negative sizes inside per-frame data mean "use the source's own dimensions".
     */
    public final void drawFrame(SpriteSheet src, int dstX, int dstY, int frameIdx, int flip) {
        if (frameIdx < 0)
            return;

        if (src.mode == 0) {
            // Mode 0 ignores the frame index beyond rejecting negatives.
            drawRegion(src, dstX, dstY, 0, 0, src.width, src.height, flip);
        } else if (src.mode == 1) {
            // Frames run left to right, then down: with 6 columns, frame 8 is column 2, row 1.
            int sx = (frameIdx % src.columns) * src.tileWidth;
            int sy = (frameIdx / src.columns) * src.tileHeight;
            byte tw = src.tileWidth;
            byte th = src.tileHeight;
            // Tiles reaching past the image edge are skipped.
            if (sx + tw <= src.width && sy + th <= src.height)
                drawRegion(src, dstX, dstY, sx, sy, tw, th, flip);
        } else if (src.mode == 2) {
            int off = frameIdx << 3;
            // Indexes past the frame table draw nothing.
            if (off >= src.frameData.length)
                return;
            int sx = src.frameData[off + 1] << 8 | src.frameData[off] & 0xFF;     // LE16
            int sy = src.frameData[off + 3] << 8 | src.frameData[off + 2] & 0xFF; // LE16
            int w = src.frameData[off + 4];
            int h = src.frameData[off + 5];
            int ax = src.frameData[off + 6];
            byte ay = src.frameData[off + 7];
            if (w < 0) w = src.width;
            if (h < 0) h = src.height;
            // Mirroring reflects the anchor within the frame: width 20, anchor 5 becomes 14.
            if (flip != 0)
                ax = w - ax - 1;

            // The anchor point, not the top-left corner, lands on (dstX, dstY).
            drawRegion(src, dstX - ax, dstY - ay, sx, sy, w, h, flip);
        }
    }

    /**
     * Clips to the destination rectangle and draws the whole image shifted so the source rectangle
     * falls inside the clip; the clip is then reset to this sheet's full size, discarding any
     * earlier clip.
     */
    public final void drawRegion(SpriteSheet src, int dstX, int dstY, int srcX, int srcY, int w, int h, int flip) {
        if (flip == 0) {
            if (this.setClipRect(dstX, dstY, w, h)) {
                drawImageAt(src.image, dstX - srcX, dstY - srcY);
                resetClip();
            }
        } else {
            if (this.setClipRect(dstX, dstY, w, h)) {
                // In the mirrored image the region starts at width - srcX - w: width 100, srcX 10,
                // w 20 gives 70, so the image goes at dstX - 70.
                dg.drawImage(src.image, dstX - (src.width - srcX - w), dstY - srcY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                resetClip();
            }
        }
    }

    private final void drawImageAt(Image im, int x, int y) {
        g.drawImage(im, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Always returns true, so callers never skip a draw.
     */
    public final boolean setClipRect(int x, int y, int w, int h) {
        this.g.setClip(x, y, w, h);
        this.g.clipRect(x, y, w, h);
        return true;
    }

    public final void resetClip() {
        this.g.setClip(0, 0, this.width, this.height);
        this.g.clipRect(0, 0, this.width, this.height);
    }

    public final void drawSheet(SpriteSheet src, int x, int y, int anchor) {
        g.drawImage(src.image, x, y, anchor);
    }

    public final void fillWhite() {
        this.g.setColor(0xFFFFFF);
        this.g.fillRect(0, 0, this.width, this.height);
    }

    public final void fillBlack() {
        this.g.setColor(0x000000);
        this.g.fillRect(0, 0, this.width, this.height);
    }

    public final void drawPanel(int x, int y, int w, int h) {
        this.g.setColor(0x182C8C);
        // The outline is 4 pixels taller than h; the fill sits inside it.
        this.g.drawRect(x, y, w, h + 4);
        this.g.setColor(0x5A5152);
        this.g.fillRect(x + 1, y + 1, w - 1, h + 3);
    }

    public final void drawListDialog(String title, String[] items, int scroll, int scrollMax) {
        int x = GameScreen.screenWidth;
        int y = GameScreen.barY;
        int titleH = fontHeight + 5;
        this.g.setColor(0x616161);
        this.g.fillRect(0, 0, x, y);
        this.g.setColor(0x006EAA);
        this.g.fillRect(3, 3, x - 6, titleH - 2);
        this.g.setColor(0x000000);
        this.g.drawRect(2, 2, x - 4, titleH);
        this.g.drawRect(2, 5 + titleH, x - 4, y - titleH - 7);
        this.g.setColor(0xFF9255);
        this.g.drawRect(1, 1, x - 4, titleH);
        this.g.drawRect(1, 4 + titleH, x - 4, y - titleH - 7);

        drawCenteredShadowed(title, 5, 0xFF9255);

        // Scrollable inner area
        this.g.setClip(3, 6 + titleH, x - 6, y - titleH - 9);
        this.g.setColor(0x004955);
        // Covers the whole screen area, but the clip keeps it inside the inner box.
        this.g.fillRect(0, 0, x, y);
        for (int i = 0; i < items.length; ++i) {
            // Items are one font height apart, shifted up by scroll; only rows at least partly
            // inside the area are drawn.
            int lineY = i * fontHeight - scroll;
            if (lineY > -fontHeight && lineY < y) {
                drawCentered(items[i], titleH + lineY, 0xB7B7FF);
            }
        }
        // Afterwards the clip covers the play area, not this sheet's full height.
        this.g.setClip(0, 0, x, y);

        // The up arrow shows when not at the top, the down arrow until scroll equals scrollMax.
        if (scroll != 0)
            drawUpArrow(x - 9, 4, 0xFFFF00);
        if (scroll != scrollMax)
            drawDownArrow(x - 9, 14, 0xFFFF00);
    }

    // Triangle with its tip at (x, y), widening downwards.
    public final void drawUpArrow(int x, int y, int color) {
        this.g.setColor(color);
        // Five rows, the widest 9 pixels across.
        for (int j = 0; j < 5; ++j) {
            this.g.drawLine(x - j, y + j, x + j, y + j);
        }
    }

    // Triangle with its tip at (x, y), widening upwards.
    public final void drawDownArrow(int x, int y, int color) {
        this.g.setColor(color);
        for (int j = 0; j < 5; ++j) {
            this.g.drawLine(x - j, y - j, x + j, y - j);
        }
    }

    /**
     * Draw a whole image centered on the play area.
     */
    public final void drawAtCenter(SpriteSheet src) {
        this.drawSheet(src, GameScreen.centerX, GameScreen.centerY, Graphics.HCENTER | Graphics.VCENTER);
    }

    public final int frameWidth(int frameIdx) {
        int w = 0;
        if (this.mode == 0)
            w = this.width;
        if (this.mode == 1)
            w = this.tileWidth;
        if (this.mode == 2)
            w = this.frameData[(frameIdx << 3) + 4];
        if (w < 0)
            w = this.width;
        return w;
    }

    public final int frameHeight(int frameIdx) {
        int h = 0;
        if (this.mode == 0)
            h = this.height;
        if (this.mode == 1)
            h = this.tileHeight;
        if (this.mode == 2)
            h = this.frameData[(frameIdx << 3) + 5];
        if (h < 0)
            h = this.height;
        return h;
    }

    public final int frameOffsetX(int frameIdx) {
        return this.mode == 2 ? this.frameData[(frameIdx << 3) + 6] : 0;
    }

    public final int frameOffsetY(int frameIdx) {
        return this.mode == 2 ? this.frameData[(frameIdx << 3) + 7] : 0;
    }

    /**
     * Draw a yellow-bordered label box.
     *
     * The anchor bits Graphics.HCENTER, RIGHT, VCENTER and BOTTOM shift the box
     * relative to (x, y); otherwise (x, y) is its top-left corner.
     */
    public final void drawLabelBox(String s, int x, int y, int anchor) {
        // The box is text width + 3 by font height + 2; the text is inset by 2, then raised one
        // pixel by drawStringColored.
        int w = stringWidth(s) + 3;
        int h = fontHeight + 2;
        if ((anchor & Graphics.HCENTER) != 0) x -= w / 2;
        if ((anchor & Graphics.RIGHT) != 0) x -= w;
        if ((anchor & Graphics.VCENTER) != 0) y -= h / 2;
        if ((anchor & Graphics.BOTTOM) != 0) y -= h;
        g.setColor(0xFFFF00);
        g.drawRect(x, y, w, h);
        g.setColor(0x000000);
        g.fillRect(x + 1, y + 1, w - 1, h - 1);
        drawStringColored(s, x + 2, y + 2, 0xFFFF00);
    }

    /**
     * Fill a rectangle with a concentric band gradient between `fromColor` and `toColor`.
     * Successively inset the rect by `i` pixels and lerp the color toward `toColor`.
     * Reverse flag draws the gradient from `toColor` to `fromColor` instead.
     */
    public final void fillGradient(int x, int y, int w, int h, boolean vertical, boolean reverse, int fromColor, int toColor) {
        int rx = x;
        int ry = y;
        int rw = w;
        int rh = h;
        // One band per pixel of inset, up to half the chosen dimension; under 2 pixels nothing is
        // drawn.
        int steps = vertical ? h / 2 : w / 2;
        for (int i = 0; i < steps; ++i) {
            // Vertical insets only top and bottom, horizontal only the sides; the other dimension
            // stays full.
            if (vertical) {
                ry = y + i;
                rh = h - i - i;
            } else {
                rx = x + i;
                rw = w - i - i;
            }
            // Later bands draw over earlier ones, so the edge keeps the first color. The last band
            // uses t = steps - 1, so the end color is never reached: with 5 steps the centre is
            // 4/5 of the way.
            int t = reverse ? steps - i - 1 : i;
            // Each channel is shifted down before scaling so the product stays within an int;
            // division truncates toward zero.
            int r = (fromColor & 0xFF0000) + (((toColor & 0xFF0000) - (fromColor & 0xFF0000) >> 16) * t / steps << 16);
            int gr = (fromColor & 0xFF00) + (((toColor & 0xFF00) - (fromColor & 0xFF00) >> 8) * t / steps << 8);
            int bl = (fromColor & 0xFF) + ((toColor & 0xFF) - (fromColor & 0xFF)) * t / steps;
            g.setColor(r + gr + bl);
            g.fillRect(rx, ry, rw, rh);
        }
    }

    public final void drawBevelBorder(int x, int y, int w, int h) {
        g.setColor(0x000000);
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
        // The color frame is drawn last, over the black top and left edges, leaving black at the
        // right and bottom.
        g.setColor(0xF29F65);
        g.drawRect(x, y, w - 2, h - 2);
    }
}
