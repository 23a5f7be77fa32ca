/*
 * Drives a Golf game through TestHost scripts to check the 3-D hole view after a new game: what is
 * drawn from the tee, how the aim keys turn the aim and then the view, the view's height limits,
 * the club list and the menus. Each test queues steps with check, press, then and frames, and run
 * executes them one frame at a time, failing if any step is left. One- or two-element arrays carry
 * values from an early check to a later one, because the lambdas can only capture effectively
 * final locals.
 */
package golf;

import static golf.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import graphics.Component;
import graphics.FixedMath;
import org.junit.Test;

/** The 3-D hole view, aiming and the swing menu. */
public class HoleTest {

    /**
     * Key codes that press sends as chars alongside the digit and letter keys; press queues each
     * key and releases it in the same frame.
     */
    static final char UP = 3, DOWN = 4, RIGHT = 2, FIRE = 5;

    /**
     * JUnit builds a new instance for each test, so each test gets its own host, its own game and
     * its own 176 by 220 screen.
     */
    final TestHost host = new TestHost().start();
    final Golf golf = host.golf;

    /**
     * A component counts as visible when it has no clip flags and its screen rectangle is not
     * empty.
     */
    boolean inView(Component c) {
        return c.clipFlags == 0 && c.left < c.right && c.top < c.bottom;
    }

    @Test
    public void newGameShowsHoleOneFromBehindTheTee() {
        host.onHole().check(() -> {
            assertEquals(0, golf.holeIndex);
            assertTrue(golf.landscape.isShown() && golf.hud.isShown());
            assertTrue(inView(golf.golfer) && inView(golf.ball));
            // The golfer stands low in the picture and spans column 88, half of the 176-pixel
            // width.
            assertTrue(golf.golfer.bottom > 110 && golf.golfer.left < 88 && golf.golfer.right > 88);
            assertTrue(golf.ball.bottom <= golf.golfer.bottom + 2 && golf.ball.top > golf.golfer.top);
            assertTrue(golf.hole.pinned && inView(golf.hole));
            // The hole is far ahead in z: its z is more than 0x7fffff below the ball's.
            assertTrue(golf.hole.getZ() < golf.ball.getZ() - 0x7fffff);
            assertEquals(2, countInView());
            // Pixels are rows of 176 ints. Row 2 must be sky, with blue well above red, and row
            // 215 ground, with green above both other channels.
            int sky = golf.pixels[176 * 2 + 88];
            assertTrue((sky & 255) > (sky >> 16 & 255) + 0x60);
            int ground = golf.pixels[176 * 215 + 20];
            assertTrue((ground >> 8 & 255) > (ground & 255) && (ground >> 8 & 255) > (ground >> 16 & 255));
            assertEquals("Hole 1", text(golf.holeLabel));
            assertEquals("Yards 134", text(golf.yardsLabel));
            assertEquals("7i-140", text(golf.clubLabel));
            assertTrue(text(golf.windLabel).startsWith("Wind "));
        }).run();
    }

