package com.jalviria.audio.jni;

import java.io.ByteArrayOutputStream;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVCodecParserContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.FloatPointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.PointerPointer;

/**
 * Stand-in for the native FAAD AAC decoder library (which can't be had here): decodes ADTS AAC
 * with FFmpeg's AAC decoder.
 */
public class nativefaadAudio {
	private AVCodecContext ctx = null;
	private AVCodecParserContext parser = null;
	private AVPacket pkt = null;
	private AVFrame frame = null;
	private PointerPointer outData = null;
	private IntPointer outSize = null;

	/**
	 * Opens the AAC decoder when data[0..len) holds an ADTS header. Returns 0, or -1 when there is
	 * no header or the decoder can't be opened.
	 */
	public int nativeAACInit(byte[] data, int len) {
		if (data == null || !hasAdtsHeader(data, Math.min(len, data.length)))
			return -1;
		AVCodec codec = avcodec.avcodec_find_decoder(avcodec.AV_CODEC_ID_AAC);
		if (codec == null)
			return -1;
		ctx = avcodec.avcodec_alloc_context3(codec);
		if (ctx == null || avcodec.avcodec_open2(ctx, codec, (PointerPointer) null) < 0)
			return -1;
		parser = avcodec.av_parser_init(avcodec.AV_CODEC_ID_AAC);
		if (parser == null)
			return -1;
		pkt = avcodec.av_packet_alloc();
		frame = avutil.av_frame_alloc();
		outData = new PointerPointer(1);
		outSize = new IntPointer(1);
		return 0;
	}

	/**
	 * Decodes the ADTS frames in data[0..len) and returns them as interleaved 16-bit little-endian
	 * stereo PCM at the stream's sample rate (mono is copied to both channels). Returns null
	 * before init, or an empty array when nothing decoded.
	 */
	public byte[] nativeAACDecode(byte[] data, int len) {
		if (ctx == null || data == null)
			return null;
		len = Math.min(len, data.length);
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		BytePointer in = new BytePointer(len + avcodec.AV_INPUT_BUFFER_PADDING_SIZE);
		in.zero();
		in.put(data, 0, len);
		int off = 0;
		while (off < len) {
			int n = avcodec.av_parser_parse2(parser, ctx, outData, outSize, in.position(off), len - off,
					avutil.AV_NOPTS_VALUE, avutil.AV_NOPTS_VALUE, 0);
			if (n < 0)
				break;
			off += n;
			if (outSize.get() > 0) {
				pkt.data((BytePointer) outData.get(BytePointer.class, 0));
				pkt.size(outSize.get());
				if (avcodec.avcodec_send_packet(ctx, pkt) >= 0) {
					while (avcodec.avcodec_receive_frame(ctx, frame) >= 0)
						writeStereo(frame, pcm);
				}
			} else if (n == 0) {
				break;
			}
		}
		pkt.data(null);
		pkt.size(0);
		in.position(0);
		in.deallocate();
		return pcm.toByteArray();
	}

	public void nativeAACClose() {
		if (frame != null)
			avutil.av_frame_free(frame);
		if (pkt != null)
			avcodec.av_packet_free(pkt);
		if (parser != null)
			avcodec.av_parser_close(parser);
		if (ctx != null)
			avcodec.avcodec_free_context(ctx);
		if (outData != null)
			outData.deallocate();
		if (outSize != null)
			outSize.deallocate();
		frame = null;
		pkt = null;
		parser = null;
		ctx = null;
		outData = null;
		outSize = null;
	}

	// ADTS header: 12-bit sync word 0xFFF, layer 0, a valid sampling index and a frame length
	// that covers at least the header.
	private static boolean hasAdtsHeader(byte[] b, int len) {
		for (int i = 0; i + 7 <= len; i++) {
			if ((b[i] & 0xff) != 0xff || (b[i + 1] & 0xf6) != 0xf0)
				continue;
			int sfIndex = (b[i + 2] >> 2) & 0x0f;
			int frameLen = ((b[i + 3] & 0x03) << 11) | ((b[i + 4] & 0xff) << 3) | ((b[i + 5] & 0xe0) >> 5);
			if (sfIndex < 13 && frameLen >= 7)
				return true;
		}
		return false;
	}

	// The AAC decoder gives planar float samples; write them as interleaved s16 stereo.
	private static void writeStereo(AVFrame f, ByteArrayOutputStream out) {
		int n = f.nb_samples();
		int channels = f.channels();
		if (n <= 0 || channels <= 0 || f.format() != avutil.AV_SAMPLE_FMT_FLTP)
			return;
		float[] left = new float[n];
		float[] right = left;
		new FloatPointer(f.extended_data(0)).get(left);
		if (channels > 1) {
			right = new float[n];
			new FloatPointer(f.extended_data(1)).get(right);
		}
		byte[] buf = new byte[n * 4];
		for (int i = 0; i < n; i++) {
			int l = toShort(left[i]);
			int r = toShort(right[i]);
			buf[i * 4] = (byte) l;
			buf[i * 4 + 1] = (byte) (l >> 8);
			buf[i * 4 + 2] = (byte) r;
			buf[i * 4 + 3] = (byte) (r >> 8);
		}
		out.write(buf, 0, buf.length);
	}

	private static int toShort(float v) {
		int s = Math.round(v * 32767.0f);
		if (s > 32767)
			return 32767;
		if (s < -32768)
			return -32768;
		return s;
	}
}
