/*
 * Implements an A-law G.711 codec through two lookup tables filled once in the static block.
 * decode maps each byte to a 16-bit sample, and encode maps the top 12 bits of each sample to a
 * byte. Both apply the caller's offset only to the byte array and index the short array from 0,
 * and both return len.
 */
package com.jalviria.audio;

public class G711ACodec {



    /* Decode 8-bit A-law to 16-bit signed linear */
    private static short[] table8to16 = new short[256];
    public int decode(short pcmS[],byte g711A[],int len,int offset) {
        for (int i=0; i<len; i++) {
            pcmS[i] = table8to16[g711A[i+offset]&0xFF];
        }
        return len;
    }

    /* 12-bit linear to 8-bit A-law */
    private static byte[] table12to8 = new byte[4096];

    /* Encode 16-bit signed linear to 8-bit A-law */
    public int encode(short rawS[],int len,byte g711A[],int offset) {
        for (int i=0; i<len; i++) {
            // Masking with 0xFFFF gives the unsigned view, so 32767 maps to 2047 and -1 (0xFFFF)
            // maps to 4095. Negatives land in the upper half, which the table fills as mirrored
            // entries with the sign bit added.
            g711A[i+offset] = table12to8[(rawS[i]&0xFFFF)>>4];
        }
        return len;
    }

    public int getSampleCount(int frameSize) {
        // A-law uses one byte per sample, so the sample count equals the frame size.
        return frameSize/1;
    }

    static {
        for (int i=0; i<0x10; i++)
        {
            table12to8[i] = (byte)(i^0x55);
            table12to8[0xfff - i] = (byte)((i^0x55)+0x80);
        }
        // step doubles from 1 to 0x40, giving seven segments whose start is step<<4. Step 1 covers
        // indices 16..31, step 2 covers 32..63 and step 0x40 covers 1024..2047.
        for (int step=1,seg=0x10; step<=0x40; step<<=1,seg+=0x10) {
            for (int i=0,start=step<<4; i<0x10; i++,start+=step) {
                int v = (i+seg)^0x55;
                for (int j=start; j<start+step; j++) {
                    table12to8[j] = (byte)v;
                    table12to8[0xfff - j] = (byte)(v+0x80);
                }
            }
        }
        for (int i=0; i<0x10; i++) {
            table8to16[(i)^0x55] = (short)(i<<4);
            // 0x10000 minus the magnitude wraps to a negative short; i=1 gives 65520, stored as
            // -16.
            table8to16[(i+0x80)^0x55] = (short)(0x10000 - (i<<4));
        }
        for (int seg=1; seg<=0x7; seg++) {
            int limit = seg<<4;
            for (int j=0,k=limit; j<16; j++,k++) {
                // For example, seg 7 with j 15 gives 31<<10 = 31744, the largest decoded
                // magnitude.
                int v = (j+0x10)<<(seg+3);
                table8to16[(k)^0x55] = (short)v;
                table8to16[(k+0x80)^0x55] = (short)(0x10000 - v);
            }
        }
    }
}
