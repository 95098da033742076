/*
 * A stand-in for the dash camera, for running and testing the app; not the device's software.
 * It answers the camera's HTTP interface as device-protocol.md describes it, from its
 * own state: recordings are real .ts files in the folder it is given, settings live in memory.
 * A recording's time comes from its name (VID_nnnn_yyyyMMdd_HHmmss.ts, local time) and lasts as
 * long as the file plays; the recording list and the playback stream answer from those times, and
 * every channel plays back the same recordings.
 * FFmpeg (org.bytedeco) demuxes the sample media in stubs/media and the recordings.
 *
 * Run alone: java -cp ... standin.Camera <recordingsDir> [port]   (port 80 by default)
 */
package standin;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVIOContext;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.javacpp.PointerPointer;

public class Camera {
	private static final String AUTH = "Basic YWRtaW46YWRtaW4="; // admin:admin
	private static final String BOUNDARY = "dashcamboundary";
	private static final Pattern NAME = Pattern.compile("VID_(\\d+)_(\\d{8}_\\d{6})(_P)?\\.ts");
	private static final String[] CLIPS = { "clip_aac.ts", "clip_g711.mkv" }; // live channel 0, 1

	/** A clip's or a recording's packets (a live clip is read once). */
	private static class Clip {
		final List<byte[]> packets = new ArrayList<>();
		final List<Boolean> video = new ArrayList<>();
		final List<Long> millis = new ArrayList<>(); // from the first video key frame
		String audioHeaders = "Content-Type: audio/aac";
		long frameMillis = 66;
	}

	private final File dir;
	private final int port;
	private final File media = new File(System.getProperty("standin.media", "stubs/media"));
	private final Map<String, String> settings = new ConcurrentHashMap<>();
	private final Map<String, Integer> durations = new ConcurrentHashMap<>();
	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
	private final Clip[] clips = new Clip[CLIPS.length];
	private ServerSocket server;
	private Thread acceptor;

