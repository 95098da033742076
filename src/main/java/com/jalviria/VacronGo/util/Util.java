package com.jalviria.VacronGo.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.jalviria.VacronGo.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.ffmpeg.global.swresample;
import org.bytedeco.ffmpeg.swresample.SwrContext;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.PointerPointer;

/**
 * Helpers shared by the screens: the device's CGI calls (Basic auth, port 80), preferences and
 * files, date conversions between the app's local "yyyy-MM-dd+HH:mm:ss" and the device's UTC
 * form, and the version check.
 */
public class Util extends Constants {

	public final static String DEVICE_TYPE_E08 = "E08";
	public final static String DEVICE_TYPE_E31A = "E31A";
	public final static String DEVICE_TYPE_E16 = "E16";
	public final static String DEVICE_TYPE_e08b = "e08b";
	public final static String DEVICE_TYPE_e31b = "e31b";
	public final static String DEVICE_TYPE_e55 = "e55";
	public final static String DEVICE_TYPE_e56 = "e56";
	public final static String DEVICE_TYPE_e31c = "e31c";
	public final static String DEVICE_TYPE_e31d = "e31d";

	/** Java system property that points the version check at another server. */
	public final static String SERVER_URL_PROPERTY = "vacrongo.server.url";

	private final static String PREFS_NAME = "VacronGo";
	private final static String DISPLAY_KEY = "isDisplay";
	private final static String SSID_PWD = "SSID_PWD";
	private final static String FILE_LEN = "FileLen";
	private final static String UTC_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	private final static String LOCAL_PATTERN = "yyyy-MM-dd HH:mm:ss";

	// ===== network =====

	/** The Wi-Fi default gateway as a dotted address, or "" when there is no DHCP info. */
	public static String getDefaultGateway(Context cnt) {
		try {
			WifiManager wm = (WifiManager) cnt.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			DhcpInfo d = wm.getDhcpInfo();
			if (d == null)
				return "";
			int g = d.gateway;
			return (g & 0xFF) + "." + ((g >> 8) & 0xFF) + "." + ((g >> 16) & 0xFF) + "." + ((g >> 24) & 0xFF);
		} catch (Exception e) {
			return "";
		}
	}

