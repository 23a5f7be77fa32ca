/*
 * Moves the ball over the course in world units per second, with time steps in 15-bit fixed
 * seconds. In the air, gravity and the wind accelerate it along an exact parabola for the step,
 * so a launch carries the range that v * v * sin(2a) / g gives. Where it meets the ground it loses
 * the terrain's friction share of its ground speed and bounces back up by the terrain's bounce
 * share; once a bounce is too small to leave the ground it rolls, slowed at a constant rate by the
 * terrain's friction until its velocity is exactly 0.
 */
package graphics;

public class BallPhysics extends FixedMath
{
    /**
     * Rolling deceleration for friction 1.0: a full putt, 2236900 a second, rolls its 100 feet
     * (2236900) on a putting green (friction 6553), which takes 1118450 a second squared.
     */
    static final int ROLLING = 5592718;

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
     * Heights and, per terrain colour index, the friction (primaryValues) and bounce
     * (secondaryValues) of the ground.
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
            int slowing = multiply(multiply(terrain.primaryValues[terrain.indexAt(p.x, p.z)], ROLLING), dt);

            if(speed <= slowing)
            {
                v.set(0, 0, 0);
                return;
            }

            v.x -= (int)((long)v.x * slowing / speed);
            v.z -= (int)((long)v.z * slowing / speed);
            p.x += multiply(v.x, dt);
            p.z += multiply(v.z, dt);
            p.y = terrain.sampleColor(p.x, p.z);
            return;
        }

        int half = dt >> 1;
        int x = p.x + multiply(v.x + multiply(wind.x, half), dt);
        int y = p.y + multiply(v.y + multiply(gravity, half), dt);
        int z = p.z + multiply(v.z + multiply(wind.z, half), dt);
        v.x += multiply(wind.x, dt);
        v.y += multiply(gravity, dt);
        v.z += multiply(wind.z, dt);
        int floor = terrain.sampleColor(x, z);

        if(y > floor)
        {
            p.set(x, y, z);
            return;
        }

        // meets the ground: back to the point of the step where it did
        int part = p.y > y ? divide(p.y - floor, p.y - y) : 0;
        p.x += multiply(x - p.x, part);
        p.z += multiply(z - p.z, part);
        p.y = terrain.sampleColor(p.x, p.z);
        int index = terrain.indexAt(p.x, p.z);
        int friction = terrain.primaryValues[index];
        v.x -= multiply(v.x, friction);
        v.z -= multiply(v.z, friction);
        v.y = -multiply(v.y, terrain.secondaryValues[index]);

        // a hop shorter than about a sixteenth of a second is rolling
        if(v.y < -gravity >> 4)
        {
            v.y = 0;
            grounded = true;
        }
    }
}
