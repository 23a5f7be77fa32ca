/*
 * Rasterizes filled shapes into rows of colour runs. AnimationDecoder hands it edges with the fill
 * index on each side; every edge adds a crossing to each raster row whose centre it passes, with
 * the fill met when crossing it from left to right, and finish sorts the crossings into runs:
 * rowOffsets[r] is where row r's entries start in rowEntries, and each entry holds the start x in
 * 1/16 pixel (bits 0 to 12) and the colour index (bits 13 to 18) of a run that lasts to the next
 * entry. Index 0 is no fill. A plain Renderer draws its runs in their colours.
 */
package graphics;

public class Renderer extends Component
{
    /**
     * Per colour index: the colour, the tile id and the height byte.
     */
    public int[] pixels;
    public int[] palette;
    public int[] sourceHeights;
    public int[] rowOffsets;
    public int[] rowEntries;
    /**
     * The angle the shape was last drawn at.
     */
    public int angle;
    int colorCount;
    int[] crossings;
    int crossingCount;
    /**
     * The row and the x range, in 1/16 pixel, of the run indexOf found last.
     */
    int lastRow;
    int runStart;
    int runEnd;

    /**
     * Starts a new shape on a raster width by height, with room for about entries runs and for
     * colors colour indices.
     */
    public void setBounds(int width, int height, int entries, int colors)
    {
        setSize(width, height);
        allocate(colors);
        crossings = new int[entries];
        crossingCount = 0;
        rowOffsets = new int[height + 1];
        rowEntries = new int[0];
    }

    void allocate(int count)
    {
        pixels = new int[count];
        palette = new int[count];
        sourceHeights = new int[count];
        colorCount = 1;
    }

    /**
     * The index of a fill colour; when the table is full the last index is shared.
     */
    public final int mapColor(int color)
    {
        for(int i = 1; i < colorCount; i++)
        {
            if(pixels[i] == color)
            {
                return i;
            }
        }

        if(colorCount == pixels.length)
        {
            return colorCount - 1;
        }

        pixels[colorCount] = color;
        return colorCount++;
    }

    /**
     * An edge from x0, y0 to x1, y1 in 15-bit fixed pixels; fillLeft lies on the left of its
     * direction as seen with y down, fillRight on the right.
     */
    public final void drawLine(int x0, int y0, int x1, int y1, int fillLeft, int fillRight)
    {
        int fill = fillLeft;

        if(y0 == y1)
        {
            return;
        }

        if(y0 > y1)
        {
            int t = x0;
            x0 = x1;
            x1 = t;
            t = y0;
            y0 = y1;
            y1 = t;
            fill = fillRight;
        }

        // rows whose centre lies in y0 up to y1
        int row = y0 + 16383 >> 15;
        int end = y1 + 16383 >> 15;
        int rows = rowOffsets.length - 1;

        if(row < 0)
        {
            row = 0;
        }

        if(end > rows)
        {
            end = rows;
        }

        for(; row < end; row++)
        {
            int x = x0 + (int)((long)(x1 - x0) * ((row << 15) + 16384 - y0) / (y1 - y0)) >> 11;

            if(x > 8191)
            {
                continue;
            }

            if(crossingCount == crossings.length)
            {
                int[] more = new int[crossingCount << 1];
                System.arraycopy(crossings, 0, more, 0, crossingCount);
                crossings = more;
            }

            crossings[crossingCount++] = row << 19 | (x < 0 ? 0 : x) << 6 | fill;
        }
    }

    /**
     * Sorts the crossings and builds each row's runs.
     */
    public final void finish()
    {
        int[] c = crossings;
        int n = crossingCount;

        for(int gap = n >> 1; gap > 0; gap >>= 1)
        {
            for(int i = gap; i < n; i++)
            {
                int v = c[i];
                int j = i;

                for(; j >= gap && c[j - gap] > v; j -= gap)
                {
                    c[j] = c[j - gap];
                }

                c[j] = v;
            }
        }

        int[] entries = new int[n];
        int count = 0;
        int k = 0;

        for(int row = 0; row < rowOffsets.length - 1; row++)
        {
            int start = count;
            rowOffsets[row] = start;

            for(; k < n && c[k] >> 19 == row; k++)
            {
                int x = c[k] >> 6 & 8191;
                int fill = c[k] & 63;

                // a later crossing at the same x decides the run there
                if(count > start && (entries[count - 1] & 8191) == x)
                {
                    count--;
                }

                if(fill != (count > start ? entries[count - 1] >> 13 : 0))
                {
                    entries[count++] = x | fill << 13;
                }
            }
        }

        rowOffsets[rowOffsets.length - 1] = count;
        rowEntries = entries;
        crossings = null;
        invalidate();
    }

    /**
     * The colour index at x, y in 15-bit fixed pixels of the raster.
     */
    final int indexOf(int x, int y)
    {
        int row = y >> 15;
        int x16 = x >> 11;
        int index = 0;
        lastRow = row;
        runStart = Integer.MIN_VALUE;
        runEnd = Integer.MAX_VALUE;

        if(row < 0 || row >= rowOffsets.length - 1)
        {
            return 0;
        }

        for(int i = rowOffsets[row]; i < rowOffsets[row + 1]; i++)
        {
            int start = rowEntries[i] & 8191;

            if(start > x16)
            {
                runEnd = start;
                break;
            }

            index = rowEntries[i] >> 13 & 63;
            runStart = start;
        }

        return index;
    }

    final int indexAt(int x, int y)
    {
        return indexOf(x, y);
    }

    /**
     * Colour index i shows tile type of sprites.
     */
    public final void setTileSprite(int i, Sprites sprites, int type)
    {
        palette[i] = type;
        TileBank.load(type, sprites);
    }

    public final void setTileHeight(int i, int height)
    {
        sourceHeights[i] = height;
    }

    void copyPixelRows(int[] dest, int destWidth, int destHeight, int x0, int y0, int x1, int y1)
    {
        int step = 0x40000000 / size;

        for(int y = y0; y < y1; y++)
        {
            int row = y * destWidth;

            for(int x = x0; x < x1; x++)
            {
                int index = indexOf((x - originX) * step, (y - originY) * step);

                if(index != 0)
                {
                    dest[row + x] = pixels[index];
                }
            }
        }
    }
}
