package common;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import main.GameView;

/**
 * One entry of the shared packed file. loadIndex must run first because the constructors look
 * names up in the static index.
 */
public final class SpriteSheet
{
  //==========================================================================
  // internal members
  //==========================================================================

  /**
   * Name of sprite sheet source file
   */
  private static final String SPRITE_SHEET_FILE = "/IMGZ";

  /**
   * Internal entry count in sprite sheet source file
   */
  private static int sourceEntryCount;

  /**
   * Entry offsets in sprite sheet source file
   */
  private static int[] sourceEntryOffsets;

  /**
   * Entry names in sprite sheet source file
   */
  private static String[] sourceEntryNames;

  /**
   * MIDP sprite object used for mirrored drawing
   */
  private Sprite sprite;

  /**
   * Image
   */
  public Image image;

  /**
   * Frame count in pack
   */
  private short frameCount;

  /**
   * Frame origin positions in pack (position of the top-left points)
   */
  private short[] originX;
  private short[] originY;

  /**
   * Dimensions of frames and anchor points in pack
   */
  public short[] frameWidth;
  public short[] frameHeight;
  public short[] anchorX;
  public short[] anchorY;

  /**
   * Array of flags for every frame in pack (flipped horizontally if set to true)
   */
  public boolean[] mirrored;

  /**
   * Sequence count in pack
   */
  private byte sequenceCount;

  /**
   * Sequence flag (bit 0 of the sequence properties)
   */
  public boolean[] cyclic;

  /**
   * Sequence flag (bit 1 of the sequence properties)
   */
  public boolean[] reversed;

  /**
   * Set to true for sequences that reuse first frame for every row
   */
  public boolean[] sharedFirst;

  /**
   * Set to true for sequences that have no offsets between frames
   */
  public boolean[] noOffsets;

  /**
   * Pack related individual sequence parameters
   */
  public short[] frameTime;
  public short[] duration;
  public byte[] columnCount;
  public byte[] rowCount;
  /**
   * Indexed [sequence][row][column]. Indices are stored as bytes, so a frame number above 127
   * becomes negative.
   */
  public byte cellFrames[][][];

  /**
   * Coordinate offset arrays in pack
   */
  public short[][][] cellShiftX;
  /**
   * These stay 0 for sequences flagged noOffsets.
   */
  public short[][][] cellShiftY;

  //==========================================================================
  // resource preload subroutine
  //==========================================================================

  public static final void loadIndex()
  {
    // Index layout is an unsigned byte count, then for each entry 4 name bytes and an unsigned
    // 16-bit offset. So there are at most 255 entries at offsets up to 65535. On failure the count
    // stays at its last value.
    try
    {
      //load entry list
      DataInputStream input = new DataInputStream(SpriteSheet.class.getResourceAsStream(SPRITE_SHEET_FILE));

      //get image count
      sourceEntryCount = input.readUnsignedByte();

      //set up structures
      sourceEntryOffsets = new int[sourceEntryCount];
      sourceEntryNames = new String[sourceEntryCount];
      byte[] stringBuff = new byte[4];

      //load entry data
      for(int i = 0; i < sourceEntryCount; i++)
      {
        //read name
        input.readFully(stringBuff);
        // The name is decoded from exactly 4 bytes, so fileName must equal those 4 characters to
        // match.
        sourceEntryNames[i] = new String(stringBuff);

        //read offset
        sourceEntryOffsets[i] = input.readUnsignedShort();
      }

      //close input stream
      input.close();
    }
    catch(Throwable e)
    {
    }
  }

  //==========================================================================
  // construction subroutines
  //==========================================================================

  public SpriteSheet(String fileName)
  {
    loadSheet(fileName, null, 0);
  }

  public SpriteSheet(String fileName, Image image)
  {
    loadSheet(fileName, image, 0);
  }

  public SpriteSheet(String fileName, int variant)
  {
    loadSheet(fileName, null, variant);
  }

  //==========================================================================
  // internal load subroutine
  //==========================================================================

