/*
 * Reads a Flash (SWF) file from the classpath and draws its shape outlines as lines through
 * a Renderer in a single pass. loadResource reads the header and bounds and builds a
 * scale-and-rotate matrix that fits the bounds to the renderer around its center. decodeCommands
 * then walks tagged blocks, sending shape blocks to decodeShape, which loads style tables into the
 * palette and runs decodeOp until the shape ends. Edges move a fixed-point pen through advance and
 * are drawn by moveAndDraw or split by drawCurve. Every read shares one bit cursor and a static
 * byte buffer used by all instances.
 */
package graphics;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the shapes of a Flash (SWF) file and draws their outlines through a Renderer.
 * Includes a bitstream reader, a palette cache and a curve rasterizer.
 */
public class AnimationDecoder extends FixedMath {

    /**
     * Holds, in its low bits, the bitCount bits of the current byte not yet consumed.
     */
    int bitBuffer;
    int bitCount;
    int[] palette;
    Renderer renderer;
    /**
     * Counts every byte requested from the stream, failed reads included; blockEnd is measured
     * against it.
     */
    int bytesRead;
    int fillLeft;
    int fillRight;
    InputStream input;
    /**
     * Bit widths of the fill style (palette) indices and of the discarded line style indices in
     * style-change records; they are reread after each style table.
     */
    int fillBits;
    int lineBits;
    int blockEnd;
    /**
     * Pen position in screen pixels with 15 fractional bits. offsetX and offsetY hold the same
     * point in resource units.
     */
    int posX;
    int posY;
    int centerX;
    int left;
    int centerY;
    /**
     * Fixed-point factors: an offset in whole units times a factor already gives fixed-point
     * pixels, so advance needs no shift.
     */
    int matrixA;
    int matrixB;
    int matrixC;
    int matrixD;
    int offsetX;
    int offsetY;
    /**
     * Offset of the resource origin from the screen center, restored before each shape and each
     * move-to.
     */
    int savedOffsetX;
    int savedOffsetY;
    int top;
    int right;
    int bottom;

    /**
     * Static, so every instance shares it; loadResource empties it before each file.
     */
    static byte[] buffer;
    static int bufferPos;
    static int bufferLen;

    static {
        buffer = new byte[128];
        bufferPos = 0;
        bufferLen = 0;
    }

    public AnimationDecoder() {
        palette = new int[16];
    }

    /**
     * Squared distance from point (x, y) to its projection on segment (x0,y0)-(x1,y1).
     * Returns 0 when the point is on an endpoint, Integer.MAX_VALUE when the
     * projection falls outside the segment.
     */
    private final int segmentDistance(int x, int y, int x0, int y0, int x1, int y1) {
        int px = x - x0;
        int py = y - y0;
        if (px == 0 && py == 0) return 0;
        if (x == x1 && y == y1) return 0;

        int dx = x1 - x0;
        int dy = y1 - y0;
        if (dx == 0 && dy == 0) return Integer.MAX_VALUE;

        // t is the projection parameter with 15 fractional bits, reaching 32768 at the far end.
        // For segment (0,0)-(10,0) and point (5,3): dot = 50 << 15, lenSq = 100, t = 16384, the
        // closest point is (5,0), and the result is 9.
        int dot = (px * dx + py * dy) << 15;
        int lenSq = dx * dx + dy * dy;
        int t = dot / lenSq;

        if (t < 0 || t >= 32768) return Integer.MAX_VALUE;

        int cx = x0 + (t * dx >> 15);
        int cy = y0 + (t * dy >> 15);
        int ox = cx - x;
        int oy = cy - y;
        return ox * ox + oy * oy;
    }

    /**
     * Drops any pending bits and reads the next byte.
     */
    private final int readAlignedByte() {
        resetBits();
        return readStreamByte();
    }

