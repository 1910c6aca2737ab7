/*
 * Decodes variable-length unsigned numbers from a DataView, where the first byte's leading bits
 * tell how many more bytes follow.
 */
package net.renvatec.rdp.orders;

import net.renvatec.utils.DataView;

public class OrderTool {

    /**
     * The top two bits give 0 to 3 extra bytes and the low six bits are the most significant part;
     * for example, 0x41 0x02 gives count 1 and (1 << 8) | 2 = 258.
     */
    public static int readVar4Bytes(DataView data) {

        int b = data.getByte();
        int count = (b & 0xc0) >> 6;
        int rst = 0;
        switch (count) {
        case 0:  //1
        	rst = (b & 0x3f);
        	break;
        case 1:  //2
        	rst = (b & 0x3f) << 8;
			rst |= (data.getByte());
			break;
        case 2:  //3
        	rst = (b & 0x3f) << 16;
			b = data.getByte();
			rst |= b<<8;
			b = data.getByte();
			rst |= b;
			break;
        case 3:  //4
        	rst = (b & 0x3f) << 24;
			b = data.getByte();
			rst |= b<<16;
			b = data.getByte();
			rst |= b<<8;
			b = data.getByte();
			rst |= b;
			break;

        }
        return rst;
    }
    /**
     * The high bit marks the two-byte form; for example, 0x81 0x20 gives (1 << 8) | 0x20 = 288,
     * while a single 0x05 gives 5.
     */
    public static int readVar2Bytes(DataView data) {
    	int v = data.getByte();
    	if ((v & 0x80) != 0) {
    		return (((v & 0x7f) <<8) | data.getByte());
    	} else {//1
    		return v;
    	}
    }

}