	/** The request targets it was sent, oldest first. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public Camera(File recordingsDir, int port) {
		this.dir = recordingsDir;
		this.port = port;
		reset();
	}

	/** Binds 127.0.0.1:port and answers each connection on its own thread. */
	public void start() throws IOException {
		dir.mkdirs();
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		acceptor = new Thread(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					clients.add(s);
					Thread c = new Thread(() -> serve(s));
					c.setDaemon(true);
					c.start();
				}
			} catch (IOException e) {
				// the server socket was closed
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/**
	 * Closes the server socket and every open connection, which ends the streaming threads. The
	 * port is free on return: the socket is released once the accepting thread has left accept.
	 */
	public void stop() {
		try {
			server.close();
			acceptor.join(5000);
		} catch (IOException | InterruptedException e) {}
		for (Socket s : clients)
			close(s);
	}

	/** Makes count new recordings (copies of clip_aac.ts), one minute apart, the last one now. */
	public synchronized void record(int count) throws IOException {
		long now = System.currentTimeMillis();
		dir.mkdirs();
		for (int i = count - 1; i >= 0; i--)
			addRecording(new Date(now - i * 60000L), "");
	}

	/** The current value of a setting: audio, bitrate.main, bitrate.sub, eventsec.before, ... */
	public String setting(String name) {
		return settings.get(name);
	}

	/** Makes this camera another one, e.g. setting("devicetype2", "e99") for another model. */
	public void setting(String name, String value) {
		settings.put(name, value);
	}

	/** The recording files, oldest (lowest number) first. */
	public File[] recordings() {
		File[] files = dir.listFiles((d, n) -> NAME.matcher(n).matches());
		if (files == null)
			return new File[0];
		Arrays.sort(files, Comparator.comparingInt(Camera::number));
		return files;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		new Camera(new File(args[0]), port).start();
		System.out.println("dash camera stand-in on 127.0.0.1:" + port);
		Thread.sleep(Long.MAX_VALUE);
	}

	private void reset() {
		settings.put("devicetype", "E31A");
		settings.put("devicetype2", "e31c");
		settings.put("deviceinfo", "Jalviria DashCam e31c V1.2.3 20261201");
		settings.put("date", "");
		settings.put("audio", "1");
		settings.put("bitrate.main", "8192");
		settings.put("bitrate.sub", "1024");
		settings.put("eventsec.before", "60");
		settings.put("eventsec.after", "60");
		settings.put("recordtime", "60");
		settings.put("wifi.ssid", "DashCam_e31c");
		settings.put("wifi.pwd", "12345678");
	}

	private static int number(File f) {
		Matcher m = NAME.matcher(f.getName());
		return m.matches() ? Integer.parseInt(m.group(1)) : -1;
	}

	private synchronized void addRecording(Date time, String suffix) throws IOException {
		File[] all = recordings();
		int next = all.length == 0 ? 1 : number(all[all.length - 1]) + 1;
		String name = String.format("VID_%04d_%s%s.ts", next, new SimpleDateFormat("yyyyMMdd_HHmmss").format(time), suffix);
		Files.write(new File(dir, name).toPath(), withoutAud(Files.readAllBytes(new File(media, "clip_aac.ts").toPath())));
	}

	/**
	 * The device's recordings carry no access unit delimiter (VideoThread takes the SPS from the
	 * first NAL unit of a key frame), but FFmpeg's MPEG-TS muxer writes one in front of each
	 * access unit: its six bytes become zeros, which Annex B allows before a start code.
	 */
	private static byte[] withoutAud(byte[] ts) {
		byte[] aud = { 0, 0, 0, 1, 9, (byte) 0xf0 };
		for (int i = 0; i + aud.length <= ts.length; i++)
			if (Arrays.equals(ts, i, i + aud.length, aud, 0, aud.length))
				Arrays.fill(ts, i, i + aud.length, (byte) 0);
		return ts;
	}

	private File recording(String name) {
		for (File f : recordings())
			if (f.getName().equals(name))
				return f;
		return null;
	}

	// ===== connections =====

	private void serve(Socket s) {
		try {
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			String target = line(in).split(" ")[1];
			requests.add(target);
			Map<String, String> headers = new HashMap<>();
			for (String h = line(in); h != null && !h.isEmpty(); h = line(in)) {
				int c = h.indexOf(':');
				if (c > 0)
					headers.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
			}
			in.skipNBytes(Long.parseLong(headers.getOrDefault("content-length", "0")));
			answer(target, headers, out);
			out.flush();
			// Reads what the client still sends (the app pads its requests with zeros) before
			// closing, so the close does not reset the connection under unread data.
			s.shutdownOutput();
			s.setSoTimeout(2000);
			while (in.read() >= 0)
				;
		} catch (Exception e) {
			// the client went away, the stand-in stopped, or the request was not understood
		} finally {
			clients.remove(s);
			close(s);
		}
	}

	private static void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {}
	}

