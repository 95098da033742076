/*
 * Downloads a recorded .ts file from the camera with a hand-built HTTP GET over a plain socket,
 * saving it to a fixed temporary file and reporting progress to a Handler. getTSFile writes the
 * request from InitRequest_NVRTI, reads the status and header lines with SocketRecvLine, then
 * copies the body to disk until fileLength bytes are in, the stream ends, or stop() clears running
 * from another thread. Progress goes out as message what=3 carrying a percentage, and as one
 * what=4 past 95 percent. The counters read and rtnValue are never reset, so a second call on one
 * instance continues from the first.
 */
package com.jalviria.VacronGo.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class GetTSFile {
	byte[] buf = new byte[5 * 1024];
	int len = 0;
	int read = 0;
	/**
	 * Header lines land here; a line longer than 256 bytes is cut off and its rest is read as the
	 * next line.
	 */
	byte[] lineData = new byte[256];
	String rtnValue = "";
	int fileSize = 0;
	String strTmp = "";

	FileOutputStream fileoutputstream = null;
	Socket s = null;
	InputStream is = null;
	OutputStream os = null;
	int fileLength;
	Context cnt = null;
	boolean isDownloadType = false;
	boolean isBigStream = false;
	String IP = "";
	String filename = "";
	String port = "";
	Handler MsgHandlerDown = null;
	/**
	 * Volatile so stop() on another thread is seen by the copy loop, which checks it once per
	 * received chunk.
	 */
	volatile boolean running = true;

	public GetTSFile(String IP, String port, String filename, Context cnt, boolean isDownloadType, boolean isBigStream, Handler MsgHandlerDown, int fileLength) {
		this.cnt = cnt;
		this.isDownloadType = isDownloadType;
		this.isBigStream = isBigStream;
		this.IP = IP;
		this.filename = filename;
		this.port = port;
		this.MsgHandlerDown = MsgHandlerDown;
		this.fileLength = fileLength;
		running = true;
	}

	String dstFileName = "";
	public void stop() {
		running = false;
	}

	public String getTSFile() {

		/* destination file in the external storage tmp path */
		if (isDownloadType) {
			// Download requests write VacronGo_dn.ts and others VacronGo_tmp.ts; any old copy is
			// deleted before connecting.
			dstFileName = Util.getExternalStorageTmpPath(cnt, System.getenv("EXTERNAL_STORAGE")) + Util.DIR_SEPORATOR + "VacronGo_dn.ts";
		}
		else {
			dstFileName = Util.getExternalStorageTmpPath(cnt, System.getenv("EXTERNAL_STORAGE")) + Util.DIR_SEPORATOR + "VacronGo_tmp.ts";
		}

		try {

			File f = new File(dstFileName);
			f.delete();
			s = new Socket();
			// Connect waits up to 3 s and each read up to 4 s; a timeout throws into the catch, so
			// rtnValue is not set by this call.
			s.connect(new InetSocketAddress(IP, Integer.parseInt(port)), 3000);
			s.setSoTimeout(4000);
			is = s.getInputStream();
			os = s.getOutputStream();

			byte cmd[] = InitRequest_NVRTI(IP, Util.AdminBase64EncodedStr,filename, isBigStream);

			os.write(cmd);
			os.flush();

			len = SocketRecvLine(is, lineData, lineData.length);

			if(len > 0) {
				strTmp = new String(lineData).substring(0, len);
				if (strTmp.indexOf("200 OK") >= 0) {


					// The next two lines are skipped unchecked; if the stream already ended, len
					// is -1 and substring throws, ending the download through the catch.
					len = SocketRecvLine(is, lineData, lineData.length);
					strTmp = new String(lineData).substring(0, len);

					len = SocketRecvLine(is, lineData, lineData.length);
					strTmp = new String(lineData).substring(0, len);

					len = SocketRecvLine(is, lineData, lineData.length);
					strTmp = new String(lineData).substring(0, len);

					if(isBigStream) {
						if(len > 0 && (strTmp.indexOf("Contetnt-Length") >= 0 || strTmp.indexOf("Content-Length") >= 0)) {
							fileSize = Integer.parseInt(strTmp.split(":")[1].trim());
						}

						len = SocketRecvLine(is, lineData, lineData.length);
						strTmp = new String(lineData).substring(0, len);
					}

				}
				else {
					Log.i("TAG", "001 200 OK not match , " + isDownloadType);
				}
			}
			else {
				Log.i("TAG", "002 len < 0 , " + isDownloadType );
			}

			// The caller's fileLength replaces any parsed Content-Length, so it alone bounds a
			// big-stream copy.
			fileSize = fileLength;

			if(fileSize > 0 || !isBigStream) {
				fileoutputstream = new FileOutputStream(dstFileName);
				buf = new byte[5 * 1000];
				boolean isShowprogressDialog = true;
				while((len=is.read(buf)) >= 0) {

					// The test runs before writing, so the chunk that crosses fileSize is still
					// written whole and read can end above fileSize.
					if((read < fileSize || !isBigStream) && running) {
						fileoutputstream.write(buf, 0, len);
						read += len;

						// download percentage
						double size = ((double)read * 100 / (double)fileSize);
						// p is the rounded-up percentage: read 4,750,000 of 5,000,000 gives 95,
						// which reports 100; with fileSize 0 the quotient is Infinity, p becomes
						// Integer.MAX_VALUE and only one what=4 message goes out.
						int p = (int) Math.ceil(size);

						if (p < 95) {
							Message msg = new Message();
							msg.what = 3;
							msg.obj = p;

							MsgHandlerDown.sendMessage(msg);
						}
						else if (p < 96) {
							Message msg = new Message();
							msg.what = 3;
							msg.obj = 100;
							MsgHandlerDown.sendMessage(msg);
						}
						else if (isShowprogressDialog) {
							isShowprogressDialog = false;
							Message msg = new Message();
							msg.what = 4;
							msg.obj = 0;
							MsgHandlerDown.sendMessage(msg);
						}
					}
					else {

						break;
					}
				}

				Log.i("TAG", " ~~~~~~ fileLength:" + fileLength);
				Log.i("TAG", " ~~~~~~ read:" + read);
				fileoutputstream.close();
				fileoutputstream = null;
				rtnValue = dstFileName;
			}
			// Closed and nulled here so the finally block skips them; the finally closes whatever
			// an exception left open.
			is.close();
			is = null;

			os.close();
			os = null;

			s.close();
			s = null;

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("TAG", "001A:" + e.getMessage());
		}
		finally {
			try {
				if(fileoutputstream != null) {
					fileoutputstream.close();
					fileoutputstream = null;
				}

				if(is != null) {
					is.close();
					is = null;
				}
				if(os != null) {
					os.close();
					os = null;
				}

				if(s != null) {
					s.close();
					s = null;
				}
			} catch (Exception e) {
			}
		}
		return rtnValue;
	}

	// Reads one line a byte at a time, skipping '\r'; returns its length or -1 on end/error.
	private static int SocketRecvLine(InputStream is,
			byte[] buf, int size) {
		int len = 0;
		for (int i = 0; i < size; i++) {
			buf[i] = 0;
		}
		try {
			while (len < size) {
				// One byte per read so nothing past the newline is consumed, leaving the body to
				// start right after the headers.
				if (is.read(buf, len, 1) <= 0) {
					len = -1;
					break;
				}
				if (buf[len] == '\n') {
					buf[len] = 0; // null string end
					break;
				}
				// len is not advanced, so the next byte overwrites the '\r'.
				if (buf[len] == '\r') {
					continue;
				}
				len++;
			}
		} catch (Exception e) {
			e.printStackTrace();
			len = -1;
		}
		return len;
	}

	private static byte[] InitRequest_NVRTI(String host, String username_pwd_base64, String fileName, boolean isBigStream) {
		String request;
		if(isBigStream) {
			request = "GET /sdget.cgi?fn=mmc/ipnc/" + fileName + " HTTP/1.1\r\n"
				+ "Authorization: Basic " + username_pwd_base64 +"\r\n"
				+ "User-Agent: VacronViewer for Android\r\n"
				+ "Accept: */*\r\n"
				+ "Range: bytes=0-\r\n"
				+ "Host: " + host + "\r\n"
				+ "Connection: close\r\n\r\n";
		}
		else {
			request = "GET /downfile.ts?fn=" + fileName + " HTTP/1.1\r\n"
				+ "Authorization: Basic " + username_pwd_base64 +"\r\n"
				+ "User-Agent: VacronViewer for Android\r\n"
				+ "Accept: */*\r\n"
				+ "Range: bytes=0-\r\n"
				+ "Host: " + host + "\r\n"
				+ "Connection: close\r\n\r\n";
		}

		// The whole 500-byte zero-filled array is written, so zero bytes follow the request; a
		// request longer than 500 bytes makes arraycopy throw.
		byte data[] = new byte[500];
		for(int i = 0; i < data.length; i++)
			data[i] = 0;
		System.arraycopy(request.getBytes(), 0, data, 0, request.getBytes().length);
		return data;
	}

}
