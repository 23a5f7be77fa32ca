/*
 * Loads a run-length coded bitmap font from a class-path resource, then measures text and draws
 * glyphs into an int pixel buffer. load fills the metrics, the per-glyph offset and advance tables
 * and the packed coverage bytes, and it must succeed before measureText or drawGlyph, which index
 * those tables by character minus firstChar. Each glyph's bytes are runs of a 4-bit coverage laid
 * out row by row in a box as wide as its advance, blended over existing pixels with an optional
 * shadow.
 */
package graphics;

import java.io.IOException;
import java.io.InputStream;

public class BitmapFont extends FixedMath
{
  public final int getLineHeight()
  {
      return lineHeight;
  }

  public final int measureText(String text)
  {
    int width = 0;
    
    for(int i = 0; i < text.length(); i++)
    {
      char ch = text.charAt(i);
      width += advanceOf(ch);
    }

    return width;
  }

  /**
   * Space always returns spaceWidth, even outside firstChar to lastChar; any other character
   * outside that range counts as width 0.
   */
  final int advanceOf(char ch)
  {
    if(ch == ' ')
    {
        return spaceWidth;
    }

    if(ch < firstChar || ch > lastChar)
    {
      return 0;
    }

    ch = (char)(ch - firstChar);
    return glyphAdvances[ch];
  }

  /**
   * x and y are 15-bit fixed point and give the glyph's top-left pixel, and alpha 0x8000 means
   * full strength and turns on the shadow. Only pixels inside the clip edges are written, but runs
   * outside still move the position.
   */
  final void drawGlyph(int ch, int[] dest, int destWidth, int destHeight, int clipLeft, int clipTop, int clipRight, int clipBottom, int x, int y, int color, int alpha)
  {
    if(ch < firstChar || ch > lastChar)
    {
      return;
    }
    
    int glyph = ch - firstChar;
    int start = glyphOffsets[glyph];
    int end = glyphOffsets[glyph + 1];
    
    if(start == end)
    {
      return;
    }
    
    // One less than the clip edges, so the shadow pixel one step down and right still lies inside
    // the clip.
    int shadowRight = clipRight - 1;
    int shadowBottom = clipBottom - 1;
    int red = color >> 16 & 0xff;
    int green = color >> 8 & 0xff;
    int blue = color & 0xff;
    int halfColor = color >> 1 & 0x7f7f7f;
    short advance = glyphAdvances[glyph];
    byte[] pixels = glyphPixels;
    int left = x >> 15;
    int right = left + advance;
    int column = left;
    int row = y >> 15;
    
    while(start < end)
    {
      // each byte holds a run length in the high nibble and a coverage in the low nibble
      int code = pixels[start++] & 0xff;
      int run = code >> 4;
      
      // A run nibble of 0 stands for 16, so one byte covers 1 to 16 pixels.
      if(run == 0)
      {
          run = 16;
      }
      
      int coverage = code & 0xf;
      
      if(coverage != 0 && alpha != 0x8000)
      {
          coverage = coverage * alpha >> 15;
      }
      
      if(coverage == 0)
      {
        // Blank runs wrap by whole advance widths: with left 10 and advance 6, column 14 plus a
        // run of 5 gives 19, which becomes 13 on the next row.
        column += run;
        
        while(column >= right)
        {
          column -= advance;
          row++;
        }
        
        continue;
      }
      
      do
      {
          // The post-decrement makes the body run exactly run times.
          int count = run--;
          
          if(count == 0)
          {
              break;
          }
          
          if(column >= clipLeft && column < clipRight && row >= clipTop && row < clipBottom)
          {
            int index = row * destWidth + column;
            
            // Coverage 15 writes the colour outright, 7 and 8 average with the old pixel, and
            // other values move each channel coverage/16 of the way, so coverage 4 moves it a
            // quarter.
            if(coverage == 15)
            {
              dest[index] = color;
            }
            else if(coverage >= 7 && coverage <= 8)
            {
              dest[index] = (dest[index] >> 1 & 0x7f7f7f) + halfColor;
            }
            else
            {
              int old = dest[index];
              int oldRed = old >> 16 & 0xff;
              int oldGreen = old >> 8 & 0xff;
              int oldBlue = old & 0xff;
              dest[index] = oldRed + ((red - oldRed) * coverage >> 4) << 16 | oldGreen + ((green - oldGreen) * coverage >> 4) << 8 | oldBlue + ((blue - oldBlue) * coverage >> 4);
            }
            
            // opaque text darkens the pixel one step down and right as a shadow
            if(alpha == 0x8000 && column < shadowRight && row < shadowBottom)
            {
              int shadowIndex = index + destWidth + 1;
              int under = dest[shadowIndex];
              
              // Rows are drawn top to bottom, so a glyph pixel drawn later on the row below blends
              // over this darkened value.
              if(coverage > 7)
              {
                dest[shadowIndex] = under >> 1 & 0x7f7f7f;
              }
              else
              {
                dest[shadowIndex] = (under & 0xffffff) - (under >> 2 & 0x3f3f3f);
              }
            }
          }
          
          if(++column == right)
          {
            row++;
            column = left;
          }
      }
      while(true);
    }
  }