	/** GET with the device's Basic auth; the body, or "" on any failure or non-200 answer. */
	public static String webConnect(String url, String port, int timeout) {
		HttpURLConnection conn = null;
		try {
			URL u = new URL(url);
			// The given port is used only when the URL names none. An explicit port in url wins.
			if (u.getPort() < 0 && port != null && !port.equals(""))
				u = new URL(u.getProtocol(), u.getHost(), Integer.parseInt(port), u.getFile());
			conn = (HttpURLConnection) u.openConnection();
			// The connect wait is capped at DEFAULT_SOCKET_TIMEOUT, while reads may take the full
			// timeout.
			conn.setConnectTimeout(Math.min(timeout, DEFAULT_SOCKET_TIMEOUT));
			conn.setReadTimeout(timeout);
			conn.setRequestProperty("Authorization", "Basic " + AdminBase64EncodedStr);
			// A non-200 answer, 401 included, returns the same "" as an unreachable host.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return "";
			return new String(readAll(conn.getInputStream()), "UTF-8");
		} catch (Exception e) {
			Log.d("TAG", "webConnect " + url + " " + e);
			return "";
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	private static String cgiGet(String ip, String cgi) {
		if (ip == null || ip.equals(""))
			return "";
		// Trimmed so a trailing line break in the device's reply doesn't spoil the "OK" comparison
		// in cgiSet. CGI calls always use DEFAULT_CX001_STREAM_PORT.
		return webConnect("http://" + ip + "/" + cgi, String.valueOf(DEFAULT_CX001_STREAM_PORT), DEFAULT_SOCKET_TIMEOUT).trim();
	}

	private static boolean cgiSet(String ip, String cgi) {
		// Only an exact "OK" counts as success. Any other body or "" is false.
		return cgiGet(ip, cgi).equals("OK");
	}

	public static boolean checkDeviceIsReady(String ip, int port) {
		Socket s = new Socket();
		try {
			// A 2 s TCP probe first makes an absent host fail fast. The port is used only here.
			s.connect(new InetSocketAddress(ip, port), 2000);
		} catch (Exception e) {
			return false;
		} finally {
			try { s.close(); } catch (Exception e) {}
		}
		// Reachable is not enough; getdevicetype2.cgi must also answer with a non-empty body.
		return !GetInfo_DeviceType2(ip).equals("");
	}

	public static String GetInfo_DeviceType(String ip) {
		return cgiGet(ip, "getdevicetype.cgi");
	}

	public static String GetInfo_DeviceType2(String ip) {
		return cgiGet(ip, "getdevicetype2.cgi");
	}

	public static String getDeviceInfo(String ip) {
		return cgiGet(ip, "getdeviceinfo.cgi");
	}

	/** Sets the device clock to this phone's local time. */
	public static boolean isSetDate(String ip) {
		// Locale.US keeps the 14 digits ASCII in any locale. The time is the phone's zone, not
		// UTC; 09:30:00 becomes ...093000.
		String now = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
		return cgiSet(ip, "setdate.cgi?datetime=" + now);
	}

	public static String getAudio(String ip) {
		return cgiGet(ip, "getaudio.cgi");
	}

	public static boolean setAudio(String ip, int value) {
		return cgiSet(ip, "setaudio.cgi?value=" + value);
	}

	public static String getBitrate(String ip, boolean isMain) {
		return cgiGet(ip, "getbitrate.cgi?stream=" + (isMain ? "main" : "sub"));
	}

	public static boolean setBitrate(String ip, int value, boolean isMain) {
		return cgiSet(ip, "setbitrate.cgi?stream=" + (isMain ? "main" : "sub") + "&value=" + value);
	}

	public static String getEventSec(String ip, boolean isBefore) {
		return cgiGet(ip, "geteventsec.cgi?type=" + (isBefore ? "before" : "after"));
	}

	public static boolean setEventSec(String ip, int value, boolean isBefore) {
		return cgiSet(ip, "seteventsec.cgi?type=" + (isBefore ? "before" : "after") + "&value=" + value);
	}

	/** Length in seconds of one recording file, or -1 when the device does not answer. */
	public static int getRecordTime(String ip) {
		try {
			// An empty or non-numeric answer throws NumberFormatException and gives -1.
			return Integer.parseInt(cgiGet(ip, "getrecordtime.cgi"));
		} catch (Exception e) {
			return -1;
		}
	}

	public static boolean setRecordTime(String ip, int value) {
		return cgiSet(ip, "setrecordtime.cgi?value=" + value);
	}

	/** Keeps the device's current file length in the preferences. */
	public static void setFileLen(Context cnt, String ip) {
		int sec = getRecordTime(ip);
		// Answers of 0 or -1 keep the stored length.
		if (sec > 0)
			prefs(cnt).edit().putInt(FILE_LEN, sec).commit();
	}

	public static boolean setWiFi(String ip, String ssid, String pwd) {
		try {
			// Encoded so an &, = or space in the SSID or password can't split the query. A null
			// argument ends in false.
			return cgiSet(ip, "setwifi.cgi?ssid=" + URLEncoder.encode(ssid, "UTF-8") + "&pwd=" + URLEncoder.encode(pwd, "UTF-8"));
		} catch (Exception e) {
			return false;
		}
	}

	/** Resets the device; its Wi-Fi goes back to defaults, so the saved SSID and password are dropped. */
	public static boolean setReSet(Context cnt, String ip) {
		boolean ok = cgiSet(ip, "reset.cgi");
		// The saved Wi-Fi data is dropped only when the device answered OK.
		if (ok)
			prefs(cnt).edit().remove(SSID_NAME).remove(SSID_PWD).commit();
		return ok;
	}

	public static boolean setLiveEvent(String ip) {
		return cgiSet(ip, "setliveevent.cgi");
	}

	public static boolean setLock(String ip, String fileName, int lock) {
		try {
			return cgiSet(ip, "setlock.cgi?fn=" + URLEncoder.encode(fileName, "UTF-8") + "&lock=" + lock);
		} catch (Exception e) {
			return false;
		}
	}

	// ===== preferences and files =====

	private static SharedPreferences prefs(Context cnt) {
		return cnt.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** Saves the guide's "show again" choice. */
	public static void saveDisplay(Context cnt, boolean isDisplay) {
		prefs(cnt).edit().putBoolean(DISPLAY_KEY, isDisplay).commit();
	}

	public static boolean getDisplay(Context cnt) {
		return prefs(cnt).getBoolean(DISPLAY_KEY, true);
	}

	public static void saveDeviceWiFiData(Context cnt, String ssid, String pwd) {
		prefs(cnt).edit().putString(SSID_NAME, ssid).putString(SSID_PWD, pwd).commit();
	}

	public static String getSSID_NAME(Context cnt) {
		return prefs(cnt).getString(SSID_NAME, "");
	}

	public static String getSSID_PWD(Context cnt) {
		return prefs(cnt).getString(SSID_PWD, "");
	}

	public static void WriteStringToFile(String fileName, String value, Context cnt) {
		try {
			// MODE_PRIVATE replaces any earlier content. A failure is only logged.
			FileOutputStream fos = cnt.openFileOutput(fileName, Context.MODE_PRIVATE);
			fos.write(value.getBytes("UTF-8"));
			fos.close();
		} catch (Exception e) {
			Log.d("TAG", "WriteStringToFile err");
		}
	}

	/** The file's text, or "" when it does not exist. */
	public static String ReadStringFromFile(String fileName, Context cnt) {
		try {
			// A missing file throws FileNotFoundException and gives "".
			return new String(readAll(cnt.openFileInput(fileName)), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Reads to end of stream and always closes is, even on failure; the caller hands the stream
	 * over.
	 */
	private static byte[] readAll(InputStream is) throws java.io.IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) > 0)
				out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			is.close();
		}
	}

	private static String externalRoot(String externalStorage) {
		// Null or "" falls back to the primary external storage.
		if (externalStorage == null || externalStorage.equals(""))
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		return externalStorage;
	}

	/** The folder for temporary stream and conversion files, created when missing. */
	public static String getExternalStorageTmpPath(Context cnt, String externalStorage) {
		File dir = new File(externalRoot(externalStorage) + "/VacronGo/tmp");
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/** Removes what an unfinished DownloadActivity download leaves in the videos folder. */
	public static void deleteDownloadTmpFile() {
		File[] files = new File(externalRoot(System.getenv("EXTERNAL_STORAGE")) + "/VacronGo/videos").listFiles();
		// listFiles gives null when the folder is missing or unreadable.
		if (files == null)
			return;
		for (File f : files) {
			String n = f.getName();
			// Only these partial-download suffixes are deleted; finished .mp4 files stay.
			if (n.endsWith("_D.h264") || n.endsWith(".audio") || n.endsWith("_Audio.aac"))
				f.delete();
		}
	}

	public static boolean CopyFile(String src, String dst) {
		try {
			File d = new File(dst);
			// A dst without a parent folder gives a null parent; the exception ends in false.
			d.getParentFile().mkdirs();
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(d);
			// The whole source is held in memory at once.
			out.write(readAll(in));
			out.close();
			return true;
		} catch (Exception e) {
			Log.d("TAG", "CopyFile err " + e);
			return false;
		}
	}

	// ===== text and numbers =====

	/** Drops spaces, tabs, line breaks and NULs. */
	public static String replaceBlank(String s) {
		return s == null ? "" : s.replaceAll("[\\s\\x00]", "");
	}

	/** Four bytes, least significant first, as GetPlayBackThread.toInt2 reads them back. */
	public static byte[] toByteArray2(int value) {
		// 0x12345678 becomes 78 56 34 12. Each cast keeps only the low 8 bits.
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}

	/**
	 * Local "yyyy-MM-dd?HH:mm:ss" (any character between date and time, a one-digit hour allowed)
	 * to the device's UTC form "yyyy-MM-ddTHH:mm:ssZ"; "" when it does not parse.
	 */
	public static String dateToUTCDate(String local) {
		try {
			SimpleDateFormat in = new SimpleDateFormat(LOCAL_PATTERN, Locale.US);
			// Characters 0-9 are the date and 11 onward the time; the character at 10 is ignored.
			// Input shorter than 11 throws and gives "". Parsing uses the phone's zone.
			Date d = in.parse(local.substring(0, 10) + " " + local.substring(11));
			SimpleDateFormat out = new SimpleDateFormat(UTC_PATTERN, Locale.US);
			// In a UTC+8 zone, local 10:00:00 comes out as 02:00:00Z.
			out.setTimeZone(TimeZone.getTimeZone("UTC"));
			return out.format(d);
		} catch (Exception e) {
			return "";
		}
	}

	private static String fromUTC(String utc, String pattern) {
		try {
			SimpleDateFormat in = new SimpleDateFormat(UTC_PATTERN, Locale.US);
			// The input is read as UTC, while the output formatter keeps the phone's zone.
			in.setTimeZone(TimeZone.getTimeZone("UTC"));
			return new SimpleDateFormat(pattern, Locale.US).format(in.parse(utc));
		} catch (Exception e) {
			return "";
		}
	}

	/** The device's UTC time as local "yyyy-MM-dd+HH:mm:ss". */
	public static String UTCdateToDate(String utc) {
		return fromUTC(utc, "yyyy-MM-dd+HH:mm:ss");
	}

	/** The same local "yyyy-MM-dd+HH:mm:ss" as UTCdateToDate (GetPlayBackThread's form). */
	public static String UTCDateToTime(String utc) {
		return UTCdateToDate(utc);
	}

	// ===== version =====

	/**
	 * "Y" when appVersion is the same as or newer than serverVersion, "N" when it is older, "E"
	 * when either is not a dotted number. Missing parts count as 0, so 1.2 equals 1.2.0.
	 */
	public static String versionCompare(String appVersion, String serverVersion) {
		try {
			String[] a = appVersion.trim().split("\\.");
			String[] s = serverVersion.trim().split("\\.");
			// Parts compare as numbers, so 1.10 is newer than 1.9. An empty, null or non-numeric
			// part such as "2-beta" gives "E".
			for (int i = 0; i < Math.max(a.length, s.length); i++) {
				int x = i < a.length ? Integer.parseInt(a[i]) : 0;
				int y = i < s.length ? Integer.parseInt(s[i]) : 0;
				if (x != y)
					return x > y ? "Y" : "N";
			}
			return "Y";
		} catch (Exception e) {
			return "E";
		}
	}

	/** Starts versionCheckThread for this app's versionName; the answer reaches h as what 1. */
	public static void versionCheckToServer(Context cnt, Handler h) {
		// The system property, when set, replaces SERVER_URL.
		new versionCheckThread(System.getProperty(SERVER_URL_PROPERTY, SERVER_URL), h, versionName(cnt), cnt).start();
	}

	private static String versionName(Context cnt) {
		try {
			// An empty name makes versionCompare answer "E".
			return cnt.getPackageManager().getPackageInfo(cnt.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static void showAboutDialog(Context cnt) {
		new AlertDialog.Builder(cnt)
				.setTitle(cnt.getString(R.string.about_title))
				.setMessage(cnt.getString(R.string.app_name) + "\n" + cnt.getString(R.string.about_version01) + versionName(cnt)
						+ "\n" + cnt.getString(R.string.about_version02) + "\n" + cnt.getString(R.string.about_version03))
				.setPositiveButton(cnt.getString(R.string.about_confirm), null).show();
	}

	// ===== media =====

	/**
	 * Demuxes the MPEG-TS file tsPath: the H.264 video packets go to <mp4Path without extension>.h264
	 * and the audio, decoded and resampled to 32000 Hz mono 16-bit little-endian, to
	 * <mp4Path without extension>.pcm (only when there is an audio stream). Returns the video frame
	 * interval in ms, or 0 when the file can't be opened or has no video.
	 */
	public static int ffmpeg_ts2mp4(String tsPath, String mp4Path, String fileName) {
		// Assumes a 4-character extension: "a/b.mp4" gives "a/b". A shorter path throws here,
		// outside the try.
		String base = mp4Path.substring(0, mp4Path.length() - 4);
		File h264File = new File(base + ".h264");
		File pcmFile = new File(base + ".pcm");
		// Deleted first so a run that fails early leaves no file from an earlier run.
		if (h264File.exists()) h264File.delete();
		if (pcmFile.exists()) pcmFile.delete();

		// A null context: avformat_open_input allocates it, and on failure frees it itself, so
		// this return needs no close.
		AVFormatContext fmtCtx = new AVFormatContext(null);
		if (avformat.avformat_open_input(fmtCtx, tsPath, null, null) != 0) {
			Log.d("TAG", "ffmpeg_ts2mp4 " + fileName + " open failed: " + tsPath);
			return 0;
		}
		AVCodecContext audioCtx = null;
		SwrContext swr = null;
		AVPacket pkt = null;
		AVFrame frame = null;
		FileOutputStream h264Out = null;
		FileOutputStream pcmOut = null;
		int interval = 0;
		try {
			// Missing stream info is only logged; the streams found in the header are still used.
			if (avformat.avformat_find_stream_info(fmtCtx, (PointerPointer) null) < 0)
				Log.d("TAG", "ffmpeg_ts2mp4 " + fileName + " no stream info");
			int videoIndex = -1;
			int audioIndex = -1;
			for (int i = 0; i < fmtCtx.nb_streams(); i++) {
				int type = fmtCtx.streams(i).codecpar().codec_type();
				// The first stream of each type wins; later ones are skipped.
				if (type == avutil.AVMEDIA_TYPE_VIDEO && videoIndex < 0)
					videoIndex = i;
				else if (type == avutil.AVMEDIA_TYPE_AUDIO && audioIndex < 0)
					audioIndex = i;
			}
			if (videoIndex < 0) {
				Log.d("TAG", "ffmpeg_ts2mp4 " + fileName + " has no video stream");
				// The finally block still closes the input on this return.
				return 0;
			}

			AVRational rate = fmtCtx.streams(videoIndex).avg_frame_rate();
			if (rate.num() <= 0 || rate.den() <= 0)
				rate = fmtCtx.streams(videoIndex).r_frame_rate();
			// 30000/1001 gives 1000 * 1001 / 30000 = 33 ms, and 25/1 gives 40. Without any rate
			// the interval is 40 ms.
			if (rate.num() > 0 && rate.den() > 0)
				interval = (int) Math.round(1000.0 * rate.den() / rate.num());
			else
				interval = 40;

			if (audioIndex >= 0) {
				AVCodecParameters par = fmtCtx.streams(audioIndex).codecpar();
				AVCodec codec = avcodec.avcodec_find_decoder(par.codec_id());
				if (codec != null) {
					audioCtx = avcodec.avcodec_alloc_context3(codec);
					avcodec.avcodec_parameters_to_context(audioCtx, par);
					// On failure the context is freed and nulled so the finally block doesn't free
					// it twice. Audio is then skipped and no .pcm is made.
					if (avcodec.avcodec_open2(audioCtx, codec, (PointerPointer) null) < 0) {
						avcodec.avcodec_free_context(audioCtx);
						audioCtx = null;
					}
				}
				if (audioCtx == null)
					Log.d("TAG", "ffmpeg_ts2mp4 " + fileName + " no decoder for audio codec " + par.codec_id());
			}

			pkt = avcodec.av_packet_alloc();
			frame = avutil.av_frame_alloc();
			h264Out = new FileOutputStream(h264File);
			if (audioCtx != null)
				pcmOut = new FileOutputStream(pcmFile);
			while (avformat.av_read_frame(fmtCtx, pkt) >= 0) {
				if (pkt.stream_index() == videoIndex) {
					// Video packets are written as demuxed, with no bitstream filter.
					byte[] data = new byte[pkt.size()];
					pkt.data().get(data);
					h264Out.write(data);
				} else if (pkt.stream_index() == audioIndex && audioCtx != null) {
					// A rejected packet drops only that packet.
					if (avcodec.avcodec_send_packet(audioCtx, pkt) >= 0)
						swr = receiveAudio(audioCtx, frame, swr, pcmOut);
				}
				// Every packet is unreferenced, other streams included, so each read reuses a
				// clean packet.
				avcodec.av_packet_unref(pkt);
			}
			if (audioCtx != null) {
				// A null packet starts draining, so receiveAudio collects the frames the decoder
				// still holds. A null input then flushes the resampler's tail.
				avcodec.avcodec_send_packet(audioCtx, null);
				swr = receiveAudio(audioCtx, frame, swr, pcmOut);
				if (swr != null)
					writeResampled(swr, null, 0, pcmOut);
			}
			Log.d("TAG", "ffmpeg_ts2mp4 " + fileName + " frame interval " + interval + " ms");
		} catch (Exception e) {
			Log.d("TAG", "ffmpeg_ts2mp4 " + fileName + " error: " + e.getMessage());
		} finally {
			try {
				if (h264Out != null) h264Out.close();
				if (pcmOut != null) pcmOut.close();
			} catch (Exception e) {
				Log.d("TAG", "ffmpeg_ts2mp4 close: " + e.getMessage());
			}
			if (swr != null) swresample.swr_free(swr);
			if (frame != null) avutil.av_frame_free(frame);
			if (pkt != null) avcodec.av_packet_free(pkt);
			if (audioCtx != null) avcodec.avcodec_free_context(audioCtx);
			// This also frees fmtCtx.
			avformat.avformat_close_input(fmtCtx);
		}
		return interval;
	}

	// Takes every decoded audio frame and writes it as 32000 Hz mono s16; the resampler is set up
	// from the first frame.
	private static SwrContext receiveAudio(AVCodecContext ctx, AVFrame frame, SwrContext swr, FileOutputStream out) throws Exception {
		// The loop ends when the decoder needs more input or is fully drained.
		while (avcodec.avcodec_receive_frame(ctx, frame) >= 0) {
			if (swr == null) {
				long layout = frame.channel_layout();
				// A layout of 0 means unknown, so the default layout for the channel count is
				// used.
				if (layout == 0)
					layout = avutil.av_get_default_channel_layout(frame.channels());
				// The resampler is built once from the first frame's layout, format and rate.
				swr = swresample.swr_alloc_set_opts(null, avutil.AV_CH_LAYOUT_MONO, avutil.AV_SAMPLE_FMT_S16, 32000,
						layout, frame.format(), frame.sample_rate(), 0, null);
				// The exception reaches ffmpeg_ts2mp4's catch and is logged there.
				if (swr == null || swresample.swr_init(swr) < 0)
					throw new Exception("swr_init failed");
			}
			writeResampled(swr, frame.extended_data(), frame.nb_samples(), out);
		}
		return swr;
	}

	// Converts inCount samples (or flushes the resampler when in is null) and appends the output.
	private static void writeResampled(SwrContext swr, PointerPointer in, int inCount, FileOutputStream out) throws Exception {
		// This is an upper bound that includes samples the resampler is still holding.
		int outMax = swresample.swr_get_out_samples(swr, inCount);
		if (outMax <= 0)
			return;
		// Mono s16 is 2 bytes a sample; about 683 output samples take 1366 bytes.
		BytePointer buf = new BytePointer(outMax * 2L);
		PointerPointer outPtr = new PointerPointer(1).put(0, buf);
		// n is the actual count. A negative error writes nothing.
		int n = swresample.swr_convert(swr, outPtr, outMax, in, inCount);
		if (n > 0) {
			byte[] data = new byte[n * 2];
			buf.get(data);
			out.write(data);
		}
		// Native buffers are released now rather than left to the garbage collector.
		outPtr.deallocate();
		buf.deallocate();
	}
}
