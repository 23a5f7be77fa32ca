package graphics;

public class Display2 extends Component
{
    char[] charQueue;
    public boolean stopped;
    public int[] pixels;
    int queueTail;
    int queueHead;
    public int pointerX;
    public int pointerY;
    int[] keyBits;
    public GameHost output;
    
    public final void release()
    {
        if(this.pixels != null)
        {
            trackInts(this.pixels);
            this.pixels = null;
        }
    }

    void copyPixelRows(int[] dest, int destWidth, int destHeight, int startX, int startY, int endX, int endY)
    {
        int sourceStride = this.stride();
        int sourceIndex = startY * sourceStride + startX - this.top * sourceStride - this.left;
        int destIndex = startY * destWidth + startX;
        int rowLength = endX - startX;

        for(; startY < endY; ++startY)
        {
            System.arraycopy(this.pixels, sourceIndex, dest, destIndex, rowLength);
            sourceIndex += sourceStride;
            destIndex += destWidth;
        }
    }

    int[] dirtyRects;
    int dirtyCount;
    public int elapsed;
    int lastTick;

    public Display2()
    {
        this.keyBits = new int[2];
        this.charQueue = new char[10];
        this.dirtyRects = new int[32];
    }

    public void setOutput(GameHost host)
    {
        this.output = host;
        this.lastTick = host.currentTime();
    }

    public final boolean isRunning()
    {
        return !this.stopped;
    }

    public final boolean isKeyDown(char key)
    {
      if(key <= 57)
      {
        return (this.keyBits[key >> 5] & 1 << (key & 31)) != 0;
      }
      else
      {
        return false;
      }
    }

    public final void pushChar(char key)
    {
      if(key <= 57)
      {
        this.keyBits[key >> 5] |= 1 << (key & 31);
      }

      int next;

      if((next = this.queueTail + 1) == 10)
      {
        next = 0;
      }

      // the character is dropped when the ring buffer is full
      if(next != this.queueHead)
      {
        this.charQueue[this.queueTail] = key;
        this.queueTail = next;
      }
    }

    public final char pollChar()
    {
      int head;

      if((head = this.queueHead) == this.queueTail)
      {
        return '\u0000';
      }
      else
      {
        char key = this.charQueue[head];

        if((head += 1) == 10)
        {
          head = 0;
        }

        this.queueHead = head;
        return key;
      }
    }

    public final boolean matchesKey(char typed, char key)
    {
      return typed == key || this.isKeyDown(key);
    }

    public final void releaseKey(char key)
    {
      if(key <= 57)
      {
        this.keyBits[key >> 5] &= ~(1 << (key & 31));
      }
    }

    public void reset()
    {
    }

    final void markDirty(int x0, int y0, int x1, int y1)
    {
        if(this.parent != null)
        {
            this.parent.markDirty(x0, y0, x1, y1);
        }
        else
        {
            // dirty areas are at least 8 pixels wide and high
            if(x1 - x0 < 8)
            {
                x1 = x0 + 8;
            }

            if(y1 - y0 < 8)
            {
                y1 = y0 + 8;
            }

            if(x0 < this.left)
            {
                x0 = this.left;
            }

            if(x1 > this.right)
            {
                x1 = this.right;
            }

            if(y0 < this.top)
            {
                y0 = this.top;
            }

            if(y1 > this.bottom)
            {
                y1 = this.bottom;
            }

            if(x0 < x1 && y0 < y1)
            {
                int[] rects = this.dirtyRects;
                int count = this.dirtyCount;
                int pos = 0;

                while(pos < count)
                {
                    int rectLeft = rects[pos++];
                    int rectTop = rects[pos++];
                    int rectRight = rects[pos++];
                    int rectBottom = rects[pos++];
                    int overlapLeft = rectLeft;
                    int overlapTop = rectTop;
                    int overlapRight = rectRight;
                    int overlapBottom = rectBottom;

                    if(overlapLeft < x0)
                    {
                        overlapLeft = x0;
                    }

                    if(overlapTop < y0)
                    {
                        overlapTop = y0;
                    }

                    if(overlapRight > x1)
                    {
                        overlapRight = x1;
                    }

                    if(overlapBottom > y1)
                    {
                        overlapBottom = y1;
                    }

                    if(overlapLeft < overlapRight && overlapTop <= overlapBottom)
                    {
                        // already covered by a stored rectangle
                        if(x0 >= rectLeft && x1 <= rectRight && y0 >= rectTop && y1 <= rectBottom)
                        {
                            this.dirtyCount = count;
                            return;
                        }

                        // grow to the union, remove the stored one and scan again
                        if(x0 > rectLeft)
                        {
                            x0 = rectLeft;
                        }

                        if(y0 > rectTop)
                        {
                            y0 = rectTop;
                        }

                        if(x1 < rectRight)
                        {
                            x1 = rectRight;
                        }

                        if(y1 < rectBottom)
                        {
                            y1 = rectBottom;
                        }

                        if(pos < count)
                        {
                            System.arraycopy(rects, pos, rects, pos - 4, count - pos);
                        }

                        count -= 4;
                        pos = 0;
                    }
                }

                if(count <= rects.length - 4)
                {
                    rects[count++] = x0;
                    rects[count++] = y0;
                    rects[count++] = x1;
                    rects[count++] = y1;
                }
                else
                {
                    // the list is full: the last stored rectangle grows to take this one in
                    rects[count - 4] = x0 < rects[count - 4] ? x0 : rects[count - 4];
                    rects[count - 3] = y0 < rects[count - 3] ? y0 : rects[count - 3];
                    rects[count - 2] = x1 > rects[count - 2] ? x1 : rects[count - 2];
                    rects[count - 1] = y1 > rects[count - 1] ? y1 : rects[count - 1];
                }

                this.dirtyCount = count;
            }
        }
    }

