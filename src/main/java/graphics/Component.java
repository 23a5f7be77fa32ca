/*
 * A scene node that can show one frame of a sprite pack, stand at a point of the 3-D course for
 * the Landscape to project, and hold a panel of labels stacked under one another. A sprite is
 * drawn from its hot spot, or from the point setOrigin gives down its height, at its on-screen
 * scale, shade, opacity and depth byte.
 */
package graphics;

public class Component extends Widget
{
    /**
     * A pinned sprite is drawn even past the landscape's far clip.
     */
    public boolean pinned;
    public int worldX;
    public int worldY;
    public int worldZ;
    /**
     * Set by the Landscape: 0 in view, 1 behind the eye, 2 past the far clip.
     */
    public int clipFlags;
    public int screenLeft;
    public int screenRight;
    public int screenBottom;
    Sprites sprites;
    int frame;
    int shade = 32768;
    int depth;
    /**
     * Point of the frame's height that stands at the position, 32768 the bottom; -1 for the
     * frame's hot spot.
     */
    int anchor = -1;
    int farClip;
    PackedImage shadedImage;

    public Component()
    {
    }

    public Component(int x, int y, int w, int h, int background)
    {
        setScreenPosition(x, y);
        setSize(w, h);
        style = background;
    }

    /**
     * An instance of the named class, or null.
     */
    public static final Component create(String name)
    {
        try
        {
            return (Component)Class.forName(name).newInstance();
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Adds w centred on this node.
     */
    public final void activate(Widget w)
    {
        w.setScreenPosition((width - w.width) >> 1, (height - w.height) >> 1);
        addComponent(w);
    }

    public final Label addLabel(String text)
    {
        Label label = new Label(text);
        addChild(label);
        return label;
    }

    public final void addLine(String text)
    {
        addLabel(text);
    }

    /**
     * A label showing prefix and then the number setValue gives, wide enough for digits digits.
     */
    public final Label addCounter(String prefix, int digits)
    {
        Label label = new Label(prefix);
        StringBuffer room = new StringBuffer(prefix);

        while(--digits >= 0)
        {
            room.append('0');
        }

        label.setSize(Label.font().measureText(room.toString()), 0);
        addChild(label);
        return label;
    }

    /**
     * A label showing prefix and then the buffer setBuffer gives, wide enough for chars characters.
     */
    public final Label addEntry(String prefix, int chars)
    {
        return addCounter(prefix, chars);
    }

    public final void setSprite(Sprites sprites, int frame)
    {
        this.sprites = sprites;
        setFrame(frame);
    }

    public final void setFrame(int frame)
    {
        this.frame = frame;
        PackedImage image = sprites.frames[frame];
        sizeWidth = image.frameWidth;
        sizeHeight = image.frameHeight;
        resize();
    }

    public final void setScale(int scale)
    {
        this.scale = scale;
    }

    public final int getScale()
    {
        return scale;
    }

    public final void setOrigin(int anchor)
    {
        this.anchor = anchor;
    }

    public final void setShade(int shade)
    {
        this.shade = shade;
        invalidate();
    }

    public final int getShade()
    {
        return shade;
    }

    public final void setDepth(int depth)
    {
        this.depth = depth;
        invalidate();
    }

    public final void setFarClip(int farClip)
    {
        this.farClip = farClip;
    }

    public final void setWorldPosition(int x, int y, int z)
    {
        worldX = x;
        worldY = y;
        worldZ = z;
    }

    public final int getX()
    {
        return worldX;
    }

    public final int getY()
    {
        return worldY;
    }

    public final int getZ()
    {
        return worldZ;
    }

    void place(int x, int y, int s)
    {
        if(sprites != null)
        {
            PackedImage image = sprites.frames[frame];
            x -= image.offsetX * s;
            y -= (anchor < 0 ? image.offsetY : multiply(image.frameHeight, anchor)) * s;
        }

        super.place(x, y, s);
    }

    void copyPixelRows(int[] dest, int destWidth, int destHeight, int x0, int y0, int x1, int y1)
    {
        super.copyPixelRows(dest, destWidth, destHeight, x0, y0, x1, y1);
        int l = x0 > left ? x0 : left;
        int t = y0 > top ? y0 : top;
        int r = x1 < right ? x1 : right;
        int b = y1 < bottom ? y1 : bottom;

        if(sprites == null || l >= r || t >= b)
        {
            return;
        }

        PackedImage image = sprites.frame(frame);

        if(shade != 32768)
        {
            image = shaded(image);
        }

        image.drawScaledBlend(dest, destWidth, destHeight, l, t, r, b, originX << 15, originY << 15, size, depth, opacity);
    }

    /**
     * The frame with each colour channel scaled by shade, the blend level kept.
     */
    private final PackedImage shaded(PackedImage image)
    {
        PackedImage copy = shadedImage;

        if(copy == null)
        {
            shadedImage = copy = new PackedImage();
        }

        int[] source = image.pixelBuffer;

        if(copy.pixelBuffer == null || copy.pixelBuffer.length != source.length)
        {
            copy.pixelBuffer = new int[source.length];
        }

        int k = shade >> 7;

        for(int i = 0; i < source.length; i++)
        {
            int p = source[i];
            copy.pixelBuffer[i] = p & 0xff000000 | (p & 0xff00ff) * k >>> 8 & 0xff00ff | (p & 0xff00) * k >>> 8 & 0xff00;
        }

        copy.frameWidth = image.frameWidth;
        return copy;
    }
}
