package com.jalviria.audio;

public class G711UCodec {

    /* Decode 8-bit mu-law to 16-bit signed linear */
    private static short[] table8to16 = new short[256];

    /**
     * As in the A-law decode, offset applies to the input only and pcmS is filled from index 0.
     */
    public int decode(short pcmS[],byte g711U[],int len,int offset) {
        for (int i=0; i<len; i++) {
                pcmS[i] = table8to16[g711U[i+offset]&0xFF];
        }
        return len;
    }

    /* 13-bit linear to 8-bit mu-law */
    private static byte[] table13to8 = new byte[8192];

    /* Encode 16-bit signed linear to 8-bit mu-law */
    public int encode(short rawS[],int len,byte g711U[],int offset) {
        for (int i=0; i<len; i++) {
                // Arithmetic shift to 13 bits then mask: non-negative samples land at 0..4095 and
                // negative ones at 4096..8191 (-1 gives 8191), the scale decode gives back.
                g711U[i+offset] = table13to8[(rawS[i]>>3)&0x1FFF];
        }
        return len;
    }

    public int getSampleCount(int frameSize) {
        return frameSize/1;
    }

    static {
        for (int step=1,seg=0; step<=0x80; step<<=1,seg+=0x10) {
            for (int i=0,start=(step<<4)-0x10; i<0x10; i++,start+=step) {
                int v = (i+seg)^0x7F;
                for (int j=start; j<start+step; j++) {
                    table13to8[j] = (byte)v;
                    // The mirror fills negatives with bit 7 set, so -1 encodes to 0xFF.
                    table13to8[0x1fff - j] = (byte)(v+0x80);
                }
            }
        }
        for (int seg=0; seg<=0x7; seg++) {
            int start = seg<<4;
            for (int j=0,k=start; j<0x10; j++,k++) {
                // Shift binds looser than minus, giving (((j+16)<<seg)-16)<<3. Seg 0 with j 0
                // gives 0, and seg 7 with j 15 gives 31616.
                int v = ((j+0x10)<<seg)-0x10<<3;
                table8to16[(k^0x7F)] = (short)v;
                // 0x10000 - v cast to short is -v.
                table8to16[(k^0x7F)+0x80] = (short)(0x10000 - v);
            }
        }
    }

}
