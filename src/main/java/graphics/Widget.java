/*
 * The 2-D scene node. Nodes form a tree through firstChild, nextSibling and parent, the link that
 * dirty areas travel up to the Display2 at the root. Each node has a
 * position relative to its parent in 15-bit fixed point, scaled by the scales above it, and a
 * size; refresh turns these into the screen rectangle left, top, right, bottom and marks every
 * area that moved, and copyPixelRows draws the nodes over one another in child order. Children
 * added with addChild are stacked under one another, BORDER pixels in from the edges, and the
 * node grows to hold them.
 */
package graphics;

public class Widget extends FixedMath
{
    public static final int BORDER = 2;

    public Widget firstChild;
    public Widget nextSibling;
    /**
     * The parent, which this node's dirty areas are forwarded to.
     */
    public Widget parent;
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int width;
    public int height;
    /**
     * The background colour: top byte 0xff is opaque, 0 draws nothing, anything else half blends.
     */
    public int style;
    /**
     * With style also set, the background is a vertical gradient from style down to this colour.
     */
    int foreground;
    public int tag;
    /**
     * Opacity, 32768 full; text at full strength also gets a shadow.
     */
    int opacity = 32768;
    int fixedX;
    int fixedY;
    int scale = 32768;
    /**
     * The on-screen pixel of the top-left corner and the on-screen scale from the last refresh.
     */
    int originX;
    int originY;
    int size;
    /**
     * Size asked for by setSize, where 0 means as large as the content.
     */
    int sizeWidth;
    int sizeHeight;
    int contentWidth;
    int contentHeight;
    /**
     * Set for a child that insertComponent added, which stays under those addComponent added.
     */
    boolean below;

    public final int getWidth()
    {
        return width;
    }

    public final int getHeight()
    {
        return height;
    }

    public final int getFixedX()
    {
        return fixedX;
    }

    public final int getFixedY()
    {
        return fixedY;
    }

    /**
     * Row length of the node's pixels.
     */
    final int stride()
    {
        return width;
    }

    public void setSize(int w, int h)
    {
        sizeWidth = w;
        sizeHeight = h;
        resize();
    }

    /**
     * Takes the larger of the asked size and the content in each direction.
     */
    final void resize()
    {
        invalidate();
        width = sizeWidth > contentWidth ? sizeWidth : contentWidth;
        height = sizeHeight > contentHeight ? sizeHeight : contentHeight;
    }

    /**
     * Places the node from x0, y0 to x1, y1 in whole pixels of its parent; content smaller than
     * that is centred in it.
     */
    public void setBounds(int x0, int y0, int x1, int y1)
    {
        setScreenPosition(x0, y0);
        setSize(x1 - x0, y1 - y0);
    }

    public final void setScreenPosition(int x, int y)
    {
        setFixedPosition(x << 15, y << 15);
    }

    public final void setFixedPosition(int x, int y)
    {
        fixedX = x;
        fixedY = y;
    }

    public final void translate(int dx, int dy)
    {
        fixedX += dx;
        fixedY += dy;
    }

    public final void setBackground(int color)
    {
        style = color;
        invalidate();
    }

    public final void setForeground(int color)
    {
        foreground = color;
        invalidate();
    }

    public final void setOpacity(int alpha)
    {
        opacity = alpha;
        invalidate();
    }

    /**
     * Adds a child after the others and stacks it under them.
     */
    public final void addChild(Widget w)
    {
        int y = contentHeight == 0 ? BORDER : contentHeight - BORDER;
        w.setScreenPosition(BORDER, y);
        addComponent(w);

        if(w.width + (BORDER << 1) > contentWidth)
        {
            contentWidth = w.width + (BORDER << 1);
        }

        contentHeight = y + w.height + BORDER;
        resize();
    }

    /**
     * Adds a child where it stands, drawn over all the others.
     */
    public final void addComponent(Widget w)
    {
        link(w, false);
    }

    /**
     * Adds a child where it stands, drawn over the children inserted before it and under those
     * added with addComponent.
     */
    public final void insertComponent(Widget w)
    {
        link(w, true);
    }

    /**
     * Puts w after the last child, or with below after the last child inserted below.
     */
    private final void link(Widget w, boolean below)
    {
        w.clear();
        w.parent = this;
        w.below = below;
        Widget last = null;

        for(Widget c = firstChild; c != null && (c.below || !below); c = c.nextSibling)
        {
            last = c;
        }

        if(last == null)
        {
            w.nextSibling = firstChild;
            firstChild = w;
        }
        else
        {
            w.nextSibling = last.nextSibling;
            last.nextSibling = w;
        }
    }

    public final void removeComponent(Widget w)
    {
        if(w != null && w.parent == this)
        {
            w.clear();
        }
    }

