package com.jalviria.audio.jni;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.FloatPointer;
import org.bytedeco.javacpp.PointerPointer;

/**
 * Stand-in for the native FAAC AAC encoder library (which can't be had here): encodes a raw PCM
 * file into an ADTS AAC file with FFmpeg's AAC encoder.
 */
public class nativefaacAudio {
	private static final int[] SAMPLE_RATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000,
			22050, 16000, 12000, 11025, 8000, 7350 };

	/**
	 * Encodes pcmFile (16-bit little-endian, channels interleaved) into the ADTS AAC file aacFile.
	 * libPath and type are ignored. Returns 0, or -1 on failure (then no aac file is left).
	 */
	public int transPCMToAACByFile(long sampleRate, int channels, int bits, String pcmFile, String aacFile, String libPath, int type) {
		int sfIndex = -1;
		for (int i = 0; i < SAMPLE_RATES.length; i++) {
			if (SAMPLE_RATES[i] == sampleRate)
				sfIndex = i;
		}
		if (sfIndex < 0 || channels < 1 || channels > 2 || bits != 16)
			return -1;

		AVCodecContext ctx = null;
		AVFrame frame = null;
		AVPacket pkt = null;
		InputStream in = null;
		OutputStream out = null;
		int packets = -1;
		try {
			AVCodec codec = avcodec.avcodec_find_encoder_by_name("aac");
			if (codec == null)
				return -1;
			ctx = avcodec.avcodec_alloc_context3(codec);
			ctx.sample_fmt(avutil.AV_SAMPLE_FMT_FLTP);
			ctx.sample_rate((int) sampleRate);
			ctx.channels(channels);
			ctx.channel_layout(avutil.av_get_default_channel_layout(channels));
			ctx.bit_rate(64000);
			ctx.profile(AVCodecContext.FF_PROFILE_AAC_LOW);
			if (avcodec.avcodec_open2(ctx, codec, (PointerPointer) null) < 0)
				return -1;

			int frameSize = ctx.frame_size();
			frame = avutil.av_frame_alloc();
			frame.format(avutil.AV_SAMPLE_FMT_FLTP);
			frame.channels(channels);
			frame.channel_layout(ctx.channel_layout());
			frame.sample_rate((int) sampleRate);
			frame.nb_samples(frameSize);
			if (avutil.av_frame_get_buffer(frame, 0) < 0)
				return -1;
			pkt = avcodec.av_packet_alloc();

			in = new FileInputStream(pcmFile);
			out = new FileOutputStream(aacFile);
			byte[] buf = new byte[frameSize * channels * 2];
			float[] plane = new float[frameSize];
			long pts = 0;
			packets = 0;
			while (true) {
				int n = readFully(in, buf) / (channels * 2);
				if (n > 0) {
					if (avutil.av_frame_make_writable(frame) < 0)
						throw new Exception("frame not writable");
					for (int ch = 0; ch < channels; ch++) {
						for (int i = 0; i < n; i++) {
							int p = (i * channels + ch) * 2;
							plane[i] = (short) ((buf[p] & 0xff) | (buf[p + 1] << 8)) / 32768.0f;
						}
						new FloatPointer(frame.extended_data(ch)).put(plane, 0, n);
					}
					frame.nb_samples(n);
					frame.pts(pts);
					pts += n;
					if (avcodec.avcodec_send_frame(ctx, frame) < 0)
						throw new Exception("avcodec_send_frame failed");
				} else {
					// end of file: flush the encoder
					avcodec.avcodec_send_frame(ctx, null);
				}
				while (avcodec.avcodec_receive_packet(ctx, pkt) >= 0) {
					byte[] data = new byte[pkt.size()];
					pkt.data().get(data);
					out.write(adtsHeader(ctx.profile(), sfIndex, channels, data.length));
					out.write(data);
					avcodec.av_packet_unref(pkt);
					packets++;
				}
				if (n <= 0)
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			packets = -1;
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (Exception e) {
				packets = -1;
			}
			if (pkt != null)
				avcodec.av_packet_free(pkt);
			if (frame != null)
				avutil.av_frame_free(frame);
			if (ctx != null)
				avcodec.avcodec_free_context(ctx);
		}
		if (packets <= 0) {
			new File(aacFile).delete();
			return -1;
		}
		return 0;
	}

	private static int readFully(InputStream in, byte[] buf) throws Exception {
		int got = 0;
		while (got < buf.length) {
			int r = in.read(buf, got, buf.length - got);
			if (r < 0)
				break;
			got += r;
		}
		return got;
	}

	// 7-byte ADTS header without CRC; profile is the FFmpeg profile (AAC object type - 1).
	private static byte[] adtsHeader(int profile, int sfIndex, int channels, int dataLen) {
		int len = dataLen + 7;
		byte[] h = new byte[7];
		h[0] = (byte) 0xff;
		h[1] = (byte) 0xf1;
		h[2] = (byte) ((profile << 6) | (sfIndex << 2) | (channels >> 2));
		h[3] = (byte) (((channels & 3) << 6) | (len >> 11));
		h[4] = (byte) ((len >> 3) & 0xff);
		h[5] = (byte) (((len & 7) << 5) | 0x1f);
		h[6] = (byte) 0xfc;
		return h;
	}
}
