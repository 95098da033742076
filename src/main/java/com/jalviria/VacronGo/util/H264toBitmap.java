/*
 * Fetches a snapshot of a recorded clip from the camera over HTTP and decodes it into a reduced
 * Bitmap. The constructor prepares an FFmpeg H.264 decoder. getBitmap downloads the body, reads
 * the picture size from its leading SPS NAL unit with jcodec, and sizes the codec context and an
 * RGB24 scaler to it. It then decodes the bytes in UpdateFrame, converts the frame in
 * convertFrameToRGBBitmap and shrinks it in MyBitmap. getBitmap ends by freeing the native decoder
 * objects, so each snapshot needs a new instance.
 */
package com.jalviria.VacronGo.util;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avcodec.AVPicture;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.ffmpeg.global.swscale;
import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.NALUnit;
import org.jcodec.codecs.h264.io.model.NALUnitType;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;

public class H264toBitmap {
	private AVCodecContext c = null;
	private AVFrame picture = null;
	/**
	 * These wrap picture and avPicture as plane-pointer arrays, the source and destination handed
	 * to sws_scale.
	 */
	private org.bytedeco.javacpp.PointerPointer pic = null;
	private org.bytedeco.javacpp.PointerPointer apic = null;
	PointerPointer codecOptions = null;
	private AVCodec codec = null;
	private AVPicture avPicture = null;
	private SwsContext img_convert_ctx = null;
	private int outputWidth = 0;
	private int outputHeight = 0;
	private String ip = "";
	private String fileName = "";

	public H264toBitmap(String ip, String fileName) {
		this.ip = ip;
		this.fileName = fileName;
		initAV();
	}

	public Bitmap getBitmap() {
		HttpURLConnection httpConn = null;
		Bitmap bitmap = null;

		try {
			// Credentials go both into the URL's user-info and into an explicit Basic
			// Authorization header.
			String sUrl = "http://" + Util.DEVICE_ACCOUNT + ":" + Util.DEVICE_PASSWORD + "@" + ip + "/sdget.cgi?fn=mmc/ipnc/" + fileName + "&snapshot";
			URL url = new URL(sUrl);
			httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setRequestMethod("POST");

			httpConn.setRequestProperty("User-Agent", "Mozilla/5.0");
			httpConn.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
			httpConn.setRequestProperty("Authorization", "Basic " + Util.AdminBase64EncodedStr);
			httpConn.setConnectTimeout(3000);

			int responseCode = httpConn.getResponseCode();

			// always check HTTP response code first
			if (responseCode == HttpURLConnection.HTTP_OK) {
				String disposition = httpConn.getHeaderField("Content-Disposition");
				String contentType = httpConn.getContentType();
				int contentLength = httpConn.getContentLength();

				System.out.println("Content-Type = " + contentType);
				System.out.println("Content-Disposition = " + disposition);
				System.out.println("Content-Length = " + contentLength);

				// opens input stream from the HTTP connection
				InputStream inputStream = httpConn.getInputStream();

				int cnt = 0;
				int bytesRead;
				int remainLen = contentLength;
				byte[] bytes = null;
				// Only bodies of 1 byte up to 512 KiB are read; an absent length (-1) or a larger
				// body is logged and yields no bitmap. The array is twice the length, so zero
				// bytes follow the data.
				if (contentLength > 0 && contentLength <= Constants.ENCODE_FRAME_DATA_MAX_LENGTH) {
					bytes = new byte[contentLength * 2];
					// Stops once contentLength bytes are in, or at the end of the stream.
					while (remainLen > 0 && (bytesRead = inputStream.read(bytes, cnt, remainLen)) != -1) {
						cnt += bytesRead;
						remainLen -= bytesRead;
					}
				}
				else
					Log.d("TAG", "DownloadImage invalid length " + contentLength);

				if(bytes != null && cnt == contentLength) {
					ByteBuffer buf01 = ByteBuffer.wrap(bytes);
					// Only the first NAL unit after a start code is examined; if it is not an SPS
					// nothing is decoded.
					buf01 = H264Utils.nextNALUnit(buf01);
					if (buf01 != null) {
						NALUnit n = NALUnit.read(buf01);
						// NAL unit type 7: sequence parameter set
						if (n.type == NALUnitType.SPS) {
							SeqParameterSet sps = SeqParameterSet.read(buf01);
							// Sizes come in 16-pixel macroblocks without cropping: 80 width units
							// give 1280, and 68 map units give 1088.
							int width = (sps.pic_width_in_mbs_minus1 + 1) << 4;
							int height = (sps.pic_height_in_map_units_minus1 + 1) << 4;
							if(width > 0 && height > 0 && avutil.av_image_check_size(width, height, 0, null) >= 0) {
								setAvCodecContextWH(width, height);
								bitmap = UpdateFrame(bytes, contentLength);
							}
							else
								Log.d("TAG", "DownloadImage err");
						}
					}
				}
				inputStream.close();

				System.out.println("File downloaded");
			} else {
				System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			}

		} catch (Exception e) {
			Log.d("TAG", String.valueOf(e.getMessage()));
		}

		if(httpConn != null)
			httpConn.disconnect();
		freeAV();
		Log.d("TAG", "bitmap  fileName  " + fileName + "    bitmap  " + bitmap);
		return bitmap;
	}

