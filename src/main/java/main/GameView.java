/*
 * Runs the game's full-screen canvas and the shared static helpers the other screens call. A
 * background thread advances the active GameScreen and asks for repaints, while paint and the key
 * handlers branch on an integer state: 16 is play, 128 is loading, 32, 67 and 68 are menus, and
 * values with bit 64 set are the splash, prompt and scrolling-page screens. Static helpers read
 * the packed res.dat resource file, with an optional PNG palette swap. Others handle bitmap fonts
 * with wrapped and scrolling text, gradient and lightning drawing, nine MIDI slots with deferred
 * playback, and record-store persistence of 16 settings shorts and five high scores. The
 * constructor must set the static instance before initGame, because the loaders reach resources
 * through it.
 */
package main;

import common.MainMIDlet;
import common.MenuScreen;
import common.MidiPlayer;
import common.SpriteSheet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers reach the canvas through the static instance field, which the constructor sets,
 * so they only work after one GameView has been built.
 */
public final class GameView extends Canvas implements Runnable, CommandListener {
   /**
    * Replaced by the integer in the default-lang application property when it parses and is not
    * negative; it is only used when no config record can be read.
    */
   public static int defaultLang = 0;
   private String pageText;
   public static boolean cheatsEnabled = false;
   /**
    * Resource name of the splash image, loaded when state 64 is entered.
    */
   public static String logoImageName = "LOGO";
   public static int screenWidth;
   public static int screenHeight;
   public static int halfWidth;
   public static int halfHeight;
   /**
    * The view and center fields are filled only by sizeChanged, which the constructor calls last.
    */
   public static int viewHeight;
   public static int centerY;
   public static int viewWidth;
   public static int centerX;
   /**
    * Holds the translated key from the last press; release and every setState clear it, and the
    * prompt and page screens read it during paint.
    */
   private int lastKey;
   /**
    * Copied into settings[11] by saveProgress.
    */
   public static int gold = 0;

   /**
    * Groups levels in threes: levels 1 to 3 give 0, 4 to 6 give 1, and 7 and above give 2; for
    * example level 5 gives (5 - 1) / 3 = 1.
    */
   public static final int toTier(int level) {
      return level < 10 ? (level - 1) / 3 : 2;
   }

   /**
    * Order matters here: the resource index must exist before loadFonts, which pulls font images
    * through readResource. The highScores array must exist before loadScores fills it, and
    * settings must load before settings[12] picks the language.
    */
   private void initGame() {
      screenHeight = this.getHeight();
      screenWidth = this.getWidth();
      halfWidth = screenWidth >> 1;
      halfHeight = screenHeight >> 1;
      this.loadResourceIndex();
      loadFonts();
      this.highScores = new String[5][2];
      this.loadScores();
      SpriteSheet.loadIndex();
      this.loadSettings();
      this.loadLanguage(settings[12]);
   }

   /**
    * Also resets the clip to the full screen, so drawing after this call starts unclipped.
    */
   public static final void clearScreen(Graphics g, int color) {
      g.setColor(color);
      g.setClip(0, 0, screenWidth, screenHeight);
      g.fillRect(0, 0, screenWidth, screenHeight);
   }

   /**
    * The LANG file holds a count byte, one unsigned short offset per language, then the string
    * count, the width of each length field and one more than the number of on-demand strings. Each
    * offset counts from the start of the file. An out-of-range language falls back to 0. Any read
    * error is swallowed and leaves the tables partly filled.
    */
   public final void loadLanguage(int language) {
      try {
         InputStream in = this.getClass().getResourceAsStream("/LANG");
         DataInputStream data = new DataInputStream(in);
         this.languageCount = data.readUnsignedByte();
         if (language >= this.languageCount) {
            language = 0;
         }

         for(int i = 0; i < this.languageCount; ++i) {
            int offset = data.readUnsignedShort();
            if (i == language) {
               this.stringTableOffset = offset;
            }
         }

         stringCount = data.readUnsignedByte();
         int lengthSize = data.readUnsignedByte();
         // The header byte stores the on-demand count plus one.
         this.offsetCount = data.readUnsignedByte() - 1;
         stringOffsets = new int[this.offsetCount + 1];
         strings = new String[stringCount];
         // Dropping the cache keeps getString from returning an on-demand string left over from
         // the previous language.
         cachedIndex = -1;
         // One count byte, two bytes per language and three count bytes: with 3 languages the
         // header is 10 bytes, so a table at offset 64 needs a skip of 54.
         int headerSize = this.languageCount * 2 + 4;
         data.skipBytes(this.stringTableOffset - headerSize);

         for(int i = 0; i < stringCount; ++i) {
            int length;
            // A width byte of 1 means one-byte string lengths; any other value means two-byte
            // lengths.
            if (lengthSize == 1) {
               length = data.readUnsignedByte();
            } else {
               length = data.readUnsignedShort();
            }

            byte[] bytes = new byte[length];
            data.readFully(bytes);
            // ISO-8859-1 maps each byte to one char from 0 to 255, which keeps every char a valid
            // index into the 256-entry glyph tables.
            strings[i] = new String(bytes, "ISO-8859-1");
         }

         // Only offsetCount values are read, so the extra last slot of stringOffsets stays 0.
         for(int i = 0; i < this.offsetCount; ++i) {
            stringOffsets[i] = data.readUnsignedShort();
         }

         data.close();

      } catch (Exception e) {
      }
   }

   /**
    * Indices below stringCount come straight from memory. Higher ones map to stringOffsets[index -
    * stringCount], an absolute position in LANG holding a two-byte length and then the bytes, so
    * with 40 preloaded strings index 42 uses stringOffsets[2]. A read failure returns null and
    * leaves the previous cache in place.
    */
   public static final String getString(int index) {
      if (index >= stringCount) {
         if (cachedIndex == index) {
            return cachedString;
         } else {
            // Strings past the preloaded table are read on demand and cached one at a time.
            try {
               InputStream in = instance.getClass().getResourceAsStream("/LANG");
               DataInputStream data = new DataInputStream(in);
               data.skipBytes(stringOffsets[index - stringCount]);
               byte[] bytes = new byte[data.readUnsignedShort()];
               data.readFully(bytes);
               data.close();
               cachedIndex = index;
               cachedString = new String(bytes, "ISO-8859-1");
               return cachedString;
            } catch (Exception e) {
               return null;
            }
         }
      } else {
         return strings[index];
      }
   }

   /**
    * Each font has imagesPerFont images, and the image index is passed as the palette, so image 0
    * is the unchanged PNG and image k uses alternate palette k - 1. The .fnt file holds a glyph
    * count and then five bytes per glyph: char code, x and y in the image, advance and height.
    * Codes that are not listed keep advance and height 0. A font whose metrics fail to load keeps
    * zeroed or empty tables.
    */
   private static void loadFonts() {
      glyphCounts = new int[fontCount];
      glyphOffsetX = new short[fontCount][];
      glyphOffsetY = new short[fontCount][];
      glyphAdvances = new byte[fontCount][];
      glyphHeights = new byte[fontCount][];
      fontImages = new Image[fontCount][imagesPerFont];

      for(int font = 0; font < fontCount; ++font) {
         for(int image = 0; image < imagesPerFont; ++image) {
            fontImages[font][image] = loadImage("FON" + font, image);
         }

         InputStream in = instance.getClass().getResourceAsStream("/FON" + font + ".fnt");
         DataInputStream data = new DataInputStream(in);

         try {
            glyphCounts[font] = data.readUnsignedByte();
            glyphOffsetX[font] = new short[256];
            glyphOffsetY[font] = new short[256];
            glyphAdvances[font] = new byte[256];
            glyphHeights[font] = new byte[256];

            for(int i = 0; i < glyphCounts[font]; ++i) {
               int code = data.readUnsignedByte();
               // Offsets are read unsigned, so a glyph can sit up to 255 pixels into the font
               // image.
               glyphOffsetX[font][code] = (short)data.readUnsignedByte();
               glyphOffsetY[font][code] = (short)data.readUnsignedByte();
               glyphAdvances[font][code] = (byte)data.readUnsignedByte();
               glyphHeights[font][code] = (byte)data.readUnsignedByte();
            }

            // These are overwritten by setFont below anyway; the per-font values only matter
            // inside this loop.
            charWidth = glyphAdvances[font][65];
            lineHeight = glyphHeights[font][65];
            data.close();
         } catch (Exception e) {
         }
      }

      setFont(defaultFont);
   }