    public final void removeAll()
    {
        while(firstChild != null)
        {
            firstChild.clear();
        }

        contentWidth = 0;
        contentHeight = 0;
    }

    /**
     * Takes this node out of its parent, marking the area it covered.
     */
    public final void clear()
    {
        if(parent == null)
        {
            return;
        }

        hide();

        if(parent.firstChild == this)
        {
            parent.firstChild = nextSibling;
        }
        else
        {
            Widget w = parent.firstChild;

            while(w.nextSibling != this)
            {
                w = w.nextSibling;
            }

            w.nextSibling = nextSibling;
        }

        nextSibling = null;
        parent = null;
    }

    public final boolean isShown()
    {
        return parent != null;
    }

    void markDirty(int x0, int y0, int x1, int y1)
    {
        if(parent != null)
        {
            parent.markDirty(x0, y0, x1, y1);
        }
    }

    public final void invalidate()
    {
        if(left < right && top < bottom)
        {
            markDirty(left, top, right, bottom);
        }
    }

    /**
     * Marks this node and everything under it, which may lie outside it.
     */
    public final void repaintAll()
    {
        invalidate();

        for(Widget w = firstChild; w != null; w = w.nextSibling)
        {
            w.repaintAll();
        }
    }

    /**
     * Empties the screen rectangles of this node and those under it, marking what they covered, so
     * that they are marked again where they next appear.
     */
    final void hide()
    {
        moveTo(0, 0, 0, 0);

        for(Widget w = firstChild; w != null; w = w.nextSibling)
        {
            w.hide();
        }
    }

    /**
     * Sets the screen rectangle, marking the old and the new area when it changes.
     */
    final void moveTo(int x0, int y0, int x1, int y1)
    {
        if(x0 != left || y0 != top || x1 != right || y1 != bottom)
        {
            invalidate();
            left = x0;
            top = y0;
            right = x1;
            bottom = y1;
            invalidate();
        }
    }

    /**
     * Puts the top-left corner at the fixed screen point x, y with on-screen scale s.
     */
    void place(int x, int y, int s)
    {
        size = s;
        originX = x >> 15;
        originY = y >> 15;
        moveTo(originX, originY, originX + (width * s + 32767 >> 15), originY + (height * s + 32767 >> 15));
    }

    /**
     * Lays out this node and its children: x and y are the parent's corner in fixed screen units
     * and scale the parent's on-screen scale.
     */
    void refresh(int x, int y, int scale)
    {
        x += multiply(fixedX, scale);
        y += multiply(fixedY, scale);
        scale = multiply(scale, this.scale);
        place(x, y, scale);

        if(contentHeight != 0)
        {
            x += multiply((width - contentWidth) << 14, scale);
            y += multiply((height - contentHeight) << 14, scale);
        }

        for(Widget w = firstChild; w != null; w = w.nextSibling)
        {
            w.refresh(x, y, scale);
        }
    }

    /**
     * Draws this node and its children over dest, inside x0, y0 to x1, y1. A child with children
     * of its own gets the whole area, since they may lie outside it; any other gets the part
     * inside its rectangle.
     */
    void copyPixelRows(int[] dest, int destWidth, int destHeight, int x0, int y0, int x1, int y1)
    {
        int l = x0 > left ? x0 : left;
        int t = y0 > top ? y0 : top;
        int r = x1 < right ? x1 : right;
        int b = y1 < bottom ? y1 : bottom;

        if(style != 0 && l < r && t < b)
        {
            fill(dest, destWidth, l, t, r, b);
        }

        for(Widget w = firstChild; w != null; w = w.nextSibling)
        {
            if(w.firstChild != null)
            {
                w.copyPixelRows(dest, destWidth, destHeight, x0, y0, x1, y1);
                continue;
            }

            l = x0 > w.left ? x0 : w.left;
            t = y0 > w.top ? y0 : w.top;
            r = x1 < w.right ? x1 : w.right;
            b = y1 < w.bottom ? y1 : w.bottom;

            if(l < r && t < b)
            {
                w.copyPixelRows(dest, destWidth, destHeight, l, t, r, b);
            }
        }
    }

    private final void fill(int[] dest, int destWidth, int x0, int y0, int x1, int y1)
    {
        int color = style;
        boolean opaque = (color >>> 24) == 0xff;

        for(int y = y0; y < y1; y++)
        {
            if(foreground != 0)
            {
                color = blendColor(style, foreground, divide(y - top, bottom - top));
                opaque = true;
            }

            int half = color >> 1 & 0x7f7f7f;

            for(int i = y * destWidth + x0, end = i + x1 - x0; i < end; i++)
            {
                dest[i] = opaque ? color : (dest[i] >> 1 & 0x7f7f7f) + half;
            }
        }
    }
}
