/*
 * Builds a 256 by 256 height table from per-row colour runs, smooths it, and uses it to shade
 * textured tiles and to answer interpolated lookups. buildTable must run before copyPixelRows or
 * heightAt, which both read heightTable, and it sets fallbackHeight from the first entry.
 * copyPixelRows walks the destination rectangle in fixed point, takes each pixel from a 32 by 32
 * tile and brightens or darkens it through shadeColor by the slope of the table there.
 * friction and bounce are parallel arrays sized by allocate and filled by setTileMotion.
 */
package graphics;

public class TextureRenderer extends Renderer
{
    public byte[] heightTable;

    int[] friction;
    int[] bounce;
    int fallbackHeight;

    /**
     * Two transposing passes: the first blurs rows of table into columns of scratch, the second
     * blurs those back, giving a horizontal then vertical blur with the result in table.
     */
    private final void blurTable(byte[] table, byte[] scratch, int shift)
    {
        this.blurRows(scratch, table, 256, 256, shift);
        this.blurRows(table, scratch, 256, 256, shift);
    }

    // box blur along each row, written transposed into dest
    private final void blurRows(byte[] dest, byte[] source, int width, int height, int shift)
    {
        // With shift 2, as buildTable uses, the window is seeded with three copies of the first
        // value, and the update below makes column 0 (3·s0 + s1) / 4, inner columns (s[c-1] +
        // 2·s[c] + s[c+1]) / 4 and the last (s[w-2] + 3·s[w-1]) / 4; a row 8, 0, 4 starts 6, 3.
        int halfShift = shift - 1;
        int radius = 1 << halfShift;
        int rowStart = 0;
        
        for(int row = 0; row < height; ++row)
        {
            int out = row;
            int first = source[rowStart] & 255;
            int sum = first + (first << halfShift);

            for(int k = 1; k < radius; ++k)
            {
                sum += source[rowStart + k] & 255;
            }

            for(int column = 0; column < width; ++column)
            {
                // out steps by height, so source row r column c lands at dest[c * height + r],
                // which needs the square 256 by 256 arrays.
                dest[out] = (byte)(sum >> shift);
                int leaving = column - radius + 1;

                if(leaving < 0)
                {
                    leaving = 0;
                }

                int reduced = sum - (source[rowStart + leaving] & 255);
                int entering = column + radius;

                if(entering >= width)
                {
                    entering = width - 1;
                }

                sum = reduced + (source[rowStart + entering] & 255) - (source[rowStart + column] & 255);

                if(column != width - 1)
                {
                    sum += source[rowStart + column + 1] & 255;
                }

                out += height;
            }

            rowStart += width;
        }

    }

    final void copyPixelRows(int[] dest, int destWidth, int destHeight, int startX, int startY, int endX, int endY)
    {
        int size = this.size;
        // Size 0x8000 gives step 0x8000, one tile pixel per destination pixel; tile pixels are
        // sampleX >> 15 and table cells sampleX >> 16, so one cell spans two tile pixels.
        int step = 1073741824 / size;
        int tileSpan = size >> 4;
        int destIndex = startY * destWidth + startX;
        int rowSkip = destWidth - (endX - startX);
        int originX = this.originX;
        int originY = this.originY;
        byte[] table = this.heightTable;
        this.lastRow = -1;
        int[] tilePixels = null;

        for(int y = startY; y < endY; ++y)
        {
            int sampleY = (y - originY) * step;
            int tableRow = sampleY >> 16 << 8;
            // Row inside the 32 by 32 tile, times 32 for the flat index.
            int tileRow = (sampleY >> 15 & 31) << 5;
            int sampleX = (startX - originX) * step;

            for(int x = startX; x < endX; ++x)
            {
                int coarseX = sampleX >> 11;

                // The tile is fetched again when the row differs from lastRow or the coarse
                // column leaves runStart to runEnd; otherwise the previous tile is reused.
                if(this.lastRow != sampleY >> 15 || this.runStart > coarseX || coarseX >= this.runEnd)
                {
                    int index = this.indexOf(sampleX, sampleY);
                    int tileId = this.palette[index];
                    tilePixels = TileBank.tile(tileId).pixels;
                }

                int color = tilePixels[tileRow + (sampleX >> 15 & 31)];
                int tableIndex = tableRow + (sampleX >> 16);

                // 65279 is 65536 - 257, so the lower-right neighbour at tableIndex + 257 stays
                // inside the table.
                if(tableIndex < 65279)
                {
                    // shade by the difference to the lower-right table entry
                    int difference = (table[tableIndex] & 255) - (table[tableIndex + 256 + 1] & 255);

                    if(difference != 0)
                    {
                        // Each unit of difference becomes 1024 of amount, so a difference of 16
                        // reaches the brightest factor shadeColor allows.
                        color = this.shadeColor(color, difference << 10);
                    }
                }

                dest[destIndex] = color;
                ++destIndex;
                sampleX += step;
            }

            destIndex += rowSkip;
        }

    }

