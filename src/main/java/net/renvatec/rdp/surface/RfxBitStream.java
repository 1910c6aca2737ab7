/*
 * Reads and writes bits most-significant first over the size bytes of data starting at offset.
 * attach rewinds to the first bit, which is how rlgrDecode reuses one instance for each component.
 */
package net.renvatec.rdp.surface;

public class RfxBitStream
{
    byte[] buffer;
    int nBytes;
    int bytePos;
    int bitsLeft;
    
    int offset;
  
    public RfxBitStream(byte[] data, int offset, int size) {
        attach(data, offset, size);
    }
    
    public RfxBitStream() {
    }
    
    public void attach(byte[] data, int offset, int size) {
        this.buffer = data;
        this.nBytes = size;
        this.bytePos = 0;
        this.bitsLeft = 8;
        this.offset = offset;
    }
    
    /**
     * Each step takes as many bits as remain in the current byte, up to nbits, and appends them
     * below those already read. Once the window is used up, reading stops and the bits gathered so
     * far are returned.
     */
    public int getBits(int nbits) {
        int n = 0;

        while (bytePos < nBytes && nbits > 0)
        {
            int b = nbits;
            if (b > bitsLeft)
                b = bitsLeft;          
            if (n != 0)
                n<<=b;    
            // The mask drops the sign extension of the byte as well as the bits already consumed.
            n |= (buffer[bytePos+offset] >> (bitsLeft - b)) & ((1 << b) - 1);
           
            bitsLeft -= b;
            nbits -= b;
            if (bitsLeft==0)
            {  
                bitsLeft = 8;
                bytePos++;
            }
        }
        return n;
    }
    
    public void putBits(int bits, int nbits) {
        while (bytePos < nBytes && nbits > 0)
        {
            int b = nbits;
            if (b > bitsLeft)
                b = bitsLeft;
            // Bits are ORed in, so the target bytes must start cleared.
            buffer[bytePos+offset] |= ((bits >> (nbits - b)) & ((1 << b) - 1)) << (bitsLeft - b);
            bitsLeft -= b;
            nbits -= b;
            if (bitsLeft==0)
            {  
                bitsLeft = 8;
                bytePos++;
            }
        }        
        
    }

    public boolean eos() {
        if (bytePos > nBytes)
            return true;
        
        return false;
    }

    public int left() {
        if (bytePos >= nBytes)
            return 0;
      
        return (nBytes-bytePos-1) * 8 + bitsLeft;
    }

    /**
     * A partly read byte counts as consumed.
     */
    public int getProcessBytes()    {
        return bitsLeft < 8 ? bytePos + 1 : bytePos;
    }



}
