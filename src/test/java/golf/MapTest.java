/*
 * Checks the course map that '7' opens from the hole: its colours at known course pixels, its
 * markers, and that panning and zooming keep the textured terrain covering the whole 176 by 220
 * screen until '9' leaves it. Also checks that the wind arrow is drawn along the wind relative to
 * the view yaw, and the terrain types and heights TextureRenderer returns.
 */
package golf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import graphics.Component;
import graphics.FixedMath;
import graphics.Widget;
import org.junit.Test;

/** The course map, the wind arrow and the terrain the course files give. */
public class MapTest {

    final TestHost host = new TestHost().start();
    final Golf golf = host.golf;

    /** The map pixel at course pixel x, z. */
    int mapPixel(int x, int z) {
        Component c = golf.course;
        // Origin and scale are both in 15-bit fixed point. For example, origin 0 and scale 16384
        // put course pixel 101, 310 at screen pixel 50, 155.
        int sx = (c.getFixedX() + x * c.getScale()) >> 15;
        int sy = (c.getFixedY() + z * c.getScale()) >> 15;
        return golf.pixels[sy * 176 + sx];
    }

    void assertCovers(Widget w) {
        // The rectangle must reach or pass every edge of the 176 by 220 screen.
        assertTrue(w.left <= 0 && w.top <= 0 && w.right >= 176 && w.bottom >= 220);
    }

    @Test
    public void mapShowsTheHoleFromTheFileAndPansZoomsAndLeaves() {
        int[] before = new int[3];
        host.onHole().press('7').then(() -> golf.gameState == 4 && golf.course.isShown()).check(() -> {
            assertFalse(golf.landscape.isShown());
            assertCovers(golf.texRenderer);
            int water = mapPixel(101, 310);
            assertTrue((water & 255) > (water >> 8 & 255) && (water & 255) > (water >> 16 & 255));
            int green = mapPixel(120, 180);
            assertTrue((green >> 8 & 255) > 0xb0 && (green >> 16 & 255) < 0x90);
            int markers = 0;
            // Each child after the first is a marker that must lie wholly on screen; there must be
            // three of them.
            for (Widget w = golf.course.firstChild.nextSibling; w != null; w = w.nextSibling) {
                assertTrue(w.right > w.left && w.left >= 0 && w.right <= 176 && w.top >= 0 && w.bottom <= 220);
                markers++;
            }
            assertEquals(3, markers);
            // The saved origin and scale are compared after the next keys: '1' must multiply the
            // scale by 3/2, within 2 for rounding, and the pan keys must move the origin.
            before[0] = golf.course.getFixedX();
            before[1] = golf.course.getFixedY();
            before[2] = golf.course.getScale();
        }).press('1').check(() -> assertEquals(before[2] * 3 / 2, golf.course.getScale(), 2))
                .press('4', (char) 2, '8').check(() -> {
                    assertCovers(golf.texRenderer);
                    assertTrue(golf.course.getFixedY() < before[1] || golf.course.getFixedX() != before[0]);
                }).press('3', '3', '3', '3').check(() -> {
                    // Four '3's bottom out at minZoom, and the terrain still covers the screen.
                    // '0' then hides and shows the map menu, and '9' returns to the hole view with
                    // the map gone.
                    assertEquals(golf.minZoom, golf.course.getScale());
                    assertCovers(golf.texRenderer);
                }).press('0').then(() -> !golf.mapMenu.isShown()).press('0').then(() -> golf.mapMenu.isShown())
                .press('9').then(() -> golf.gameState == 6 && golf.landscape.isShown())
                .check(() -> assertFalse(golf.course.isShown())).run();
    }

    @Test
    public void windArrowPointsAlongTheWindRelativeToTheView() {
        int[] speed = new int[1];
        // Nine turns move the aim past the point where the view follows it, so the yaw no longer
        // equals the arrow's angle.
        host.onHole().press('6', '6', '6', '6', '6', '6', '6', '6', '6').then(() -> golf.landscape.getYaw() != golf.windArrow.angle)
                .check(() -> {
                    // The wind is steered from 8192 toward 8192 + 400; after 50 frames its speed
                    // must have changed.
                    golf.windAngle = 8192;
                    golf.windTarget = 8192 + 400;
                    speed[0] = golf.windSpeed;
                }).frames(50).check(() -> {
                    int yaw = golf.landscape.getYaw();
                    assertTrue(yaw > 1024);
                    assertTrue(golf.windSpeed != speed[0]);
                    int angle = golf.windArrow.angle;
                    // Shift binds tighter than &, so the mask is 31 << 10 = 31744, which rounds
                    // the relative angle down to a multiple of 1024. For example, 5000 becomes
                    // 4096.
                    assertEquals((golf.windAngle - yaw) & 31 << 10, angle);
                    // the white pixels lean toward the arrow's head
                    Widget a = golf.windArrow;
                    long dx = 0, dy = 0;
                    for (int y = a.top; y < a.bottom; y++) {
                        for (int x = a.left; x < a.right; x++) {
                            if ((golf.pixels[y * 176 + x] & 0xffffff) == 0xffffff) {
                                // Offsets from the arrow's centre are doubled to stay whole: with
                                // left 10 and right 20, x = 19 gives 38 - 30 + 1 = 9, twice 4.5.
                                dx += 2 * x - a.left - a.right + 1;
                                dy += 2 * y - a.top - a.bottom + 1;
                            }
                        }
                    }
                    // The centroid of the white pixels must point along (sin, -cos) of the angle,
                    // with its sideways part under half of that.
                    assertTrue(dx * FixedMath.sin(angle) - dy * FixedMath.cos(angle) > 0);
                    assertTrue(Math.abs(dx * FixedMath.cos(angle) + dy * FixedMath.sin(angle))
                            < Math.abs(dx * FixedMath.sin(angle) - dy * FixedMath.cos(angle)) / 2);
                }).run();
    }

    @Test
    public void terrainTypesAndHeightsFollowTheCourseFile() {
        host.atTitle().check(() -> {
            graphics.TextureRenderer t = golf.texRenderer;
            // Positions are course pixels shifted into 15-bit fixed point; heights come back
            // scaled by 1 << 12.
            assertEquals(3, t.typeAt(101 << 15, 310 << 15));
            assertEquals(4, t.typeAt(112 << 15, 172 << 15));
            assertEquals(2, t.typeAt(89 << 15, 440 << 15));
            assertEquals(1, t.typeAt(20 << 15, 20 << 15));
            assertEquals(0x60 << 12, t.heightAt(101 << 15, 310 << 15));
            assertEquals(0x84 << 12, t.heightAt(112 << 15, 172 << 15));
            assertEquals(0x90 << 12, t.heightAt(20 << 15, 20 << 15));
        }).run();
    }
}