    // bilinear lookup in the table with 16.16 fixed-point coordinates
    public final int heightAt(int x, int y)
    {
        // The result is the table value in 12-bit fixed point. Only cells 0 to 254 are used, so
        // the +1 and +256 neighbours stay inside the table; anything else returns fallbackHeight.
        int cellX = x >> 16;
        int cellY = y >> 16;

        if(cellX >= 0 && cellX < 255 && cellY >= 0 && cellY < 255)
        {
            int index = (cellY << 8) + cellX;
            byte topLeft = this.heightTable[index];
            byte bottomLeft = this.heightTable[index + 256];
            byte topRight = this.heightTable[index + 1];
            byte bottomRight = this.heightTable[index + 256 + 1];
            int top;

            if(topLeft == topRight)
            {
                top = (topLeft & 255) << 12;

                // Four equal corners mean a flat cell, so interpolation is skipped.
                if(topRight == bottomLeft && topRight == bottomRight)
                {
                    return top;
                }
            }
            else
            {
                top = (topLeft & 255) << 12;
                // x >> 4 & 4095 keeps the top 12 bits of x's fraction: corners 10 and 20 at
                // fraction 0x8000 give 40960 + 10·2048 = 61440, which is 15 << 12.
                top += ((topRight & 255) - (topLeft & 255)) * (x >> 4 & 4095);
            }

            int bottom;

            if(bottomLeft == bottomRight)
            {
                bottom = (bottomLeft & 255) << 12;
            }
            else
            {
                bottom = (bottomLeft & 255) << 12;
                bottom += ((bottomRight & 255) - (bottomLeft & 255)) * (x >> 4 & 4095);
            }

            if(top != bottom)
            {
                top += ((bottom - top) * (y >> 4 & 4095)) >> 12;
            }

            return top;
        }
        else
        {
            return this.fallbackHeight;
        }
    }

    public final int typeAt(int x, int y)
    {
        int index = this.indexAt(x, y);
        return this.palette[index];
    }

    /**
     * Sizes friction and bounce with one slot per index next to what super.allocate
     * sets up; setTileMotion needs this first.
     */
    final void allocate(int count)
    {
        super.allocate(count);
        this.friction = new int[count];
        this.bounce = new int[count];
    }

    /**
     * Reuses heightTable when present. rowOffsets at even indices 2 to 512 mark where each row's
     * entries end, and entry carries on from one row to the next, starting at rowOffsets[0].
     */
    public final void buildTable()
    {
        byte[] table;

        if((table = this.heightTable) == null)
        {
            table = allocBytes(65536);
        }

        byte firstHeight = (byte)this.sourceHeights[0];
        int out = 0;
        int entry = this.rowOffsets[0];
        int[] entries = this.rowEntries;

        for(int row = 1; row <= 256; ++row)
        {
            int rowEnd = this.rowOffsets[row << 1];
            int column = 0;
            byte value = firstHeight;

            while(entry < rowEnd)
            {
                // low bits give the column where the next colour starts
                int packed = entries[entry];
                // Bits 5 to 12 give the start column and bits 13 to 18 an index into sourceHeights.
                // An entry with start 100 and index 3 keeps the earlier value up to column 99 and
                // uses sourceHeights[3] from there.
                int until = (packed & 8191) >> 5;

                for(; column < until; ++column)
                {
                    table[out++] = value;
                }

                value = (byte)this.sourceHeights[packed >> 13 & 63];
                ++entry;
            }

            while(column < 256)
            {
                table[out++] = value;
                ++column;
            }
        }

        byte[] scratch = allocBytes(65536);
        // Blurred twice, each time horizontally and vertically.
        this.blurTable(table, scratch, 2);
        this.blurTable(table, scratch, 2);
        trackBytes(scratch);
        this.heightTable = table;
        // Same 12-bit scale as heightAt returns.
        this.fallbackHeight = (table[0] & 255) << 12;
    }

    public final void setTileMotion(int index, int friction, int bounce)
    {
        this.friction[index] = friction;
        this.bounce[index] = bounce;
    }

    /**
     * Scales each channel by 1 + amount / 32768 with amount clamped to ±16384, a factor of 0.5 to
     * 1.5; red 200 at 16384 gives 300, clamped to 255. The result has no top byte.
     */
    final int shadeColor(int color, int amount)
    {
        if(amount < -16384)
        {
            amount = -16384;
        }
        else if(amount > 16384)
        {
            amount = 16384;
        }

        int red = color >> 16 & 255;
        int newRed;

        if((newRed = red + (red * amount >> 15)) < 0)
        {
            newRed = 0;
        }
        else if(newRed > 255)
        {
            newRed = 255;
        }

        int green = color >> 8 & 255;
        int newGreen;

        if((newGreen = green + (green * amount >> 15)) < 0)
        {
            newGreen = 0;
        }
        else if(newGreen > 255)
        {
            newGreen = 255;
        }

        int blue = color & 255;
        int newBlue;

        if((newBlue = blue + (blue * amount >> 15)) < 0)
        {
            newBlue = 0;
        }
        else if(newBlue > 255)
        {
            newBlue = 255;
        }

        return newRed << 16 | newGreen << 8 | newBlue;
    }
}
