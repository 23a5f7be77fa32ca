/*
 * Plays shots through TestHost: '5' starts the power meter and a second '5' releases it. The tests
 * then check the launch direction, the carry, landing and where the next shot starts, and the
 * outcomes: holing out with scoring and a saved record, the last hole, water and out of bounds.
 * The helpers swing and ballAt add their steps to the shared host and return it, so each test can
 * chain more steps before run.
 */
package golf;

import static golf.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import graphics.FixedMath;
import org.junit.Test;

/** Swinging, the ball's flight and its outcomes. */
public class ShotTest {

    final TestHost host = new TestHost().start();
    final Golf golf = host.golf;

    /** Swings and releases at the given charge, keeping the wind still until then. */
    TestHost swing(int charge) {
        // Wind speed and noise are zeroed before the swing, and the speed again in every frame
        // while charging, so that wind cannot bend the shot. For charge 190, the step waits until
        // chargeLevel reaches 190 << 15 = 6225920.
        return host.check(() -> {
            golf.windSpeed = 0;
            golf.windNoise = 0;
        }).press('5').then(() -> golf.gameState == 11).then(() -> {
            golf.windSpeed = 0;
            return golf.chargeLevel >= charge << 15;
        }).press('5');
    }

    /** Puts the ball at course pixel x, z and takes the shot from there, through the title and Resume. */
    TestHost ballAt(int x, int z) {
        // At the title the ball is moved to the given course pixel, on the ground height heightAt
        // gives there, and 'R' resumes play from that spot.
        return host.press('9').then(() -> golf.titleMenu.isShown()).check(() -> golf.ball.setWorldPosition(x << 15,
                golf.texRenderer.heightAt(x << 15, z << 15), z << 15)).press('R')
                .then(() -> golf.gameState == 6 && golf.mainMenu.isShown());
    }

    @Test
    public void swingFillsTheMeterAndSendsTheBallAlongTheAim() {
        int[] aim = new int[1];
        host.onHole().press('5').then(() -> golf.gameState == 11).frames(40).check(() -> {
            assertTrue(golf.powerMeter.isShown());
            // After 40 frames, the charge in units of 1 << 16 must be over 10 and equal the fill's
            // height. The fill's bottom sits 100 pixels below the meter's top, so the fill grows
            // upward.
            int level = golf.chargeLevel >> 16;
            assertTrue(level > 10 && golf.powerFill.getHeight() == level);
            assertEquals(golf.powerMeter.top + 100, golf.powerFill.bottom);
            aim[0] = golf.aimAngle;
        }).press('5').then(() -> golf.strokes == 1).check(() -> {
            assertFalse(golf.powerMeter.isShown());
            assertTrue(golf.physics.velocity.y > 0);
            // The launch velocity rises and heads along the aim: its part along (sin, -cos) is
            // positive and its sideways part is under an eighth of that.
            long along = golf.physics.velocity.x * (long) FixedMath.sin(aim[0]) - golf.physics.velocity.z * (long) FixedMath.cos(aim[0]);
            assertTrue(along > 0);
            assertTrue(Math.abs(golf.physics.velocity.x * (long) FixedMath.cos(aim[0])
                    + golf.physics.velocity.z * (long) FixedMath.sin(aim[0])) < along / 8);
            assertTrue(host.sounds.contains("hit"));
        }).run();
    }

    @Test
    public void aNearlyFullLongIronCarriesItsShareOfTheClubsDistance() {
        // '1' opens the club list and a second '1' picks club 0.
        host.onHole().press('1').then(() -> golf.clubPicker.isShown()).press('1')
                .then(() -> !golf.clubPicker.isShown()).check(() -> assertEquals(0, golf.clubIndex));
        swing(190).then(() -> golf.strokes == 1).check(() -> {
            // v * v * sin(2a) / g: 1i-230 at a charge of 190 to 200 carries 218 to 230 yards
            long carry = 2L * golf.physics.velocity.y * FixedMath.hypot(golf.physics.velocity.x, golf.physics.velocity.z) / 736945;
            // 67107 is the same divisor yardsLabel uses for yards, so this accepts 207 to 241
            // yards.
            assertEquals(224 * 67107, carry, 17 * 67107);
        }).run();
    }