    /** The tee objects in view. */
    int countInView() {
        int n = 0;
        // Golfer, ball, hole and aim marker are skipped, so only the other scene objects in view
        // are counted.
        for (graphics.Widget w = golf.landscape.firstChild; w != null; w = w.nextSibling) {
            Component c = (Component) w;
            if (c != golf.golfer && c != golf.ball && c != golf.hole && c != golf.aimMarker && inView(c)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void aimTurnsBy128AndTheViewFollowsPast1024() {
        int[] start = new int[2];
        host.onHole().check(() -> {
            start[0] = golf.aimAngle;
            start[1] = golf.landscape.getYaw();
        }).press('6', '6', '6', '6', '6', '6', '6', RIGHT).check(() -> {
            // Eight turns of 128 (seven '6' and one RIGHT) make exactly 1024, and the view yaw
            // stays put. After '4', '6', '6' (-128 +128 +128) the aim is at 1152 and the yaw jumps
            // to match it.
            assertEquals(start[0] + 1024, golf.aimAngle);
            assertEquals(start[1], golf.landscape.getYaw());
        }).press('4', '6', '6').check(() -> {
            assertEquals(start[0] + 1152, golf.aimAngle);
            assertEquals(golf.aimAngle, golf.landscape.getYaw());
        }).run();
    }

    @Test
    public void aimDotWalksOutAlongTheAimAndStartsAgain() {
        int[] far = new int[1];
        host.onHole().then(() -> golf.turnCounter == 1).frames(30).check(() -> {
            int dx = golf.aimMarker.getX() - golf.ball.getX();
            int dz = golf.aimMarker.getZ() - golf.ball.getZ();
            far[0] = FixedMath.hypot(dx, dz);
            assertTrue(far[0] > 25 * 16384 && far[0] < 36 * 16384);
            // The dot lies ahead along the aim: its offset projects positively on (sin, -cos) of
            // the aim angle. Fifteen frames later it must be closer than before, because it has
            // started again.
            assertTrue(dx * (long) FixedMath.sin(golf.aimAngle) - dz * (long) FixedMath.cos(golf.aimAngle) > 0);
        }).frames(15).check(() -> assertTrue(FixedMath.hypot(golf.aimMarker.getX() - golf.ball.getX(),
                golf.aimMarker.getZ() - golf.ball.getZ()) < far[0])).run();
    }

    @Test
    public void viewRisesAndLowersButNotBelowWhereItStarted() {
        int[] start = new int[1];
        // '8' at the starting height leaves the height unchanged. Each '2' raises the view by 1 <<
        // 16, and three '8's followed by 80 frames bring it back to exactly the start, never below
        // it.
        host.onHole().check(() -> start[0] = golf.landscape.getY()).press('8').frames(40)
                .check(() -> assertEquals(start[0], golf.landscape.getY())).press('2', '2')
                .then(() -> golf.landscape.getY() == start[0] + (2 << 16)).press('8', '8', '8').frames(80)
                .check(() -> assertEquals(start[0], golf.landscape.getY())).run();
    }

    @Test
    public void clubListChoosesAClubOrKeepsIt() {
        // '1' opens the club list; DOWN and FIRE pick index 7, shown as "8i-125". Opening it
        // again, pressing UP twice and then '0' closes the list and keeps club 7.
        host.onHole().press('1').then(() -> golf.clubPicker.isShown()).press(DOWN, FIRE)
                .then(() -> !golf.clubPicker.isShown()).check(() -> {
                    assertEquals(7, golf.clubIndex);
                    assertEquals("8i-125", text(golf.clubLabel));
                }).press('1', UP, UP, '0').then(() -> !golf.clubPicker.isShown())
                .check(() -> assertEquals(7, golf.clubIndex)).run();
    }

    @Test
    public void zeroHidesTheMenusSoArrowsActDirectly() {
        int[] y = new int[1];
        // '0' hides both the main menu and the HUD. While they are hidden, UP raises the view by 1
        // << 16 directly, and a second '0' shows both again.
        host.onHole().press('0').check(() -> {
            assertFalse(golf.mainMenu.isShown() || golf.hud.isShown());
            y[0] = golf.landscape.getY();
        }).press(UP).then(() -> golf.landscape.getY() == y[0] + (1 << 16)).press('0')
                .then(() -> golf.mainMenu.isShown() && golf.hud.isShown()).run();
    }

    @Test
    public void exitGoesToTheTitleAndResumeReturnsToTheHole() {
        // After '6' and '9' the title menu is up over the still-shown landscape. Its entry
        // mnemonics are read in child order, and 'R' returns to state 6 with hole 0 and no
        // strokes.
        host.onHole().press('6', '9').then(() -> golf.titleMenu.isShown()).check(() -> {
            assertTrue(golf.landscape.isShown());
            assertEquals("NRHAUE", TestHost.tags(golf.titleMenu));
        }).press('R').then(() -> golf.gameState == 6 && golf.mainMenu.isShown()).check(() -> {
            assertFalse(golf.titleMenu.isShown());
            assertEquals(0, golf.holeIndex);
            assertEquals(0, golf.strokes);
        }).run();
    }
}
