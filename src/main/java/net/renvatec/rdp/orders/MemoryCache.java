/*
 * Keeps a session's client-side caches in fixed-size arrays: three bitmap cells of 600 entries
 * each, one waiting-list bitmap per cell, 20 cursors, 12 fonts × 256 glyphs, 256 text entries and
 * 6 palettes, plus a list of saved desktop regions. Put methods check the upper bound and
 * overwrite the slot. Get methods return the stored reference or throw RdpException, except
 * getFont and getText, which return null. clearCache ends the object's use.
 */
package net.renvatec.rdp.orders;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import net.renvatec.rdp.RdpException;
import net.renvatec.rdp.RdpSlowPathLayer;
import net.renvatec.rdp.TextData;
import net.renvatec.rdp.bitmap.BitmapWrapper;

public class MemoryCache {
	// must be 3!
	public static final int MAX_NUM_CELL_CACHES = 3;
	/**
	 * Each cell holds indices 0 to 599; a larger index throws in putBitmap and getBitmap.
	 */
	public static final int MAX_BITMAP_CACH0_CELL_ = 600;
	public static final int MAX_BITMAP_CACH1_CELL_ = 600;
	public static final int MAX_BITMAP_CACH2_CELL_ = 600;
	public static final int CURSOR_CACHE_SIZE = 20;
	/**
	 * This index is routed to bitmapWaitingList instead of the cell arrays, so it is exempt from
	 * the 600-entry limit.
	 */
	private static final int BITMAPCACHE_WAITING_LIST_INDEX = 32767;

	protected static Logger logger = Logger.getLogger(RdpSlowPathLayer.class
			.getName());
	private static final int RDPCACHE_COLOURMAPSIZE = 6;
	private BitmapWrapper[][] bitmapcache = new BitmapWrapper[MAX_NUM_CELL_CACHES][];
	/**
	 * One slot per cell; each put to the waiting-list index replaces that cell's previous bitmap.
	 */
	private BitmapWrapper[] bitmapWaitingList = new BitmapWrapper[MAX_NUM_CELL_CACHES];
	private Object[] cursorcache = new Object[CURSOR_CACHE_SIZE];
	private FontData[][] fontcache = new FontData[12][256];
	private TextData[] textcache = new TextData[256];
	private BitmapSaver savedDesktop = new BitmapSaver();
	private PaletteData[] colourcache = new PaletteData[RDPCACHE_COLOURMAPSIZE];
	
	/**
	 * All three cells are allocated here; the cell methods index bitmapcache[cacheId] without a
	 * null check.
	 */
	public MemoryCache() {
		bitmapcache[0] = new BitmapWrapper[MAX_BITMAP_CACH0_CELL_];
		bitmapcache[1] = new BitmapWrapper[MAX_BITMAP_CACH1_CELL_];
		bitmapcache[2] = new BitmapWrapper[MAX_BITMAP_CACH2_CELL_];
	}

	/**
	 * 
	 * @throws RdpException
	 * @return PaletteData ;the reference
	 */
	public PaletteData get_colourmap(int cache_id) throws RdpException {
		PaletteData map = null;
		// Only the upper bound is checked; an empty slot and an id of 6 or more raise the same
		// exception.
		if (cache_id < colourcache.length) {
			map = colourcache[cache_id];
			if (map != null) {
				return map;
			}
		}
		throw new RdpException("Could not get colourmap with cache_id="+ cache_id);
	}

	public void put_colourmap(int cache_id, PaletteData map)
			throws RdpException {
		// Ids 0 to 5 are accepted; storing null empties the slot, and get_colourmap then throws
		// for that id.
		if (cache_id < colourcache.length) {
			colourcache[cache_id] = map;
		} else {
			throw new RdpException("Could not put colourmap with cache_id="+ cache_id);
		}
	}

	public BitmapWrapper getBitmap(int cacheId, int cacheIdx)
			throws RdpException {
		BitmapWrapper bitmap = null;
		// cacheId indexes the array before any range test, so callers must pass 0, 1 or 2.
		int len = bitmapcache[cacheId].length;

		// Checked before the length test; for example, getBitmap(1, 32767) returns
		// bitmapWaitingList[1] or throws if it is empty.
		if (cacheIdx == BITMAPCACHE_WAITING_LIST_INDEX) {
			bitmap = bitmapWaitingList[cacheId];
			if (bitmap != null) {
				return bitmap;
			}
			throw new RdpException("Could not get Bitmap!");
		}

		if (cacheId < MAX_NUM_CELL_CACHES && cacheIdx < len) {
			bitmap = bitmapcache[cacheId][cacheIdx];
			if (bitmap != null) {
				return bitmap;
			}
		}
		throw new RdpException("Could not get Bitmap!");
	}

	public void putBitmap(int cacheId, int cacheIdx, BitmapWrapper bitmap)
			throws RdpException {
		int len = bitmapcache[cacheId].length;
		// Uses the same routing as getBitmap, so a bitmap put at index 32767 can only be read back
		// with that same index.
		if (cacheIdx == BITMAPCACHE_WAITING_LIST_INDEX) {
			bitmapWaitingList[cacheId] = null;
			bitmapWaitingList[cacheId] = bitmap;
			return;
		} else if (cacheId < MAX_NUM_CELL_CACHES && cacheIdx < len) {
			if (bitmapcache[cacheId][cacheIdx] != null) {
				bitmapcache[cacheId][cacheIdx] = null;
			}
			bitmapcache[cacheId][cacheIdx] = bitmap;
			return;
		} else {
			throw new RdpException("Could not put Bitmap!");
		}
	}

