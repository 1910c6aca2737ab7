/*
 * Holds one media sample read from a DataView. fromBuffer reads three little-endian 64-bit values
 * (start time, end time, throttle duration), then three 32-bit values (flags, extensions, byte
 * count), then that many payload bytes, so the fixed header is 3×8 + 3×4 = 36 bytes.
 */
package net.renvatec.rdp.interfaces;

import net.renvatec.utils.DataView;

/**
 * 
 * TS_MM_DATA_SAMPLE
 *
 */
public class TsMmDataSample {
	long sampleStartTime;
	long sampleEndTime;
	long throttleDuration;
	int sampleFlags;
	int sampleExtentsions;
	int cbData;
	byte[] pData;
	
	public final void fromBuffer(DataView data ,int len){
		sampleStartTime = data.getLittleEndian64();
		sampleEndTime = data.getLittleEndian64();
		throttleDuration = data.getLittleEndian64();
		sampleFlags = data.getLittleEndian32();
		sampleExtentsions = data.getLittleEndian32();
		cbData= data.getLittleEndian32();
		pData = data.getBytes(cbData);
	}
	
	@Override
	public String toString() {
		// Prints only the timing fields and the flags; extensions and payload are left out.
		return new StringBuilder()
			.append("sampleStartTime=").append(sampleStartTime)
			.append(" sampleEndTime=").append(sampleEndTime)
			.append(" throttleDuration").append(throttleDuration)
			.append(" sampleFlags=").append(sampleFlags)
			.toString();
	}
	
}
