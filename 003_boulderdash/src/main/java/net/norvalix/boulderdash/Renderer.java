/*
 * Draws everything on the 96x65 screen through one shared Graphics that a paint hands over with
 * setGraphics, so every draw method assumes it is already set. Text comes from a font image
 * stacked in three colour bands and a 256-byte table of four bytes per glyph, read when the class
 * is first used; glyphs overlap by one pixel, which textWidth and drawCharAt both follow. Sprite
 * sheets are vertical strips drawn through a clip window shifted by frame index. The MIDlet loads
 * font and arrows once, then loads cave images before each game and drops them before each menu.
 */
package net.norvalix.boulderdash;

import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing helpers for the 96x65 screen; calls need graphics to be set by a paint first.
 */
public final class Renderer {

    //
    // singleton
    //
    private static final Renderer instance = new Renderer();
    /**
     * Four bytes per glyph for characters 32 to 95: x and y of the glyph in the font image, then
     * width and height.
     */
    private static byte[] fontData;
    public static Graphics graphics;
    public static Image font;
    /**
     * Height of one colour band of the font image; colorIndex picks the band, so it runs from 0 to
     * 2.
     */
    private static int bandHeight;
    private static Image playerSprites;
    private static Image[] tiles;
    private static Image icons;
    public static Image arrows;
    private static Image items;

