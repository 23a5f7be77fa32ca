/*
 * Moves the ball over the course in world units per second, with time steps in 15-bit fixed
 * seconds. In the air, gravity accelerates it along an exact parabola for the step, so a launch
 * carries the range that v * v * sin(2a) / g gives, and the wind, the air's own speed, carries it
 * along at that speed. Where it meets the ground it loses the terrain's friction share of its
 * ground speed and bounces back up by the terrain's bounce share; once a bounce is too small to
 * leave the ground it rolls, slowed in proportion to its speed by the terrain's friction, so it
 * rolls a distance in proportion to the speed it starts rolling with, until it is slower than
 * STOP and its velocity is exactly 0.
 */
package graphics;

public class BallPhysics extends FixedMath
{
    /**
     * The share of its speed a rolling ball loses a second, for friction 1.0: on a putting green
     * (friction 6553) it is the whole speed, so a putt rolls one second of its starting speed,
     * and a full one, 2236900 a second, its 100 feet.
     */
    static final int ROLLING = 163856;
    /**
     * A rolling ball slower than a quarter of a foot a second stops.
     */
    static final int STOP = 5592;

    static int gravity;

    public Vector3 position = new Vector3();
    public Vector3 velocity = new Vector3();
    public Vector3 wind = new Vector3();
    public boolean grounded;
    TextureRenderer terrain;

    public static final void setGravity(int g)
    {
        gravity = g;
    }

    /**
     * Heights and, per terrain colour index, the friction and bounce of the ground.
     */
    public final void setTerrain(TextureRenderer terrain)
    {
        this.terrain = terrain;
    }

    public final void setPosition(int x, int y, int z)
    {
        position.set(x, y, z);
    }

    public final Vector3 getPosition()
    {
        return position;
    }

    /**
     * A ball sent upward flies; otherwise it rolls.
     */
    public final void setVelocity(int x, int y, int z)
    {
        velocity.set(x, y, z);
        grounded = y <= 0;
    }

    public final void step(int dt)
    {
        Vector3 p = position;
        Vector3 v = velocity;

        if(grounded)
        {
            int speed = hypot(v.x, v.z);
            int slowing = multiply(multiply(multiply(terrain.friction[terrain.indexAt(p.x, p.z)], ROLLING), dt), speed);
            // moves before it slows, so the steps add up to speed / (friction * ROLLING)
            p.x += multiply(v.x, dt);
            p.z += multiply(v.z, dt);
            p.y = terrain.heightAt(p.x, p.z);

            if(speed - slowing < STOP)
            {
                v.set(0, 0, 0);
                return;
            }

            v.x -= (int)((long)v.x * slowing / speed);
            v.z -= (int)((long)v.z * slowing / speed);
            return;
        }

        int half = dt >> 1;
        int x = p.x + multiply(v.x + wind.x, dt);
        int y = p.y + multiply(v.y + multiply(gravity, half), dt);
        int z = p.z + multiply(v.z + wind.z, dt);
        v.y += multiply(gravity, dt);
        int floor = terrain.heightAt(x, z);

        if(y > floor)
        {
            p.set(x, y, z);
            return;
        }

        // meets the ground: back to the point of the step where it did
        int part = p.y > y ? divide(p.y - floor, p.y - y) : 0;
        p.x += multiply(x - p.x, part);
        p.z += multiply(z - p.z, part);
        p.y = terrain.heightAt(p.x, p.z);
        int index = terrain.indexAt(p.x, p.z);
        int friction = terrain.friction[index];
        v.x -= multiply(v.x, friction);
        v.z -= multiply(v.z, friction);
        v.y = -multiply(v.y, terrain.bounce[index]);

        // a hop shorter than about a sixteenth of a second is rolling
        if(v.y < -gravity >> 4)
        {
            v.y = 0;
            grounded = true;
        }
    }
}
