/*
 * The frames of one sprite pack resource, name + ".bin" (a bare name would be taken for the package
 * of the same name on the class path). The pack is, as DataInputStream reads it: a frame count,
 * then per frame its width, height, hot spot x and y (shorts), and the length and bytes of its
 * run-length coded pixels in PackedImage's format. Frames are decoded when first drawn; when
 * the byte budget runs short the decoded pixels are let go, to be decoded again when next drawn.
 */
package graphics;

import java.io.DataInputStream;
import java.io.IOException;

public class Sprites extends FixedMath implements LowMemoryHandler
{
    PackedImage[] frames;

    /**
     * Reads the pack resource name for the game on host; mode is kept with each frame as its alpha
     * mode.
     */
    public Sprites(GameHost host, String name, int mode)
    {
        try
        {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + name + ".bin"));
            frames = new PackedImage[in.readUnsignedShort()];

            for(int i = 0; i < frames.length; i++)
            {
                PackedImage image = new PackedImage();
                image.frameWidth = in.readShort();
                image.frameHeight = in.readShort();
                image.offsetX = in.readShort();
                image.offsetY = in.readShort();
                image.alphaMode = (byte)mode;
                image.rleData = allocBytes(in.readUnsignedShort());
                in.readFully(image.rleData);
                frames[i] = image;
            }

            in.close();
        }
        catch(IOException e)
        {
        }

        budgetListener = this;
    }

    /**
     * Frame n with its pixels decoded.
     */
    final PackedImage frame(int n)
    {
        PackedImage image = frames[n];

        if(image.pixelBuffer == null)
        {
            int[] pixels = allocInts(image.frameWidth * image.frameHeight);
            image.decodePixels(pixels);
            image.pixelBuffer = pixels;
        }

        return image;
    }

    public final void onLowMemory(int bytes)
    {
        for(int i = 0; i < frames.length; i++)
        {
            if(frames[i].pixelBuffer != null)
            {
                trackInts(frames[i].pixelBuffer);
                frames[i].pixelBuffer = null;
            }
        }
    }
}