	/**
	 * Sends the whole buffer as one packet, advancing data and shrinking size by the bytes each
	 * decode call consumes, until nothing is left or the decoder returns 0 or an error; the frame
	 * then held in picture is converted.
	 */
	private Bitmap UpdateFrame(byte[] source, int len) {
		BytePointer bytePointer = new BytePointer(source);
		AVPacket packet = new AVPacket();
		avcodec.av_init_packet(packet);
		packet.data(bytePointer);
		packet.size(len);
		int[] frameFinished = { 0 };
		int index = 0;
		while(packet.size() > 0)
		{
			int ret = avcodec.avcodec_decode_video2(c, picture, frameFinished, packet);
			if(ret <= 0) {
				break;
			}
			index += ret;
			packet.size(packet.size()-ret);
			// position moves bytePointer itself, so data now points index bytes into the source.
			packet.data(bytePointer.position(index));

		}
		return convertFrameToRGBBitmap();
	}

	/**
	 * Stops at the first failing step and returns false, leaving later fields null.
	 */
	private boolean initAV() {
		avcodec.avcodec_register_all();
		codec = avcodec.avcodec_find_decoder(avcodec.AV_CODEC_ID_H264);
		if (codec == null) {
			return false;
		}

		c = avcodec.avcodec_alloc_context3(codec);
		if (c == null) {
			return false;
		}

		// When the codec supports it, the decoder accepts input cut at arbitrary points rather
		// than only at frame boundaries.
		if((codec.capabilities() & avcodec.AV_CODEC_CAP_TRUNCATED) != 0) {
			c.flags(c.flags() | avcodec.AV_CODEC_FLAG_TRUNCATED);
		}
		if(avcodec.avcodec_open2(c, codec, codecOptions) < 0) {
			return false;
		}
		// 352x288 is only a default; getBitmap replaces width and height from the SPS before any
		// decode.
		c.pix_fmt(avutil.AV_PIX_FMT_YUV420P);
		c.width(352);
		c.height(288);
		picture = avutil.av_frame_alloc();
		avPicture = new AVPicture();

		if (picture == null) {
			return false;
		}
		pic = new PointerPointer(picture);
		apic = new PointerPointer(avPicture);
		return true;
	}

	private void freeAV() {
		try {
			avcodec.avcodec_close(c);
			avutil.av_free(c);
			avutil.av_free(picture);
			if (avPicture != null) {
				avcodec.avpicture_free(avPicture);
			}
			if (img_convert_ctx != null) {
				swscale.sws_freeContext(img_convert_ctx);
				img_convert_ctx = null;
			}
			if (pic != null)
				pic = null;
			if (apic != null)
				apic = null;
		}
		catch (Exception e) {
			Log.d("TAG", "H264toBitmap freeAV() ");
		}
	}