   /**
    * Fonts past the last one clamp to the last. The advance and height of 'A' become the global
    * charWidth and lineHeight, which wrapping and layout use as the font's nominal metrics.
    */
   public static final void setFont(int font) {
      if (font >= fontCount) {
         font = fontCount - 1;
      }

      currentFont = font;
      charWidth = glyphAdvances[currentFont]['A'];
      lineHeight = glyphHeights[currentFont]['A'];
   }

   /**
    * Sums the glyph advances of the current font, walking from the end; for example "AB" with
    * advances 9 and 8 gives 17, and an empty string gives 0.
    */
   public static final int textWidth(String text) {
      byte[] advances = glyphAdvances[currentFont];
      int width = 0;

      for(int i = text.length(); i-- > 0; width += advances[text.charAt(i)]) {
      }

      return width;
   }

   /**
    * The gradient runs along the height when vertical, otherwise along the width. Bands are 4
    * pixels thick and placed every 4 pixels from offset 0 to steps, and each band takes the color
    * at offset/steps between the two colors. For example a 39-pixel vertical bar has steps = 40,
    * so the band at offset 20 gets the midpoint color.
    */
   public static final void fillGradientBar(Graphics g, boolean vertical, int x, int y, int width, int height, int fromColor, int toColor) {
      int red = fromColor >> 16;
      int green = fromColor >> 8 & 255;
      int blue = fromColor & 255;
      int deltaRed = red - (toColor >> 16);
      int deltaGreen = green - (toColor >> 8 & 255);
      int deltaBlue = blue - (toColor & 255);
      int steps = 1 + (vertical ? height : width);

      for(int offset = 0; offset <= steps; offset += 4) {
         // Each channel is masked to 0 to 255 after interpolation, so the packed value is rebuilt
         // one byte at a time.
         g.setColor((red - deltaRed * offset / steps & 255) << 16 | (green - deltaGreen * offset / steps & 255) << 8 | blue - deltaBlue * offset / steps & 255);
         if (vertical) {
            g.fillRect(x, y + offset, width, 4);
         } else {
            g.fillRect(x + offset, y, 4, height);
         }
      }

   }

   /**
    * Draws filled ellipses from the outside in, centered in the x, y, width, height box. The major
    * radius shrinks by 4 each pass and the minor one by 4 * minor / major, so the aspect ratio
    * holds. Color runs from toColor on the outermost ring to fromColor where radiusMajor reaches
    * 0. For example a 40 by 20 box with inner 0 draws 40x20, 36x18, 32x16 and so on.
    */
   public static final void fillRadialGradient(Graphics g, int x, int y, int width, int height, int inner, int fromColor, int toColor) {
      int red = fromColor >> 16;
      int green = fromColor >> 8 & 255;
      int blue = fromColor & 255;
      int deltaRed = red - (toColor >> 16);
      int deltaGreen = green - (toColor >> 8 & 255);
      int deltaBlue = blue - (toColor & 255);
      if (inner < 0) {
         inner = 0;
      }

      int major;
      int minor;
      if (width >= height) {
         major = width;
         minor = height;
      } else {
         major = height;
         minor = width;
      }

      int range = major - inner;
      // When inner covers the whole major extent, the result is a single solid ellipse in
      // fromColor. Its half-axes are major and minor and it is centered on x, y, not on the box
      // center.
      if (inner >= major) {
         g.setColor(fromColor);
         if (major == width) {
            g.fillArc(x - major, y - minor, major << 1, minor << 1, 0, 360);
         } else {
            g.fillArc(x - minor, y - major, minor << 1, major << 1, 0, 360);
         }
      } else {
         int radiusMajor = major - inner;

         // The integer step 4 * minor / major is 0 when minor is under a quarter of major, so the
         // minor size then stays fixed while the major size shrinks.
         for(int radiusMinor = minor - inner; radiusMajor >= 0; radiusMinor -= 4 * minor / major) {
            g.setColor((red - deltaRed * radiusMajor / range & 255) << 16 | (green - deltaGreen * radiusMajor / range & 255) << 8 | blue - deltaBlue * radiusMajor / range & 255);
            if (major == width) {
               g.fillArc(x + (width >> 1) - (radiusMajor + inner >> 1), y + (height >> 1) - (radiusMinor + inner >> 1), radiusMajor + inner, radiusMinor + inner, 0, 360);
            } else {
               g.fillArc(x + (width >> 1) - (radiusMinor + inner >> 1), y + (height >> 1) - (radiusMajor + inner >> 1), radiusMinor + inner, radiusMajor + inner, 0, 360);
            }

            radiusMajor -= 4;
         }
      }

   }

   /**
    * Anchor bits: 1 centers the text on x using textWidth, and 2 right-aligns it by drawing from
    * the last char backwards. 4 intersects each glyph cell with the caller's clip and restores
    * that clip afterwards, where the default replaces the clip. 8 lifts y by one lineHeight. Each
    * glyph is drawn by clipping to its cell and offsetting the whole font image so the glyph lands
    * at x, y. Returns the x after the last glyph drawn, or -1 for empty text without drawing.
    */
   public static final int drawText(Graphics g, String text, int x, int y, int anchor) {
      if (text.length() == 0) {
         return -1;
      } else {
         // imageIndex chooses which palette variant of the current font is drawn.
         Image image = fontImages[currentFont][imageIndex];
         int pos = 0;
         boolean forward = true;
         boolean replaceClip = true;
         int length = text.length();
         if (anchor > 0) {
            if ((anchor & 4) != 0) {
               replaceClip = false;
            }

            if ((anchor & 1) != 0) {
               x -= textWidth(text) >> 1;
            } else if ((anchor & 2) != 0) {
               forward = false;
               pos = length - 1;
               // Right-aligned text starts with the last glyph's left edge. For "AB" at x = 100
               // with advances 9 and 8, B draws at 92 and A at 83, and 83 is returned.
               x -= glyphAdvances[currentFont][text.charAt(pos)];
            }

            if ((anchor & 8) != 0) {
               y -= lineHeight;
            }
         }

         do {
            char ch = text.charAt(pos);
            byte advance = glyphAdvances[currentFont][ch];
            if (replaceClip) {
               // In replace mode the clip is left on the last glyph's cell, so later drawing must
               // set its own clip.
               g.setClip(x, y, advance, glyphHeights[currentFont][ch]);
               g.drawImage(image, x - glyphOffsetX[currentFont][ch], y - glyphOffsetY[currentFont][ch], 0);
            } else {
               int clipX = g.getClipX();
               int clipY = g.getClipY();
               int clipWidth = g.getClipWidth();
               int clipHeight = g.getClipHeight();
               g.clipRect(x, y, advance, glyphHeights[currentFont][ch]);
               g.drawImage(image, x - glyphOffsetX[currentFont][ch], y - glyphOffsetY[currentFont][ch], 0);
               g.setClip(clipX, clipY, clipWidth, clipHeight);
            }

            if (forward) {
               x += advance;
               if (++pos >= length) {
                  break;
               }
            } else {
               --pos;
               if (pos < 0) {
                  break;
               }

               ch = text.charAt(pos);
               x -= glyphAdvances[currentFont][ch];
            }
         } while(true);

         return x;
      }
   }

