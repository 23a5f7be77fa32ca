/*
 * A line or block of text in the shared bitmap font: plain text, a counter (the text, then the
 * number setValue gives) or an entry (the text, then a buffer being typed). The text is drawn in
 * the shared text colour at the label's opacity, centred as a block in the label when the label
 * is larger than it.
 */
package graphics;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holds text in the shared bitmap font, plain or followed by a counter value or by a typed buffer.
 * setText, setValue and setBuffer each store their part and then call update, which measures the
 * shown string, one line per newline, to set the content size and resize. copyPixelRows then draws
 * the glyphs centred in the label. Since update measures with the static font, setFont must come
 * before any label gets text, the text constructor included. loadText word-wraps a resource to the
 * label's width and passes the result to setText.
 */
public class Label extends Widget
{
    static BitmapFont font;
    static int textColor;
    String text = "";
    StringBuffer buffer;
    int value;
    boolean counter;

    public Label()
    {
    }

    public Label(String text)
    {
        setText(text);
    }

    public static final void setFont(BitmapFont font)
    {
        Label.font = font;
    }

    public static final BitmapFont font()
    {
        return font;
    }

    public static final void setTextColor(int color)
    {
        textColor = color;
    }

    public final void setTag(int tag)
    {
        this.tag = tag;
    }

    public final void setText(String text)
    {
        this.text = text;
        update();
    }

    public final void setValue(int value)
    {
        this.value = value;
        // Nothing clears this flag, so once a value is set, shown ignores any buffer.
        counter = true;
        update();
    }

    public final void setBuffer(StringBuffer buffer)
    {
        this.buffer = buffer;
        update();
    }

    /**
     * Reads a text resource and breaks its lines between words to fit the label's width.
     */
    public final void loadText(String name)
    {
        StringBuffer read = new StringBuffer();

        try
        {
            InputStream in = getClass().getResourceAsStream("/" + name);
            byte[] chunk = new byte[256];
            int n;

            while((n = in.read(chunk)) > 0)
            {
                read.append(new String(chunk, 0, n));
            }

            // On a read error the text read so far is kept and still wrapped.
            in.close();
        }
        catch(IOException e)
        {
        }

        String s = read.toString();
        StringBuffer out = new StringBuffer();
        // The width left for text once a border is taken off each side.
        int room = sizeWidth - (BORDER << 1);
        int lineWidth = 0;
        int i = 0;

        while(i < s.length())
        {
            char c = s.charAt(i);

            // A newline is kept and starts a fresh line, while carriage returns and runs of spaces
            // are dropped, so words end up one space apart.
            if(c == '\n')
            {
                out.append(c);
                lineWidth = 0;
            }

            if(c == '\n' || c == '\r' || c == ' ')
            {
                i++;
                continue;
            }

            int end = i;

            while(end < s.length() && " \r\n".indexOf(s.charAt(end)) < 0)
            {
                end++;
            }

            String word = s.substring(i, end);
            int w = font.measureText(word);
            // A space goes only between words on the same line.
            int space = lineWidth == 0 ? 0 : font.advanceOf(' ');

            // With room 100, a line at 60, a space of 4 and a word of 40, the total is 104, so the
            // word starts a new line. A word wider than room on an empty line still goes there
            // whole.
            if(space != 0 && lineWidth + space + w > room)
            {
                out.append('\n');
                lineWidth = 0;
                space = 0;
            }
            else if(space != 0)
            {
                out.append(' ');
            }

            out.append(word);
            lineWidth += space + w;
            i = end;
        }

        setText(out.toString());
    }

    private final String shown()
    {
        if(counter)
        {
            return text + value;
        }

        return buffer == null ? text : text + buffer;
    }

    /**
     * Measures the text block, one line per newline, and resizes to it.
     */
    private final void update()
    {
        String s = shown();
        int lines = 1;
        int widest = 0;
        int start = 0;

        // Running to i == length measures the last line too: "a\nbc" gives 2 lines, as wide as the
        // wider of "a" and "bc".
        for(int i = 0; i <= s.length(); i++)
        {
            if(i == s.length() || s.charAt(i) == '\n')
            {
                int w = font.measureText(s.substring(start, i));

                if(w > widest)
                {
                    widest = w;
                }

                // A trailing newline still counts a line, so "a\n" is two lines high.
                if(i < s.length())
                {
                    lines++;
                }

                start = i + 1;
            }
        }

        contentWidth = widest;
        contentHeight = lines * font.getLineHeight();
        resize();
    }

    void copyPixelRows(int[] dest, int destWidth, int destHeight, int x0, int y0, int x1, int y1)
    {
        super.copyPixelRows(dest, destWidth, destHeight, x0, y0, x1, y1);
        String s = shown();
        // Text wider than the label gets a negative offset and starts left of the origin.
        int lineLeft = originX + (width - contentWidth >> 1);
        int x = lineLeft;
        int y = originY + (height - contentHeight >> 1);

        for(int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);

            if(c == '\n')
            {
                x = lineLeft;
                y += font.getLineHeight();
                continue;
            }

            // Glyph positions are passed in 15-bit fixed point along with the clip rectangle.
            font.drawGlyph(c, dest, destWidth, destHeight, x0, y0, x1, y1, x << 15, y << 15, textColor, opacity);
            x += font.advanceOf(c);
        }
    }
}
