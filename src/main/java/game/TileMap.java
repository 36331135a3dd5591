package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Two-layer 8-bit tile grid with a per-layer tileset id packed in one header
 * byte.
 * <p>
 * File format: byte width, byte height, byte tileWidth, byte tileHeight, byte
 * tileset nibbles ([4:7] layer-0 tileset, [0:3] layer-1 tileset), then
 * width*height bytes for layer 0 and the same for layer 1.
 */
public final class TileMap
{
    private static final byte LAYER_0 = 0;
    /**
     * HIGH shares the value 0 with LAYER_0; extractNibble uses HIGH and LOW as selectors, getTilesetId
     * uses LAYER_0 and LOW as layer indices.
     */
    private static final byte HIGH = 0;
    private static final byte LOW = 1;
    /**
     * Exclusive bound handed to isInRange, so tileset ids must be 0 to 15 to be stored.
     */
    private static final byte MAX_NIBBLE = 16;
    private static final int LAYER_COUNT = 2;

    public int width;
    public int height;
    public byte tileWidth;
    public byte tileHeight;
    private byte[] tilesetIds;
    private byte[][] cells;
    private int cellCount;

    // load builds the map with this constructor, fills it and returns it.
    private TileMap(byte width, byte height, byte tileWidth, byte tileHeight)
    {
        // Both dimensions are read unsigned, so a width or height above 127 stays positive.
        this.width = width & 0xFF;
        this.height = height & 0xFF;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.cellCount = this.width * this.height;

        // One byte per tileset layer, 0xFF until set.
        this.tilesetIds = new byte[LAYER_COUNT];
        for (int i = 0; i < this.tilesetIds.length; i++)
        {
            // 0xFF is also what getTilesetId returns for an unknown index, so it reads the same as "no
            // tileset".
            this.tilesetIds[i] = (byte) 0xFF;
        }

        this.cells = new byte[LAYER_COUNT][this.cellCount];
    }

    public final byte getTilesetId(byte layer)
    {
        switch (layer)
        {
            case LAYER_0:
                return this.tilesetIds[0];

            case LOW:
                return this.tilesetIds[1];

            default:
                return (byte) 0xFF;
        }
    }

    private void setTilesetId(byte layer, byte value)
    {
        // Out-of-range values are dropped silently and the layer keeps 0xFF.
        if (LevelScreen.isInRange(0, LAYER_COUNT, layer) && LevelScreen.isInRange(0, MAX_NIBBLE, value))
        {
            this.tilesetIds[layer] = value;
        }
    }

    public final byte getCell(int layer, int index)
    {
        // Only the upper bound is checked; a negative index or a layer other than 0 or 1 still
        // throws.
        if (index < this.cells[layer].length)
        {
            return this.cells[layer][index];
        }
        else
        {
            return 0;
        }
    }

    private void setCell(int layer, int index, byte tile)
    {
        this.cells[layer][index] = tile;
    }

    /** HIGH picks the first nibble (bits 4-7), LOW the second (bits 0-3). */
    private static byte extractNibble(byte packed, byte which)
    {
        byte nibble;
        switch (which)
        {
            case HIGH:
                // Masked to 8 bits before the shift, so 0xA3 gives 0x0A.
                nibble = (byte) ((packed & 0xFF) >>> 4);
                break;

            case LOW:
                nibble = (byte) (packed & 0xF);
                break;

            default:
                nibble = (byte) 0xFF;
        }
        return nibble;
    }

    /** Bit 7 of b, as 0 or 1. */
    public static final byte highBit(byte b)
    {
        return (byte) ((b & 0xFF) >>> 7);
    }

    /** b with bit 7 masked off. */
    public static final byte lowBits(byte b)
    {
        return (byte) (b & 0x7f);
    }

    /** Decode a TileMap from the jar file fileName. */
    public static final TileMap load(String fileName)
    {
        TileMap map = null;
        try
        {
            ByteArrayInputStream is = new ByteArrayInputStream(Assets.getInstance().loadBytes(fileName));
            DataInputStream dis = new DataInputStream(is);

            byte width = dis.readByte();
            byte height = dis.readByte();
            byte tileWidth = dis.readByte();
            byte tileHeight = dis.readByte();

            byte tilesetNibbles = dis.readByte();

            map = new TileMap(width, height, tileWidth, tileHeight);

            // One tileset id per layer, packed as two nibbles in one byte.
            map.setTilesetId(LAYER_0, extractNibble(tilesetNibbles, HIGH));
            map.setTilesetId((byte) 1, extractNibble(tilesetNibbles, LOW));

            for (byte layer = 0; layer < LAYER_COUNT; layer++)
            {
                for (int i = 0; i < map.cellCount; i++)
                {
                    map.setCell(layer, i, dis.readByte());
                }
            }

            dis.close();
        }
        catch (Exception err)
        {
            // Any read or decode failure, including short data, makes load return null.
            err.printStackTrace();
            return null;
        }

        return map;
    }

    /** Decode the monster/trigger list in the jar file fileName; dispatches on a kind byte per entry. */
    public static final Monster[] loadObjects(String fileName)
    {
        Monster[] monsters = null;

        try
        {
            ByteArrayInputStream is = new ByteArrayInputStream(Assets.getInstance().loadBytes(fileName));
            DataInputStream dis = new DataInputStream(is);

            // A count byte of 0x80 or more reads as negative, so no array is made and the loop
            // does not run; the method returns null.
            short monCount = dis.readByte();

            if (monCount > 0)
            {
                monsters = new Monster[monCount];
            }
            // Resets the shared id counter before the readers run, so ids restart at zero per
            // list.
            Monster.nextId = 0;
            for (short i = 0; i < monCount; i++)
            {
                byte kind = dis.readByte();

                Monster m;
                switch (kind)
                {
                    case 10:
                        m = Monster.readDecor(dis);
                        break;

                    case 11:
                        m = Monster.readBonus(dis);
                        break;

                    case 3:
                        m = Monster.readBeam(dis);
                        break;

                    case 1:
                        m = Monster.readBoss(dis);
                        break;

                    case 0:
                        m = Monster.readBossPath(dis);
                        break;

                    case 5:
                        m = Monster.readFixed(dis);
                        break;

                    case 6:
                        m = Monster.readTimed(dis);
                        break;

                    case 7:
                        m = Monster.readMoving(dis);
                        break;

                    case 8:
                        m = Monster.readPath(dis);
                        break;

                    case 4:
                        m = Monster.readPickup(dis);
                        break;

                    // An unknown kind stores null and reads none of its payload, so later entries
                    // are read from the wrong offset.
                    default:
                        m = null;
                }
                monsters[i] = m;
            }
            dis.close();
        }
        catch (Exception err)
        {
            err.printStackTrace();
            return null;
        }

        return monsters;
    }
}
