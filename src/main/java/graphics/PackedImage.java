/*
 * Holds an image whose pixels carry a three-bit blend level in their top bits, unpacks it from a
 * compact byte stream and draws it scaled and blended into a destination whose top byte is a depth
 * tag. decodePixels and decodeClipped run the same byte decoder: one writes into a buffer exactly
 * frameWidth wide, the other into a wider destination at an offset. drawScaledBlend reads
 * pixelBuffer in the layout the decoders write, with the blend level in the top three bits and the
 * colour in the low 24 bits. Both decoders share the static recentColors ring and clear it first,
 * so a history code only refers to colours earlier in the same stream.
 */
package graphics;

public class PackedImage extends FixedMath
{
    int[] pixelBuffer;
    byte alphaMode;
    short frameWidth;
    int frameHeight;
    short offsetX;
    short offsetY;
    byte[] rleData;
    boolean opaque;
    short scale;

    /**
     * Fills columns startX to endX of rows startY to endY of dest by sampling the image with a
     * 15-bit fixed-point step that is the inverse of zoom. It returns how many covered pixels the
     * depth test rejected, and zoom 0 draws nothing and returns 1. Example: zoom 0x10000 gives
     * step 0x4000, so each source pixel feeds two destination pixels. originX and originY use the
     * same 15-bit units as startX << 15.
     */
    final int drawScaledBlend(int[] dest, int destWidth, int destHeight, int startX, int startY, int endX, int endY, int originX, int originY, int zoom, int depth, int alpha)
    {
        int hiddenCount = 0;
        
        if(zoom == 0)
        {
            return 1;
        }
        
        short rowWidth = frameWidth;
        int[] source = pixelBuffer;
        
        int step;
        
        if(zoom == 0x8000)
        {
            step = 0x8000;
        }
        else
        {
            step = 0x40000000 / zoom;
        }
        
        int sourceX = multiply((startX << 15) - originX, step);
        int sourceY = multiply((startY << 15) - originY, step);
        int rowStart = startY * destWidth;
        int depthBits = depth << 24;
        
        for(int y = startY; y < endY; y++)
        {
            // Row and column are folded into one fixed-point index whose integer part after >> 15
            // is row * rowWidth + column, so adding step per pixel moves only the column.
            int sourceIndex = ((sourceY >> 15) * rowWidth << 15) + sourceX;
            sourceY += step;
            
            for(int x = startX; x < endX; x++)
            {
                int pixel = source[sourceIndex >> 15];
                sourceIndex += step;
                
                // the top three bits hold the blend level, zero means transparent
                int level = pixel >>> 29;
                
                if(level == 0)
                {
                    continue;
                }
                
                int destIndex = rowStart + x;
                int background = dest[destIndex];
                
                // destination pixels with a lower depth byte are counted and left untouched
                if(depth > background >>> 24)
                {
                    hiddenCount++;
                }
                else
                {
                    // At 0x8000 the stored level is kept; otherwise the whole top byte is scaled,
                    // so top byte 0xE0 (level 7) at alpha 0x4000 gives 224 * 16384 >> 20 = 3, a
                    // half blend, and a scaled level of 0 takes the quarter branch.
                    if(alpha != 0x8000)
                    {
                        level = (pixel >>> 24) * alpha >> 20;
                    }
                    
                    // Each branch masks the shifted channels so no bit carries into the next
                    // channel. Level 7 copies the colour, 0 to 2 mix a quarter source with three
                    // quarters background, 3 and 4 mix half and half, and 5 and 6 mix three
                    // quarters source. The top byte always becomes depth, which later draws
                    // compare against.
                    if(level == 7)
                    {
                        dest[destIndex] = depthBits | pixel & 0xffffff;
                    }
                    else if(level <= 2)
                    {
                        dest[destIndex] = depthBits | (pixel >> 2 & 0x3f3f3f) + (background >> 1 & 0x7f7f7f) + (background >> 2 & 0x3f3f3f);
                    }
                    else if(level <= 4)
                    {
                        dest[destIndex] = depthBits | (pixel >> 1 & 0x7f7f7f) + (background >> 1 & 0x7f7f7f);
                    }
                    else
                    {
                        dest[destIndex] = depthBits | (pixel >> 1 & 0x7f7f7f) + (pixel >> 2 & 0x3f3f3f) + (background >> 2 & 0x3f3f3f);
                    }
                }
            }
            
            rowStart += destWidth;
        }
        
        return hiddenCount;
    }

