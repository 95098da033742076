package standin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Stand-in for the app's version server (Constants.SERVER_URL), which can't be reached here: a
 * small HTTP server on this machine that answers the app's VersionCheck form with the version it
 * was started with, URL-encoded JSON as versionCheckThread reads it. Not the real server.
 * Run alone: java standin.VersionServer <version> [port]; the app finds it through the system
 * property vacrongo.server.url.
 */
public class VersionServer {
	private final String version;
	private final ServerSocket server;
	private Thread acceptor;

	public VersionServer(String version, int port) throws java.io.IOException {
		this.version = version;
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	/** The URL to give the app in vacrongo.server.url. */
	public String url() {
		return "http://127.0.0.1:" + server.getLocalPort() + "/cloudWeb/pushAction.do";
	}

	public void start() {
		acceptor = new Thread(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try (Socket s = server.accept()) {
						answer(s);
					} catch (Exception e) {
					}
				}
			}
		}, "VersionServer");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** The port is free on return, as in Camera.stop: the accepting thread has left accept. */
	public void stop() throws java.io.IOException {
		server.close();
		try {
			acceptor.join(5000);
		} catch (InterruptedException e) {}
	}

	private void answer(Socket s) throws Exception {
		InputStream in = s.getInputStream();
		int length = 0;
		String line;
		while (!(line = readLine(in)).equals("")) {
			if (line.toLowerCase().startsWith("content-length:"))
				length = Integer.parseInt(line.substring(15).trim());
		}
		byte[] body = new byte[length];
		for (int n = 0; n < length;)
			n += in.read(body, n, length - n);
		String form = "&" + URLDecoder.decode(new String(body, "UTF-8"), "UTF-8") + "&";
		String json = form.contains("&method=VersionCheck&") && form.contains("&versionType=VGOA&")
				? "{\"STATUS\":\"000\",\"SERVERVERSION\":\"" + version + "\"}"
				: "{\"STATUS\":\"999\"}";
		byte[] out = URLEncoder.encode(json, "UTF-8").getBytes("UTF-8");
		OutputStream os = s.getOutputStream();
		os.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + out.length
				+ "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
		os.write(out);
		os.flush();
	}

	private static String readLine(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			if (c != '\r')
				b.write(c);
		}
		return b.toString("UTF-8");
	}

	public static void main(String[] args) throws Exception {
		VersionServer v = new VersionServer(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 8088);
		v.start();
		System.out.println("version server " + args[0] + " at " + v.url());
		Thread.currentThread().join();
	}
}
