/*
 * Decodes an H.264 ("video/avc") stream with Android's MediaCodec and renders each frame straight
 * onto the Surface of the SurfaceHolder given to the constructor. The constructor only captures
 * the surface. createDecoder must run before any decode call: while mCodec is null, doDecode and
 * doDecode2 just log and report no frame. Each decode call queues one input buffer and renders at
 * most one output frame. release stops the codec and clears mCodec, so decoding needs another
 * createDecoder afterwards.
 */
package com.jalviria.VacronGo;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;

@SuppressLint("NewApi")
@TargetApi(16)
public class MediaDecoder {

    private MediaCodec mCodec = null;
    private MediaFormat mFormat = null;
    private Surface mSurface = null;
    private SurfaceHolder holder = null;

    private ByteBuffer[] mCodecInputBuffers = null;
    private ByteBuffer[] mCodecOutputBuffers = null;
    private MediaCodec.BufferInfo mInfo = null;
    private byte[] outData = null;
    
    private int sWidth = 0;
    private int sHeight = 0;
    private int vWidth = 0;
    private int vHeight = 0;
    
    /**
     * sWidth and sHeight are only stored here and logged by createDecoder. setSizeFromLayout makes
     * the surface follow the view's layout size rather than a fixed buffer size.
     */
    public MediaDecoder(SurfaceHolder ho, int w, int h) {
        holder = ho;
        mSurface = holder.getSurface();
        holder.setSizeFromLayout();
        sWidth = w;
        sHeight = h;
    }
    public MediaDecoder(SurfaceHolder ho, PlayBackVideoActivity activity, int w, int h) {
        holder = ho;
        mSurface = holder.getSurface();
        holder.setSizeFromLayout();
        sWidth = w;
        sHeight = h;

    }
    
    /**
     * Because the codec is configured with mSurface, decoded frames are rendered to the screen and
     * never copied into memory. Scale-to-fit stretches the width x height video over the whole
     * surface. A failure is only printed; if creation itself fails, mCodec stays as it was, so it
     * is still null on a first call.
     */
    @SuppressLint("NewApi")
	public void createDecoder(int width, int height) {
    	
    	vWidth = width;
    	vHeight = height;
    	Log.i("TAG", "createDecoder-- sWidth:"+sWidth+",sHeight:"+sHeight);
    	Log.i("TAG", "createDecoder-- vWidth:"+vWidth+",vHeight:"+vHeight);
        try {
            mCodec = MediaCodec.createDecoderByType("video/avc");

            mFormat = MediaFormat.createVideoFormat("video/avc", width, height);
            mInfo = new MediaCodec.BufferInfo();
   
            mCodec.configure(mFormat, mSurface, null, 0);
            
            mCodec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            mCodec.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when a frame was rendered, and 1 when there is no codec or no frame arrives within
     * the timeouts. Returns -1 on any exception, such as data being larger than the input buffer.
     * The dequeue timeouts are in microseconds, so one call can block for about 30 ms: 10 ms
     * waiting for input, 10 ms for output and 10 ms for the retry.
     */
    @SuppressLint("NewApi")
    @TargetApi(16)
    public int doDecode2(byte[] data, int sampleSize) {
        //first of all, check decoder object
    	int iRtnValue = 1; // 0: Display Oneframe, 1: Pass,  -1: exception
        try {
            if (mCodec == null)
            {
                Log.i("TAG", "mCodec is null");
            } else {

                mCodecInputBuffers = mCodec.getInputBuffers();
                int outputBufferIndex = -1;
                // The buffer array is fetched again on every call, and a free slot is awaited for
                // up to 10 ms. A negative index means no slot was free, and this call's data is
                // dropped.
                int inputBufferIndex = mCodec.dequeueInputBuffer(10000);
                if (inputBufferIndex >= 0) {
                    //clear the input buffer,and put the data to this buffer
                    ByteBuffer dstBuf = mCodecInputBuffers[inputBufferIndex];
                    dstBuf.clear();
                    // put copies the whole array, so data must fit the slot's capacity even when
                    // sampleSize is smaller.
                    dstBuf.put(data);
                    // Only the first sampleSize bytes are handed to the codec, so data may be
                    // longer than the payload. When sampleSize is 0 or less the slot goes back
                    // to the codec empty.
                    mCodec.queueInputBuffer(inputBufferIndex, 0, Math.max(sampleSize, 0), System.currentTimeMillis(), 0);

                    outputBufferIndex = mCodec.dequeueOutputBuffer(mInfo, 10000);

                }


                //no output yet, try once more to fetch a decoded frame
                if (outputBufferIndex < 0) {
                    // The retry also runs when no input slot was free, so a call can still drain a
                    // frame that is already decoded without feeding anything new.
                    outputBufferIndex = mCodec.dequeueOutputBuffer(mInfo, 10000);

                }
                if (outputBufferIndex >= 0) {
                    // Rendering with true sends the frame to the surface. Negative status codes,
                    // such as format or buffer changes, are counted as no frame.
                    mCodec.releaseOutputBuffer(outputBufferIndex, true);
                    iRtnValue = 0;
                }
            }

        } catch (Exception e) {
            Log.d("TAG", "doDecode"+e.toString());
            iRtnValue = -1;
        }
        return iRtnValue;
    }
    
    
    
    /**
     * Follows the same steps as doDecode2 but reports only rendered or not. Having no try/catch,
     * codec exceptions and buffer overflows propagate to the caller.
     */
    @SuppressLint("NewApi")
    @TargetApi(16)
    public boolean doDecode(byte[] data, int sampleSize) {

        //check decoder object
    	boolean bRtnValue = false;
        if (mCodec == null)
        {
            Log.i("TAG", "mCodec is null");
        } else {

            mCodecInputBuffers = mCodec.getInputBuffers();
            int outputBufferIndex = -1;
            int inputBufferIndex = mCodec.dequeueInputBuffer(10000);
            
            if (inputBufferIndex >= 0) {
                //clear the input buffer,and put the data to this buffer
                ByteBuffer dstBuf = mCodecInputBuffers[inputBufferIndex];
                dstBuf.clear();
                dstBuf.put(data);

                mCodec.queueInputBuffer(inputBufferIndex, 0,
                        Math.max(sampleSize, 0), System.currentTimeMillis(), 0);
                outputBufferIndex = mCodec.dequeueOutputBuffer(mInfo, 10000);

            }


            //no output yet, try once more to fetch a decoded frame
            if (outputBufferIndex < 0) {
                outputBufferIndex = mCodec.dequeueOutputBuffer(mInfo, 10000);
            }
            if (outputBufferIndex >= 0) {
                mCodec.releaseOutputBuffer(outputBufferIndex, true);	
                bRtnValue = true;
            }
        }
        return bRtnValue;
    }

    public byte[] captureImage() {
    	outData = null;
		return outData;
    }
    /**
     * stop comes before release. Setting mCodec to null turns later decode calls into no-ops and
     * makes a repeated release harmless. If stop throws, mCodec is left set.
     */
    public void release() {
        try {
            if (mCodec != null) {
                mCodec.stop();
                mCodec.release();
                mCodec = null;
            }
        } catch (Exception e) {
            Log.d("TAG", "release err");
        }
    }
}
