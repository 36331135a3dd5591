package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class handles a generic tile sheet (tiles in a grid)
 * Most game elements/objects will use a tile sheet to handle animations
 */
public final class TileSheet
{
    /**
     * Always columns * rows; loadTiles reads exactly this many bytes and tiles has this length.
     */
    private int tileCount;
    /**
     * Stored as byte, so tile sizes above 127 wrap to negative values.
     */
    private byte tileWidth;
    private byte tileHeight;
    private byte columns;
    private byte rows;
    private byte[] tiles;
    private Image image;
    /**
     * Initializes the internal fields of the tile sheet and allocates the tiles array
     * @param imageName name of the image holding the tiles
     * @param tileWidth width of a single tile
     * @param tileHeight height of a single tile
     */
    public TileSheet(String imageName, byte tileWidth, byte tileHeight)
    {
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;

        image = Assets.getInstance().loadImage(imageName);

        //Calculate the columns and rows of the tile sheet using this information
        columns = (byte) (image.getWidth() / this.tileWidth);
        rows = (byte) (image.getHeight() / this.tileHeight);

        //Total tiles = columns * rows and allocate the tiles array
        tileCount = columns * rows;
        // One info byte per tile, all 0 until loadTiles fills them.
        tiles = new byte[this.tileCount];
    }
    /**
     * Sets a tile information which would be used to customize drawing behavior
     * @param tile index of the tile
     * @param info information stored for the tile
     */
    private void setTile(final int tile, final byte info)
    {
        // A negative value is only reported; it is still stored below.
        if(info < 0)
        {
            System.out.println("Información no válida");
        }
        tiles[tile] = info;
    }
    /**
     * Returns the information stored for a tile
     * @param tile index of the tile
     * @return the tile information, or 0 when the index is out of range
     */
    public final byte getTile(int tile)
    {
        // Only the upper bound is checked, so a negative index still throws.
        if(tile < tiles.length)
        {
            return tiles[tile];
        }
        return 0;
    }
    /**
     * Draws a tile from the tile sheet, flipped when flip is not 0
     * @param g graphics context
     * @param x screen x
     * @param y screen y
     * @param tile index of the tile
     * @param flip 0 draws the tile as is, any other value draws it flipped
     */
    public final void drawTile(Graphics g, int x, int y, int tile, byte flip)
    {
        // Tiles are numbered row by row, e.g. with 5 columns tile 7 is row 1, column 2.
        final int row = tile / columns;
        final int col = tile % columns;
        int dx, dy;
        switch(flip)
        {
            case 0:
            {
                // The whole sheet is drawn shifted so the wanted tile lands at (x, y), and the
                // clip below hides the rest.
                dx = x - col * tileWidth;
                dy = y - row * tileHeight;
                // The clip is left set after drawing; later draws on g are limited to this tile
                // rect unless they reset it.
                g.setClip(x, y, tileWidth, tileHeight);
                g.drawImage(image, dx, dy, Graphics.TOP | Graphics.LEFT);
                return;
            }
            default:
            {
                drawTileFlipped(g, x, y, tile);
            }
        }
    }
    /**
     * Draws a tile mirrored horizontally, one pixel column at a time
     * @param g graphics context
     * @param x screen x
     * @param y screen y
     * @param tile index of the tile
     */
    private final void drawTileFlipped(Graphics g, int x, int y, int tile)
    {
        final int row = tile / columns;
        final int col = tile % columns;
        int dx, dy;
        // Rows are not mirrored, so the vertical offset matches the unflipped draw.
        dy = y - row * tileHeight;

        // One pass per pixel column, each through a 1 px wide clip, because the mirroring is done
        // by placement rather than by a transform.
        for(int i = 0; i < tileWidth; i++)
        {
            // Shifts the sheet so source column i of the tile lands at screen column x + tileWidth
            // - 1 - i. With tileWidth 8 and col 0: i = 0 gives dx = x + 7 and i = 1 gives dx = x +
            // 5, so column 1 shows at x + 6.
            dx = x - col * tileWidth + (tileWidth - 1 - (i << 1));
            g.setClip(x + (tileWidth - 1) - i, y, 1, tileHeight);
            g.drawImage(image, dx, dy, Graphics.TOP | Graphics.LEFT);
        }
    }
    /**
     * Loads the information of the tiles to customize drawing behavior for each tile
     * @param fileName name of the resource holding one byte per tile
     * @param tileSheet tile sheet that receives the information
     */
    public final static void loadTiles(String fileName, TileSheet tileSheet)
    {
        try
        {
            ByteArrayInputStream stream = new ByteArrayInputStream(Assets.getInstance().loadBytes(fileName));
            DataInputStream is = new DataInputStream(stream);
            // The resource must hold at least tileCount bytes; a short one ends in an exception
            // that is printed, leaving the remaining tiles at their old values.
            for(int i = 0; i < tileSheet.tileCount; i++)
            {
                tileSheet.setTile(i, is.readByte());
            }
            is.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