    /**
     * Reads a sequence of bits from the input stream, most significant first.
     */
    private final int readBits(int count) {
        // Trace for count 3 with an empty buffer: shift is 3, so byte b is loaded and shift
        // becomes -5. The result takes b >> 5, bitCount becomes 5, and the mask 255 >> 3 keeps the
        // five unread low bits.
        int result = 0;
        int shift = count - bitCount;
        while (shift > 0) {
            // Bits left in the buffer go to the top of the result before the next byte is loaded.
            result |= bitBuffer << shift;
            count -= bitCount;
            bitBuffer = readStreamByte();
            bitCount = 8;
            shift = count - bitCount;
        }
        result |= bitBuffer >> -shift;
        bitCount -= count;
        bitBuffer &= 255 >> 8 - bitCount;
        return result;
    }

    /**
     * Reads an RGB color, or RGBA when mode is 3.
     */
    private final int readColor(int mode) {
        // Each component starts on a byte boundary; alpha stays 0 unless mode is 3.
        int red = readAlignedByte();
        int green = readAlignedByte();
        int blue = readAlignedByte();
        int alpha = 0;
        if (mode == 3) {
            alpha = readAlignedByte();
        }
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    /**
     * Reads a 32-bit value from input stream (little-endian).
     */
    private final int readLittleInt() {
        // Java evaluates operands left to right, so the low 16 bits are read first.
        return readUnsignedShort() | readStreamByte() << 16 | readStreamByte() << 24;
    }

    /**
     * Reads and discards a transformation matrix: optional scale, optional
     * rotation, then translation.
     */
    private final void readMatrix() {
        // Values are consumed only to keep the stream in step. Each group is a 5-bit width
        // followed by two signed fields of that width, and the first two groups appear only when
        // their flag bit is 1.
        resetBits();
        if (readBits(1) != 0) {
            int bits = readBits(5);
            readSigned(bits);
            readSigned(bits);
        }
        if (readBits(1) != 0) {
            int bits = readBits(5);
            readSigned(bits);
            readSigned(bits);
        }
        int bits = readBits(5);
        readSigned(bits);
        readSigned(bits);
    }

    /**
     * Reads bounds from input stream.
     */
    private final void readBounds() {
        resetBits();
        // One 5-bit width covers all four signed fields, in the order left, right, top, bottom.
        int bits = readBits(5);
        this.left = readSigned(bits);
        this.right = readSigned(bits);
        this.top = readSigned(bits);
        this.bottom = readSigned(bits);
    }

    /**
     * Reads 16-bit little-endian value from input stream.
     */
    private final int readUnsignedShort() {
        resetBits();
        return readStreamByte() | readStreamByte() << 8;
    }

    /**
     * Reads command type and data length from input stream.
     */
    private final int readCommand() {
        // The low 6 bits are the length and the higher bits the tag; a length of 63 means a 32-bit
        // length follows. At end of stream both bytes are -1, so header is -1 and the tag is -1 >>
        // 6 = -1, which decodeCommands treats as the end.
        int header = readUnsignedShort();
        int length = header & 63;
        int tag = header >> 6;
        if (length == 63) {
            length = readLittleInt();
        }
        // bytesRead already includes the header, so blockEnd is the stream position just past this
        // block's data.
        this.blockEnd = this.bytesRead + length;
        return tag;
    }

    /**
     * Resets bit position.
     */
    private final void resetBits() {
        bitBuffer = 0;
        bitCount = 0;
    }

    /**
     * Moves by (dx,dy) and draws a line to the new position.
     */
    private final void moveAndDraw(int dx, int dy) {
        int startX = posX;
        int startY = posY;
        advance(dx, dy);
        renderer.drawLine(startX, startY, posX, posY, fillLeft, fillRight);
    }

    /**
     * Loads and decodes animation file.
     */
    public final void open(Renderer renderer, String path, int x, int y, int width, int height, int angle) {
        // Stored first because loadResource decodes and draws through it straight away.
        this.renderer = renderer;
        renderer.setBounds(x, y, width, height);

        if (!this.loadResource(path, angle)) {
            System.out.println("Could not open " + path);
        }
    }

    /**
     * Loads resource and initializes transformation parameters.
     */
    public final boolean loadResource(String path, int angle) {
        this.bytesRead = 0;
        // The static buffer may still hold bytes from an earlier stream.
        bufferPos = 0;
        bufferLen = 0;
        this.input = this.getClass().getResourceAsStream("/" + path);
        if (this.input == null) {
            return false;
        } else {
            this.readStreamByte();
            this.readStreamByte();
            this.readStreamByte();
            this.readStreamByte();
            this.readLittleInt();
            this.readBounds();
            int width = this.right - this.left;
            int height = this.bottom - this.top;
            // Negated half sizes place the middle of the bounds at centerX, centerY.
            this.offsetX = -width >> 1;
            this.savedOffsetX = this.offsetX;
            this.offsetY = -height >> 1;
            this.savedOffsetY = this.offsetY;
            int screenWidth = this.renderer.getWidth() << 15;
            int screenHeight = this.renderer.getHeight() << 15;
            this.centerX = screenWidth >> 1;
            this.centerY = screenHeight >> 1;
            // Fits the bounds width to the renderer width. A 240-pixel renderer and a width of
            // 4800 give 7864320 / 4800 = 1638, about 0.05 pixel per unit; height uses the same
            // factor, so the aspect ratio is kept.
            int scale = screenWidth / width;
            this.matrixC = this.matrixA;
            int cosine;
            int sine;
            if (angle != 0) {
                // At angle 8192, cos gives 0 and sin gives 32768, so x deltas feed posY and y
                // deltas feed posX negated.
                cosine = cos(angle);
                sine = sin(angle);
                this.matrixA = multiply(scale, cosine);
                this.matrixB = multiply(scale, -sine);
                this.matrixC = multiply(scale, cosine);
                this.matrixD = multiply(scale, sine);
            } else {
                this.matrixA = scale;
                this.matrixB = 0;
                this.matrixC = scale;
                this.matrixD = 0;
            }
            this.readUnsignedShort();
            this.readUnsignedShort();
            this.decodeCommands(false, 0);
            // Called once, after every block has been decoded.
            this.renderer.finish();

            try {
                this.input.close();
            } catch (IOException e) {
            }

            this.input = null;
            return true;
        }
    }

    /**
     * Decodes one shape.
     */
    private final void decodeShape(int colorMode) {
        // Colors and pen offset are reset so nothing carries over from the previous shape.
        this.fillLeft = 0;
        this.fillRight = 0;
        this.offsetX = this.savedOffsetX;
        this.offsetY = this.savedOffsetY;
        // The short and the bounds are read only to advance the stream.
        this.readUnsignedShort();
        this.readBounds();
        boolean done = false;
        this.readTables(colorMode);
        // These two 4-bit widths size every later index in this shape until new tables arrive.
        this.fillBits = this.readBits(4);
        this.lineBits = this.readBits(4);

        // A shape that the end of the file cuts short ends where its block would.
        while (!done && this.bytesRead <= this.blockEnd) {
            done = this.decodeOp(colorMode);
        }
    }

    /**
     * Decodes a single polygon operation; returns true at the end of the shape.
     */
    private final boolean decodeOp(int colorMode) {
        // A 0 bit starts a style-change record. Its 5 flag bits choose which fields follow, in the
        // order move, left fill, right fill, discarded line style, new tables; all-zero flags
        // end the shape.
        if (this.readBits(1) == 0) {
            int flags = this.readBits(5);
            if (flags == 0) {
                return true;
            } else {
                if ((flags & 1) != 0) {
                    // Restoring the origin before the relative move makes a move-to absolute in
                    // resource units.
                    this.offsetX = this.savedOffsetX;
                    this.offsetY = this.savedOffsetY;
                    int bits = this.readBits(5);
                    this.readAndMove(bits);
                }

                if ((flags & 2) != 0) {
                    // Slot 0 is never written by readTables, so index 0 yields 0.
                    this.fillLeft = this.palette[this.readBits(this.fillBits)];
                }

                if ((flags & 4) != 0) {
                    this.fillRight = this.palette[this.readBits(this.fillBits)];
                }

                if ((flags & 8) != 0) {
                    this.readBits(this.lineBits);
                }

                if ((flags & 16) != 0) {
                    this.readTables(colorMode);
                    this.fillBits = this.readBits(4);
                    this.lineBits = this.readBits(4);
                }

                return (flags & 128) != 0;
            }
        } else {
            int bits;
            // A 1 bit marks a straight edge. Its field width is the 4-bit value plus 2, followed
            // by either both deltas or a flag choosing a lone vertical or horizontal delta.
            if (this.readBits(1) != 0) {
                bits = this.readBits(4) + 2;
                if (this.readBits(1) != 0) {
                    this.moveAndDraw(this.readSigned(bits), this.readSigned(bits));
                } else if (this.readBits(1) != 0) {
                    this.moveAndDraw(0, this.readSigned(bits));
                } else {
                    this.moveAndDraw(this.readSigned(bits), 0);
                }
            } else {
                // Otherwise this is a curve: a control delta, then an anchor delta, each relative
                // to the previous point.
                bits = this.readBits(4) + 2;
                int startX = this.posX;
                int startY = this.posY;
                this.readAndMove(bits);
                int controlX = this.posX;
                int controlY = this.posY;
                this.readAndMove(bits);
                this.drawCurve(startX, startY, controlX, controlY, this.posX, this.posY);
            }

            return false;
        }
    }

    /**
     * Reads fill and line style tables, caching solid fill colors in the palette.
     */
    private final void readTables(int colorMode) {
        int color = 0;
        int fillCount = this.readAlignedByte();
        // The value 255 escapes to a 16-bit count.
        if (fillCount == 255) {
            fillCount = this.readUnsignedShort();
        }

        // Slots run from 1 to fillCount, so the palette needs fillCount + 1 entries; it only ever
        // grows.
        if (this.palette.length <= fillCount) {
            this.palette = new int[fillCount + 1];
        }

        int index;
        for (index = 1; index <= fillCount; ++index) {
            int style = this.readAlignedByte();
            // These entries carry a matrix and, when bit 16 is set, a list of stops, each a byte
            // plus a color read as the shape's mode reads it, or when bit 64 is set, a 16-bit
            // bitmap id before the matrix. All of it is skipped, and the slot keeps whatever it
            // held before.
            if ((style & 16) != 0) {
                this.readMatrix();
                int stops = this.readAlignedByte();

                for (int stop = 0; stop < stops; ++stop) {
                    this.readAlignedByte();
                    this.readColor(colorMode);
                }
            } else if ((style & 64) != 0) {
                this.readUnsignedShort();
                this.readMatrix();
            } else {
                color = this.readColor(colorMode);
                // Only solid entries are cached, converted by the renderer's mapColor.
                this.palette[index] = this.renderer.mapColor(color);
            }
        }

        int lineCount = this.readAlignedByte();
        if (lineCount == 255) {
            lineCount = this.readUnsignedShort();
        }

        for (index = 1; index <= lineCount; ++index) {
            // Line entries are read and discarded: a 16-bit value and a color each.
            this.readUnsignedShort();
            this.readColor(colorMode);
        }
    }

    /**
     * Main animation command interpreter loop.
     */
    private final void decodeCommands(boolean skipHeader, int mode) {
        if (skipHeader) {
            this.readUnsignedShort();
            this.readUnsignedShort();
        }

        boolean done = false;

        while (!done) {
            int tag = this.readCommand();
            // Tags 2, 22 and 32 select shapes decoded with color modes 0, 2 and 3; only mode 3
            // reads an alpha byte.
            switch (tag) {
                case -1:
                case 0:
                    done = true;
                    continue;
                case 2:
                    this.decodeShape(0);
                    continue;
                case 22:
                    this.decodeShape(2);
                    continue;
                case 32:
                    this.decodeShape(3);
                    continue;
                default:
                    // Skip the rest of an unhandled block
                    while (this.bytesRead < this.blockEnd) {
                        this.readStreamByte();
                    }
            }
        }
    }

    /**
     * Quadratic Bezier curve rasterizer. Draws a straight line when the curve spans
     * at most one row or its midpoint lies on the chord, otherwise subdivides.
     */
    private final void drawCurve(int x0, int y0, int controlX, int controlY, int x1, int y1) {
        int row0 = y0 >> 15;
        int controlRow = controlY >> 15;
        int row1 = y1 >> 15;
        int rowSpan = row0 - row1;
        // Splits the curve when its endpoints are more than one pixel row apart, or when the
        // control point shares a row with neither endpoint.
        if (rowSpan < -1 || rowSpan > 1 || row0 != controlRow && row1 != controlRow) {
            // Shifts bind looser than addition, so these are averages: the split at t = 0.5, which
            // gives two half curves meeting at (midX, midY).
            int midX0 = x0 + controlX >> 1;
            int midX1 = controlX + x1 >> 1;
            int midX = midX0 + midX1 >> 1;
            int midY0 = y0 + controlY >> 1;
            int midY1 = controlY + y1 >> 1;
            int midY = midY0 + midY1 >> 1;
            // Measured in whole pixels. 0 means the midpoint lands on the chord or on an endpoint,
            // so one line is enough; Integer.MAX_VALUE from a degenerate or out-of-range
            // projection forces a further split.
            int distance = this.segmentDistance(midX >> 15, midY >> 15,
                                             x0 >> 15, row0,
                                             x1 >> 15, row1);
            if (distance == 0) {
                this.renderer.drawLine(x0, y0, x1, y1, this.fillLeft, this.fillRight);
            } else {
                this.drawCurve(x0, y0, midX0, midY0, midX, midY);
                this.drawCurve(midX, midY, midX1, midY1, x1, y1);
            }
        } else {
            this.renderer.drawLine(x0, y0, x1, y1, this.fillLeft, this.fillRight);
        }
    }

    /**
     * Buffered byte reader. Refills buffer when empty, returns -1 on end of stream or error.
     */
    private final int readStreamByte() {
        try {
            // Counted before the read, so at end of stream the skip loop in decodeCommands still
            // reaches blockEnd.
            ++this.bytesRead;
            if (bufferPos == bufferLen) {
                bufferLen = this.input.read(buffer, 0, buffer.length);
                bufferPos = 0;
                if (bufferLen <= 0) {
                    // Emptied, so the next read asks the stream again and gets -1 again.
                    bufferLen = 0;
                    return -1;
                }
            }

            // Masked to 0..255, so only a failed read returns a negative value.
            return buffer[bufferPos++] & 255;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Reads two signed values and moves position by their deltas.
     */
    private final void readAndMove(int bits) {
        int dx = this.readSigned(bits);
        int dy = this.readSigned(bits);
        this.advance(dx, dy);
    }

    /**
     * Reads the given number of bits, sign-extending if the top bit is set.
     */
    private final int readSigned(int bits) {
        int value = this.readBits(bits);
        // Tests the top bit of the field. For example, with 5 bits the value 30 (binary 11110)
        // becomes 30 | -32 = -2.
        if ((value & 1 << bits - 1) != 0) {
            value |= -1 << bits;
        }

        return value;
    }

    /**
     * Advances position using the transformation matrix.
     * Applies 2D translation, scaling, and rotation.
     *
     * @param dx delta X
     * @param dy delta Y
     */
    private final void advance(int dx, int dy) {
        // Deltas accumulate in resource units, and the position is recomputed from the whole
        // offset each time, so rounding does not build up from step to step.
        this.offsetX += dx;
        this.offsetY += dy;
        // matrixB and matrixD carry the rotation and are 0 when angle is 0.
        this.posX = this.centerX + (this.offsetX * this.matrixA) + (this.offsetY * this.matrixB);
        this.posY = this.centerY + (this.offsetY * this.matrixC) + (this.offsetX * this.matrixD);
    }
}