  private void loadSheet(String fileName, Image image, int variant)
  {
    //find file
    int i = -1;
    // With duplicate names the last entry wins. With no match i stays -1, the offset lookup
    // throws, and the load is abandoned with every array left null.
    for(int j = 0; j < sourceEntryCount; j++) if(sourceEntryNames[j].equals(fileName)) i = j;

    try
    {
      //read metadata
      DataInputStream input = new DataInputStream(getClass().getResourceAsStream(SPRITE_SHEET_FILE));
      // The offset counts from the start of the file because a fresh stream is opened for each
      // sheet.
      input.skipBytes(sourceEntryOffsets[i]);
      // An info value of 1 means frame fields are single bytes; any other value means 16-bit
      // fields.
      int info = input.readUnsignedByte();
      // When this is 1, each frame record starts with a mirror flag byte.
      int mirroring = input.readUnsignedByte();
      frameCount = (short)input.readUnsignedByte();
      originX = new short[frameCount];
      originY = new short[frameCount];
      frameWidth = new short[frameCount];
      frameHeight = new short[frameCount];
      anchorX = new short[frameCount];
      anchorY = new short[frameCount];
      mirrored = new boolean[frameCount];

      //load frame definition and mirroring
      for(i = 0; i < frameCount; i++)
      {
        if(info == 1)
        {
          if(mirroring == 1) mirrored[i] = (input.readUnsignedByte() == 1); else mirrored[i] = false;
          originX[i] = (short)input.readUnsignedByte();
          originY[i] = (short)input.readUnsignedByte();
          frameWidth[i] = (short)input.readUnsignedByte();
          frameHeight[i] = (short)input.readUnsignedByte();
          // Anchors are stored biased by 127, so a stored 130 gives 3 and a stored 0 gives -127.
          anchorX[i] = (short)(input.readUnsignedByte() - 127);
          anchorY[i] = (short)(input.readUnsignedByte() - 127);
        }
        else
        {
          if(mirroring == 1) mirrored[i] = (input.readUnsignedByte() == 1); else mirrored[i] = false;
          originX[i] = (short)input.readUnsignedShort();
          originY[i] = (short)input.readUnsignedShort();
          frameWidth[i] = (short)input.readUnsignedShort();
          frameHeight[i] = (short)input.readUnsignedShort();
          // Anchors use a 32767 bias here, so a stored 32760 gives -7.
          anchorX[i] = (short)(input.readUnsignedShort() - 32767);
          anchorY[i] = (short)(input.readUnsignedShort() - 32767);
        }
      }

      //setup arrays
      sequenceCount = (byte)input.readUnsignedByte();
      // Counts are cast to byte, so a value above 127 turns negative and array creation throws.
      // That ends the load.
      cyclic = new boolean[sequenceCount];
      reversed = new boolean[sequenceCount];
      sharedFirst = new boolean[sequenceCount];
      noOffsets = new boolean[sequenceCount];
      frameTime = new short[sequenceCount];
      duration = new short[sequenceCount];
      columnCount = new byte[sequenceCount];
      rowCount = new byte[sequenceCount];
      cellFrames = new byte[sequenceCount][][];
      cellShiftX = new short[sequenceCount][][];
      cellShiftY = new short[sequenceCount][][];

      //load sequences and offsets
      for(i = 0; i < sequenceCount; i++)
      {
        //read sequence props
        info = input.readUnsignedByte();
        // Bit 0 is cyclic, bit 1 reversed, bit 2 noOffsets and bit 3 sharedFirst. Bit 4 is kept in
        // info to pick the offset width.
        cyclic[i] = ((info & 1) != 0);
        reversed[i] = ((info & 2) != 0);
        noOffsets[i] = ((info & 4) != 0);
        sharedFirst[i] = ((info & 8) != 0);
        //bit 4 selects 16-bit offsets
        info = ((info & 16) >> 4);

        //read tile properties
        duration[i] = (short)input.readUnsignedShort();
        columnCount[i] = (byte)input.readUnsignedByte();
        rowCount[i] = (byte)input.readUnsignedByte();
        // Duration 100 with 4 rows gives 26, and the +1 keeps the result at least 1. Zero rows
        // throws and ends the load.
        frameTime[i] = (short)(duration[i] / rowCount[i] + 1);

        //set up array
        cellFrames[i] = new byte[rowCount[i]][];
        cellShiftX[i] = new short[rowCount[i]][];
        cellShiftY[i] = new short[rowCount[i]][];

        //load index and offsets
        for(int j = 0; j < rowCount[i]; j++)
        {
          cellFrames[i][j] = new byte[columnCount[i]];
          cellShiftX[i][j] = new short[columnCount[i]];
          cellShiftY[i][j] = new short[columnCount[i]];

          // Cells are read row by row. For sharedFirst, rows after the first copy row 0's indices
          // without reading, but offsets are still read per cell.
          for(int k = 0; k < columnCount[i]; k++)
          {
            //read frame index
            if(sharedFirst[i] && j != 0) cellFrames[i][j][k] = cellFrames[i][0][k];
            else cellFrames[i][j][k] = (byte)input.readUnsignedByte();

            //read frame offset
            if(!noOffsets[i])
            {
              if(info == 0)
              {
                // Byte offsets have a 127 bias, so a stored 0 gives -127 and a stored 255 gives
                // 128, which the byte cast wraps to -128.
                cellShiftX[i][j][k] = (byte)(input.readUnsignedByte() - 127);
                cellShiftY[i][j][k] = (byte)(input.readUnsignedByte() - 127);
              }
              else
              {
                // 16-bit offsets have a 32767 bias.
                cellShiftX[i][j][k] = (short)(input.readUnsignedShort() - 32767); 
                cellShiftY[i][j][k] = (short)(input.readUnsignedShort() - 32767); 
              }
            }
            else cellShiftY[i][j][k] = cellShiftX[i][j][k] = 0;
          }
        }
      }

      //close stream
      input.close();

      //load image
      if(image == null) this.image = GameView.loadImage(fileName, variant);
      else this.image = image;

      //set image
      setImage(this.image);
    }
    catch(Exception e)
    {
    }
  }