	public Object getCursor(int cache_idx) throws RdpException {

		Object cursor = null;
		// Valid indices are 0 to 19; a missing cursor and an out-of-range index throw the same
		// exception.
		if (cache_idx < cursorcache.length) {
			cursor = cursorcache[cache_idx];
			if (cursor != null) {
				return cursor;
			}
		}
		throw new RdpException("Cursor not found");

	}

	public void putCursor(int cache_idx, Object cursor) throws RdpException {
		if (cache_idx < cursorcache.length) {
			cursorcache[cache_idx] = cursor;
			return;
		} else {
			throw new RdpException("Could not put Cursor!");
		}
	}

	public void putFont(FontData glyph) throws RdpException {
		// fontcache[0].length serves as the character limit because every row has 256 entries.
		if (glyph.getFont() < fontcache.length && glyph.getCharacter() < fontcache[0].length ) {
			if (fontcache[glyph.getFont()][glyph.getCharacter()] != null) {
				fontcache[glyph.getFont()][glyph.getCharacter()] = null;
			}

			fontcache[glyph.getFont()][glyph.getCharacter()] = glyph;
		} else {
			// An out-of-range glyph is only logged, so the caller goes on without an exception.
			logger.severe("Could not put font"+", font="+glyph.getFont()+" char="+glyph.getCharacter());
		}
	}

	/**
	 * Returns null and logs when the glyph is missing, so callers must check for null.
	 */
	public FontData getFont(int font, int character) throws RdpException {
		if (font < fontcache.length && character < fontcache[0].length) {
			FontData glyph = fontcache[font][character];
			if (glyph != null) {
				return glyph;
			}
		}
		logger.severe("Could not get Font:"+font+", "+character);
		return null;
	}

	public TextData getText(int cache_id) throws RdpException {

		TextData entry = null;
		// Returns null when the slot is empty or when the entry's data is null, and does not
		// throw.
		if (cache_id < textcache.length) {
			entry = textcache[cache_id];
			if (entry != null) {
				if (entry.getData() != null) {
					return entry;
				}
			}
		}
		return null;
	}

	public void putText(int cache_id, TextData entry) throws RdpException {
		if (cache_id < textcache.length) {

			if (textcache[cache_id] != null) {
				textcache[cache_id] = null;
			}
			textcache[cache_id] = entry;
		} else {
			throw new RdpException("Could not put Text");
		}
	}

	public void putDesktop(int offset, int cx, int cy, int[] data, int x, int y)
			throws RdpException {
		// Appends on every call without checking for duplicates; a later restore takes the first
		// matching entry.
		savedDesktop.save(x, y, cx, cy, offset, data);
	}

	public int[] getDesktopInt(int offset, int cx, int cy, int x, int y)
			throws RdpException {
		// restore removes the entry it returns, so a second request for the same region gets null
		// and this method throws.
		int[] data = savedDesktop.restore(x, y, cx, cy, offset);
		if (data == null) {
			throw new RdpException("Could not get Bitmap");
		} else {
			return data;
		}
	}

	/**
	 * After the loops each array itself is set to null, so later get and put calls on bitmaps,
	 * cursors, fonts, text or palettes end in NullPointerException. The saved-desktop list is only
	 * emptied.
	 */
	public void clearCache() {

		if (bitmapcache != null) {
			for (int i = 0; i < MAX_NUM_CELL_CACHES; i++) {
				BitmapWrapper[] item = bitmapcache[i];
				int len = item.length;
				for (int j = 0; j < len; j++) {
					item[j] = null;
				}

			}
			bitmapcache = null;
		}

		if (cursorcache != null) {
			for (int i = 0; i < CURSOR_CACHE_SIZE; i++) {
				cursorcache[i] = null;
			}
			cursorcache = null;

		}

		if (fontcache != null) {
			for (int i = 0; i < 12; i++) {
				for (int j = 0; j < 256; j++) {
					fontcache[i][j] = null;
				}
			}
			fontcache = null;
		}
		if (textcache != null) {
			for (int i = 0; i < 256; i++) {
				textcache[i] = null;
			}
			textcache = null;
		}

		savedDesktop.release();
		if (colourcache != null) {
			for (int i = 0; i < RDPCACHE_COLOURMAPSIZE; i++) {
				colourcache[i] = null;
			}
			colourcache = null;
		}
	}
	
	class BitmapSaver {
		/**
		 * Entries are kept in insertion order, and restore scans them from the oldest.
		 */
		List<BitmapSave> _cache = new ArrayList<BitmapSave>(2);

		class BitmapSave {
			private int x;
			private int y;
			private int cx;
			private int cy;
			private int offset;
			private int[] data;
	
			BitmapSave(int _x, int _y, int _cx, int _cy, int _offset, int[] _data) {
				x = _x;
				y = _y;
				cx = _cx;
				cy = _cy;
				offset = _offset;
				data = _data;
			}
		}
	
		public void release() {
			_cache.clear();
		}
		
		public void save(int _x, int _y, int _cx, int _cy, int _offset, int[] _data) {
			_cache.add(new BitmapSave(_x,_y,_cx,_cy,_offset,_data));
		}
	
		/**
		 * Matches on x, y, cx and cy. If the offset differs, it prints a note and keeps scanning,
		 * so a later entry with the right offset can still match.
		 */
		public int[] restore(int _x, int _y, int _cx, int _cy, int _offset) {
			for(Iterator<BitmapSave> it = _cache.iterator();it.hasNext();) {
				BitmapSave b = it.next();
				if (b.x == _x && b.y == _y && b.cx == _cx && b.cy == _cy) {
					if (b.offset != _offset) {
						System.out.println("xxx not found bitmap save");
					} else {
							int[] d = b.data;
							// Removing through the iterator keeps the loop valid; removing from
							// the list directly here would make the iterator fail.
							it.remove();
							return d;
					}
				}
			}
			return null;
		}
	}
}