   /**
    * Breaks text into wrappedLines and records it in lastText so callers can skip rewrapping.
    * Characters collect in wordBuffer, which moves to the line at a space, newline, comma, colon
    * or the final char. A line is emitted at a newline, when the running width reaches maxWidth,
    * or at the final char. Width starts at charWidth as a margin. At most 128 lines fit.
    */
   private static void wrapText(String text, int maxWidth) {
      lineBuffer.delete(0, lineBuffer.length());
      wordBuffer.delete(0, wordBuffer.length());
      lastText = text;
      lineCount = 0;
      int last = text.length() - 1;
      int lineWidth = charWidth;

      for(int i = 0; i <= last; ++i) {
         char ch = text.charAt(i);
         byte advance = glyphAdvances[currentFont][ch];
         if (ch != '\n') {
            wordBuffer.append(ch);
            lineWidth += advance;
            // A space that pushes the width over the limit is not counted, so trailing spaces do
            // not by themselves force a break.
            if (lineWidth >= maxWidth && ch == ' ') {
               lineWidth -= advance;
            }
         }

         if (ch == ' ' || ch == '\n' || ch == ',' || ch == ':' || i == last) {
            lineBuffer.append(wordBuffer);
            wordBuffer.delete(0, wordBuffer.length());
         }

         if (ch == '\n' || lineWidth >= maxWidth || i == last) {
            // When a width break lands mid-word, the unfinished word stays in wordBuffer and
            // starts the next line. Its width is estimated as its length times the current char's
            // advance, plus the margin.
            lineWidth = charWidth + wordBuffer.length() * advance;
            wrappedLines[lineCount] = lineBuffer.toString();
            ++lineCount;
            lineBuffer.delete(0, lineBuffer.length());
         }
      }

   }

   /**
    * The offset passed equals the height, so drawScrollingText places the first line at y -
    * lineHeight with nothing scrolled and the whole wrapped block shown.
    */
   public static final void drawCenteredText(Graphics g, String text, int x, int y, int width, int anchor) {
      // The check compares references, so an equal string in a different object is wrapped again.
      // A font or width change with the same text object reuses the old wrap.
      if (lastText != text) {
         wrapText(text, width);
      }

      drawScrollingText(g, text, x, y - lineHeight, width, lineHeight + lineCount * lineHeight, (lineCount + 1) * lineHeight, anchor | 64);
   }

   /**
    * Scrolls wrapped text upward through a band of the given height at y. The first line sits at y
    * + height - offset, so offset 0 puts it just below the band. Only lines within one lineHeight
    * of the band are drawn. Bit 32 ignores the scroll and centers the whole block on the screen.
    * An offset of 1073741823 or more returns true at once without drawing.
    */
   public static final boolean drawScrollingText(Graphics g, String text, int x, int y, int width, int height, int offset, int anchor) {
      if (lastText != text) {
         wrapText(text, width);
      }

      if (offset >= 1073741823) {
         return true;
      } else {
         if ((anchor & 4) == 0) {
            // Without bit 4 the clip is the band itself. Bit 1 then moves x to the band's center,
            // and bit 4 is added so drawText keeps this band clip per glyph.
            g.setClip(0, y, screenWidth, height);
         } else {
            g.setClip(0, 0, screenWidth, screenHeight);
         }

         if ((anchor & 4) == 0) {
            if ((anchor & 1) != 0) {
               x += width >> 1;
            }

            anchor |= 4;
         }

         // With height 100 and 4 lines of 15 pixels, textHeight is 60 and the method returns true
         // from offset 161 onward.
         int scrolled = offset - height;
         int bottom = height + (y + lineHeight);
         int top = y - lineHeight;
         int textHeight = lineCount * lineHeight;
         int lineY = height + y - offset;

         int line;
         for(line = 0; lineY < bottom; ++line) {
            if (lineY >= top && line < lineCount) {
               if ((anchor & 32) != 0) {
                  lineY = screenHeight / 2 - textHeight / 2 + lineHeight * line;
               }

               drawText(g, wrappedLines[line], x, lineY, anchor);
            }

            lineY += lineHeight;
         }

         // True once the text has scrolled past its end.
         if (scrolled > textHeight) {
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * No Command objects are added in this class; soft keys arrive as raw key codes in keyPressed.
    */
   public final void commandAction(Command command, Displayable displayable) {
   }

   /**
    * Also called at the end of the constructor, so the view and center fields are set before the
    * first paint. The view size always equals the screen size.
    */
   protected final void sizeChanged(int width, int height) {
      screenWidth = width;
      screenHeight = height;
      viewHeight = screenHeight;
      viewWidth = screenWidth;
      halfWidth = screenWidth >> 1;
      halfHeight = screenHeight >> 1;
      centerX = halfWidth;
      centerY = halfHeight;
   }

   /**
    * iconSheet is a two-column grid of 18x15 cells. Bit 0 of the icon picks the column and the
    * remaining bits the row, so icon 5 is column 1, row 2, drawn with the sheet shifted by 18 and
    * 30 pixels.
    */
   private static void drawIcon(Graphics g, int icon, int x, int y) {
      g.setClip(x, y, 18, 15);
      g.drawImage(iconSheet, x - 18 * (icon & 1), y - 15 * (icon >> 1), 0);
   }

   /**
    * Reads 16 shorts from the first record of the config store. On a first run the store is empty
    * and nextRecord throws. Any failure writes defaults (settings[7] = 1 and the default
    * language), adds a new record and sets storageFailed, which makes the constructor open the
    * first-run prompts.
    */
   private void loadSettings() {
      RecordStore store = null;
      RecordEnumeration records = null;

      try {
         store = RecordStore.openRecordStore("config", true);
         records = store.enumerateRecords(null, null, false);
         ByteArrayInputStream bytes = new ByteArrayInputStream(records.nextRecord());
         DataInputStream data = new DataInputStream(bytes);

         for(int i = 0; i < 16; ++i) {
            settings[i] = data.readShort();
         }
      } catch (Exception e) {
         settings[7] = 1;
         settings[12] = defaultLang;
         saveSettings(true);
         this.storageFailed = true;
      }

      // Runs whether or not reading succeeded, so the enumeration and store are always released.
      try {
         if (records != null) {
            records.destroy();
         }

         if (store != null) {
            store.closeRecordStore();
         }

      } catch (Exception e) {
      }
   }

   /**
    * Writes all 16 settings as big-endian shorts, so only the low 16 bits of each survive and
    * readShort sign-extends them back. With create true a new record is added, which is record 1
    * in a fresh store; otherwise record 1 is overwritten. Errors are ignored.
    */
   public static void saveSettings(boolean create) {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("config", true);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream data = new DataOutputStream(bytes);

         for(int i = 0; i < 16; ++i) {
            data.writeShort(settings[i]);
         }

         byte[] record = bytes.toByteArray();
         if (create) {
            store.addRecord(record, 0, record.length);
         } else {
            store.setRecord(1, record, 0, record.length);
         }
      } catch (Exception e) {
      }

      try {
         if (store != null) {
            store.closeRecordStore();
         }

      } catch (Exception e) {
      }
   }

   /**
    * The scores record holds five entries, each a length byte, the name bytes and a four-byte
    * score. Any failure, including an empty store on first run, resets the table and adds a new
    * record through saveScore.
    */
   private void loadScores() {
      RecordStore store = null;
      RecordEnumeration records = null;

      try {
         store = RecordStore.openRecordStore("scores", true);
         records = store.enumerateRecords(null, null, false);
         DataInputStream data = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));

         for(int i = 0; i < 5; ++i) {
            byte[] name = new byte[data.readByte()];
            data.readFully(name);
            this.highScores[i][0] = new String(name);
            this.highScores[i][1] = Integer.toString(data.readInt());
         }
      } catch (Exception e) {
         this.saveScore(null, null, true);
      }

      try {
         if (records != null) {
            records.destroy();
         }

         if (store != null) {
            store.closeRecordStore();
         }

      } catch (Exception e) {
      }
   }