  //==========================================================================
  // image-Sprite conversion subroutines
  //==========================================================================

  /**
   * Set image to be used with sprite pack as well as convert it to the proper format
   * @param image Image to be used for sprite files
   */
  public final void setImage(Image image)
  {
    //assign image
    if(image != null)
    {
      // The sprite covers the whole image, mirrored once here. Draw calls then only set its
      // position.
      sprite = new Sprite(image);
      sprite.defineReferencePixel(-1, 0);
      sprite.setTransform(Sprite.TRANS_MIRROR);
    }
    else sprite = null;
    this.image = image;
  }

  //==========================================================================
  // drawing subroutines
  //==========================================================================

  /**
   * Direct frame drawing routine (frame's own mirroring only)
   */
  public final void drawFrame(Graphics g, int x, int y, int frame)
  {
    //set coordinates
    int tempY = y - anchorY[frame];

    if(mirrored[frame])
    {
      //set position
      int tempX = x + (frameWidth[frame] - anchorX[frame]);
      // setClip replaces the caller's clip rather than intersecting with it, and it is not
      // restored afterwards.
      g.setClip(tempX, tempY, frameWidth[frame], frameHeight[frame]);
      // Mirroring maps the frame span so it starts at width - originX - frameWidth. For width 64,
      // originX 10 and frameWidth 16 the sprite sits at tempX - 38, and the flipped frame lands on
      // tempX.
      sprite.setPosition(tempX - image.getWidth() + originX[frame] + frameWidth[frame], tempY - originY[frame]);

      //draw frame
      sprite.paint(g);
    }
    else
    {
      //set position
      int tempX = x - anchorX[frame];
      g.setClip(tempX, tempY, frameWidth[frame], frameHeight[frame]);

      //draw frame
      g.drawImage(image, tempX - originX[frame], tempY - originY[frame], 0);
    }
  }

  /**
   * Direct frame drawing routine (optionally mirrored)
   */
  public final void drawMirrored(Graphics g, int x, int y, int frame, boolean mirror)
  {
    //set coordinates
    int tempX;
    int tempY = y - anchorY[frame];

    // When mirrored, tempX = x + anchorX - frameWidth, so anchorX 4 and frameWidth 16 give x - 12.
    if(mirror) tempX = x - (-anchorX[frame] + frameWidth[frame]); else tempX = x - anchorX[frame];
    // XOR means a frame stored mirrored and drawn with mirror set comes out unflipped.
    g.setClip(tempX, tempY, frameWidth[frame], frameHeight[frame]);

    //set up mirroring
    if(mirrored[frame] ^ mirror)
    {
      //set position
      sprite.setPosition(tempX - image.getWidth() + originX[frame] + frameWidth[frame], tempY - originY[frame]);

      //draw frame
      sprite.paint(g);
    }
    else g.drawImage(image, tempX - originX[frame], tempY - originY[frame], 0);
  }

  /**
   * Frame drawing routine at an explicit offset, ignoring anchors (optionally mirrored)
   */
  public final void drawPart(Graphics g, int x, int y, int clipX, int clipY, int frame, boolean mirror)
  {
    //set coordinates
    int tempX;
    // Anchors are ignored here; clipX and clipY offset from x and y directly.
    int tempY = y + clipY;

    //set coordinates
    if(mirror) tempX = x - (clipX + frameWidth[frame]); else tempX = x + clipX;
    g.setClip(tempX, tempY, frameWidth[frame], frameHeight[frame]);

    //set up mirroring
    if(mirrored[frame] ^ mirror)
    {
      //set position
      sprite.setPosition(tempX - image.getWidth() + originX[frame] + frameWidth[frame], tempY - originY[frame]);

      //draw frame
      sprite.paint(g);
    }
    else g.drawImage(image, tempX - originX[frame], tempY - originY[frame], 0);
  }
}
