/*
 * The 3-D hole view. The eye stands BACK behind the view point that setWorldPosition sets, at its
 * height, looking along the yaw, where forward is (sin yaw, -cos yaw) in x and z. Each screen
 * column marches out through the texture's height field from near to the far clip and draws every
 * stretch of ground that rises above what is already drawn, in the tile of the ground's terrain
 * type shaded by its slope, with the distance in course pixels as the depth byte; what stays
 * uncovered is sky, a gradient of the two sky colours down to the horizon. The sprites it holds
 * are projected by distance and drawn over the ground with their depth bytes, so ground in front
 * hides them.
 */
package graphics;

public class Landscape extends Component
{
    /**
     * How far the eye stands behind the view point, and the nearest distance drawn.
     */
    static final int BACK = 10 << 15;
    static final int NEAR = 1 << 15;

    public TextureRenderer texture;
    public Sprites sprites;
    /**
     * The view's height when setEyeHeight last placed it.
     */
    public int groundLevel;
    int yaw;
    /**
     * How far tilt has moved the horizon, in 16.16 pixels.
     */
    int pitch;
    int horizon;
    int skyTop;
    int skyBottom;
    /**
     * The eye and horizon row of the last refresh.
     */
    int eyeX;
    int eyeY;
    int eyeZ;
    int eyeYaw;
    int horizonRow;

    /**
     * A view width by height pixels; there is one kind of view, whatever the flag.
     */
    public Landscape(int width, int height, boolean flag)
    {
        setSize(width, height);
    }

    public final void setHorizon(int y)
    {
        horizon = y;
    }

    public final void setSkyColors(int top, int bottom)
    {
        skyTop = top;
        skyBottom = bottom;
    }

    public final int getYaw()
    {
        return yaw;
    }

    public final void setYaw(int angle)
    {
        yaw = angle & 0x7fff;
    }

    /**
     * Moves the horizon by d pixels in 16.16 fixed point; negative looks down.
     */
    public final void tilt(int d)
    {
        pitch += d;
    }

    /**
     * Turns the view, level, toward the course point x, z.
     */
    public final void lookAt(int x, int z)
    {
        pitch = 0;
        setYaw(atan2(x - worldX, worldZ - z));
    }

    /**
     * Puts the view h above the ground at the view point.
     */
    public final void setEyeHeight(int h)
    {
        worldY = texture.heightAt(worldX, worldZ) + h;
        groundLevel = worldY;
    }

    /**
     * Projects the view again from where it now stands.
     */
    public final void refresh()
    {
        refresh(0, 0, 32768);
    }

    public final void dispose()
    {
        removeAll();
        clear();
    }

    void refresh(int x, int y, int scale)
    {
        int forwardX = sin(yaw);
        int forwardZ = -cos(yaw);
        int ex = worldX - multiply(forwardX, BACK);
        int ez = worldZ - multiply(forwardZ, BACK);
        int row = horizon + (pitch >> 16);

        if(ex != eyeX || ez != eyeZ || worldY != eyeY || yaw != eyeYaw || row != horizonRow)
        {
            eyeX = ex;
            eyeY = worldY;
            eyeZ = ez;
            eyeYaw = yaw;
            horizonRow = row;
            invalidate();
        }

        place(x + multiply(fixedX, scale), y + multiply(fixedY, scale), scale);

        for(Widget w = firstChild; w != null; w = w.nextSibling)
        {
            project((Component)w, forwardX, forwardZ);
        }
    }

    /**
     * Places a sprite on screen from its world position and sets its clip flags, depth byte and
     * screen edges; a sprite behind the eye, or past the far clip and not pinned, gets no area.
     */
    private final void project(Component sprite, int forwardX, int forwardZ)
    {
        int dx = sprite.worldX - eyeX;
        int dz = sprite.worldZ - eyeZ;
        int distance = multiply(dx, forwardX) + multiply(dz, forwardZ);
        int side = multiply(dx, -forwardZ) + multiply(dz, forwardX);
        sprite.clipFlags = distance < NEAR ? 1 : distance > farClip && !sprite.pinned ? 2 : 0;

        if(sprite.clipFlags == 1)
        {
            sprite.moveTo(0, 0, 0, 0);
            return;
        }

        long focal = width;
        long sx = ((long)(left + (width >> 1)) << 15) + (focal * side << 15) / distance;
        long sy = ((long)(top + horizonRow) << 15) + (focal * (eyeY - sprite.worldY) << 15) / distance;
        // screen pixels per sprite pixel: scale is world units per sprite pixel
        long zoom = focal * sprite.scale * 32768 / distance;
        sprite.depth = distance >> 15 > 255 ? 255 : distance >> 15;
        sprite.place((int)clamp(sx), (int)clamp(sy), zoom > 0x3fffff ? 0x3fffff : (int)zoom);
        sprite.screenLeft = sprite.left;
        sprite.screenRight = sprite.right;
        sprite.screenBottom = sprite.bottom;

        if(sprite.clipFlags != 0)
        {
            sprite.moveTo(0, 0, 0, 0);
        }
    }

    private static final long clamp(long v)
    {
        return v < -(1L << 29) ? -(1L << 29) : v > 1L << 29 ? 1L << 29 : v;
    }

    void copyPixelRows(int[] dest, int destWidth, int destHeight, int x0, int y0, int x1, int y1)
    {
        int l = x0 > left ? x0 : left;
        int t = y0 > top ? y0 : top;
        int r = x1 < right ? x1 : right;
        int b = y1 < bottom ? y1 : bottom;
        int forwardX = sin(yaw);
        int forwardZ = -cos(yaw);
        int skyRow = top + horizonRow;

        for(int x = l; x < r; x++)
        {
            // the ray's sideways step per unit of distance
            int lateral = ((x - left << 1) - width + 1 << 14) / width;
            int dirX = forwardX - multiply(forwardZ, lateral);
            int dirZ = forwardZ + multiply(forwardX, lateral);
            int covered = b;
            int d = NEAR;

            while(d < farClip && covered > t)
            {
                int px = eyeX + multiply(dirX, d);
                int pz = eyeZ + multiply(dirZ, d);
                int sy = skyRow + (int)((long)width * (eyeY - texture.heightAt(px, pz)) / d);

                if(sy < covered)
                {
                    int color = groundColor(px, pz) | (d >> 15 > 254 ? 254 : d >> 15) << 24;

                    for(int y = sy > t ? sy : t; y < covered; y++)
                    {
                        dest[y * destWidth + x] = color;
                    }

                    covered = sy;
                }

                d += d < 8 << 15 ? 8192 : d >> 5;
            }

            for(int y = t; y < covered; y++)
            {
                dest[y * destWidth + x] = 0xff000000 | (y < skyRow ? blendColor(skyTop, skyBottom, divide(y - top, skyRow - top)) : skyBottom);
            }
        }

        super.copyPixelRows(dest, destWidth, destHeight, x0, y0, x1, y1);
    }

    /**
     * The tile pixel of the terrain at x, z, brightened or darkened by the slope there as the
     * course map shades it.
     */
    private final int groundColor(int x, int z)
    {
        int[] tile = TileBank.tile(texture.palette[texture.indexOf(x, z)]).pixels;
        int color = tile[(z >> 15 & 31) << 5 | x >> 15 & 31];
        int cell = (z >> 16 << 8) + (x >> 16);

        if(cell >= 0 && cell < 65279)
        {
            int difference = (texture.heightTable[cell] & 255) - (texture.heightTable[cell + 257] & 255);

            if(difference != 0)
            {
                color = texture.shadeColor(color, difference << 10);
            }
        }

        return color & 0xffffff;
    }
}
