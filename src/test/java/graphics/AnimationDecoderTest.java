package graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;

/** Reading shape files as the course and the wind arrow are read, through a plain Renderer. */
public class AnimationDecoderTest {

    /** Writes fields of any bit width, most significant bit first, as the decoder reads them. */
    static final class Bits {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pending, count;

        Bits bits(int n, int value) {
            for (int i = n - 1; i >= 0; i--) {
                pending = pending << 1 | value >> i & 1;
                if (++count == 8) {
                    out.write(pending);
                    pending = count = 0;
                }
            }
            return this;
        }

        Bits bytes(int... values) {
            if (count > 0) {
                bits(8 - count, 0);
            }
            for (int v : values) {
                out.write(v);
            }
            return this;
        }

        /** A block: its tag, a 32-bit length and the data. */
        Bits block(int tag, int length, byte[] data) {
            bytes(tag << 6 | 63, tag >> 2, length & 255, length >> 8, 0, 0);
            out.write(data, 0, data.length);
            return this;
        }

        Bits square(int size) {
            return bits(5, 10).bits(10, 0).bits(10, size).bits(10, 0).bits(10, size);
        }

        byte[] done() {
            return bytes().out.toByteArray();
        }
    }

    /** A file of 320 units square holding the blocks; the 32-pixel renderer shows 10 units a pixel. */
    static Bits file() {
        return new Bits().bytes('F', 'W', 'S', 6, 0, 0, 0, 0).square(320).bytes(0, 12, 1, 0);
    }

    /**
     * An RGBA shape (tag 32) whose fill table holds a gradient with two stops, a bitmap fill and,
     * third, a solid 0xff336699, and whose line table holds one style; it fills the square from
     * unit 80 to 240 with the solid fill. With end false the shape stops after the second edge, in
     * the middle of an edge that the end of the file cuts short.
     */
    static byte[] shape(boolean end) {
        Bits b = new Bits().bytes(1, 0).square(320).bytes(3);
        b.bytes(0x10).bits(7, 0).bytes(2, 0, 0x11, 0x22, 0x33, 0x44, 255, 0x55, 0x66, 0x77, 0x88);
        b.bytes(0x41, 7, 0).bits(7, 0);
        b.bytes(0x00, 0x33, 0x66, 0x99, 0xff);
        b.bytes(1, 20, 0, 0xaa, 0xbb, 0xcc, 0xff).bits(4, 2).bits(4, 1);
        // a move to 80, 80 with fill 3 on the right, then straight edges: right, down, left, up
        b.bits(1, 0).bits(5, 5).bits(5, 9).bits(9, 80).bits(9, 80).bits(2, 3);
        int[][] edges = { {0, 160}, {1, 160}, {0, -160}, {1, -160} };
        for (int i = 0; i < (end ? 4 : 2); i++) {
            b.bits(2, 3).bits(4, 7).bits(1, 0).bits(1, edges[i][0]).bits(9, edges[i][1]);
        }
        return b.bits(end ? 6 : 8, end ? 0 : 255).done();
    }

    static Renderer open(String name, byte[] data) throws Exception {
        File dir = new File(AnimationDecoderTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
            f.write(data);
        }
        Renderer r = new Renderer();
        new AnimationDecoder().open(r, name, 32, 32, 64, 8, 0);
        return r;
    }

    @Test
    public void everyStyleEntryOfAnRgbaShapeIsReadSoTheShapeFillsInItsColour() throws Exception {
        // after the shape, a block whose length runs 1000 bytes past the end of the file
        byte[] shape = shape(true);
        Renderer r = open("styles", file().block(32, shape.length, shape).block(9, 1000, new byte[3]).done());
        assertEquals(0xff336699, r.pixels[r.indexOf(16 << 15, 16 << 15)]);
        assertEquals(0, r.indexOf(16 << 15, 4 << 15));
        assertEquals(0, r.indexOf(28 << 15, 16 << 15));
    }

    @Test(timeout = 10000)
    public void aShapeCutShortByTheEndOfTheFileEndsTheFile() throws Exception {
        byte[] shape = shape(false);
        Renderer r = open("cut", file().block(32, shape.length + 40, shape).done());
        assertNull(r.crossings);
    }
}