    private Renderer() {
        fontData = new byte[256];
        try {
            // If the resource cannot be read, the exception is only printed and unread bytes stay
            // zero, so those glyphs get width 0 and draw nothing.
            DataInputStream dis = new DataInputStream(
                    getClass().getResourceAsStream("/misc/font_5px_outline.dat"));
            dis.readFully(fontData);
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setGraphics(Graphics g) {
        // Set by a paint; the MIDlet keeps repainting until this is non-null before it starts the
        // menu.
        graphics = g;
    }

    //
    // turns the backlight on
    //
    public static void enableBacklight() {
        // Sets light 0 to level 100 through the Nokia UI API.
        DeviceControl.setLights(0, 100);
    }

    public static void unloadImages() {
        // Only the cave images go; font and arrows stay for the menu, which the MIDlet builds
        // right after this call.
        tiles = null;
        playerSprites = null;
        items = null;
        icons = null;
    }

    public static void loadImages() {
        try {
            arrows = Image.createImage("/images/arrows.png");
            font = Image.createImage("/images/font5px_outline.png");
            // The font image stacks three colour bands of equal height.
            bandHeight = font.getHeight() / 3;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadTileImages() {
        // Tiles are cut into separate images here, so drawTile needs no clip of its own.
        tiles = splitTiles("/images/tiles12x10.png", 12, 10);
        try {
            playerSprites = Image.createImage("/images/rockford12x12.png");
            items = Image.createImage("/images/items10.png");
            icons = Image.createImage("/images/icons7.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static int drawGlyph(int c, int x, int y, int colorIndex) {
        return drawCharAt((char) c, graphics, x, y, colorIndex);
    }

    //
    // draws text
    //
    public static void drawLargeString(String text, int x, int y, int colorIndex) {
        if (null == text) {
            return;
        }
        for (int i = 0; i < text.length(); i++) {
            // Glyphs starting at x of -8 or less, or at 96 or more, are skipped and x stops
            // moving.
            if ((x > -8) && (x < 96)) {
                // Each glyph advances x by its width minus one, so neighbouring outlines share a
                // column.
                x += drawGlyph(text.charAt(i), x, y, colorIndex);
            }
        }
    }

    //
    // draws a label
    //
    public static void drawText(String text, int x, int y, boolean visible, int colorIndex) {
        if (null == text) {
            return;
        }
        if (visible) {
            drawLargeString(text, x, y, colorIndex);
        } else {
            // A hidden label is drawn as a filled box as wide as the text.
            int width = 1 + textWidth(text);
            graphics.setColor(0xCCFF66);
            setClip(x, y, width, 7);
            graphics.fillRect(x, y, width, 7);
        }
    }

    //
    // draws one character as a label
    //
    public static void drawChar(char c, int x, int y, boolean visible, int colorIndex) {
        if (visible) {
            drawGlyph(c, x, y, colorIndex);
        } else {
            // Drawn as a filled box as wide as the glyph, like a hidden label.
            graphics.setColor(0xCCFF66);
            setClip(x, y, charWidth(c), 7);
            graphics.fillRect(x, y, charWidth(c), 7);
        }
    }

    /**
     * Same as the boolean form; a non-zero visible draws the character (the tool menu passes 1).
     */
    public static void drawChar(char c, int x, int y, int visible, int colorIndex) {
        drawChar(c, x, y, 0 != visible, colorIndex);
    }

    //
    // draws text horizontally centered
    //
    public static void drawCenteredText(String text, int y, int colorIndex) {
        if (null == text) {
            return;
        }
        // Centres on the 96-pixel screen; a 41-pixel text starts at 48 - 20 = 28.
        drawLargeString(text, 48 - textWidth(text) / 2, y, colorIndex);
    }

    public static void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public static void drawBox(int x, int y, int w, int h, int color, int frameColor) {
        // drawRect covers w+1 by h+1 pixels, hence the larger clip; the frame is drawn only when
        // its colour differs from the fill.
        setClip(x, y, 1 + w, 1 + h);
        setColor(color);
        graphics.fillRect(x, y, w, h);
        if (color != frameColor) {
            setColor(frameColor);
            graphics.drawRect(x, y, w, h);
        }
    }

    public static int textWidth(String text) {
        if (null == text) {
            return 0;
        }
        // Starts at 1 because each glyph adds its width minus one: "AB" with widths 5 and 4 gives
        // 1 + 4 + 3 = 8.
        int width = 1;
        for (int i = 0; i < text.length(); i++) {
            width += charWidth(text.charAt(i)) - 1;
        }
        return width;
    }

    public static int charWidth(char c) {
        if (c >= 97) { // lower case to upper case, as drawGlyph does
            c -= 32;
        }
        return fontData[( (c - 32) << 2) + 2];
    }

    public static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    //
    // splits the tiles in separate images
    //
    private static Image[] splitTiles(String file, int width, int height) {
        try {
            // load image
            Image img = Image.createImage(file);
            // split into different tiles
            int w = img.getWidth();
            int h = img.getHeight();
            Image[] array = new Image[(w / width) * (h / height)];
            int t = 0;
            // Tiles are numbered column by column: a 24x30 image of 12x10 tiles holds two columns
            // of three, and the tile at x 12, y 10 gets index 4.
            for (int x = 0; x < w; x += width) {
                for (int y = 0; y < h; y += height, t++) {
                    Image tile = Image.createImage(width, height);
                    Graphics g = tile.getGraphics();
                    g.setClip(0, 0, width, height);
                    g.drawImage(img,
                            -x, -y,
                            Graphics.LEFT | Graphics.TOP);
                    array[t] = tile;
                }
            }
            return array;
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the caller gets null instead of a tile array.
            return null;
        }
    }

    public static void drawRockford(int i, int x, int y) {
        // The strip holds 12-pixel frames one above another; shifting the image up by i frames and
        // clipping to 12x12 shows frame i.
        setClip(x, y, 12, 12);
        graphics.drawImage(playerSprites,
                x, y - i * 12,
                Graphics.LEFT | Graphics.TOP);
    }

    public static void drawTile(int tileIndex, int x, int y) {
        // Draws the whole tile image; whatever clip earlier calls left still applies.
        graphics.drawImage(tiles[tileIndex],
                x, y,
                Graphics.LEFT | Graphics.TOP);
    }

    public static void drawItem(int i, int x, int y) {
        setClip(x, y, 10, 10);
        graphics.drawImage(items,
                x, y - i * 10,
                Graphics.LEFT | Graphics.TOP);
    }

    public static void drawIcon(int i, int x, int y) {
        // Icons are 7x7, stacked: 0 exit, 1 time, 2 lives.
        setClip(x, y, 7, 7);
        graphics.drawImage(icons,
                x, y - i * 7,
                Graphics.LEFT | Graphics.TOP);
    }

    //
    // draws the specified arrow
    //
    public static void drawArrow(int index, int x, int y, boolean highlight) {
        // The arrow sheet holds two 5x8 arrows side by side (0 and 1) above two 10x5 arrows (2 at
        // y 8, 3 at y 13); highlighted copies sit 18 pixels lower.
        int ox = 0;
        int oy = (highlight ? 18 : 0);
        int cw = 5;
        int ch = 8;
        switch (index) {
            case 1:
                ox += 5;
                break;
            case 2:
                cw = 10;
                ch = 5;
                oy += 8;
                break;
            case 3:
                cw = 10;
                ch = 5;
                oy += 13;
                break;
            default:
                break;
        }
        setClip(x, y, cw, ch);
        graphics.drawImage(arrows,
                x - ox, y - oy,
                Graphics.LEFT | Graphics.TOP);
    }

    //
    // draws a number from the font
    //
    public static void drawNumber(int number, int x, int y, int len, int colorIndex) {
        // Prints len digits, zero-padded and dropping higher ones: 42 with len 4 draws "0042",
        // 12345 with len 4 draws "2345"; a len of 1 or less draws only the last digit.
        int place = 5;

        for (int d = 10000; d > 1; d /= 10) {
            if (len >= place) {
                // 48 is the character '0', so each digit maps to its glyph.
                x += drawGlyph(48 + (number / d) % 10, x, y, colorIndex);
            }
            place--;
        }
        drawGlyph(48 + number % 10, x, y, colorIndex);
    }

    public static void setColor(int color) {
        graphics.setColor(color);
    }

    public static void drawImage(Image img, int x, int y, int anchor) {
        graphics.drawImage(img, x, y, anchor);
    }

    public static void translate(int tx, int ty) {
        graphics.translate(tx, ty);
    }

    public static int drawMessage(Graphics g, String text, int colorIndex, boolean centered) {
        return drawMessageAt(g, text, colorIndex, centered, 2);
    }

    public static int drawMessageAt(Graphics g, String text, int colorIndex, boolean centered, int y) {
        int len = text.length();
        int tabSize = 12;
        int lineHeight = 8;
        // Centring uses the width of the whole string, markers included.
        int x = centered ? (48 - textWidth(text) / 2) : 0;
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            if ('@' == c) {
                x = 0;
                y += lineHeight;
            } else if ('$' == c) {
                // '$' moves to the next multiple of 12: x 13 goes to 24, and x 0 or 12 still moves
                // a full step, to 12 or 24.
                x = (1 + (x / tabSize)) * tabSize;
            } else {
                x += drawCharAt(c, g, x, y, colorIndex);
            }
        }
        // A partly filled last line counts as a line, so the returned y is where following text
        // can start.
        if (x > 0) {
            y += lineHeight;
        }
        return y;
    }

    private static int drawCharAt(char c, Graphics g, int x, int y, int colorIndex) {
        // Lower case is folded to upper case, and the table starts at the space character.
        if (c >= 'a') {
            c -= 32;
        }
        c -= 32;
        int ofs = c << 2;
        int charWidth = fontData[ofs + 2];
        // Width 0 means no glyph: nothing is drawn and x does not move.
        if (0 == charWidth) {
            return charWidth;
        }
        int charHeight = fontData[ofs + 3];
        int xOfs = fontData[ofs];
        // Each colour band sits bandHeight lower in the font image.
        int yOfs = fontData[ofs + 1] + (bandHeight * colorIndex);

        // Entry 32, the '@' character, is measured but never drawn.
        if (32 != c) {
            g.setClip(x, y, charWidth, charHeight);
            g.drawImage(font,
                    x - xOfs,
                    y - yOfs,
                    Graphics.LEFT | Graphics.TOP);
        }
        // Returns the advance, one less than the width, matching how textWidth counts.
        return charWidth - 1;
    }

    /**
     * Clears the screen to black and centres up to two lines of text on it.
     */
    public static void drawTitleScreen(String line1, String line2) {
        setColor(0);
        setClip(0, 0, 96, 65);
        fillRect(0, 0, 96, 65);
        // line1 goes at y 22 and line2 10 pixels lower, or at 22 itself when line1 is null.
        int y = 22;
        if (null != line1) {
            drawCenteredText(line1, y, 0);
            y += 10;
        }
        if (null != line2) {
            drawCenteredText(line2, y, 0);
        }
    }
}
