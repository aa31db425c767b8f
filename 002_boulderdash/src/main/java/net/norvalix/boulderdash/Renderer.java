/*
 * Static drawing helpers over one 176 by 208 back buffer. The static instance runs the private
 * constructor when the class initialises, reading 256 bytes of glyph metrics and creating the
 * buffer and its Graphics; drawing calls go there, and flush copies the buffer to the Graphics
 * last given to setTarget. Text uses a font image stacked in colour bands, so loadImages must run
 * before any text is drawn, and loadGameImages before tiles, the player, items or icons;
 * releaseImages drops those four game images again.
 */
package net.norvalix.boulderdash;

import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Renderer {
  private static final Renderer instance = new Renderer();
    
  /**
   * Four bytes per glyph, indexed by character minus space: source x, source y, width, height; 256
   * bytes hold 64 glyphs.
   */
  private static byte[] fontData;

  /**
   * Graphics of the back buffer; null until the constructor has run.
   */
  public static Graphics graphics;
  
  public static Image fontImage;
  /**
   * Row distance between colour bands in the font image, a third of its height; set by loadImages,
   * and glyph drawing adds it once per colour index.
   */
  private static int bandHeight;
  
  private static Image playerImage;
  private static Image[] tiles;
  private static Image icons;
  private static Image items;

  public static Image arrows;
  public static Image titleImage;
  public static Image hiscoreImage;
  
  private static Image backBuffer;

  /**
   * Where flush copies the back buffer.
   */
  private static Graphics target;
  
  private Renderer() {
    fontData = new byte[256];
    try {
      DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/misc/font_5px_outline.dat"));
      stream.readFully(fontData);
      stream.close();
      
      backBuffer = Image.createImage(176, 208);
      graphics = backBuffer.getGraphics();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public static void setTarget(Graphics g) {
    target = g;
  }
    
  public static void flush() {
    target.setClip(0, 0, 176, 208);
    target.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    DeviceControl.setLights(0, 100);
  }
  
  public static void releaseImages() {
    tiles = null;
    playerImage = null;
    items = null;
    icons = null;
  }
  
  public static void loadImages() {
    try {
      arrows = Image.createImage("/images/arrows.png");
      titleImage = Image.createImage("/images/title.png");
      hiscoreImage = Image.createImage("/images/hiscore.png");
      fontImage = Image.createImage("/images/font5px_outline.png");
      bandHeight = (fontImage.getHeight() / 3);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public static void loadGameImages() {
    tiles = loadTileSheet("/images/tiles16x16.png", 16, 16);
    try {
      playerImage = Image.createImage("/images/rockford16x19.png");
      items = Image.createImage("/images/items15.png");
      icons = Image.createImage("/images/icons2.png");
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Draws one glyph into the back buffer and returns how far to move right: width minus one, so
   * neighbouring glyph cells share a column. Lower-case letters use the upper-case glyphs; a glyph
   * of width 0 draws nothing and returns 0.
   */
  private static int drawChar(int ch, int x, int y, int fontColor) {
    if (ch >= 'a')
      ch += 'A' - 'a';
    
    ch -= ' ';

    byte width = fontData[(ch << 2) + 2];
    if (0 == width)
      return width;

    byte height = fontData[(ch << 2) + 3];
    byte ox = fontData[(ch << 2)];
    // The colour selects the band, e.g. colour 2 reads the glyph two band heights further down.
    int oy = (fontData[(ch << 2) + 1] + bandHeight * fontColor);

    if (' ' != ch) {
      // The clip cuts the glyph's cell out of the whole font image drawn at an offset.
      setClip(x, y, width, height);
      graphics.drawImage(fontImage, x - ox, y - oy, Graphics.TOP | Graphics.LEFT);
    }
    
    return width - 1;
  }
  
  public static void drawString(String text, int x, int y, int fontColor) {
    if (null == text)
      return;
    
    // x only advances while drawing, so once it reaches 176 the remaining characters are skipped.
    for (int i = 0; i < text.length(); i++)
      if (x > -8 && x < 176)
        x += drawChar(text.charAt(i), x, y, fontColor);
  }
  
  public static void drawText(String text, int x, int y, boolean visible, int color) {
    if (null == text)
      return;
    if (visible)
      drawString(text, x, y, color);
    else {
      // Instead of the text, fills a box its width plus one wide and seven rows high in a fixed
      // colour.
      int width = 1 + stringWidth(text);
      graphics.setColor(0xccff66);
      setClip(x, y, width, 7);
      graphics.fillRect(x, y, width, 7);
    }
  }
  
  public static void drawCentered(String text, int y, int color) {
    if (null == text)
      return;
    // 88 is the horizontal middle of the 176 pixel screen.
    drawString(text, 88 - stringWidth(text) / 2, y, color);
  }
  
  public static void fillRect(int x, int y, int w, int h) {
    graphics.fillRect(x, y, w, h);
  }
  
  public static void drawBox(int x, int y, int w, int h, int fillColor, int borderColor) {
    // One extra pixel each way, since drawRect covers w+1 by h+1 pixels.
    setClip(x, y, 1 + w, 1 + h);
    setColor(fillColor);
    graphics.fillRect(x, y, w, h);
    if (fillColor != borderColor) {
      setColor(borderColor);
      graphics.drawRect(x, y, w, h);
    }
  }
  
  /**
   * Starts at 1 and adds width minus one per character, matching drawChar's advance, e.g. two
   * glyphs of width 5 give 9; null gives 0.
   */
  public static int stringWidth(String text) {
    if (null == text)
      return 0;
    
    int w = 1;
    for (int i = 0; i < text.length(); i++)
      w += charWidth(text.charAt(i)) - 1;
    
    return w;
  }
  
  public static int charWidth(char ch) {
    // Lower case maps to upper case, as in drawChar.
    if (ch >= 'a')
      ch += 'A' - 'a';
    return fontData[((ch - 32) << 2) + 2];
  }
  
  public static void setClip(int x, int y, int w, int h) {
    graphics.setClip(x, y, w, h);
  }
  
  /**
   * Cuts the sheet into frames column by column, so on a sheet 32 wide and 48 tall frames 0 to 2
   * come from the left column and 3 to 5 from the right. Returns null if loading fails.
   */
  private static Image[] loadTileSheet(String name, int frameWidth, int frameHeight) {    
    try {
      Image sprite = Image.createImage(name);
      Image[] anims = new Image[(sprite.getWidth() / frameWidth) * (sprite.getHeight() / frameHeight)];
      int n = 0;
      
      for (int x = 0; x < sprite.getWidth(); x += frameWidth) {
        for (int y = 0; y < sprite.getHeight(); y += frameHeight) {
          Image animImage = Image.createImage(frameWidth, frameHeight);
          Graphics gr = animImage.getGraphics();
          gr.setClip(0, 0, frameWidth, frameHeight);
          gr.drawImage(sprite, -x, -y, Graphics.LEFT | Graphics.TOP);
          anims[n++] = animImage;
        }
      }
      
      return anims;
    }
    catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }
  
  /**
   * The player image is a vertical strip of 16 by 19 frames; the clip shows the chosen frame, e.g.
   * frame 2 draws the strip 38 pixels higher.
   */
  public static void drawRockford(int frame, int x, int y) {
    setClip(x, y, 16, 19);
    graphics.drawImage(playerImage, x, y - frame * 19, Graphics.TOP | Graphics.LEFT);
  }
  
  public static void drawTile(int tile, int x, int y) {
    graphics.drawImage(tiles[tile], x, y, Graphics.TOP | Graphics.LEFT);
  }
  
  /**
   * Same strip scheme as drawRockford, with 15 by 15 frames.
   */
  public static void drawItem(int frame, int x, int y) {
    setClip(x, y, 15, 15);
    graphics.drawImage(items, x, y - frame * 15, Graphics.TOP | Graphics.LEFT);
  }
  
  public static void drawIcon(int icon, int x, int y) {
    // Icons repeat every nine frames; only icon 2 gets a 14 pixel width, e.g. icon 11 uses frame 2
    // at width 10.
    int frame = icon % 9;
    setClip(x, y, 2 == icon ? 14 : 10, 9);
    graphics.drawImage(icons, x, y - 9 * frame, Graphics.TOP | Graphics.LEFT);
  }
  
  /**
   * Picks a cell of the arrows image: direction 1 starts 5 pixels right, 2 and 3 are 10 by 5 cells
   * 8 and 13 pixels down, any other uses the 5 by 8 cell at the origin; active adds 18 rows.
   */
  public static void drawArrow(int direction, int x, int y, boolean active) {
    int ox = 0;
    int oy = 0;
    int w = 5;
    int h = 8;
    oy += active ? 18 : 0;
    switch (direction) {
    case 1:
      ox += 5;
      break;
    case 2:
      oy += 8;
      w = 10;
      h = 5;
      break;
    case 3:
      oy += 13;
      w = 10;
      h = 5;
      break;
    }
    setClip(x, y, w, h);
    graphics.drawImage(arrows, x - ox, y - oy, Graphics.TOP | Graphics.LEFT);
  }
  
  public static void drawNumber(int value, int x, int y, int digits, int color) {
    // Prints the value in that many digits (one to five) with leading zeros, e.g. digits 3 on 42
    // prints "042".
    int place = 5;
    // Higher digits beyond the count are dropped, e.g. 1234 with 3 digits prints 234; a count of 1
    // or less prints one digit.
    for (int n = 10000; n > 1; n /= 10) {
      if (digits >= place)
        x += drawChar('0' + (value/n%10), x, y, color);
      place--;
    }    
    drawChar('0' + (value%10), x, y, color);
  }
  
  public static void setColor(int color) {
    graphics.setColor(color);
  }

  public static void drawImage(Image image, int x, int y, int anchor) {
    graphics.drawImage(image, x, y, anchor);
  }
  
  public static void translate(int horiz, int vert) {
    graphics.translate(horiz, vert);
  }
  
  /**
   * Starts the text two rows down.
   */
  public static int drawTextBlock(Graphics gr, String text, int color, boolean centered) {
    return drawTextBlockAt(gr, text, color, centered, 2);
  }

  // '@' starts a new line, '$' moves to the next 16 pixel tab stop
  public static int drawTextBlockAt(Graphics gr, String text, int color, boolean centered, int lineY) {
    int n = text.length();
    // Centring measures the whole text, control characters included, and every line after an '@'
    // starts at x 0.
    int x = centered ? 88 - stringWidth(text) / 2 : 0;
    
    for (int i = 0; i < n; i++) {
      char chr = text.charAt(i);
      if ('@' == chr) {
        x = 0;
        lineY = lineY + 8;
      }
      else if ('$' == chr) {
        // Next multiple of 16, e.g. x 20 becomes 32 and x 32 becomes 48.
        x = (x / 16 + 1) * 16;
      }
      else {
        x += drawGlyph(chr, gr, x, lineY, color);
      }
    }
    
    // Returns the y below the last line, counting a trailing partial line, e.g. "AB@C" from y 2
    // draws at 2 and 10 and returns 18.
    if (x > 0)
      lineY += 8;
    
    return lineY;
  }

  /**
   * Same lookup as drawChar, but draws onto the Graphics passed in, so it also works on offscreen
   * images.
   */
  private static int drawGlyph(char chr, Graphics gr, int x, int y, int color) {
    if (chr >= 'a')
      chr += 'A' - 'a';
    
    chr -= ' ';
    
    int offset = chr << 2;
    byte width = fontData[offset + 2];
    if (0 == width)
      return width;

    byte height = fontData[offset + 3];
    byte ox = fontData[offset];
    int oy = fontData[offset + 1] + bandHeight * color;
    
    if (' ' != chr) {
      gr.setClip(x, y, width, height);
      gr.drawImage(fontImage, x - ox, y - oy, Graphics.TOP | Graphics.LEFT);
    }
    
    return width - 1;
  }

  public static void drawTitle(String line1, String line2) {
    setColor(0x000000);
    setClip(0, 0, 176, 208);
    fillRect(0, 0, 176, 208);
    drawImage(titleImage, 88, 0, Graphics.TOP | Graphics.HCENTER);

    // Lines go at y 94 and 104 (seven pixel glyph rows plus three of gap); a null first line moves
    // the second up to 94.
    int y = 94;
    if (null != line1) {
      drawCentered(line1, y, 0);
      y += 7 + 3;
    }
    if (null != line2)
      drawCentered(line2, y, 0);
  }
}
