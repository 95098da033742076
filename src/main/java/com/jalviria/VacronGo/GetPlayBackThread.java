/*
 * Plays back recorded video and audio from a network recorder on a background thread. It opens a
 * TCP socket, sends an HTTP-style playback GET with Basic authorization, then parses the reply
 * line by line with a state machine: status line, part headers, then each part's body. Video
 * bodies that start with known H.264 prefixes go to the MediaDecoder and, while recording, to a
 * raw .h264 file that is later wrapped into an MP4; audio bodies are decoded as AAC or G.711 µ-law
 * into an AudioTrack. The UI learns of progress only through Handler messages. Pause, stop and
 * recording methods run on other threads and share fields with the run loop; any exception or
 * RECONNECT state closes the socket, and the next pass connects again.
 */
package com.jalviria.VacronGo;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.coremedia.iso.boxes.Container;
import com.jalviria.VacronGo.util.Util;
import com.jalviria.audio.G711UCodec;
import com.jalviria.audio.jni.nativefaadAudio;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.H264TrackImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.NALUnit;
import org.jcodec.codecs.h264.io.model.NALUnitType;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;

public class GetPlayBackThread extends Thread {
	/**
	 * UTC forms of the requested range; the start and end values are sent as starttime and endtime
	 * in the request.
	 */
	private String playBack_StartTime_UTC = "";
	private String playBack_EndTime_UTC = "";
	private String currPlayDateTime_UTC = "";
	/**
	 * The run loop tests this at the top of each pass and while paused; clearing it does not
	 * interrupt a blocking socket read.
	 */
	private volatile boolean m_running = false;
	private PlayBackVideoActivity m_PBActivity = null;

	/**
	 * Only the initial value; every new connection sets state to FIND_NVR_BOUNDARY_STR before the
	 * switch reads it.
	 */
	private final int FIND_00dcH264_01dcH264 = 2;

	/**
	 * Has no case of its own, so the switch's default branch closes the connection and the next
	 * pass reconnects.
	 */
	private final int RECONNECT = 100;

	/**
	 * States in the order the reply is parsed: status line, boundary or part type, part headers,
	 * then part body, for video and for audio.
	 */
	private final int FIND_NVR_BOUNDARY_STR = 401;
	private final int FIND_NVR_BOUNDARY = 402;
	private final int FIND_NVR_FRAME_SIZE = 403;
	private final int FIND_NVR_FRAME = 404;
	private final int FIND_NVR_AUDIO_FRAME_SIZE = 405;
	private final int FIND_NVR_AUDIO_FRAME = 406;

	private int state = FIND_00dcH264_01dcH264; // 初始状态<Socket初始Open状态>
	private Socket clientSocket = null;
	private InputStream is = null;
	private OutputStream os = null;
	private int outputWidth;
	private int outputHeight;
	private boolean initAV = false; // AudioTrack/Video Decoder 初始化狀態
	private boolean haveIFrame = false; // 是否找到影像中的 I-Frame. 錄影時是參考值
	private String orgPlayBack_StartTime = "";
	private String playBack_EndTime = "";
	private String currPlayDateTime = "";
	private String playBack_Channel = "";
	private String playBack_IPAddress = "";
	private String Stream_Port = "";
	private String Account = "";
	private String Password = "";
	private String mUserName;
	private String mPasswd;
	private String currPlayBackFileName = "";
	private Handler handler = null;
	private boolean isEND = false;

	private final int resolutionLimitL1 = 300;
	private final int resolutionLimitL2 = 480;
	private final int resolutionLimitL3 = 550;
	private final int resolutionLimitL4 = 800;

	/**
	 * Chooses the output size in MyBitmap.createMyBitmap; with 1 the width and height are each
	 * taken at two thirds.
	 */
	private int resolutionLevel = 1;

	private Date d1 = null;
	private Date d2 = null;

	private long PFrameCount = 0; // P Frame Count
	private int PFrame_Gap = 10; // 多少個P Frame要丟棄一個

	private boolean bSetWH = false;
	/**
	 * Default frames per second, replaced by an X-Framerate header seen before the frame size is
	 * known.
	 */
	private int framerate = 23;

	/**
	 * Tag, version and message code written, in that order, into the 32-byte packet built by
	 * PB_GET_SEGMENTS.
	 */
	private final String STORAGE_QUERY_PACKET_TAG = "STOR";
	private final String STORAGE_QUERY_PACKET_VERSION = "V100";
	private final int QUERY_PB_GET_SEGMENTS = 0x03;

	private MediaDecoder mDecoder = null; // MediaDecoder Object.

	/**
	 * Sent as the id parameter of the playback request.
	 */
	private String recID = "0"; // 紀錄PlayBack的RecordID

