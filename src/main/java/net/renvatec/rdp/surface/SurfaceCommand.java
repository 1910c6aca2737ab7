/*
 * Walks a block of surface commands, sending bits commands to decode and frame markers to an
 * optional frame acknowledgement, and then commits the painting once. registOutputLayer must be
 * called first, because it supplies the canvas, the output layer and the acknowledgement flag.
 * decode reads the destination corner and the extended bitmap header, decodes the pixels with the
 * codec named by the codec ID, draws them with setRGB, and finally moves the position to the end
 * of the bitmap data however much the codec consumed.
 */
package net.renvatec.rdp.surface;

import com.privitra.graphic.Rect;

import java.io.IOException;

import net.renvatec.rdp.RdpException;
import net.renvatec.rdp.RdpSlowPathLayer;
import net.renvatec.rdp.bitmap.BitmapDecoder;
import net.renvatec.rdp.interfaces.CanvasInterface;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

/**
 * Processes surface commands: SetSurfaceBits, StreamSurfaceBits and FrameMarker.
 */
public class SurfaceCommand
{
	// ///////////////////SURFACE CODECIDS////////////////////////

	public static final byte CODEC_ID_NONE = 0x00;

	public static final byte CODEC_ID_NSCODEC = (byte) 0x01;

	public static final byte CODEC_ID_JPEG = (byte) 0x02;

	public static final byte CODEC_ID_REMOTEFX = 0x03;

	// ////////////////////////SURFACECMDS/////////////////////////

	private static final int CMDTYPE_SET_SURFACE_BITS = 0x0001;

	private static final int CMDTYPE_FRAME_MARKER = 0x0004;

	private static final int CMDTYPE_STREAM_SURFACE_BITS = 0x006;

	// ////////////FRAMEACTION AKA SURFACECMDS FRAME MARKER///////////

	private static final int SURFACECMD_FRAMEACTION_END = 0x0001;

	private RdpSlowPathLayer rdpLayer;

	private RemoteFX rfx = new RemoteFX();

	private CanvasInterface surface;

	private NSCodec nscodec = new NSCodec();

	private boolean supportAck;

	/**
	 * Must be called before processSurfaceCMDS, since surface and rdpLayer are null until then.
	 */
	public void registOutputLayer(RdpSlowPathLayer rdp)
	{
		rdpLayer = rdp;
		surface = rdp.getConfig().surface;
		supportAck = rdp.getConfig().serverCapability.supportFrameAck;
	}

	public final void processSurfaceCMDS(DataView s) throws RdpException, IOException, CryptoException
	{
		// Commands are read back to back until the view's end is reached.
		int end = s.getEnd();
		while (true)
		{
			if (s.getPosition() >= end)
				break;

			int cmdType = s.getLittleEndian16();
			switch (cmdType)
			{
			case CMDTYPE_SET_SURFACE_BITS:
			case CMDTYPE_STREAM_SURFACE_BITS:
				decode(s);
				break;
			case CMDTYPE_FRAME_MARKER:
				processFrameMarker(s);
				break;
			default:
				System.out.println("Invalid surface cmd:" + cmdType);
				break;
			}
		}
		// The canvas is committed once per block, after every command has been drawn.
		surface.commitPaint();
	}

	private final void processFrameMarker(DataView s) throws RdpException, IOException, CryptoException
	{
		int frameAction = s.getLittleEndian16();
		int frameId = s.getLittleEndian32();
		// An acknowledgement is sent only when the server capability allows it and the marker ends
		// a frame.
		if (supportAck && frameAction == SURFACECMD_FRAMEACTION_END)
			rdpLayer.sendFrameAck(frameId);
	}

	public void decode(DataView data) throws RdpException
	{
		/* SetSurfaceBits PDU layout:
		 |--------------------------------------------------------------------------------------|
		 | destLeft | destTop | destRight | destBottom | extended Bitmap Data                   |
		 |--------------------------------------------------------------------------------------|
		 | 2 bytes  | 2 bytes | 2 bytes   |  2 bytes   | variable                               |
		 |--------------------------------------------------------------------------------------|               
		 */
		int destLeft = data.getLittleEndian16();
		int destTop = data.getLittleEndian16();
		int destRight = data.getLittleEndian16();
		int destBottom = data.getLittleEndian16();
		processExtendedBitmapData(data, destLeft, destTop, destRight, destBottom);
	}