    public final void flushDirty()
    {
        if(!this.isRunning())
        {
            return;
        }

        this.refresh(0, 0, 32768);
        int[] rects = this.dirtyRects;
        int pos = 0;
        int count = this.dirtyCount;

        while(pos < count)
        {
            int x0 = rects[pos++];
            int y0 = rects[pos++];
            int x1 = rects[pos++];
            int y1 = rects[pos++];

            if(x0 < x1 && y0 < y1)
            {
                super.copyPixelRows(this.pixels, this.width, this.height, x0, y0, x1, y1);

                if(this.output != null)
                {
                    this.output.repaintRegion(x0, y0, x1, y1);
                }
                else if(this.parent != null)
                {
                    this.parent.markDirty(this.left + x0, this.top + y0, this.left + x1, this.top + y1);
                }
            }
        }

        this.dirtyCount = 0;
    }

    public void setSize(int newWidth, int newHeight)
    {
        if(newWidth != this.width || newHeight != this.height)
        {
            this.width = newWidth;
            this.height = newHeight;
            this.release();
            this.pixels = allocInts(newWidth * newHeight);
            this.left = 0;
            this.top = 0;
            this.right = newWidth;
            this.bottom = newHeight;
            this.markDirty(0, 0, newWidth, newHeight);
        }
    }

    public final boolean intersects(Component other)
    {
        return other.left < other.right
        && other.right > this.left
        && other.left < this.right
        && other.bottom > this.top
        && other.top < this.bottom;
    }

    public final void advanceTime(int delay)
    {
        if(!this.isRunning())
        {
            return;
        }

        int target = this.lastTick + delay;
        int now = this.output.currentTime();
        int wait;

        if((wait = target - now) > 0)
        {
            this.output.sleep(wait);
            now = this.output.currentTime();
        }

        this.elapsed = now - this.lastTick;
        this.lastTick = now;
    }

    final void copyRegion(int x0, int y0, int x1, int y1)
    {
        if(x1 > this.width)
        {
            x1 = this.width;
        }

        if(y1 > this.height)
        {
            y1 = this.height;
        }

        super.copyPixelRows(this.pixels, this.width, this.height, x0, y0, x1, y1);
        this.output.repaintRegion(x0, y0, x1, y1);
        this.advanceTime(10);
    }

    public final void repaintColumns()
    {
       int step = 8;

       if(paintInStrips)
       {
          step = this.width >> 3;
       }

       this.refresh(0, 0, 32768);

       if(this.dirtyCount != 0)
       {
          for(int x = 0; x < this.width && this.isRunning(); x += step)
          {
            this.copyRegion(x, 0, x + step, this.height);
          }

          if(this.isRunning())
          {
            this.dirtyCount = 0;
          }
       }
    }

    public final void repaintRows()
    {
        this.refresh(0, 0, 32768);

        if(this.dirtyCount != 0)
        {
            for(int y = 0; y < this.height && this.isRunning(); y += 8)
            {
                this.copyRegion(0, y, this.width, y + 8);
            }

            if(this.isRunning())
            {
                this.dirtyCount = 0;
            }
        }
    }
}
