/*
 * The 32 by 32 terrain textures, one per tile id, which TextureRenderer's palette names for each
 * colour of a course: the course map and the Landscape take each point's pixel from them.
 */
package graphics;

public class TileBank extends FixedMath
{
    static TileBank[] tiles = new TileBank[8];

    public int[] pixels;

    public static final TileBank tile(int id)
    {
        return tiles[id];
    }

    /**
     * Decodes frame id of sprites as tile id, once.
     */
    static final void load(int id, Sprites sprites)
    {
        if(tiles[id] == null)
        {
            TileBank tile = new TileBank();
            tile.pixels = tile.allocInts(1024);
            sprites.frames[id].decodePixels(tile.pixels);
            tiles[id] = tile;
        }
    }
}