    /**
     * Unpacks rleData into dest from index 0 with no row breaks, and skipped pixels leave dest
     * unchanged. Codes 150 to 255 repeat history entry code - 150, 0 to 127 begin a two-byte
     * literal, 134 to 149 skip pixels, and 128 to 133 set the level of the next written pixel.
     */
    final void decodePixels(int[] dest)
    {
        byte[] data = rleData;
        int pos = 0;
        int out = 0;
        int[] history = recentColors;
        
        for(int k = 0; k < 106; k++)
        {
            history[k] = 0;
        }
        
        int historyPos = 0;
        // Top bits for the next pixel written; every write resets it to full level 7, so a level
        // code affects one pixel only.
        int alphaBits = 0xff000000;
        int length = data.length;
        
        while(pos < length)
        {
            int code = data[pos++] & 0xff;
            
            if(code >= 150)
            {
                // repeat a recently used colour
                dest[out++] = alphaBits | history[code - 150];
                alphaBits = 0xff000000;
                continue;
            }
            
            if(code < 128)
            {
                // literal 15-bit colour, remembered in the history ring
                int packed = code << 8 | data[pos++] & 0xff;
                // Each 5-bit channel is moved to the top of its byte, so packed 0x7FFF becomes
                // 0xF8F8F8.
                int color = (packed & 0x7c00) << 9 | (packed & 992) << 6 | (packed & 31) << 3;
                dest[out++] = alphaBits | color;
                alphaBits = 0xff000000;
                history[historyPos++] = color;
                
                if(historyPos == 106)
                {
                    historyPos = 0;
                }
                
                continue;
            }
            
            if(code >= 134)
            {
                // run of skipped pixels
                int skip = code - 134;
                
                // Code 134 reads one more byte: its low three bits become the next pixel's level
                // unless they are 7, and the rest give a skip of 16 to 47. Extended 0x0B sets
                // level 3 and skips 1 + 16 = 17.
                if(skip == 0)
                {
                    int extended = data[pos++] & 0xff;
                    
                    if((extended & 7) != 7)
                    {
                        alphaBits = extended << 29;
                    }
                    
                    skip = extended >> 3;
                    skip += 16;
                }
                
                out += skip;
                continue;
            }
            
            // Codes 128 to 133 become levels 1 to 6 in the top three bits.
            code -= 127;
            alphaBits = code << 29;
        }
    }

    /**
     * Same decoder as decodePixels, but it writes from offset into a destination destWidth wide
     * and steps over the destWidth - frameWidth pixels past each row; remaining counts the pixels
     * left in the current row.
     */
    final void decodeClipped(int[] dest, int offset, int destWidth)
    {
        int rowSkip = destWidth - frameWidth;
        byte[] data = rleData;
        int pos = 0;
        int[] history = recentColors;
        
        for(int k = 0; k < 106; k++)
        {
            history[k] = 0;
        }
        
        int historyPos = 0;
        int alphaBits = 0xff000000;
        int remaining = frameWidth;
        int length = data.length;
        
        while(pos < length)
        {
            int code = data[pos++] & 0xff;
            
            if(code >= 150)
            {
                dest[offset++] = alphaBits | history[code - 150];
                alphaBits = 0xff000000;
                
                if(--remaining == 0)
                {
                    offset += rowSkip;
                    remaining = frameWidth;
                }
                
                continue;
            }
            
            if(code < 128)
            {
                int packed = code << 8 | data[pos++] & 0xff;
                int color = (packed & 0x7c00) << 9 | (packed & 992) << 6 | (packed & 31) << 3;
                dest[offset++] = alphaBits | color;
                alphaBits = 0xff000000;
                history[historyPos++] = color;
                
                if(historyPos == 106)
                {
                    historyPos = 0;
                }
                
                if(--remaining == 0)
                {
                    offset += rowSkip;
                    remaining = frameWidth;
                }
                
                continue;
            }
            
            if(code >= 134)
            {
                int skip = code - 134;
                
                if(skip == 0)
                {
                    int extended = data[pos++] & 0xff;
                    
                    if((extended & 7) != 7)
                    {
                        alphaBits = extended << 29;
                    }
                    
                    skip = extended >> 3;
                    skip += 16;
                }
                
                // Example: frameWidth 10, remaining 3, skip 17 takes remaining to -14, -4, then 6,
                // adding rowSkip twice and ending 4 pixels into the third row.
                offset += skip;
                
                // a skip may cross one or more row ends
                for(remaining -= skip; remaining <= 0; remaining += frameWidth)
                {
                    offset += rowSkip;
                }
                
                continue;
            }
            
            code -= 127;
            alphaBits = code << 29;
        }
    }
    
    /**
     * Shared by every instance; its 106 slots match the history codes 150 to 255.
     */
    public static int[] recentColors = new int[106];
}
