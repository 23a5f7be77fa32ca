package graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The ball's flight, bounce and roll, against the numbers Golf launches it with. */
public class BallPhysicsTest {

    static final int YARD = 67107, FOOT = 22369;

    final BallPhysics physics = new BallPhysics();
    int ground;

    /** A flat course of one terrain, with the ball on it at course pixel 100, 100. */
    void flat(int friction, int bounce) {
        TextureRenderer t = new TextureRenderer();
        t.setBounds(512, 512, 16, 2);
        t.finish();
        t.setTileHeight(0, 0x80);
        t.setTileMotion(0, friction, bounce);
        t.buildTable();
        physics.setTerrain(t);
        BallPhysics.setGravity(-736945);
        ground = 0x80 << 12;
        physics.setPosition(100 << 15, ground, 100 << 15);
    }

    /** Golf.hitBall's launch along +z at full power. */
    void launch(int power, int angle) {
        int speed = angle == 0 ? power : FixedMath.sqrt(power * 736945L / FixedMath.sin(angle << 1));
        physics.setVelocity(0, FixedMath.multiply(FixedMath.sin(angle), speed), FixedMath.multiply(FixedMath.cos(angle), speed));
    }

    /** Steps 16 ms at a time until the ball stops; returns how far along z it first landed. */
    int landing() {
        int landed = -1;
        for (int i = 0; i < 2000; i++) {
            boolean falling = physics.velocity.y < 0;
            physics.step(16 << 5);
            if (landed < 0 && falling && physics.position.y == ground) {
                landed = physics.position.z - (100 << 15);
            }
            Vector3 v = physics.velocity;
            if (physics.grounded && v.x == 0 && v.y == 0 && v.z == 0) {
                return landed;
            }
        }
        throw new AssertionError("the ball did not stop");
    }

    @Test
    public void fullSwingCarriesTheClubsDistanceThenBouncesRollsAndStops() {
        flat(9830, 2048);
        launch(9394980, 2912);
        int carry = landing();
        // FixedMath.sin makes 2 sin a cos a up to 4.6% more than sin 2a, so the carry runs a little long
        assertEquals(140 * YARD, carry, 7 * YARD);
        int total = physics.position.z - (100 << 15);
        assertTrue(total > carry + 2 * YARD && total < carry + 30 * YARD);
        assertEquals(100 << 15, physics.position.x);
    }

    /** Golf hands a putt at charge c of 200 the speed c / 200 of 2236900: it rolls that share of 100 feet. */
    @Test
    public void puttsRollTheirChargesShareOfAHundredFeetOnAGreen() {
        for (int charge : new int[] {20, 200}) {
            flat(6553, 2048);
            launch(2236900 * charge / 200, 0);
            assertTrue(physics.grounded);
            landing();
            assertEquals(charge / 2 * FOOT, physics.position.z - (100 << 15), FOOT);
        }
    }

    @Test
    public void waterStopsTheBallWhereItLands() {
        flat(32768, 0);
        launch(9394980, 2912);
        int carry = landing();
        assertEquals(carry, physics.position.z - (100 << 15));
    }

    /** A wind of 5, 10 yards a second across, carries a 7i's 4 seconds in the air some 40 yards aside. */
    @Test
    public void windCarriesTheBallAtItsOwnSpeedWhileItFlies() {
        flat(9830, 2048);
        physics.wind.set(5 * 134376, 0, 0);
        launch(9394980, 2912);
        int carry = landing();
        assertEquals(140 * YARD, carry, 7 * YARD);
        assertEquals(40 * YARD, physics.position.x - (100 << 15), 5 * YARD);
    }
}