	public GetPlayBackThread(PlayBackVideoActivity activity, String IPAddress,
							 String streamport, String account, String passwd, String channel,
							 String playbackstarttime, String playbackendtime, Handler hand,
							 String orgPlayBackStartTime,
							 MediaDecoder mD, String recID) {
		m_PBActivity = activity;
		// Integer.valueOf throws NumberFormatException when channel is not a decimal integer, so
		// construction then fails.
		mCH = Integer.valueOf(channel);

		playBack_StartTime = playbackstarttime;
		currPlayDateTime = playbackstarttime;
		playBack_EndTime = playbackendtime;
		playBack_StartTime_UTC = Util
				.dateToUTCDate(playBack_StartTime);
		currPlayDateTime_UTC = Util
				.dateToUTCDate(currPlayDateTime);
		playBack_EndTime_UTC = Util
				.dateToUTCDate(playBack_EndTime);
		Log.i("TAG", "currPlayDateTime :"+currPlayDateTime);
		Log.i("TAG", "playBack_EndTime :"+playBack_EndTime);
		orgPlayBack_StartTime = orgPlayBackStartTime;

		playBack_IPAddress = IPAddress;
		Stream_Port = streamport;

		this.recID = recID;

		// The end-of-range checks in the run loop only stop playback when this is true.
		isSTimeToETime = isSTimetoETime(currPlayDateTime_UTC, playBack_EndTime_UTC);

		Account = account;
		Password = passwd;

		handler = hand;

		mDecoder = mD;
	}

	public void setRunning(boolean flag) {
		m_running = flag;
	}

	public void setMediaDecoder(MediaDecoder mD) {
		mDecoder = mD;
	}

	/**
	 * The run loop then sleeps in 300 ms steps and stops reading the socket, so audio and video
	 * both halt.
	 */
	public void setPause() {
		isPause = true;
	}

	/**
	 * Sends the same what=1, obj "1" message that runPlayBack sends at start; the handler must be
	 * non-null.
	 */
	public void setReplay() {
		isPause = false;
		Message msg = new Message();
		msg.what = 1;
		msg.obj = "1";
		handler.sendMessage(msg);
	}

	/**
	 * Reads the first four bytes as a little-endian int, e.g. {0x01, 0x02, 0x00, 0x00} gives
	 * 0x0201 = 513; shorter arrays throw ArrayIndexOutOfBoundsException.
	 */
	public static int toInt2(byte[] x) {
		int res = 0;
		for (int i = 3; i >= 0; i--) {
			res = (res << 8) | (x[i] & 0xff);
		}
		return res;
	}

	@Override
	public void run() {
		runPlayBack();
	}

