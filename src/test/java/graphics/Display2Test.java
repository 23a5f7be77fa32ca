/*
 * Checks that flushDirty fills every area marked since the previous flush with the current style,
 * here nine areas.
 */
package graphics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The display's record of changed areas, which flushDirty draws and shows. */
public class Display2Test {

    @Test
    public void everyAreaMarkedBeforeAFlushIsDrawnWhenThereAreMoreThanItsList() {
        Display2 d = new Display2();
        d.setSize(176, 220);
        // This first flush leaves only the nine areas marked below pending.
        d.flushDirty();
        d.style = 0xff123456;
        for (int i = 0; i < 9; i++) {
            d.markDirty(i * 16, 0, i * 16 + 8, 8);
        }
        d.flushDirty();
        for (int i = 0; i < 9; i++) {
            assertEquals("area " + i, 0xff123456, d.pixels[i * 16]);
        }
    }
}