	private Bitmap convertFrameToRGBBitmap() {
		int yuvWidth = 0;
		int yuvHeight = 0;
		Bitmap bitmap = null;
		try {
			yuvWidth = c.width();
			yuvHeight = c.height();
			// Converts all rows of the decoded YUV420P frame into avPicture as RGB24; the output
			// size equals the codec size, so nothing is resized here.
			swscale.sws_scale(img_convert_ctx, pic, picture.linesize(), 0, yuvHeight, apic,
				avPicture.linesize());
			// Reads only plane 0; with the output format set to RGB24 in setupScaler it is packed 3
			// bytes per pixel, which MyBitmap expects.
			int len = avPicture.linesize(0) * yuvHeight;
			// For a 1280-wide frame without row padding that is 3840 bytes per row, 2,764,800
			// bytes for 720 rows, or 921,600 pixels.
			byte[] buffer = new byte[len];
			avPicture.data(0).get(buffer, 0, len);

			MyBitmap mybitmap = new MyBitmap();
			bitmap = mybitmap.createMyBitmap(buffer, yuvWidth, yuvHeight);
		}
		catch(Exception e)
		{
			System.gc();
			e.getStackTrace();
		}
		return bitmap;
	}

	/**
	 * Frees any previous RGB buffer and scaler, then allocates new ones; the source size is read
	 * from c, so width and height must be set first.
	 */
	private void setupScaler() {
		if (avPicture != null)
			avcodec.avpicture_free(avPicture);
		if (img_convert_ctx != null)
			swscale.sws_freeContext(img_convert_ctx);

		avcodec.avpicture_alloc(avPicture, avutil.AV_PIX_FMT_RGB24, outputWidth, outputHeight);
		img_convert_ctx = swscale.sws_getContext(c.width(), c.height(), avutil.AV_PIX_FMT_YUV420P, outputWidth, outputHeight, avutil.AV_PIX_FMT_RGB24, swscale.SWS_FAST_BILINEAR, null, null, (double[])null);
	}

	/**
	 * Input and output sizes are both set to the SPS size; the quarter-size reduction happens
	 * later in MyBitmap.
	 */
	private void setAvCodecContextWH(int _width, int _height)
	{
		c.width(_width);
		c.height(_height);
		outputWidth = c.width();
		outputHeight = c.height();
		setupScaler();
	}

	private class MyBitmap {
		public Bitmap createMyBitmap(byte[] data, int width, int height) {
			int[] colors = convertByteToColor(data);
			if (colors == null) {
				return null;
			}

			Bitmap bmp = null;
			try {
				// ARGB_4444 keeps 4 bits per channel; the thumbnail is a quarter of the size in
				// each dimension, so 1280x720 becomes 320x180, and the full-size bitmap is
				// recycled. Any failure returns null.
				Bitmap bitmapTumb = Bitmap.createBitmap(colors, 0, width, width, height, Bitmap.Config.ARGB_4444);
				bmp = ThumbnailUtils.extractThumbnail(bitmapTumb, width/4, height/4);
				bitmapTumb.recycle();
			} catch (Exception e) {
			}
			return bmp;
		}

		/**
		 * Maps a signed byte to 0..255: byte -1 (0xFF) gives 15*16 + 15 = 255.
		 */
		public int convertByteToInt(byte data) {
			int heightBit = (data >> 4) & 0x0F;
			int lowBit = 0x0F & data;
			return heightBit * 16 + lowBit;
		}

		public int[] convertByteToColor(byte[] data) {
			int size = data.length;
			if (size == 0) {
				return null;
			}

			// 理論上data的長度應該是3的倍數，這裡做個判斷，以下代碼也是防止數組越界
			int arg = 0;
			if (size % 3 != 0) {
				arg = 1;
			}

			// For example 10 bytes give 4 colors: three built from bytes 0 to 8, and a final
			// opaque black, with byte 9 unused.
			int[] color = new int[size / 3 + arg];
			int red, green, blue;

			if (arg == 0) {
				for (int i = 0; i < color.length; ++i) {
					red = convertByteToInt(data[i * 3]);
					green = convertByteToInt(data[i * 3 + 1]);
					blue = convertByteToInt(data[i * 3 + 2]);

					// 獲取RGB分量值通過位移運算,最後合成一個RGB值
					color[i] = (red << 16) | (green << 8) | blue | 0xFF000000;
				}
			} else {
				// 前面的size/3取得是最大的3的倍數的值，對於剩餘部分
				// 這裡對這部分byte進行補位。
				for (int i = 0; i < color.length - 1; ++i) {
					red = convertByteToInt(data[i * 3]);
					green = convertByteToInt(data[i * 3 + 1]);
					blue = convertByteToInt(data[i * 3 + 2]);
					color[i] = (red << 16) | (green << 8) | blue | 0xFF000000;
				}

				color[color.length - 1] = 0xFF000000; // 最後一個像素點顏色
			}
			return color;
		}
	}
}
