/*
 * Holds one 64x64 tile's header fields, read from the stream, and its 4096 decoded ARGB pixels.
 */
package net.renvatec.rdp.surface;

import net.renvatec.utils.DataView;

public class RemoteFXTile
{
    public static final int TILE_SIZE = 4096;

    int quantIdxY;
    int quantIdxCb;
    int quantIdxCr;

    int YLen;

    int CbLen;

    int CrLen;

    int x;

    int y;

    /**
     * Pixels are stored row-major with a stride of 64.
     */
    public int[] data = new int[TILE_SIZE];

    void readHeaderfromStream(DataView d)
    {
        d.skipPosition(6);

        quantIdxY = d.getByte();
        quantIdxCb = d.getByte();
        quantIdxCr = d.getByte();

        // Tile indices become pixel offsets, e.g. index 3 gives 192.
        x = d.getLittleEndian16() * 64;
        y = d.getLittleEndian16() * 64;

        YLen = d.getLittleEndian16();
        CbLen = d.getLittleEndian16();
        CrLen = d.getLittleEndian16();
    }
}