    @Test
    public void aFullMeterReleasesItselfOffLine() {
        int[] aim = new int[1];
        // Without a second press the meter runs on to state 12 on its own, at 200 << 15 = 6553600.
        // The aim is then knocked off by a nonzero amount of at most 1024.
        host.onHole().press('5').then(() -> golf.gameState == 11).check(() -> aim[0] = golf.aimAngle)
                .then(() -> golf.gameState == 12).check(() -> {
                    assertEquals(6553600, golf.chargeLevel);
                    assertTrue(golf.aimAngle != aim[0] && Math.abs(golf.aimAngle - aim[0]) <= 1024);
                }).then(() -> golf.strokes == 1).check(() -> assertTrue(host.sounds.contains("swing"))).run();
    }

    @Test
    public void theBallFliesLandsAndTheNextShotStartsWhereItLies() {
        // Records whether, on any frame, the flight was followed in the landscape (state 0) and on
        // the map (state 8).
        boolean[] followed = new boolean[2];
        int[] feet = new int[1];
        host.onHole().check(() -> feet[0] = golf.golfer.bottom);
        swing(185).then(() -> {
            followed[0] |= golf.gameState == 0 && golf.landscape.isShown();
            followed[1] |= golf.gameState == 8 && golf.course.isShown();
            return golf.gameState == 6 && golf.mainMenu.isShown();
        }).check(() -> {
            assertTrue(followed[0] && followed[1]);
            assertEquals(1, golf.strokes);
            // At rest, the ball's x matches the physics position, and the golfer and the view have
            // moved to it.
            assertEquals(0, golf.physics.velocity.length());
            assertEquals(golf.physics.position.x, golf.ball.getX());
            assertEquals(golf.ball.getX(), golf.golfer.getX());
            assertEquals(golf.ball.getX(), golf.landscape.getX());
            assertTrue(golf.ball.getZ() < (447 - 200) << 15);
            int distance = FixedMath.hypot(golf.ball.getX() - golf.hole.getX(), golf.ball.getZ() - golf.hole.getZ());
            // Distances under 2236900 with club 10 read in feet (22369 units each), all others in
            // yards. For example, 1000000 with club 10 reads "Feet 44".
            assertEquals(distance < 2236900 && golf.clubIndex == 10 ? "Feet " + distance / 22369
                    : "Yards " + distance / 67107, text(golf.yardsLabel));
            // the view looks down as far as from the tee: the golfer's feet on the same row
            assertEquals(feet[0], golf.golfer.bottom, 2);
        }).press('9').then(() -> golf.titleMenu.isShown()).press('R')
                .then(() -> golf.gameState == 6 && golf.mainMenu.isShown())
                .check(() -> assertEquals(feet[0], golf.golfer.bottom, 2)).run();
    }

    @Test
    public void sevenSendsTheFlyingBallToTheMap() {
        host.onHole();
        // '7' during the flight (state 0) switches to the map in state 8, with the map ball shown.
        swing(190).then(() -> golf.gameState == 0).press('7').then(() -> golf.gameState == 8)
                .check(() -> assertTrue(golf.course.isShown() && golf.mapBall.isShown())).run();
    }

