package net.renvatec.rdp.tools;

import net.renvatec.utils.DataView;

/**
 * MPPC bulk decompression (MS-RDPBCGR 3.1.8).
 */
public class Mppc {

	public int expand(byte[] data, int offset, int length, int ctype) {
		throw new UnsupportedOperationException("issue 4: bulk decompression");
	}

	public DataView getData() {
		throw new UnsupportedOperationException("issue 4: bulk decompression");
	}

	public int getDecompressedLength() {
		throw new UnsupportedOperationException("issue 4: bulk decompression");
	}
}