  public final boolean load(String name)
  {
    try
    {
      // Layout, all readVarInt values: space width, line height, baseline, first and last
      // character, then per glyph a byte size followed by an advance when the size is non-zero,
      // then a pixel byte count and the raw bytes.
      this.stream = this.getClass().getResourceAsStream("/" + name);

      if(this.stream == null)
      {
        return false;
      }

      this.spaceWidth = this.readVarInt();
      this.lineHeight = this.readVarInt();
      this.baseline = this.readVarInt();
      this.firstChar = this.readVarInt();
      this.lastChar = this.readVarInt();
      // The extra end entry lets glyph i span glyphOffsets[i] to glyphOffsets[i + 1]; sizes 3, 0,
      // 5 give 0, 3, 3, 8.
      int count = this.lastChar - this.firstChar + 1;
      this.glyphOffsets = allocInts(count + 1);
      this.glyphAdvances = allocShorts(count);
      int offset = 0;

      for(int i = 0; i < count; ++i)
      {
        this.glyphOffsets[i] = offset;
        int size = this.readVarInt();
        offset += size;

        if(size != 0)
        {
          this.glyphAdvances[i] = (short)this.readVarInt();
        }
      }

      this.glyphOffsets[count] = offset;
      int remaining = this.readVarInt();
      this.glyphPixels = allocBytes(remaining);
      int pos = 0;

      // InputStream.read may return fewer bytes than asked, so reading repeats until the count is
      // met, and an early end of stream makes load return false.
      do
      {
        int read = this.stream.read(this.glyphPixels, pos, remaining);

        if(read == -1)
        {
          throw new IOException("eof");
        }

        pos += read;
        remaining -= read;
      }
      while(remaining != 0);

      this.stream.close();
      this.stream = null;
      return true;
    }
    catch(IOException e)
    {
      try
      {
        this.stream.close();
      }
      catch(IOException closeFailed)
      {
      }

      this.stream = null;
      return false;
    }
  }

  private final int readByte() throws IOException
  {
    int value = this.stream.read();

    if(value == -1)
    {
      throw new IOException("eof");
    }

    return value;
  }

  // big-endian base-128 number, the high bit marks a following byte
  private final int readVarInt() throws IOException
  {
    int value = this.readByte();

    // Bytes 0x81 0x05 give 1, then (1 << 7) | 5 = 133.
    if(value >= 128)
    {
      value &= 127;
      int next;

      do
      {
        next = this.readByte();
        value = value << 7 | next & 127;
      }
      while(next >= 128);
    }

    return value;
  }

  byte[] glyphPixels;
  int baseline;
  InputStream stream;
  int firstChar;
  int lastChar;
  int spaceWidth;
  int[] glyphOffsets;
  int lineHeight;
  short[] glyphAdvances;
}
