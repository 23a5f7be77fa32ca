/*
 * A point or direction in world units, y up.
 */
package graphics;

public class Vector3 extends FixedMath
{
    public int x;
    public int y;
    public int z;

    public final void set(int x, int y, int z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void copy(Vector3 v)
    {
        set(v.x, v.y, v.z);
    }

    public final int length()
    {
        return sqrt(((long)x * x + (long)y * y + (long)z * z) >> 15);
    }
}