    @Test
    public void puttOnTheGreenIsInFeetAndHolingOutScoresAndSaves() {
        host.onHole();
        // From course pixel 112, 182 the game picks club 10 and shows the distance in feet; a
        // swing of 80 then holes out.
        ballAt(112, 182).check(() -> {
            assertEquals(10, golf.clubIndex);
            assertTrue(text(golf.yardsLabel).startsWith("Feet "));
        });
        swing(80).then(() -> golf.gameState == 10).check(() -> {
            assertTrue(golf.scorePanel.isShown());
            assertEquals("Eagle!", text(golf.titleLabel));
            assertEquals("Hole 1: -2", text(golf.holeScore));
            assertEquals("Strokes: 1", text(golf.strokesLabel));
            assertEquals("Score: 1", text(golf.scoreLabel));
            assertFalse(golf.ball.isShown());
            // word reads little-endian 16-bit values from the saved "par3golf" record; both words
            // at offsets 0 and 2 must be 1.
            assertEquals(1, host.word(0));
            assertEquals(1, host.word(2));
            assertTrue(host.sounds.contains("incup"));
        }).press('5').then(() -> golf.keyPanel.isShown()).press((char) 5)
                .then(() -> golf.gameState == 6 && golf.mainMenu.isShown()).check(() -> {
                    assertEquals(0, golf.holeIndex);
                    assertEquals(0, golf.totalStrokes);
                    assertEquals("Hole 1", text(golf.holeLabel));
                }).run();

        // A second host starts with the first host's saved records, so 'R' at its title resumes
        // from them and must be on hole index 0.
        TestHost next = new TestHost();
        next.records.putAll(host.records);
        next.start().atTitle().press('R').then(() -> next.golf.gameState == 6 && next.golf.mainMenu.isShown())
                .check(() -> assertEquals(0, next.golf.holeIndex)).run();
    }

    @Test
    public void afterTheLastHoleTheTitleReturns() {
        // Setting hole index 17 at the title makes holing out end the game. The record's first
        // word is then 0, and '5' returns to the title with the landscape, map and key panel
        // hidden.
        host.onHole().press('9').then(() -> golf.titleMenu.isShown()).check(() -> golf.holeIndex = 17);
        ballAt(112, 182);
        swing(80).then(() -> golf.gameState == 10).check(() -> {
            assertEquals("Game Over", text(golf.titleLabel));
            assertEquals(0, host.word(0));
        }).press('5').then(() -> golf.titleMenu.isShown()).check(() -> {
            assertFalse(golf.landscape.isShown() || golf.course.isShown());
            assertFalse(golf.keyPanel.isShown());
        }).run();
    }

    @Test
    public void aBallThatStopsInWaterCostsAStrokeSinksAndGoesBack() {
        int[] tee = new int[2];
        boolean[] sank = new boolean[1];
        host.onHole().check(() -> {
            tee[0] = golf.ball.getX();
            tee[1] = golf.ball.getZ();
        });
        // A swing of 80 from the tee ends in water: state 5, the "water" sound, a penalty stroke
        // and the map shown.
        swing(90).then(() -> golf.gameState == 5).check(() -> {
            assertTrue(host.sounds.contains("water"));
            assertEquals(2, golf.strokes);
            assertTrue(golf.course.isShown());
        }).then(() -> {
            // The map ball's shade must drop below 16384 on some frame before play returns; the
            // ball is then back on the tee.
            sank[0] |= golf.mapBall.getShade() < 16384;
            return golf.gameState == 6 && golf.mainMenu.isShown();
        }).check(() -> {
            assertTrue(sank[0]);
            assertEquals(tee[0], golf.ball.getX());
            assertEquals(tee[1], golf.ball.getZ());
            assertTrue(golf.landscape.isShown());
        }).run();
    }

    @Test
    public void aBallOutOfTheCourseCostsAStrokeAndGoesBack() {
        int[] tee = new int[2];
        host.onHole().check(() -> {
            tee[0] = golf.ball.getX();
            tee[1] = golf.ball.getZ();
            // With the aim turned to 24576, a full swing of 200 leaves the course.
            golf.aimAngle = 24576;
        });
        swing(200).then(() -> golf.messageLabel != null).check(() -> {
            assertEquals("Out of bounds", text(golf.messageLabel));
            assertTrue(golf.messageLabel.isShown() && golf.course.isShown());
            // The out-of-bounds message shows over the map in state 4, with the penalty stroke
            // added and the ball back on the tee. '7' returns to the hole view and clears the
            // message to null.
            assertEquals(4, golf.gameState);
            assertEquals(2, golf.strokes);
            assertEquals(tee[0], golf.ball.getX());
            assertEquals(tee[1], golf.ball.getZ());
        }).press('7').then(() -> golf.gameState == 6 && golf.landscape.isShown())
                .check(() -> assertTrue(golf.messageLabel == null)).run();
    }
}