	private void runPlayBack() {
		// Connection data
		byte[] videoData = new byte[1];
		byte[] auds = new byte[1];
		int len = -1;
		byte[] lineData = new byte[1024];
		int frame_size = 0;

		// Each frame's first five bytes are compared to these: a four-byte start code then the NAL
		// header byte, 0x67 being an SPS and 0x61 or 0x41 a non-IDR slice.
		byte[] I_Header = { 0x00, 0x00, 0x00, 0x01, 0x67 }; //
		byte[] P_Header = { 0x00, 0x00, 0x00, 0x01, 0x61 };
		byte[] P_Header_E08 = { 0x00, 0x00, 0x00, 0x01, 0x41 }; //
		byte[] i_frame = new byte[5];
		long videoTime = 0;
		boolean isSetWH = false;
		SimpleDateFormat sdf = new SimpleDateFormat();
		sdf.applyPattern("yyyy-MM-dd HH:mm:ss");

		m_running = true;
		int w = 0;
		int h = 0;
		long l = Math.round(1000/framerate);
		// Milliseconds to wait after sending the picture size, before the first frame is passed to
		// the decoder.
		int HWDecoderInitDelayTime = 1700;

		// 送出[Buffering]
		Message msg1 = new Message();
		msg1.what = 1;
		msg1.obj = "1";
		handler.sendMessage(msg1);

		// Set when "200 OK" is first seen; if no frame has been decoded 10 s after that, a what=7
		// message is sent on every following pass until one is.
		long lStartTime = 0;
		boolean bIsPlayVideo = false;
		long lTimeLimit = 1000 * 10;

		// AudioTrack
		AudioTrack audio_track = null;
		G711UCodec g711u = null;
		int sampleRate = 8000; // Audio Sample Rate
		boolean isGetaacHead = false;
		nativefaadAudio aacd = null;

		while (m_running) {
			try {
				// 判斷是否有Pause [Stop Audio][Stop Video]
				while (isPause) {
					Thread.sleep(300);
					if (!m_running) {
						break;
					}
				}
				if (!m_running) {
					break;
				}

				// 連線狀況，若已連上不用處理，若未連上
				// 則必須先取得IP Address，才去建立Socket連線
				if (clientSocket == null) {
					if((playBack_IPAddress == null) ||
							playBack_IPAddress.equals("") ||
							playBack_IPAddress.equals("0.0.0.0") ) {
						playBack_IPAddress = Util.getDefaultGateway(m_PBActivity);
						Thread.sleep(100);
						continue;
					}else{
						// Every new connection restarts parsing at the status line.
						state = FIND_NVR_BOUNDARY_STR;
						clientSocket = new Socket();
						clientSocket.setReceiveBufferSize(204800);
						// Connect times out after 5000 ms; a non-numeric Stream_Port throws, and
						// the catch below waits and retries.
						clientSocket.connect(new InetSocketAddress(playBack_IPAddress, Integer.valueOf(Stream_Port)), 5000);
						is = clientSocket.getInputStream();
						os = clientSocket.getOutputStream();

						// Process CH & Encode HTTP Param
						final String base64EncodeSrc = Account + ":"
								+ Password;
						final String base64EncodedStr = new String(
								Base64.encode(base64EncodeSrc.getBytes(),
										Base64.NO_WRAP));

						byte[] cmd = InitRequest_NVRTI(mCH, playBack_IPAddress,
								base64EncodedStr, currPlayDateTime_UTC,
								playBack_EndTime_UTC, recID);

						// 送出HTTP PlayBack Request
						os.write(cmd);
						os.flush();
					}
				}

				// 如果尚未收到影像, 判定是否超過限制. 如果超過送出Message
				if (!bIsPlayVideo && lStartTime > 0) {
					long currTime = (new Date()).getTime();
					if (currTime - lStartTime > lTimeLimit) {
						Message msg = new Message();
						msg.what = 7;
						handler.sendMessage(msg);
					}
				}

				// State Machine
				switch (state) {
				// The first line must contain "200 OK"; any other non-empty line forces a
				// reconnect, while an empty line leaves the state unchanged so the next line is
				// read.
				case FIND_NVR_BOUNDARY_STR:
					// Login Recv HTTP Response
					len = SocketRecvLine(is, lineData, lineData.length);
					if (len > 0) {
						String pattern = "200 OK";
						String data = new String(lineData);
						if (data.indexOf(pattern) >= 0) {
							state = FIND_NVR_BOUNDARY;
							Message m = new Message();
							m.what = 1;
							m.obj = "2";
							handler.sendMessage(m);
							if (lStartTime == 0) {
								lStartTime = (new Date()).getTime();
							}
						} else {
							state = RECONNECT;
						}
					} else if (len < 0) {
						state = RECONNECT;
					}
					break;
				// Lines naming neither type, such as the boundary itself, are skipped;
				// "video/h264" is tested before "audio".
				case FIND_NVR_BOUNDARY:
					// Find Boundary
					len = SocketRecvLine(is, lineData, lineData.length);
					if (len > 0) {
						String data = new String(lineData);
						if (data.indexOf("video/h264") >= 0) {
							state = FIND_NVR_FRAME_SIZE;
						} else if (data.indexOf("audio") >= 0) {
							state = FIND_NVR_AUDIO_FRAME_SIZE;
						}
					} else if (len < 0) {
						state = RECONNECT;
					}
					break;
				// Reads header lines until an empty line (length 0) or a lost connection (-1);
				// e.g. "Content-Length: 320" gives frame_size 320, and a non-numeric value throws,
				// which leads to a reconnect.
				case FIND_NVR_AUDIO_FRAME_SIZE:
					// Find Audio Frame Size
					frame_size = 0;
					while (true) {
						len = SocketRecvLine(is, lineData, lineData.length);
						if (len > 0) {
							String pattern = "Content-Length: ";
							String pattern2 = "SampleRate: ";

							String data = new String(lineData);
							data = data.substring(0, len);
							if (data.indexOf(pattern2) >= 0) {
								final int i01 = data.indexOf(pattern2);
								if (i01 >= 0)
									sampleRate = Integer.parseInt(data
											.substring(i01 + pattern2.length())
											.trim());
							}

							int index = data.indexOf(pattern);
							if (index >= 0) {
								frame_size = Integer.parseInt(data.substring(
										index + pattern.length(), len).trim());
							}
						} else {
							break;
						}
					}
					if (frame_size > 0) {
						state = FIND_NVR_AUDIO_FRAME;
					} else {
						state = FIND_NVR_BOUNDARY;
					}
					break;

				// Loops until frame_size bytes are in or read returns -1; a short read just
				// continues at the next offset.
				case FIND_NVR_AUDIO_FRAME:
					auds = new byte[frame_size];
					int left_a = frame_size;
					int read_a = 0;
					len = 0;
					while (left_a > 0 && len >= 0) {
						len = is.read(auds, read_a, left_a);
						left_a = left_a - len;
						read_a = read_a + len;
					}
					if (len < 0) {
						Log.i("TAG", "F0031");

						state = RECONNECT;
						break;
					}

					// 檢查是否為aac封包，決定播放處理早式
					if (!isGetaacHead) {
						for (int i = 0; i < Math.min(1, auds.length - 1); i++) {
							if (auds[i] == (byte) 0xFF && (auds[i + 1] & 0xf0) == 0xf0) {
								isGetaacHead = true;
								break;
							}
						}
					}

					if (isGetaacHead) {
						// Created on the first audio frame and reused for all later frames,
						// whichever decoding branch they take.
						if (audio_track == null) {
							int audio_track_size = AudioTrack.getMinBufferSize(
									sampleRate * 2, AudioFormat.CHANNEL_CONFIGURATION_STEREO,
									AudioFormat.ENCODING_PCM_16BIT);
							audio_track = new AudioTrack(
									AudioManager.STREAM_MUSIC, sampleRate * 2,
									AudioFormat.CHANNEL_CONFIGURATION_STEREO,
									AudioFormat.ENCODING_PCM_16BIT,
									audio_track_size * 2, AudioTrack.MODE_STREAM);
							audio_track.setStereoVolume(3.0f, 3.0f); // 设置当前音量大小
							audio_track.play();
							Log.i("TAG", "004 audio_track_size:"+audio_track_size);
						}

						// The decoder is set up from the first AAC frame; if that fails, this
						// frame is skipped and the next frame is checked for the sync word again.
						if(aacd == null){
							aacd = new nativefaadAudio();
							if(aacd.nativeAACInit(auds, auds.length) < 0){
								aacd.nativeAACClose();
								aacd = null;
								isGetaacHead = false;
							}
						}

						if(aacd != null){
							byte[] aac_decoder_pcm_buffer = aacd.nativeAACDecode(auds, auds.length);
							if(aac_decoder_pcm_buffer != null && aac_decoder_pcm_buffer.length > 0){
								audio_track.write(aac_decoder_pcm_buffer, 0, aac_decoder_pcm_buffer.length);
							}
						}
					} else {
						if (g711u == null) {
							g711u = new G711UCodec();
						}
						if (audio_track == null) {
							int audio_track_size = AudioTrack
									.getMinBufferSize(sampleRate,
											AudioFormat.CHANNEL_CONFIGURATION_MONO,
											AudioFormat.ENCODING_PCM_16BIT);
							audio_track = new AudioTrack(
									AudioManager.STREAM_MUSIC, sampleRate,
									AudioFormat.CHANNEL_CONFIGURATION_MONO,
									AudioFormat.ENCODING_PCM_16BIT,
									audio_track_size * 2, AudioTrack.MODE_STREAM);
							audio_track.setStereoVolume(3.0f, 3.0f); // 设置当前音量大小
							audio_track.play();
							Log.i("TAG", "004 audio_track_size:"+audio_track_size);
						}
						if(g711u != null){
							// G.711 µ-law gives one 16-bit sample per input byte, so the output
							// holds auds.length samples.
							short[] playBuffer = new short[auds.length];
							g711u.decode(playBuffer, auds, auds.length, 0);
							audio_track.write(playBuffer, 0, playBuffer.length);
						}
					}
				
					state = FIND_NVR_BOUNDARY;
					break;
				// A frame is read only when both Content-Length and an X-PTS header were seen
				// before the empty line.
				case FIND_NVR_FRAME_SIZE:
					// Find Frame Size
					frame_size = 0;
					boolean isPTS = false;
					while (true) {
						len = SocketRecvLine(is, lineData, lineData.length);
						if (len > 0) {
							String pattern = "Content-Length: ";
							String pattern1 = "X-Framerate: ";
							String pattern3 = "X-PTS:";
							String pattern4 = "X-Time:";

							String data = new String(lineData);

							if (!isSetWH && data.indexOf(pattern1) >= 0) {
								// "X-Framerate: 30" splits on ':' to give 30; a value of 0 makes
								// the division below throw, which leads to a reconnect.
								framerate = Integer.parseInt(data.substring(0, len).split(":")[1].trim());
								long ll = Math.round(1000/framerate);
							}

							if(data.indexOf(pattern3) >=0) {
								isPTS = true;
							}

							if(data.indexOf(pattern4) >=0) {
								// X-Time is in seconds, e.g. "X-Time: 60" gives 60000 ms.
								videoTime = Long.parseLong(data.substring(0, len).split(":")[1].trim()) * 1000;								
								Date ds = new Date();
								ds.setTime(videoTime);
								
								// 未建立解碼器, 不更新currPlayDateTime, 供後續seek使用
								if(isSetWH) {
									// Formatted in the device's default time zone with the pattern
									// set above.
									currPlayDateTime = sdf.format(ds);
									currPlayDateTime_UTC = Util.dateToUTCDate(currPlayDateTime);
								}
							}

							int index = data.indexOf(pattern);
							if (index >= 0) {
								frame_size = Integer.parseInt(data.substring(
										index + pattern.length(), len).trim());
							}
						}
						else {
							break;
						}
					}
					// 判斷時間超過播放結束時間退出
					if (videoTime > (sdf.parse(playBack_EndTime.substring(0, 10)
							+ " " + playBack_EndTime.substring(11, 19)).getTime())
							&& isSTimeToETime) {
						Message msg = new Message();
						msg.what = 5;
						handler.sendMessage(msg);
						m_running = false;
					}

					if (frame_size > 0 && isPTS) {
						state = FIND_NVR_FRAME;
					} else {
						state = FIND_NVR_BOUNDARY;
					}
					break;
				// len still holds the header loop's last value, 0 after an empty line; if it was
				// -1 nothing is read and the branch below reconnects.
				case FIND_NVR_FRAME:
					if (frame_size > videoData.length) {
						videoData = null;

						videoData = new byte[frame_size];
					}
					int left = frame_size;
					int read = 0;
					while (left > 0 && len >= 0) {
						len = is.read(videoData, read, left);
						left = left - len;
						read = read + len;
					}

					// Copied before the length check; the comparison below uses these five bytes.
					for (int i = 0; i < 5; i++) {
						i_frame[i] = videoData[i];
					}

					if (len < 0) {
						Log.i("TAG", "F003");

						state = RECONNECT;
					} else {
						// 只處理以 I Frame 或 P Frame 標頭開始的資料
						boolean isIFrame = Arrays.equals(I_Header, i_frame);
						boolean isPFrame = Arrays.equals(P_Header, i_frame);
						boolean isPFrame_E08 = Arrays.equals(P_Header_E08,
								i_frame);

						// Frames that start with any other NAL unit are dropped.
						if (isIFrame || isPFrame || isPFrame_E08) {
							// Data Copy
							if (read > 0 && read == frame_size) {
								 // Current, end and start times go to the UI in the what=2 message
								 // for each decoded frame.
								 String[] Tdata1 = new String[3];
								 Tdata1[0] = currPlayDateTime;
								 Tdata1[1] = playBack_EndTime;
								 Tdata1[2] = playBack_StartTime;

								// 未建立解碼器, 藉由判斷H264的SeqParameterSet取得Width/Height
								if(!isSetWH) {
									try {
										ByteBuffer buf0 = ByteBuffer.wrap(videoData);
										ByteBuffer buf01 = H264Utils.nextNALUnit(buf0);
										if(buf01 != null) {
											NALUnit nu = NALUnit.read(buf01);
											NALUnitType nalType = nu.type;
											if(nalType == NALUnitType.SPS) {
												SeqParameterSet sps = SeqParameterSet.read(buf01);
												w = (sps.pic_width_in_mbs_minus1+1)<<4; 
												h = (sps.pic_height_in_map_units_minus1+1)<<4; 

												if(w == 0 || h == 0) {
													state = RECONNECT;
													// Exits the switch with state RECONNECT.
													break;
												}
											}
										}
									}catch(Exception ee) {
										;
									}
									
	 								// The UI gets the size in a what=6 message, then this thread
	 								// waits so the decoder can be set up before frames arrive.
	 								if(w > 0 && h > 0){
		 								wh = new int[2];
		 								wh[0] = w;
		 								wh[1] = h;
					 					Message msgWH = new Message();
					 					msgWH.what = 6;
					 					msgWH.obj = wh;
					 					handler.sendMessage(msgWH); 
					 					isSetWH = true;
		                              	Thread.sleep(HWDecoderInitDelayTime); 			
	  								}
								}
								
								// avoid NullException by deinit MediaDecoder
								if(isSetWH && m_running){
									Message msgPTS = new Message();
									msgPTS.what = 2;
									msgPTS.obj = Tdata1;
									handler.sendMessage(msgPTS);
	
									// 第一次收到影像時通知 Main UI
									if (!bIsPlayVideo) {
										Message m = new Message();
										m.what = 10;
										handler.sendMessage(m);
									}
	
									// Video Decode
									bIsPlayVideo = true;
									mDecoder.doDecode(videoData, read);

									// for recording
									if (isRecording) {
										if (haveIFrame) {
											wirteToH264File(videoData, read);
										} else {
											ByteBuffer buf = ByteBuffer.wrap(videoData);
											if(H264Utils.idrSlice(buf)){
												wirteToH264File(videoData, read);
												haveIFrame = true;
											}
										}
									}

									// 判斷時間
									if (videoTime >= (sdf.parse(playBack_EndTime.substring(0, 10)
											+ " " + playBack_EndTime.substring(11, 19)).getTime())
											&& isSTimeToETime) {
										Message msg = new Message();
										msg.what = 5;
										handler.sendMessage(msg);
										m_running = false;
									}
								}

							} else {
								Log.i("TAG", "Frame ...");
							}
						}
						state = FIND_NVR_BOUNDARY;
					}
					break;
				// Closes the connection; clientSocket is then null, so the next pass reconnects.
				default:
					CloseConn1();
					break;
				}

			} catch (Exception e) {
				// Error: 關閉連線後重新連線
				e.printStackTrace();
				CloseConn1();
				try {
					Thread.sleep(1000);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}

		// After the loop, closes the socket, stops and releases the audio track, and closes the
		// AAC decoder.
		CloseConn1();
		if (audio_track != null) {
			audio_track.flush();
			audio_track.stop();
			audio_track.release();
		}
		if(aacd != null)
			aacd.nativeAACClose();
	}

	/**
	 * Little-endian over the whole array: index 0 is the lowest byte, e.g. {0x10, 0x27} gives
	 * 0x2710 = 10000; with more than four bytes the higher ones are shifted out.
	 */
	public int byteToInt(byte[] b) {
		int n = 0;
		for (int i = b.length - 1; i >= 0; i--) {
			n <<= 8;
			int temp = b[i] & 0xff;
			n |= temp;
		}
		return n;
	}

	/**
	 * Unsigned value of a single byte, e.g. (byte) 0xFF gives 255; shifting the zero start does
	 * nothing.
	 */
	public int byteToInt(byte b) {
		int n = 0;
		n <<= 8;
		n |= (b & 0xff);
		return n;
	}

	/**
	 * If one close throws, the remaining streams are left as they are and the error is only
	 * printed.
	 */
	private void CloseConn1() {
		try {
			if (is != null) {
				is.close();
				is = null;
			}

			if (os != null) {
				os.close();
				os = null;
			}

			if (clientSocket != null) {
				clientSocket.close();
				clientSocket = null;
			}

		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * 取得WIFI mac address
	 */
	public String getMacAddress(Context context) {
		String macAddress = "";
		WifiManager wifiMan = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		String[] macArray = wifiInf.getMacAddress().split(":");

		for (String str : macArray) {
			macAddress += str;
		}

		Log.i("macAddress!!", macAddress);
		return macAddress;
	}

	/**
	 * Convert byte[] to hex
	 * string.这里我们可以将byte转换成int，然后利用Integer.toHexString(int)来转换成16进制字符串。
	 * 
	 * @param src
	 *            byte[] data
	 * @return hex string
	 */
	public static String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

	/**
	 * Convert hex string to byte[]
	 * 
	 * @param hexString
	 *            the hex string
	 * @return byte[]
	 */
	public static byte[] hexStringToBytes(String hexString) {
		if (hexString == null || hexString.equals("")) {
			return null;
		}
		hexString = hexString.toUpperCase();
		int length = hexString.length() / 2;
		char[] hexChars = hexString.toCharArray();
		byte[] d = new byte[length];
		for (int i = 0; i < length; i++) {
			int pos = i * 2;
			d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
		}

		return d;
	}

	/**
	 * Convert char to byte
	 * 
	 * @param c
	 *            char
	 * @return byte
	 */
	private static byte charToByte(char c) {
		return (byte) "0123456789ABCDEF".indexOf(c);
	}

	// 組出 HTTP PlayBack Request (recId, channel, start/end time), 補零至 500 bytes
	private byte[] InitRequest_NVRTI(int channel, String host,
			String username_pwd_base64, String stime, String etime, String recid) {
		String request = "GET /playback.m4v?" + "id=" + recid + "&channel="
				+ channel + "&starttime=" + stime + "&endtime=" + etime
				+ " HTTP/1.1\r\n"

				+ "Accept: image/jpeg, application/x-ms-application, image/gif, application/xaml+xml, image/pjpeg, */*"
				+ "\r\n"

				+ "User-Agent: VacronViewer for Android\r\n"

				+ "Authorization: Basic " + username_pwd_base64 + "\r\n"

				+ "Host: " + host + "\r\n"

				+ "Connection: Keep-Alive" + "\r\n\r\n";

		byte[] data = new byte[500];
		for (int i = 0; i < 500; i++) {
			data[i] = 0x00;
		}
		System.arraycopy(request.getBytes(), 0, data, 0, request.getBytes().length);

		return data;
	}

	/**
	 * Socket Recv Line Terminator: \r\n
	 * 回傳讀到的長度, 連線中斷時回傳 -1
	 */
	private int SocketRecvLine(InputStream is, byte[] buf, int size) {
		int len = 0;
		byte[] tmp = new byte[2];

		while (len < size) {
			try {
				int tmplen = is.read(tmp, 0, 2);
				// A read may give one byte only; the second follows.
				if (tmplen == 1 && is.read(tmp, 1, 1) == 1)
					tmplen = 2;
				// 判斷是否連線中斷
				if (tmplen <= 1) {
					len = -1;
					break; // 判斷連線中斷退出
				} else {
					if (tmp[0] == CR) { // tmp[0] == '\r'
						break;
					} else {
						buf[len++] = tmp[0]; // tmp[0] is byte 前面
					}

					if (tmp[1] == CR) { // tmp[1] is byte後面
						// 讀掉後面的LF
						is.read(tmp, 0, 1);
						break;
					} else if (tmp[1] == LF) { // tmp[1] == '\n'
						break;
					} else {
						buf[len++] = tmp[1]; // tmp[1] is byte 後面
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("TAG", "SocketRecvLine:"+e.getMessage());
				len = -1;
				break;
			}
		}
		return len;
	}

	/**
	 * Fills 32 zeroed bytes with the 4-byte tag, the 4-byte version and a 4-byte message code from
	 * Util.toByteArray2; the parameter hides the field of the same name.
	 */
	private byte[] PB_GET_SEGMENTS(String STORAGE_QUERY_PACKET_VERSION) {
		byte[] data = new byte[32];
		// reset buffer
		for (int i = 0; i < 32; i++) {
			data[i] = (byte) 0x00;
		}

		// the offset index
		int i = 0;
		// Tag
		System.arraycopy(STORAGE_QUERY_PACKET_TAG.getBytes(), 0, data, i, STORAGE_QUERY_PACKET_TAG.getBytes().length);
		i += STORAGE_QUERY_PACKET_TAG.getBytes().length;

		// Version
		System.arraycopy(STORAGE_QUERY_PACKET_VERSION.getBytes(), 0, data, i, STORAGE_QUERY_PACKET_VERSION.getBytes().length);
		i += STORAGE_QUERY_PACKET_VERSION.getBytes().length;

		// Msg Code
		System.arraycopy(Util.toByteArray2(QUERY_PB_GET_SEGMENTS), 0, data, i, 4);
		i += 4;

		return data;
	}

	private final static int CR = 13;
	private final static int LF = 10;

	private boolean isRecording = false;
	/* recording */
	private FileOutputStream fos = null;
	/**
	 * Base name with no extension; stopRecordingToFile adds ".h264" and ".mp4" to it.
	 */
	private String h264FileName = ""; // 用於stopRecordingToFile使用
	volatile boolean isPause = false;// 暂停控制参数
	boolean checkIFrame = true;// 过滤P帧参数
	boolean canDecode = false;
	/**
	 * Width and height most recently sent to the UI in the what=6 message.
	 */
	int wh[] = null;

	private boolean isSTimeToETime = false; //開始時間是否小於結束時間

	public boolean isRecording() {
		return isRecording;
	}

	private int mCH = 0;
	private String playBack_StartTime = "";

	// create h264 file for recording
	private void createH264File(String fileName, File file) {
		if (fos == null) {
			h264FileName = fileName;
			Log.i("TAG", "Create H264 File:"+h264FileName + ".h264");
			try {
				if (fos != null) {
					fos.close();
					fos = null;
				}

				fos = new FileOutputStream(file);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
	}

	// 影像迫記
	private void wirteToH264File(byte[] source, int len) {
		try {
			if (fos != null) {
				fos.write(source, 0, len);
				fos.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("TAG", "wirteToH264File:"+e.getMessage());
		}
	}

	/**
	 * Closes the raw stream first so every written frame is on disk, then wraps the H.264 stream
	 * as a single track in an MP4 container and deletes the source; the local fos here is a
	 * separate stream from the field.
	 */
	private void saveToMP4(String srcfilename, String dstfilename) {
		try {
			if (fos != null) {
				fos.flush();
				fos.close();
				fos = null;
			}
		
			String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VacronGo/videos";
			File dir = new File(file_path);
			File fileSrc = new File(dir, srcfilename);
			File fileDst = new File(dir, dstfilename);
			
			if(fileSrc.exists()){
				FileDataSourceImpl datasource = new FileDataSourceImpl(fileSrc);
		        H264TrackImpl h264Track = new H264TrackImpl(datasource);
		        Movie m = new Movie();
		        m.addTrack(h264Track);
		        Container out = new DefaultMp4Builder().build(m);
		        FileOutputStream fos = new FileOutputStream(fileDst);
		        out.writeContainer(fos.getChannel());
		        fos.close();
		        datasource.close();
				fileSrc.delete();	
				Log.i("TAG", "saveToMP4 Success!!");	
			}else{
				Log.i("TAG", "saveToMP4 filename:"+srcfilename+" Not Found!!");
			}      
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("TAG", "saveToMP4:"+e.getMessage());
		}
	}
	/**
	 * The name uses local time and a 1-based channel, e.g. mCH 0 gives "<time>_ch1_PB.h264"; both
	 * calls to cal.getTime return the same instant, so the file and h264FileName match.
	 */
	public boolean startRecordingToFile() {
		boolean result = false;
		try {
			String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VacronGo/videos";
			File dir = new File(file_path);
			// 如果路徑不存在,則建立v路徑
			if (!dir.exists()) {
				dir.mkdirs();
			}

			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
			String filename = String.format("%s_ch%d_PB.h264",
					sdf.format(cal.getTime()), mCH + 1);

			File file = new File(dir, filename);
			createH264File(
					String.format("%s_ch%d_PB", sdf.format(cal.getTime()),
							mCH + 1), file);

			// Recording only when the file could be made.
			isRecording = fos != null;
			result = isRecording;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * isRecording is cleared only after conversion; by then fos is null, so any frames the run
	 * loop passes in are not written.
	 */
	public void stopRecordingToFile() {
		try {
			saveToMP4(h264FileName+".h264", h264FileName+".mp4");
			haveIFrame = false; // 等下次進來時只儲存I-Frame
			
			// 刪除.h264, once it is in the .mp4; a failed conversion keeps it
			String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VacronGo/videos";
			File dir = new File(file_path);
			File fileSrc = new File(dir, h264FileName+".h264");
			if (new File(dir, h264FileName+".mp4").exists())
				fileSrc.delete();	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		isRecording = false;
		haveIFrame = false;
	}

	/**
	 * True when s is not later than e, and also when either string fails to parse; the 'Z' is
	 * matched as a literal, so both values are read in the same default zone.
	 */
	public boolean isSTimetoETime(String s, String e){
		try{
			DateFormat sSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'" );
			DateFormat eSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'" );
			Date sDate = sSdf.parse(s);
			Date eDate = eSdf.parse(e);

			if(sDate.getTime() > eDate.getTime()){
				return false;
			}
		}catch(Exception ex){
			;
		}

		return true;
	}	
	
	/**
	 * Turns packed RGB bytes into an ARGB_8888 bitmap whose size depends on resolutionLevel.
	 */
	private class MyBitmap {
		/**
		 * createBitmap with stride width takes the top-left region of the given size; the
		 * divisions are integer before rounding, e.g. width 640 at level 1 gives 640 / 3 * 2 =
		 * 426.
		 */
		public Bitmap createMyBitmap(byte[] data, int width, int height) {
			int color[] = convertByteToColor(data);
			Bitmap bitmap = null;
			if (color == null) {
				return bitmap;
			}
			try {
				if (resolutionLevel == 4) {
					// 壓縮為1/3.5大小
					bitmap = Bitmap.createBitmap(color, 0, width,
							Math.round(width / 3.5f), Math.round(height / 3.5f),
							Bitmap.Config.ARGB_8888);
				} else if (resolutionLevel == 3) {
					// 壓縮為1/3大小
					bitmap = Bitmap.createBitmap(color, 0, width,
							Math.round(width / 3), Math.round(height / 3),
							Bitmap.Config.ARGB_8888);
				} else if (resolutionLevel == 2) {
					// 壓縮一半大小
					bitmap = Bitmap.createBitmap(color, 0, width,
							Math.round(width / 2), Math.round(height / 2),
							Bitmap.Config.ARGB_8888);
				} else if (resolutionLevel == 1) {
					// 壓縮2/3大小
					bitmap = Bitmap.createBitmap(color, 0, width,
							Math.round(width / 3 * 2),
							Math.round(height / 3 * 2), Bitmap.Config.ARGB_8888);
				} else {
					// 原圖 width/height
					bitmap = Bitmap.createBitmap(color, 0, width, width,
							height, Bitmap.Config.ARGB_8888);
				}
			} catch (Exception e) {
				Log.e("TAG", e.getMessage());
			}
			return bitmap;
		}

		/**
		 * Unsigned value of the byte, e.g. (byte) 0xAB gives 10 * 16 + 11 = 171.
		 */
		public int convertByteToInt(byte data) {
			// 取byte的高四位
			int heightBit = (data >> 4) & 0x0F;
			// 取byte的低四位
			int lowBit = 0x0F & data;

			return heightBit * 16 + lowBit;
		}

		/**
		 * Packs each R, G, B triple into one opaque ARGB int; one or two leftover bytes become a
		 * single opaque black entry, e.g. 7 bytes give 3 ints, the last 0xFF000000. Empty input
		 * returns null.
		 */
		public int[] convertByteToColor(byte[] data) {
			int size = data.length;
			int color[] = null;
			if (size == 0) {
				return color;
			}
			// 判斷是否為3的倍數
			boolean addAlpha = size % 3 != 0;
			// 當不為3的倍數時，添加備位alpha
			color = new int[(size / 3) + (addAlpha ? 1 : 0)];

			// 原byte[]作轉換的範圍
			int len = addAlpha ? (color.length - 1) : color.length;

			int r = 0;
			int g = 0;
			int b = 0;
			for (int i = 0; i < len; i++) {
				r = data[i * 3 + 0] & 0xFF;
				g = data[i * 3 + 1] & 0xFF;
				b = data[i * 3 + 2] & 0xFF;
				color[i] = 0xFF000000 | ((r << 16) & 0x00FF0000)
						| ((g << 8) & 0x0000FF00) | (b & 0x000000FF);
			}

			if (addAlpha) {
				// 不是3的倍數
				// 因為剩餘的不足2個數，都放入alpha
				color[len] = 0xFF000000;
			}
			return color;
		}
	}
}