   /**
    * With reset true the table is filled with playerNames and scores from 15000 down to 11000, and
    * a new record is added. Otherwise values[0] goes in at the first row it strictly beats, rows
    * below shift down and the fifth drops off, and record 1 is overwritten. Returns whether the
    * name entered the table; any exception leaves it false.
    */
   public final boolean saveScore(String name, int[] values, boolean reset) {
      boolean inserted = false;

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream data = new DataOutputStream(bytes);
         int j;
         int i;
         if (reset) {
            for(i = 0; i < 5; ++i) {
               this.highScores[i][0] = new String(playerNames[i]);
               this.highScores[i][1] = Integer.toString(10000 + (5 - i) * 1000);
            }
         } else {
            for(i = 0; i < 5; ++i) {
               // A tie does not displace a row. Against 15000, 14000, 13000, 12000 and 11000, a
               // score of 13500 goes in at row 2, pushing 13000 and 12000 down and dropping 11000.
               if (values[0] > Integer.parseInt(this.highScores[i][1])) {
                  for(j = 4; j > i; --j) {
                     this.highScores[j][0] = this.highScores[j - 1][0];
                     this.highScores[j][1] = this.highScores[j - 1][1];
                  }

                  this.highScores[i][0] = name;

                  for(j = 0; j < values.length; ++j) {
                     this.highScores[i][j + 1] = Integer.toString(values[j]);
                  }

                  inserted = true;
                  break;
               }
            }
         }

         // The whole table is written every time, including when nothing was inserted.
         for(i = 0; i < 5; ++i) {
            data.writeByte(this.highScores[i][0].length());
            data.write(this.highScores[i][0].getBytes());
            data.writeInt(Integer.parseInt(this.highScores[i][1]));
         }

         byte[] record = bytes.toByteArray();
         RecordStore store = RecordStore.openRecordStore("scores", true);
         if (reset) {
            store.addRecord(record, 0, record.length);
         } else {
            store.setRecord(1, record, 0, record.length);
         }

         if (store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }

      return inserted;
   }

   /**
    * Only acts with sound on (settings[13]). It stops the other sounds, loads the slot if needed
    * and queues it, and run starts it on the game thread through playPendingSound. A later call
    * before that tick replaces the queued sound.
    */
   public static final void playSound(int sound, boolean loop) {
      if (settings[13] != 0) {
         stopAllSounds();
         if (soundPlayers[sound] == null) {
            loadSound(sound, 0, 0);
         }

         pendingSound = sound;
         pendingLoop = loop;
      }
   }

   /**
    * Always returns true, so the pending sound is cleared even when the slot is out of range or
    * has no player. Slots 0 and 1 stop slots 1 to 8 first.
    */
   private static boolean updateSound(int sound, boolean loop) {
      if (sound >= 0 && sound < 9 && settings[13] != 0 && soundPlayers[sound] != null) {
         if (sound <= 1) {
            stopAllSounds();
         }

         soundPlayers[sound].play(loop);
      }

      return true;
   }

   public static final void stopSound(int sound) {
      if (sound >= 0 && sound < 9 && soundPlayers[sound] != null) {
         soundPlayers[sound].stop();
      }

   }

   /**
    * Covers slots 1 to 8 only; slot 0 is stopped through stopSound(0) or releaseSound(0).
    */
   public static final void stopAllSounds() {
      for(int sound = 1; sound < 9; ++sound) {
         stopSound(sound);
      }

   }

   private void playPendingSound() {
      if (pendingSound >= 0 && updateSound(pendingSound, pendingLoop)) {
         pendingSound = -1;
      }

   }

   /**
    * Maps a slot to the name of its MIDI resource and creates a player only for an empty slot.
    * Returns 0 when a player was newly loaded, and 1 when sound is off, the slot is unknown or it
    * is already loaded.
    */
   public static final int loadSound(int sound, int reserved1, int reserved2) {
      if (settings[13] == 0) {
         return 1;
      } else {
         String name;
         switch(sound) {
         case 0:
            name = "logo";
            break;
         case 1:
            name = "menu";
            break;
         case 2:
            name = "pick";
            break;
         case 3:
            name = "seid";
            break;
         case 4:
            name = "hit";
            break;
         case 5:
            name = "barrel";
            break;
         case 6:
            name = "berserk";
            break;
         case 7:
            name = "win";
            break;
         case 8:
            name = "lose";
            break;
         default:
            return 1;
         }

         if (soundPlayers[sound] == null) {
            soundPlayers[sound] = new MidiPlayer();
            soundPlayers[sound].load(name);
            return 0;
         } else {
            return 1;
         }
      }
   }

   /**
    * Clearing the slot lets a later loadSound create a fresh player for it.
    */
   public static final int releaseSound(int sound) {
      if (soundPlayers[sound] != null) {
         stopSound(sound);
         soundPlayers[sound].release();
         soundPlayers[sound] = null;
      }

      return 0;
   }

   public static final int releaseAllSounds() {
      for(int sound = 0; sound < 9; ++sound) {
         releaseSound(sound);
      }

      return 0;
   }

   /**
    * res.dat starts with a one-byte entry count. Each entry then has a four-byte ASCII name, a
    * size int and an offset int counted from the start of the file. An IO error leaves the later
    * entries null or 0.
    */
   private void loadResourceIndex() {
      DataInputStream data = new DataInputStream(this.getClass().getResourceAsStream("/res.dat"));

      try {
         resourceCount = data.read();
         resourceNames = new String[resourceCount];
         resourceOffsets = new int[resourceCount];
         resourceSizes = new int[resourceCount];
         byte[] name = new byte[4];

         for(int i = 0; i < resourceCount; ++i) {
            data.readFully(name);
            resourceNames[i] = new String(name);
            resourceSizes[i] = data.readInt();
            resourceOffsets[i] = data.readInt();
         }
      } catch (IOException e) {
      }

   }

   /**
    * Reads the requested resources in one pass over the file. This requires the entries to be
    * stored back to back in index order, starting at the first entry's offset. Each entry lands in
    * the slot of the first matching requested name, and names not in the index leave their slot
    * null.
    */
   public final byte[][] readResources(String[] names) throws IOException {
      byte[][] result = new byte[names.length][];
      DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/res.dat"));
      in.skipBytes(resourceOffsets[0]);

      for(int i = 0; i < resourceNames.length; ++i) {
         int slot = -1;
         String name = resourceNames[i];

         for(int j = 0; j < names.length; ++j) {
            if (names[j] != null && names[j].equals(name)) {
               slot = j;
               break;
            }
         }

         if (slot >= 0) {
            result[slot] = new byte[resourceSizes[i]];
            in.readFully(result[slot]);
         } else {
            in.skipBytes(resourceSizes[i]);
         }
      }

      in.close();
      return result;
   }