	/** One line without CR LF, or null at the end of the stream. */
	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n')
			if (c != '\r')
				b.write(c);
		return c < 0 && b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1);
	}

	private static Map<String, String> query(String q) {
		Map<String, String> m = new HashMap<>();
		for (String p : q.split("&")) {
			int e = p.indexOf('=');
			String v = e < 0 ? "" : URLDecoder.decode(p.substring(e + 1), StandardCharsets.UTF_8);
			m.put(URLDecoder.decode(e < 0 ? p : p.substring(0, e), StandardCharsets.UTF_8), v);
		}
		return m;
	}

	private void answer(String target, Map<String, String> headers, OutputStream out) throws Exception {
		if (!AUTH.equals(headers.get("authorization"))) {
			head(out, "401 Unauthorized", "WWW-Authenticate: Basic realm=\"camera\"", "Content-Length: 0", "Connection: close");
			return;
		}
		int q = target.indexOf('?');
		String path = q < 0 ? target : target.substring(0, q);
		Map<String, String> p = query(q < 0 ? "" : target.substring(q + 1));
		switch (path) {
		case "/video0.m4v":
		case "/video1.m4v":
			live(clip(path.charAt(6) - '0'), out);
			break;
		case "/sdlist.cgi":
			sdlist(out);
			break;
		case "/sdget.cgi":
			String fn = p.getOrDefault("fn", "");
			sdget(recording(fn.startsWith("mmc/ipnc/") ? fn.substring(9) : ""), p.containsKey("snapshot"), out);
			break;
		case "/downfile.ts":
			downfile(recording(p.getOrDefault("fn", "")), p.get("startsec"), out);
			break;
		case "/getdevicetype.cgi":
			get("devicetype", out);
			break;
		case "/getdevicetype2.cgi":
			get("devicetype2", out);
			break;
		case "/getdeviceinfo.cgi":
			get("deviceinfo", out);
			break;
		case "/getaudio.cgi":
			get("audio", out);
			break;
		case "/getbitrate.cgi":
			get("bitrate." + p.get("stream"), out);
			break;
		case "/geteventsec.cgi":
			get("eventsec." + p.get("type"), out);
			break;
		case "/getrecordtime.cgi":
			get("recordtime", out);
			break;
		case "/setdate.cgi":
			set("date", p.get("datetime"), out);
			break;
		case "/setaudio.cgi":
			set("audio", p.get("value"), out);
			break;
		case "/setbitrate.cgi":
			set("bitrate." + p.get("stream"), p.get("value"), out);
			break;
		case "/seteventsec.cgi":
			set("eventsec." + p.get("type"), p.get("value"), out);
			break;
		case "/setrecordtime.cgi":
			set("recordtime", p.get("value"), out);
			break;
		case "/setwifi.cgi":
			boolean ok = p.get("ssid") != null && p.get("pwd") != null;
			if (ok) {
				settings.put("wifi.ssid", p.get("ssid"));
				settings.put("wifi.pwd", p.get("pwd"));
			}
			text(ok ? "OK" : "ERR", out);
			break;
		case "/reset.cgi":
			reset();
			text("OK", out);
			break;
		case "/setliveevent.cgi":
			addRecording(new Date(), "_P");
			text("OK", out);
			break;
		case "/setlock.cgi":
			setlock(recording(p.getOrDefault("fn", "")), p.get("lock"), out);
			break;
		case "/recordlist.cgi":
			recordlist(utc().parse(p.get("starttime")).getTime(), utc().parse(p.get("endtime")).getTime(),
					Integer.parseInt(p.getOrDefault("maxcount", "30")), out);
			break;
		case "/playback.m4v":
			// GetDownloadThread asks from a local stime (its '+' decodes to a space), GetPlayBackThread from a UTC starttime
			playback(p.containsKey("stime") ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(p.get("stime")).getTime()
					: utc().parse(p.get("starttime")).getTime(), out);
			break;
		default:
			notFound(out);
		}
	}

	// ===== answers =====

	private static void head(OutputStream out, String status, String... lines) throws IOException {
		StringBuilder b = new StringBuilder("HTTP/1.1 " + status + "\r\n");
		for (String l : lines)
			b.append(l).append("\r\n");
		out.write(b.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	private static void text(String body, OutputStream out) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		head(out, "200 OK", "Content-Type: text/plain", "Content-Length: " + b.length, "Connection: close");
		out.write(b);
	}

	private static void notFound(OutputStream out) throws IOException {
		head(out, "404 Not Found", "Content-Length: 0", "Connection: close");
	}

	private void get(String name, OutputStream out) throws IOException {
		String v = settings.get(name);
		if (v == null)
			notFound(out);
		else
			text(v, out);
	}

	/** Keeps a numeric value of a known setting: OK, else ERR. */
	private void set(String name, String value, OutputStream out) throws IOException {
		boolean ok = settings.containsKey(name) && value != null && value.matches("\\d+");
		if (ok)
			settings.put(name, value);
		text(ok ? "OK" : "ERR", out);
	}

	private synchronized void setlock(File f, String lock, OutputStream out) throws IOException {
		if (f == null) {
			notFound(out);
			return;
		}
		String base = f.getName().replaceFirst("(_P)?\\.ts$", "");
		boolean ok = ("1".equals(lock) || "0".equals(lock))
				&& f.renameTo(new File(dir, base + ("1".equals(lock) ? "_P.ts" : ".ts")));
		text(ok ? "OK" : "ERR", out);
	}

	private void sdlist(OutputStream out) throws IOException {
		StringBuilder b = new StringBuilder("{\"filelist\":[");
		String sep = "";
		for (File f : recordings()) {
			b.append(sep).append(String.format("{\"fname\":\"%s\",\"fsize\":\"%d\",\"duration\":\"%d\"}",
					f.getName(), f.length(), duration(f)));
			sep = ",";
		}
		text(b.append("]}").toString(), out);
	}

	private void sdget(File f, boolean snapshot, OutputStream out) throws IOException {
		if (f == null) {
			notFound(out);
		} else if (snapshot) {
			byte[] au = demux(f).packets.get(0); // the first access unit: SPS, PPS, IDR
			head(out, "200 OK", "Content-Length: " + au.length, "Connection: close");
			out.write(au);
		} else {
			// GetTSFile reads Content-Length from the third header line
			head(out, "200 OK", "Content-Type: video/MP2T", "Connection: close", "Content-Length: " + f.length());
			Files.copy(f.toPath(), out);
		}
	}

	private void downfile(File f, String startsec, OutputStream out) throws IOException {
		if (f == null) {
			notFound(out);
			return;
		}
		head(out, "200 OK", "Content-Type: video/MP2T", "Connection: close");
		if (startsec == null) {
			Files.copy(f.toPath(), out);
			return;
		}
		File cut = File.createTempFile("downfile", ".ts");
		try {
			cut(f, Long.parseLong(startsec), cut);
			out.write(withoutAud(Files.readAllBytes(cut.toPath())));
		} finally {
			cut.delete();
		}
	}

	/**
	 * The recording from its first key frame at or after s seconds, its times moved back so that
	 * it begins as a recording does (VideoThread adds s to the times it reads).
	 */
	private static void cut(File f, long s, File dst) throws IOException {
		AVFormatContext in = open(f);
		AVFormatContext out = new AVFormatContext(null);
		avformat_alloc_output_context2(out, null, "mpegts", dst.getPath());
		int video = -1;
		for (int i = 0; i < in.nb_streams(); i++) {
			if (in.streams(i).codecpar().codec_type() == AVMEDIA_TYPE_VIDEO && video < 0)
				video = i;
			avcodec_parameters_copy(avformat_new_stream(out, null).codecpar(), in.streams(i).codecpar());
		}
		AVIOContext pb = new AVIOContext(null);
		avio_open(pb, dst.getPath(), AVIO_FLAG_WRITE);
		out.pb(pb);
		avformat_write_header(out, (PointerPointer) null);
		AVPacket pkt = av_packet_alloc();
		long from = -1; // the first key frame's time after the recording's start, in AV_TIME_BASE
		while (av_read_frame(in, pkt) >= 0) {
			AVRational tb = in.streams(pkt.stream_index()).time_base();
			long t = av_rescale_q(pkt.pts(), tb, av_get_time_base_q()) - in.start_time();
			if (from < 0 && pkt.stream_index() == video && (pkt.flags() & AV_PKT_FLAG_KEY) != 0 && t >= s * AV_TIME_BASE)
				from = t;
			if (from >= 0 && t >= from) {
				long shift = av_rescale_q(from, av_get_time_base_q(), tb);
				pkt.pts(pkt.pts() - shift);
				pkt.dts(pkt.dts() - shift);
				av_packet_rescale_ts(pkt, tb, out.streams(pkt.stream_index()).time_base());
				pkt.pos(-1);
				av_interleaved_write_frame(out, pkt);
			}
			av_packet_unref(pkt);
		}
		av_write_trailer(out);
		av_packet_free(pkt);
		avio_closep(pb);
		avformat_free_context(out);
		avformat_close_input(in);
	}

	/** The multipart live stream: the clip's packets in order, paced at its frame rate, looping. */
	private void live(Clip clip, OutputStream out) throws Exception {
		head(out, "200 OK", "Content-Type: multipart/x-mixed-replace; boundary=" + BOUNDARY);
		while (true) {
			for (int i = 0; i < clip.packets.size(); i++) {
				boolean video = clip.video.get(i);
				part(out, video ? "Content-Type: video/H264" : clip.audioHeaders, clip.packets.get(i));
				if (video)
					Thread.sleep(clip.frameMillis);
			}
		}
	}

	/** One part of a multipart stream, written at once (GetPlayBackThread reads lines two bytes at a time). */
	private static void part(OutputStream out, String headers, byte[] data) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(("--" + BOUNDARY + "\r\n" + headers + "\r\nContent-Length: " + data.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		b.write(data);
		b.write('\r');
		b.write('\n');
		b.writeTo(out);
		out.flush();
	}

	private static SimpleDateFormat utc() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	/** When the recording began (its name, local time), in ms. */
	private static long start(File f) throws ParseException {
		Matcher m = NAME.matcher(f.getName());
		m.matches();
		return new SimpleDateFormat("yyyyMMdd_HHmmss").parse(m.group(2)).getTime();
	}

	/**
	 * The recordings overlapping from..to, oldest first, at most max. GetPBListThread reads the
	 * status line and one header line, then the JSON in one read. A recording's end is the second
	 * of its last picture (the X-Time its playback reaches), so GetPlayBackThread sees its end.
	 */
	private void recordlist(long from, long to, int max, OutputStream out) throws Exception {
		StringBuilder b = new StringBuilder("{\"recordlist\":[");
		String sep = "";
		for (File f : recordings()) {
			long start = start(f), end = start + (duration(f) - 1) * 1000L;
			if (start <= to && end >= from && max-- > 0) {
				b.append(sep).append(String.format("{\"id\":\"%d\",\"start\":\"%s\",\"end\":\"%s\"}", number(f),
						utc().format(new Date(start)), utc().format(new Date(end))));
				sep = ",";
			}
		}
		head(out, "200 OK", "Content-Type: application/json");
		out.write(b.append("]}").toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The NVR playback stream: the recordings from the key frame at or before from on, one after
	 * another (gaps skipped), paced at their frame rate; the connection closes after the last one.
	 * A video part carries X-PTS (ms since 1970), X-Time (s since 1970) and X-Framerate, which the readers
	 * need: a part without X-PTS is skipped, and they stop at the first X-Time past their end.
	 */
	private void playback(long from, OutputStream out) throws Exception {
		head(out, "200 OK", "Content-Type: multipart/x-mixed-replace; boundary=" + BOUNDARY);
		for (File f : recordings()) {
			long start = start(f);
			if (start + duration(f) * 1000L <= from)
				continue;
			Clip clip = demux(f);
			int first = 0;
			for (int i = 0; i < clip.packets.size(); i++)
				if (clip.video.get(i) && (clip.packets.get(i)[4] & 0x1f) == 7 && start + clip.millis.get(i) <= from)
					first = i;
			for (int i = first; i < clip.packets.size(); i++) {
				long t = start + clip.millis.get(i);
				if (clip.video.get(i)) {
					part(out, "Content-Type: video/h264\r\nX-PTS: " + t + "\r\nX-Time: " + t / 1000 + "\r\nX-Framerate: "
							+ Math.round(1000.0 / clip.frameMillis), clip.packets.get(i));
					Thread.sleep(clip.frameMillis);
				} else {
					part(out, clip.audioHeaders, clip.packets.get(i));
				}
			}
		}
	}

	// ===== media (FFmpeg) =====

	private synchronized Clip clip(int channel) throws IOException {
		if (clips[channel] == null)
			clips[channel] = demux(new File(media, CLIPS[channel]));
		return clips[channel];
	}

	private static AVFormatContext open(File f) throws IOException {
		AVFormatContext fmt = new AVFormatContext(null);
		if (avformat_open_input(fmt, f.getPath(), null, null) < 0)
			throw new IOException("FFmpeg cannot open " + f);
		avformat_find_stream_info(fmt, (PointerPointer) null);
		return fmt;
	}

	/** Whole seconds, from FFmpeg, kept per file name and size. */
	private int duration(File f) throws IOException {
		String key = f.getName() + " " + f.length();
		Integer d = durations.get(key);
		if (d == null) {
			AVFormatContext fmt = open(f);
			d = (int) Math.round(fmt.duration() / (double) AV_TIME_BASE);
			avformat_close_input(fmt);
			durations.put(key, d);
		}
		return d;
	}

	/**
	 * The file's packets in its own order, from the first video key frame on. Video packets become
	 * Annex B access units without a leading access unit delimiter, so a key frame begins
	 * 00 00 00 01 67 (SPS); audio packets stay as they are (one ADTS frame, or mu-law bytes).
	 */
	private static Clip demux(File f) throws IOException {
		AVFormatContext fmt = open(f);
		Clip clip = new Clip();
		int video = -1, audio = -1;
		boolean lengthPrefixed = false;
		for (int i = 0; i < fmt.nb_streams(); i++) {
			AVCodecParameters par = fmt.streams(i).codecpar();
			if (par.codec_type() == AVMEDIA_TYPE_VIDEO && video < 0) {
				video = i;
				clip.frameMillis = Math.round(1000 / av_q2d(fmt.streams(i).r_frame_rate()));
				// Matroska keeps H.264 as length-prefixed NAL units (avcC extradata begins with 1)
				lengthPrefixed = par.extradata_size() > 0 && par.extradata().get(0) == 1;
			} else if (par.codec_type() == AVMEDIA_TYPE_AUDIO && audio < 0) {
				audio = i;
				if (par.codec_id() == AV_CODEC_ID_PCM_MULAW)
					clip.audioHeaders = "Content-Type: audio/g711u\r\nSampleRate: " + par.sample_rate();
			}
		}
		AVPacket pkt = av_packet_alloc();
		double origin = 0;
		while (av_read_frame(fmt, pkt) >= 0) {
			byte[] b = new byte[pkt.size()];
			pkt.data().get(b);
			boolean started = !clip.packets.isEmpty();
			double time = (pkt.pts() != AV_NOPTS_VALUE ? pkt.pts() : pkt.dts()) * av_q2d(fmt.streams(pkt.stream_index()).time_base());
			if (pkt.stream_index() == video && (started || (pkt.flags() & AV_PKT_FLAG_KEY) != 0)) {
				if (!started)
					origin = time;
				clip.packets.add(annexB(b, lengthPrefixed));
				clip.video.add(true);
				clip.millis.add(Math.round((time - origin) * 1000));
			} else if (pkt.stream_index() == audio && started) {
				clip.packets.add(b);
				clip.video.add(false);
				clip.millis.add(Math.round((time - origin) * 1000));
			}
			av_packet_unref(pkt);
		}
		av_packet_free(pkt);
		avformat_close_input(fmt);
		return clip;
	}

	private static byte[] annexB(byte[] b, boolean lengthPrefixed) {
		if (lengthPrefixed) {
			// 4-byte lengths (as x264 writes them) become 4-byte start codes in place
			for (int i = 0; i + 4 <= b.length; ) {
				int n = ByteBuffer.wrap(b, i, 4).getInt();
				b[i] = 0;
				b[i + 1] = 0;
				b[i + 2] = 0;
				b[i + 3] = 1;
				i += 4 + n;
			}
		}
		// the MPEG-TS muxer puts an access unit delimiter (NAL type 9) in front: drop it
		if (b.length > 4 && b[0] == 0 && b[1] == 0 && b[2] == 0 && b[3] == 1 && (b[4] & 0x1f) == 9)
			for (int i = 5; i + 4 <= b.length; i++)
				if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 0 && b[i + 3] == 1)
					return Arrays.copyOfRange(b, i, b.length);
		// in the recordings it is already zeros (withoutAud): drop them, keeping a 4-byte start code
		int z = 0;
		while (z < b.length && b[z] == 0)
			z++;
		if (z > 3 && z < b.length && b[z] == 1)
			return Arrays.copyOfRange(b, z - 3, b.length);
		return b;
	}
}