	public void processExtendedBitmapData(DataView data, int destLeft, int destTop, int destRight, int destBottom)
			throws RdpException
	{
		/*Extended Bitmap Data:
		 |------------------------------------------------------------------------------------------|
		 | bpp        | Reserved   | Codec ID   | Width     | Height     | Bitmap data length   | Bitmap data |
		 | 1 byte     | 2 bytes    | 1 bytes    | 2 bytes   | 2 bytes    | 4 bytes              | variable    |
		 |------------------------------------------------------------------------------------------|
		 */
		int bpp = data.getByte();
		data.skipPosition(2);//reserved
		int codecID = data.getByte();
		int width = data.getLittleEndian16();
		int height = data.getLittleEndian16();
		int bitmapDatalength = data.getLittleEndian32();
		// The length must fit within the bytes left, so the jump to next stays inside the view; a
		// negative value is rejected too.
		if (bitmapDatalength < 0 || bitmapDatalength > data.getEnd() - data.getPosition())
			throw new RdpException("Invalid bitmap data length: " + bitmapDatalength);
		// next is computed before the codec runs, and the final setPosition relies on it.
		int next = data.getPosition() + bitmapDatalength;

		switch (codecID)
		{
		case CODEC_ID_NONE:
			// The product is computed in long to avoid int overflow; raw pixels take 4 bytes each.
			if ((long) width * height * 4 > bitmapDatalength)
				throw new RdpException("Invalid bitmap size: " + width + "x" + height);
			byte[] flipped = new byte[bitmapDatalength];
			BitmapDecoder.flip(data.getData(), data.getPosition(), flipped, width, height, 4);
			surface.setRGB(BitmapDecoder.byte2int(flipped), destLeft, destTop, width, height, 0, width);
			break;
		case CODEC_ID_NSCODEC:
			NSCodecBitmap nscb = NSCodecBitmap.getInstance();
			NSCodec.process(data, bpp, width, height, nscb);
			int[] decompressedData = nscb.getData();
			int len = nscb.getDataSize();
			// Both the reported size and the array length must cover width x height before the
			// flip reads them.
			if ((long) width * height > len || (long) width * height > decompressedData.length)
				throw new RdpException("Invalid bitmap size: " + width + "x" + height);
			int[] flippedInt = new int[len];
			BitmapDecoder.flip(decompressedData, 0, flippedInt, width, height);

			surface.setRGB(flippedInt, destLeft, destTop, width, height, 0, width);
			break;

		case CODEC_ID_REMOTEFX:
			RemoteFXBitmap rfxBitmap = rfx.decode(data, bitmapDatalength);
			// A single Rect is reused as the output of every intersection.
			Rect inR = new Rect(0, 0, 0, 0);
			Rect rects[] = rfxBitmap.getRects();
			RemoteFXTile tiles[] = rfxBitmap.getTiles();
			int tileNumber = rfxBitmap.getTileSize();
			int rectNumber = rfxBitmap.getRectSize();
			int offset;
			for (int i = 0; i < tileNumber; i++)
			{
				RemoteFXTile t = tiles[i];

				for (int j = 0; j < rectNumber; j++)
				{
					Rect r = rects[j];
					// Each tile is drawn once for every rect it overlaps, clipped to that rect.
					r.intersection(t.x, t.y, 64, 64, inR);

					if (!inR.isEmpty())
					{
						// Converts the clipped corner into an index into the tile's data. For
						// example, a tile at (64,0) clipped from (80,10) gives 10*64 + 16 = 656;
						// the corner is then moved by destLeft and destTop.
						offset = (inR.y - t.y) * 64 + (inR.x - t.x);
						inR.x += destLeft;
						inR.y += destTop;
						surface.setRGB(t.data, inR.x, inR.y, inR.width, inR.height, offset, 64);
					}
				}
			}
			break;

		case CODEC_ID_JPEG:
		default:
			// JPEG shares the default branch, so it is rejected like any unknown codec.
			throw new RdpException("Codec " + codecID + " is not supporeted");
		}

		// Skips any bytes the codec left unread, so the next command starts at its true position.
		data.setPosition(next);
	}
}