   /**
    * Searches the names linearly and returns null when none matches. Each call opens a new stream
    * and skips straight to that entry's offset.
    */
   private static final byte[] readResource(String name) throws IOException {
      int index = 0;

      while(!name.equals(resourceNames[index])) {
         if (++index >= resourceCount) {
            return null;
         }
      }

      DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream("/res.dat"));
      byte[] data = new byte[resourceSizes[index]];
      in.skipBytes(resourceOffsets[index]);
      in.readFully(data, 0, resourceSizes[index]);
      in.close();
      return data;
   }

   /**
    * Palette 0 passes -1, which still rebuilds the PNG with only the kept chunks but swaps
    * nothing. Returns null when the resource is missing or cannot be decoded.
    */
   public static final Image loadImage(String name, int palette) {
      try {
         byte[] data = readResource(name);
         Image image = null;
         if (data != null) {
            data = patchPngPalette(data, palette - 1);
            image = Image.createImage(data, 0, data.length);
         }

         return image;
      } catch (Exception e) {
         return null;
      }
   }

   // Rebuilds the PNG from its IHDR, PLTE, tRNS, IDAT and IEND chunks; a palette index >= 0
   // renames the matching alternative chunk to PLTE and hides the original PLTE.
   public static final byte[] patchPngPalette(byte[] png, int palette) throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(bytes);
      // The 8-byte signature is copied unchanged.
      data.write(png, 0, 8);
      int pos = 8;

      int type;
      do {
         // Each chunk is a 4-byte length, a 4-byte type, the data and a 4-byte CRC. After this
         // step pos points at the type.
         int length = readIntAt(png, pos);
         pos += 4;
         type = readIntAt(png, pos);
         // The type bytes are rewritten inside the passed array itself, so the caller's bytes
         // change too.
         if (palette >= 0) {
            if (type == 1782666863 + palette) {
               type = 1347179589;
               png[pos] = 80;
               png[pos + 1] = 76;
               png[pos + 2] = 84;
               png[pos + 3] = 69;
            } else if (type == 1347179589) {
               // Setting type to 0 makes the original palette chunk fail the keep test below, so
               // it is dropped.
               type = 0;
               png[pos] = 120;
               png[pos + 1] = 120;
               png[pos + 2] = 120;
               png[pos + 3] = 120;
            }
         }

         if (type == 1229472850 || type == 1347179589 || type == 1951551059 || type == 1229209940 || type == 1229278788) {
            // Copying starts at the length field; length + 12 covers the length, type, data and
            // CRC.
            data.write(png, pos - 4, length + 12);
         }

         pos += 4 + length;
         pos += 4;
      } while(type != 1229278788);

      return bytes.toByteArray();
   }

   /**
    * Assembles four bytes big-endian, first mapping negative bytes into 0 to 255; for example {0,
    * 0, 1, 2} gives 258.
    */
   private static int bytesToInt(byte[] bytes) {
      int value = 0;

      for(int i = 0; i < 4; ++i) {
         value |= (bytes[i] >= 0 ? bytes[i] : 256 + bytes[i]) << 8 * (3 - i);
      }

      return value;
   }

   /**
    * Copies through the shared static intBuffer, so two concurrent callers would overwrite each
    * other's bytes.
    */
   private static int readIntAt(byte[] bytes, int offset) {
      System.arraycopy(bytes, offset, intBuffer, 0, 4);
      return bytesToInt(intBuffer);
   }

   /**
    * Draws two nested one-pixel outlines, inset by 1 and 2 pixels, in two colors.
    */
   public static void drawFrame(Graphics g) {
      g.setClip(0, 0, viewWidth, viewHeight);
      g.setColor(14856716);
      g.drawRect(1, 1, viewWidth - 2, viewHeight - 2);
      g.setColor(6179331);
      g.drawRect(2, 2, viewWidth - 4, viewHeight - 4);
   }

   /**
    * Newton's method for an integer square root, starting from value / 3 and stopping after ten
    * steps or once an estimate repeats. For 100 the estimates run 33, 18, 11, 10, 10, so it
    * returns 10. Inputs below 3 start at 0 and return 0.
    */
   private static int isqrt(int value) {
      int previous = 0;
      int root = value / 3;

      for(int iterations = 10; iterations-- > 0 && previous != root; root = root + value / root >> 1) {
         previous = root;
      }

      return root;
   }

   /**
    * Returns (dx, dy) scaled to the given length in 10-bit fixed point, meaning times 1024. For
    * (3, 4, 5) the magnitude is 5 and the factor 5120 / 5 = 1024, giving (3072, 4096). A zero
    * vector gives (0, 0). The returned array is shared and overwritten by the next call.
    */
   public static final int[] scaleVector(int dx, int dy, int length) {
      int magnitude = isqrt(dx * dx + dy * dy);
      if (magnitude != 0) {
         int factor = (length << 10) / magnitude;
         vectorOut[0] = dx * factor;
         vectorOut[1] = dy * factor;
      } else {
         vectorOut[0] = 0;
         vectorOut[1] = 0;
      }

      return vectorOut;
   }

   /**
    * Returns (|dy|, -dx * sign), with the sign of dy taken as -1 when dy is 0. This is always at
    * right angles to (dx, dy): the dot product dx|dy| - dx|dy| is 0. The array is shared like
    * vectorOut.
    */
   private static int[] perpendicular(int dx, int dy) {
      normalOut[0] = Math.abs(dy);
      normalOut[1] = -dx * (dy > 0 ? 1 : -1);
      return normalOut;
   }

   /**
    * Must be called with a nonzero range before scaleFor, which divides by it.
    */
   public static final void setScaleParams(int range, int base) {
      baseValue = base;
      rangeValue = range;
   }

   /**
    * Computes base - 4 * base * (value / range)^2 in integers: base at 0, zero at range / 2 and -3
    * * base at range. With range 100 and base 50, value 25 gives 50 - 200 * 25 / 100 * 25 / 100 =
    * 50 - 12 = 38.
    */
   public static final int scaleFor(int value) {
      return baseValue - (baseValue << 2) * value / rangeValue * value / rangeValue;
   }

   public static final void drawLightning(Graphics g, int x1, int y1, int x2, int y2, int thickness, int fromColor, int toColor) {
      int red = fromColor >> 16;
      int green = fromColor >> 8 & 255;
      int blue = fromColor & 255;
      int deltaRed = red - (toColor >> 16);
      int deltaGreen = green - (toColor >> 8 & 255);
      int deltaBlue = blue - (toColor & 255);
      int dx = x2 - x1;
      int dy = y2 - y1;
      // The low four bits of the clock add -7 to +8 to the length, so the bolt's shape changes
      // from frame to frame.
      int length = isqrt(dx * dx + dy * dy) + ((int)System.currentTimeMillis() & 15) - 7;
      int lastX = x1;
      int lastY = y1;
      int[] normal = perpendicular(dx, dy);
      int normalX = normal[0];
      int normalY = normal[1];
      if (thickness < 0) {
         thickness = 0;
      }

      // Places a point every 10 pixels along the line. Each point is pushed sideways along the
      // perpendicular by (length - step) & 9 pixels, which is 0, 1, 8 or 9. The side flips with
      // the parity of the previous x, and the >> 10 turns the fixed-point jitter back into pixels.
      for(int step = 1; step < length; step += 10) {
         int[] jitter = scaleVector(normalX, normalY, length - step & 9);
         int nextX = dx * step / length + x1 + (jitter[0] >> 10) * ((lastX & 1) != 0 ? 1 : -1);
         int nextY = dy * step / length + y1 + (jitter[1] >> 10) * ((lastX & 1) != 0 ? 1 : -1);

         for(int pass = 0; pass < 2; ++pass) {
            // A positive thickness draws 2 * thickness + 1 parallel lines, fading from fromColor
            // at the center to toColor at the outer edges. A thickness of 0 draws one line in
            // fromColor.
            for(int width = 0; width <= thickness; ++width) {
               if (thickness > 0) {
                  g.setColor((red - deltaRed * width / thickness & 255) << 16 | (green - deltaGreen * width / thickness & 255) << 8 | blue - deltaBlue * width / thickness & 255);
                  g.drawLine(lastX - width, lastY, nextX - width, nextY);
                  g.drawLine(lastX + width, lastY, nextX + width, nextY);
               } else if (thickness == 0) {
                  g.setColor(fromColor);
                  g.drawLine(lastX, lastY, nextX, nextY);
               }
            }
         }

         lastX = nextX;
         lastY = nextY;
      }

   }

   /**
    * Sets every element to null; a null array is ignored.
    */
   public static final void clearArray(Object[] array) {
      if (array != null) {
         int i;
         for(i = array.length; --i >= 0; array[i] = null) {
         }

      }
   }

   /**
    * Reads the default language from the application property, using 0 when it is missing,
    * unparsable or negative. Then it loads everything through initGame. barGap is measured with
    * the large font's line height plus one eighth, after which the small font stays active. A
    * failed config read opens the language picker when more than one language exists, and
    * otherwise the sound prompt with its second option selected. Otherwise the splash is shown.
    */
   public GameView(MainMIDlet midlet) {
      this.setFullScreenMode(true);
      this.midlet = midlet;
      creditsText = "Great Legends: Vikings\nv1.0.1\ncontact@studio.example\nstudio.example\n\n\n\nPRODUCER \nAlex Stone\n\nLEAD PROGRAMMER \nBlair North\n\nPROGRAMMING \nCasey Vale\nDevon Park\nEmery Lake\n\nGAME DESIGN \nFinley Ward\n\nART \nGray Holt\nHarper Moss\n\nPORTING \nIndy Cole\n\nCOMPOSER \nJules Reed\n\nQUALITY ASSURANCE \nKendall Fry\n\nEXECUTIVE\nPRODUCER \nLogan Pike\n\n";

      try {
         if (this.midlet.getAppProperty("default-lang") != null) {
            defaultLang = Integer.parseInt(this.midlet.getAppProperty("default-lang"));
         }

         if (defaultLang < 0) {
            defaultLang = 0;
         }
      } catch (Exception e) {
         defaultLang = 0;
      }

      // Must come before initGame, because the static resource and font loaders reach the stream
      // API through instance.
      instance = this;
      this.initGame();
      setFont(largeFont);
      barGap = lineHeight + (lineHeight >> 3);
      setFont(smallFont);
      barHeight = 18;
      barTotal = barGap + barHeight;
      this.leftCommand = 5;
      this.rightCommand = 4;
      if (this.storageFailed) {
         if (this.languageCount > 1) {
            selectedItem = 0;
            this.setState(72);
         } else {
            selectedItem = 1;
            this.setState(70);
         }
      } else {
         this.setState(64);
      }

      this.sizeChanged(this.getWidth(), this.getHeight());
   }

   /**
    * Saves settings over record 1 and sets stopped, which ends the run loop after its current
    * pass.
    */
   public final void shutdown() {
      releaseAllSounds();
      saveSettings(false);
      this.stopped = true;
      this.midlet.destroyApp(false);
   }

   protected final void showNotify() {
      this.paused = false;
      this.resume();
   }

   /**
    * Starts the game thread only once. Resetting lastFrameTime keeps the time spent hidden out of
    * the next frameDelta. Menu music restarts in the menu, help and credits states, and clearing
    * frameReady lets the next tick update and repaint.
    */
   private final void resume() {
      if (this.thread == null) {
         this.thread = new Thread(this);
         this.thread.start();
      }

      this.lastFrameTime = System.currentTimeMillis();
      if (settings[13] != 0 && (this.state == 32 || this.state == 65 || this.state == 66 || this.state == 68)) {
         playSound(1, true);
      }

      this.frameReady = false;
   }

   /**
    * Pauses only when not already paused and no longer shown, then paints at once so the paused
    * screen is drawn. Held keys are always cleared so none stay pressed in the game.
    */
   protected final void hideNotify() {
      if (!this.paused && !this.isShown()) {
         this.pause();
         this.repaint();
         this.serviceRepaints();
      }

      GameScreen.inputKeys = 0;
   }

   /**
    * Calling hideNotify after paused is set skips its pause branch and only clears
    * GameScreen.inputKeys.
    */
   public final void pause() {
      this.paused = true;
      if (this.stage != null) {
         GameScreen.resume();
      }

      stopAllSounds();
      this.hideNotify();
   }

   /**
    * Game loop. frameDelta is the time in milliseconds since the last pass. A frame is updated
    * only after paint has cleared frameReady for the previous one, so updates and paints
    * alternate. The stage advances only in state 16 while not paused.
    */
   public final void run() {
      while(!this.stopped) {
         frameDelta = (int)(System.currentTimeMillis() - this.lastFrameTime);
         this.lastFrameTime = System.currentTimeMillis();
         if (!this.frameReady) {
            if (!this.paused && this.state == 16 && this.stage != null) {
               // Capping the step at 256 ms keeps a long stall from moving the simulation in one
               // big jump.
               if (frameDelta > 256) {
                  frameDelta = 256;
               }

               this.stage.update(frameDelta);
            }

            this.playPendingSound();
            this.frameReady = true;
            this.repaint();
            this.serviceRepaints();
         }

         Thread.yield();

         try {
            // Aims at about 50 ms per pass: a 20 ms pass sleeps 30 ms, and 45 ms or more sleeps
            // only 5 ms.
            if (frameDelta < 45) {
               Thread.sleep(50 - frameDelta);
            } else {
               Thread.sleep(5L);
            }
         } catch (InterruptedException e) {
         }
      }

   }

   public final void paint(Graphics g) {
      if (this.paused) {
         setFont(largeFont);
         clearScreen(g, 0);
         // Anchor 37 is bits 32, 4 and 1: the clip covers the whole screen, each line is centered
         // on centerX and the block is centered vertically.
         drawScrollingText(g, getString(15), centerX, centerY, viewWidth, centerY, centerY, 37);
         setFont(defaultFont);
      } else {
         try {
            // Draws only frames the run loop has prepared and then hands control back by clearing
            // frameReady. Exceptions are swallowed so one bad frame does not stop painting.
            if (this.frameReady) {
               if (this.state == 128) {
                  // The loading screen shows for one second and then switches to play.
                  GameScreen.drawLoading(g, (int)(System.currentTimeMillis() - this.stateStartTime), 1000);
                  if (System.currentTimeMillis() - this.stateStartTime > 1000L) {
                     this.setState(16);
                  }
               } else if (this.state == 16) {
                  try {
                     this.stage.paint(g);
                  } catch (Exception e) {
                  }
               } else if (this.state != 32 && this.state != 67 && this.state != 68) {
                  if ((this.state & 64) != 0) {
                     this.drawState(g);
                  }
               } else {
                  this.menu.paint(g);
               }

               this.frameReady = false;
            }
         } catch (Exception e) {
         }

      }
   }

   /**
    * Leaves the large font active for the caller.
    */
   private static void drawLoadingText(Graphics g) {
      clearScreen(g, 0);
      String title = getString(42);
      setFont(largeFont);
      drawText(g, title, centerX, centerY, 1);
   }

   /**
    * Central state switch. Entering play frees all sounds, the menu and the previous stage, then
    * builds a new stage from settings[8]. Entering a menu state drops the stage and logo sound and
    * builds menu variant 0, 1 or 2. States with bit 64 set up the splash, the prompts or the help
    * and credits pages. Every path then resets frame timing, lastKey and frameReady.
    */
   public final void setState(int newState) {
      if (newState == 16) {
         stopAllSounds();
         releaseAllSounds();
         if (this.menu != null) {
            this.menu.freeImages();
            this.menu = null;
         }

         GameScreen.release();
         System.gc();
         this.stage = GameScreen.create(this, settings[8]);
      } else if (newState != 32 && newState != 67 && newState != 68) {
         if (newState == 128) {
            this.stateStartTime = System.currentTimeMillis();
         } else if ((newState & 64) != 0) {
            if (newState == 64) {
               if (settings[13] != 0) {
                  playSound(0, false);
               }

               // The splash image and its start time are set only when no image is held, so
               // re-entering state 64 with the image still loaded keeps the old timer.
               if (this.splashImage == null) {
                  this.splashImage = loadImage(logoImageName, 0);
                  this.stateStartTime = System.currentTimeMillis();
               }
            } else if (newState != 71) {
               if (newState != 70 && newState != 72) {
                  if (this.menu == null) {
                     this.menu = new MenuScreen(this, 0);
                  }

                  // State 65 scrolls language string 81 and state 66 the credits text; other page
                  // states get no text.
                  this.pageText = newState == 65 ? getString(81) : (newState == 66 ? creditsText : null);
                  this.leftCommand = 3;
                  this.rightCommand = 4;
                  this.autoScroll = true;
               } else {
                  iconSheet = loadImage("CMND", 0);
               }

               // scrollPos is reset for every bit-64 state except the splash (64) and state 71.
               scrollPos = 0;
            }
         }
      } else {
         releaseSound(0);
         GameScreen.release();
         this.stage = null;
         System.gc();

         try {
            if (iconSheet == null) {
               iconSheet = loadImage("CMND", 0);
            }

            if (newState == 32) {
               this.finished = false;
            }

            if (this.menu == null) {
               this.menu = new MenuScreen(this, newState == 32 ? 0 : (newState == 67 ? 1 : 2));
            } else {
               this.menu.buildMenu(newState == 32 ? 0 : (newState == 67 ? 1 : 2));
            }

            playSound(1, false);
         } catch (Exception e) {
         }

         this.leftCommand = 5;
         this.rightCommand = 4;
      }

      this.lastFrameTime = System.currentTimeMillis();
      this.state = newState;
      this.lastKey = 0;
      this.frameReady = false;
   }

   /**
    * State 64 shows the splash for four seconds and then opens the main menu. State 70 asks
    * whether to turn sound on and 72 lists the languages; both act on FIRE through lastKey. State
    * 71 draws the loading text and moves on to the splash. States 65 and 66 scroll their page text
    * over the menu background.
    */
   private void drawState(Graphics g) {
      setFont(largeFont);
      if (this.state == 64) {
         clearScreen(g, 0);
         g.drawImage(this.splashImage, halfWidth - (this.splashImage.getWidth() >> 1), halfHeight - (this.splashImage.getHeight() >> 1), 0);
         if (System.currentTimeMillis() - this.stateStartTime > 4000L) {
            this.splashImage = null;
            this.setState(32);
         }
      } else if (this.state != 66 && this.state != 65) {
         String prefix;
         if (this.state == 70) {
            if (this.lastKey != FIRE) {
               clearScreen(g, 0);
               prefix = selectedItem == 0 ? "<" : "";
               drawText(g, prefix + getString(25) + (selectedItem == 0 ? ">" : ""), halfWidth, halfHeight - 10, 1);
               prefix = selectedItem == 1 ? "<" : "";
               drawText(g, prefix + getString(26) + (selectedItem == 1 ? ">" : ""), halfWidth, halfHeight + 10, 1);
               this.drawSoftKeys(g, 5, -1);
               return;
            }

            if (this.lastKey == FIRE) {
               this.storageFailed = false;
               // Option 0 turns sound on and goes through state 71 to the splash. Option 1 turns
               // sound off, saves and goes straight to the splash.
               if (selectedItem == 0) {
                  drawLoadingText(g);
                  settings[13] = 1;
                  this.setState(71);
               } else {
                  settings[13] = 0;
                  saveSettings(false);
                  this.setState(64);
               }

               return;
            }
         } else if (this.state == 72) {
            if (this.lastKey != FIRE) {
               clearScreen(g, 0);

               for(int language = 0; language < this.languageCount; ++language) {
                  prefix = selectedItem == language ? "<" : "";
                  // The list is centered vertically, one lineHeight per language, with the
                  // selected entry wrapped in angle brackets.
                  drawText(g, prefix + getString(30 + language) + (selectedItem == language ? ">" : ""), halfWidth, (screenHeight - lineHeight * this.languageCount >> 1) + lineHeight * language, 1);
               }

               this.drawSoftKeys(g, 5, -1);
               return;
            }

            if (this.lastKey == FIRE) {
               // Reloads the strings at once so the sound prompt that follows already uses the
               // chosen language.
               this.loadLanguage(selectedItem);
               settings[12] = selectedItem;
               saveSettings(false);
               selectedItem = 1;
               this.setState(70);
               return;
            }
         } else if (this.state == 71) {
            drawLoadingText(g);
            this.setState(64);
         }
      } else {
         clearScreen(g, 0);
         g.drawImage(this.menu.backImages[1], 0, 0, 0);
         int top;
         if (this.pageText != null && scrollPos >= 0) {
            // scrollPos holds pixels in 10-bit fixed point. Normally it grows by frameDelta * 16,
            // which is one pixel every 64 ms. With FIRE or DOWN held it grows by frameDelta * 128,
            // eight times faster. At frameDelta 50 that is 800 (0.78 pixels) against 6400 (6.25
            // pixels).
            if (this.autoScroll && scrollPos < Integer.MAX_VALUE) {
               if (this.lastKey == FIRE || this.lastKey == DOWN) {
                  scrollPos += frameDelta << 7;
               } else {
                  top = frameDelta << 9;
                  scrollPos += top >> 5;
               }
            }

            top = (viewHeight >> 2) + 3;
            // The band starts a quarter down the screen plus 3 pixels, ends 15 pixels above the
            // bottom and spans 7/8 of the width. Anchor 1 centers each line within it.
            if (drawScrollingText(g, this.pageText, screenWidth >> 4, top, screenWidth - (screenWidth >> 3), viewHeight - top - 15, scrollPos >> 10, 1)) {
               drawLoadingText(g);
               this.menu.buildMenu(0);
               // Returns to the main menu by setting state directly rather than through setState,
               // so music and frame flags stay as they are. scrollPos -1 stops the page from
               // drawing or scrolling again.
               this.state = 32;
               scrollPos = -1;
            }
         }

         drawBottomBar(g);
         this.drawSoftKeys(g, this.leftCommand, this.rightCommand);
      }
   }

   /**
    * Marks the menu ready and draws the left and right soft-key icons 2 pixels inside the bottom
    * corners; a negative index draws nothing.
    */
   public final void drawSoftKeys(Graphics g, int left, int right) {
      if (this.menu != null) {
         this.menu.ready = true;
      }

      if (left >= 0) {
         drawIcon(g, left, 2, viewHeight - 15 - 2);
      }

      if (right >= 0) {
         drawIcon(g, right, viewWidth - 18 - 2, viewHeight - 15 - 2);
      }

   }

   public static final void drawBottomBar(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);
      // Since barTotal is barGap + barHeight, the bar always fills the bottom barHeight rows, so
      // on a 320-pixel screen it covers rows 302 to 319.
      int top = screenHeight - barTotal + barGap;
      g.setColor(11347490);
      g.fillRect(0, top, screenWidth, barHeight);
   }

   /**
    * Translates key codes first: codes -6 and -50 become -50, codes -7, -11 and -51 become -51,
    * and keys 2, 4, 5, 6 and 8 become UP, LEFT, FIRE, RIGHT and DOWN. Other digits, star and pound
    * keep their codes, and anything else goes through getGameAction. The key then goes to the
    * stage in play, to the menu in menu states, or to the prompt and page handling below.
    */
   protected final synchronized void keyPressed(int keyCode) {
      if (!this.paused) {
         int key = 0;
         switch(keyCode) {
         case -51:
         case -11:
         case -7:
            key = -51;
            break;
         case -50:
         case -6:
            key = -50;
            break;
         case KEY_POUND:
            key = KEY_POUND;
            break;
         case KEY_STAR:
            key = KEY_STAR;
            break;
         case KEY_NUM0:
            key = KEY_NUM0;
            break;
         case KEY_NUM1:
            key = KEY_NUM1;
            break;
         case KEY_NUM2:
            key = UP;
            break;
         case KEY_NUM3:
            key = KEY_NUM3;
            break;
         case KEY_NUM4:
            key = LEFT;
            break;
         case KEY_NUM5:
            key = FIRE;
            break;
         case KEY_NUM6:
            key = RIGHT;
            break;
         case KEY_NUM8:
            key = DOWN;
            break;
         default:
            key = this.getGameAction(keyCode);
         }

         if (this.state == 16) {
            GameScreen.handleKey(key);
         } else if (this.state != 32 && this.state != 67 && this.state != 68) {
            if (this.state == 70) {
               if (key == UP) {
                  --selectedItem;
               } else if (key == DOWN) {
                  ++selectedItem;
               } else if (key == -50) {
                  key = FIRE;
               }

               // Masking with 1 wraps the two options: UP from 0 gives -1, and -1 & 1 is 1.
               selectedItem &= 1;
            } else if (this.state == 72) {
               if (key == UP) {
                  --selectedItem;
               } else if (key == DOWN) {
                  ++selectedItem;
               } else if (key == -50) {
                  key = FIRE;
               }

               if (selectedItem < 0) {
                  selectedItem += this.languageCount;
               }

               // Wraps in both directions: with 3 languages, UP from 0 gives -1, then 2 after
               // adding the count, and 2 % 3 stays 2.
               selectedItem %= this.languageCount;
            } else if (this.menu != null && (this.state & 64) != 0) {
               if (key == -51) {
                  // Reaching the maximum stops auto-scroll. The resulting offset of MAX_VALUE >>
                  // 10 is far past any page's end, so the next paint returns to the menu.
                  scrollPos = Integer.MAX_VALUE;
               } else if (key == -50) {
                  // Toggles auto-scroll and switches the left soft-key icon between 3 (running)
                  // and 0 (stopped).
                  this.autoScroll = !this.autoScroll;
                  this.lastKey = 0;
                  this.leftCommand = this.autoScroll ? 3 : 0;
               }
            }
         } else {
            this.menu.handleKey(key);
         }

         // Stored after dispatch, so a -50 remapped to FIRE in the prompts is what drawState sees
         // on the next paint.
         this.lastKey = key;
      }
   }

   /**
    * Unlike keyPressed, the digit mapping is used only when getGameAction returns 0. Clearing
    * lastKey ends fast scrolling, and only the play state receives key releases.
    */
   protected final synchronized void keyReleased(int keyCode) {
      if (!this.paused) {
         int action;
         if ((action = this.getGameAction(keyCode)) == 0) {
            switch(keyCode) {
            case KEY_NUM2:
               action = UP;
               break;
            case KEY_NUM4:
               action = LEFT;
               break;
            case KEY_NUM5:
               action = FIRE;
               break;
            case KEY_NUM6:
               action = RIGHT;
               break;
            case KEY_NUM8:
               action = DOWN;
               break;
            default:
               break;
            }
         }

         this.lastKey = 0;
         if (this.state == 16) {
            GameScreen.releaseKey(action);
         }

      }
   }

   /**
    * Vibrates only when settings[14] is nonzero; platform failures are ignored.
    */
   public static final void vibrate(int duration) {
      if (settings[14] != 0) {
         try {
            Display.getDisplay(instance.midlet).vibrate(duration);
         } catch (Exception e) {
         }

      }
   }

   /**
    * Needs a stage. Stores the current level, and in stage mode 0 also raises the best level kept
    * in settings[9]. Hero health and lives are stored when a hero exists; otherwise lives reset to
    * 3. Gold and the upgrade level are stored as well, and everything is written over record 1.
    */
   public final void saveProgress() {
      if (this.stage.mode == 0 && level > settings[9]) {
         settings[9] = level;
      }

      settings[5] = level;
      if (Sprite2.hero != null) {
         settings[1] = Sprite2.hero.health;
         settings[0] = Sprite2.livesLeft;
      } else {
         settings[0] = 3;
      }

      settings[11] = gold;
      settings[3] = Sprite2.upgradeLevel;
      saveSettings(false);
   }

   public static int level;
   /**
    * Set when the config record could not be read, which sends the constructor to the first-run
    * prompts; the sound prompt clears it.
    */
   public boolean storageFailed;
   public static final String[] playerNames = new String[]{"Olaf", "Bjorn", "Sven", "Erik", "Leif"};
   /**
    * Five rows of [name, score as a decimal string], best first.
    */
   public String[][] highScores;
   public int languageCount;
   private static int stringCount;
   private int offsetCount;
   /**
    * Absolute position in LANG of the chosen language's string table.
    */
   private int stringTableOffset;
   /**
    * Absolute positions in LANG of the strings read on demand, indexed from stringCount.
    */
   private static int[] stringOffsets;
   private static String[] strings;
   /**
    * -1 means no on-demand string is cached.
    */
   private static int cachedIndex;
   private static String cachedString;
   public static int fontCount = 2;
   public static int imagesPerFont = 1;
   public static int charWidth = 9;
   public static int lineHeight = 15;
   public static int smallFont = 0;
   public static int largeFont = 1;
   public static int defaultFont;
   /**
    * Identity of the text currently held in wrappedLines.
    */
   private static String lastText;
   private static int lineCount;
   private static int currentFont;
   /**
    * Selects the palette variant of each font; only variant 0 is loaded while imagesPerFont is 1.
    */
   public static int imageIndex = 0;
   private static String[] wrappedLines;
   private static StringBuffer lineBuffer;
   private static StringBuffer wordBuffer;
   private static int[] glyphCounts;
   private static short[][] glyphOffsetX;
   private static short[][] glyphOffsetY;
   private static byte[][] glyphAdvances;
   private static byte[][] glyphHeights;
   private static Image[][] fontImages;
   /**
    * Slots used in this class: 0 lives, 1 health, 3 upgrade level, 5 current level, 7 first-run
    * default, 8 stage argument, 9 best level, 11 gold, 12 language, 13 sound on, 14 vibration on.
    */
   public static final int[] settings = new int[16];
   public final MainMIDlet midlet;
   public MenuScreen menu;
   public GameScreen stage;
   private long stateStartTime;
   private long lastFrameTime;
   public static int frameDelta;
   public boolean paused;
   public boolean stopped;
   /**
    * Set by the run loop when a frame is prepared and cleared by paint once it is drawn.
    */
   private boolean frameReady;
   /**
    * Icon indices into iconSheet for the soft keys.
    */
   public int leftCommand;
   public int rightCommand;
   private Image splashImage;
   public static Image iconSheet;
   /**
    * Page scroll in 10-bit fixed point pixels; -1 marks a finished page and Integer.MAX_VALUE a
    * skipped one.
    */
   public static int scrollPos;
   public int state;
   public static int barGap;
   public static int barHeight;
   public static int barTotal;
   public boolean finished;
   /**
    * Shared by the sound prompt and the language picker.
    */
   public static int selectedItem;
   private boolean autoScroll;
   Thread thread = null;
   public static String creditsText;
   private static final MidiPlayer[] soundPlayers = new MidiPlayer[9];
   /**
    * -1 means nothing is queued for the next run pass.
    */
   private static int pendingSound;
   private static boolean pendingLoop;
   private static String[] resourceNames;
   private static int[] resourceSizes;
   private static int[] resourceOffsets;
   private static int resourceCount;
   private static final byte[] intBuffer;
   /**
    * Result arrays reused by every call, so callers must copy the values before the next call.
    */
   private static final int[] vectorOut;
   public static final int[] normalOut;
   private static int baseValue;
   private static int rangeValue;
   private static GameView instance;

   static {
      defaultFont = largeFont;
      currentFont = largeFont;
      wrappedLines = new String[128];
      lineBuffer = new StringBuffer();
      wordBuffer = new StringBuffer();
      pendingSound = -1;
      pendingLoop = false;
      intBuffer = new byte[4];
      vectorOut = new int[2];
      normalOut = new int[2];
      frameDelta = 1;
      selectedItem = 0;
      Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
   }
}
