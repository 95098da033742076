/*
 * Downloads a time range of recorded video from an NVR through a plain socket HTTP request and
 * turns it into an MP4 file under external storage. run starts a watchdog sub-thread, then calls
 * runNVR_Download once, or in dual mode for channel 1 and then channel 0, each pass restarting
 * from the original start time. runNVR_Download is a state machine over the multipart reply: a
 * boundary line picks video or audio, header lines give length, frame rate and time, and each body
 * is read whole; video frames go to a .h264 file from the first IDR slice on, while audio frames
 * are buffered in memory. Once a video header's time passes the end time, the buffered audio is
 * decoded to PCM in a .audio file and saveToMP4 encodes it to AAC and muxes it with the video
 * through mp4parser. The socket, its streams, the output files and m_running are fields used by
 * both threads, and progress and completion reach the Handler as numbered messages.
 */
package com.jalviria.VacronGo;

import android.content.Context;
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
import com.jalviria.audio.jni.nativefaacAudio;
import com.jalviria.audio.jni.nativefaadAudio;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.H264TrackImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.jcodec.codecs.h264.H264Utils;

/**
 * Stream state lives in fields so the watchdog sub-thread can close the socket and a reconnect
 * inside runNVR_Download can pick up where it stopped.
 */
public class GetDownloadThread extends Thread {
	/**
	 * Loop condition for both the download loop and the watchdog; cleared by setRunning or when a
	 * pass reaches the end time.
	 */
	private boolean m_running = false;
	private DownloadActivity m_downActivity = null;

	/**
	 * Only an initial value: every new connection sets state to FIND_NVR_BOUNDARY.
	 */
	private final int FIND_00dcH264_01dcH264 = 2;
	
	// Thread State
	private final int RECONNECT = 100;
	
	// NVR stream parser states
	private final int FIND_NVR_BOUNDARY_STR = 401; // --myboundary 字串
	private final int FIND_NVR_BOUNDARY = 402; // 找到Boundary --myboundary
	private final int FIND_NVR_FRAME_SIZE = 403; // 找到 video/h264
	private final int FIND_NVR_FRAME = 404; // 找到 video/h264
	private final int FIND_NVR_AUDIO_FRAME_SIZE = 405; // 找到 audio/pcm
	private final int FIND_NVR_AUDIO_FRAME = 406; // 找到 audio/pcm
	
	private int state = FIND_00dcH264_01dcH264;

	private Socket clientSocket = null;
	private InputStream is = null;
	private OutputStream os = null;

	private boolean haveIFrame = false;
	private String playBack_EndTime = "";
	/**
	 * Time sent as stime in each request; moved forward as frames arrive, moved back on reconnect
	 * and bumped by one second after repeated failed rounds.
	 */
	private String currPlayDateTime = "";
	/**
	 * Kept unchanged so the second dual pass can restart from the same start time.
	 */
	private String orgPlayDateTime = "";
    
	private String playBack_IPAddress = "";
	private String Stream_Port = "";
	private String Account = "";
	private String Password = "";
	private Handler handler = null;
	private int framerate = 23;
	
	/**
	 * Integer.valueOf parses the channel, so a non-numeric string throws here. Both time strings
	 * need at least 19 characters, with the date at 0-9 and the time at 11-18.
	 */
	public GetDownloadThread(DownloadActivity activity, String IPAddress, String streamport, String account, String passwd,
			String channel, String playbackstarttime, String playbackendtime,
			Handler hand, boolean dual) {
		m_downActivity = activity;
		mCH = Integer.valueOf(channel);
		playBack_StartTime = playbackstarttime;
		currPlayDateTime = playbackstarttime;
		orgPlayDateTime = playbackstarttime;
		playBack_EndTime = playbackendtime;
		Log.i("TAG", "currPlayDateTime :" + currPlayDateTime);
		Log.i("TAG", "playBack_EndTime :" + playBack_EndTime);
		playBack_IPAddress = IPAddress;
		Stream_Port = streamport;
		Account = account;
		Password = passwd;
		handler = hand;
		isDual = dual;
		m_running = true;
	}

	/**
	 * Clearing the flag ends the download loop and the watchdog at their next check; closing fos
	 * makes later wirteToH264File calls do nothing, since they skip a null stream.
	 */
	public void setRunning(boolean flag) {
		m_running = flag;
		Log.i("TAG", "B002 m_running:" + m_running);
    	try {
    		if (fos != null) {
				fos.close();
				fos = null;
    		}
    	} catch (Exception e) {}
	}

	/**
	 * Reads bytes 0-3 as a little-endian int: {1,0,0,0} gives 1 and {0,1,0,0} gives 256. Needs at
	 * least four bytes.
	 */
	public static int toInt2(byte[] bytes) {
		int res = 0;
		
		for (int i = 3; i>=0; --i){
			res <<= 8;
			res |= (bytes[i] & 0xff);
		}
		return res;
	}

	private final String STORAGE_QUERY_PACKET_TAG = "STOR";
	private final int QUERY_PB_GET_SEGMENTS = 3;
	
	boolean isPause = false;
	boolean checkIFrame = true;
	boolean canDecode = false;
	
	int[] wh = null;
	FileOutputStream fos = null;
	FileOutputStream fos_Audio = null;
	String h264FileName = "";
	String audioFileName = "";
	
	/**
	 * Set from each video header's X-Framerate; saveToMP4 clamps it before deriving the track
	 * timescale.
	 */
	int iVideoFrameRate = 25;
	GetDownloadSubThread subThread = null;
	/**
	 * Watchdog: once a second it checks whether the download loop has refreshed currDateTime
	 * within 20 seconds, and if not closes the socket so a blocked read fails and the loop
	 * reconnects. Zero means no iteration has run yet.
	 */
	public class GetDownloadSubThread extends Thread {
	    @Override
	    public void run() {
	    	while (m_running) {
	    		try {
					if (currDateTime > 0) {
						if (new Date().getTime() - currDateTime > 1000 * 20) {
							Log.i("TAG", "SubThread");
							CloseConn1();
						}
					}
	    			Thread.sleep(1000);
				} catch (Exception e) {
				}
	    	}
	    }
	}
	/**
	 * Wall-clock millis of the latest download-loop iteration, written by the download thread and
	 * read by the watchdog.
	 */
	long currDateTime = 0;
	boolean isDual = false;
	private int mCH = 0;
	private String playBack_StartTime;
	private String saveFileNameLead = "";
	/**
	 * Set when a pass ends by reaching the end time; run relies on it to re-enable m_running for
	 * the second dual pass.
	 */
	boolean isDownloadFinish = false;
		@Override
	    public void run() {
			subThread = new GetDownloadSubThread();       
			subThread.start();
			
			// A '+' becomes '_' and each ':' becomes '-'; the result prefixes every intermediate
			// and MP4 file name.
			saveFileNameLead = playBack_StartTime.replace("+", "_");
			saveFileNameLead = saveFileNameLead.replace(":", "-");
			
			// Channel 1 runs first and channel 0 second, so the completion messages, sent only for
			// channel 0 in dual mode, come from the later pass.
			if (isDual) {
				mCH = 1;
				currPlayDateTime = orgPlayDateTime;				
				runNVR_Download();

				mCH = 0;
				currPlayDateTime = orgPlayDateTime;
				// A finished pass clears m_running, so it is set again; if the first pass ended
				// through setRunning(false), the flag stays false and the second loop never runs.
				if (isDownloadFinish) {
					m_running = true;			
				}				
				runNVR_Download();
			}
			else {
				runNVR_Download();
			}
			
			
		}
		    
		/**
		 * Downloads one channel until the end time is reached or m_running is cleared. Each
		 * iteration refreshes the heartbeat, connects if needed and runs one step of the switch;
		 * any exception closes the connection and the next iteration reconnects, with the resume
		 * point kept in videoCont, videoLength and videoLongTime.
		 */
		private void runNVR_Download() {
			// Starts at 100 bytes and grows while reading a frame, keeping its largest size for
			// later frames.
			int videoDataLen = 100;
			byte[] videoData = new byte[videoDataLen];
			byte[] bs = new byte[videoDataLen];
			int off = 0;
			int len = -1;
			int left = -1;
			byte[] lineData = new byte[1024];
			byte[][] videoCont = new byte[2][2048]; 
			int[] videoLength = new int[2]; 
			long[] videoLongTime = new long[2]; 
			boolean isContinue = false;
			int frame_size = 0;
			// Each pattern is a four-byte Annex B start code plus one NAL header byte; a video
			// body is only handled when its first five bytes equal one of them.
			byte[] I_Header = new byte[]{0,0,0,1,103};
			byte[] I_Header_01 = new byte[]{0,0,0,1,104};
			byte[] P_Header = new byte[]{0,0,0,1,97};
			byte[] P_Header_E08 = new byte[]{0,0,0,1,65};
			byte[] i_frame = new byte[5];
			
			G711UCodec g711u = null;
			int sampleRate = 8000;
			
			nativefaadAudio aacd = null;
			
			int IFrame_Tot_Count = 0;
			int PFrame_Tot_Count = 0;
			int PFrame_Count = 0;
			
			long videoTime = 0;
			SimpleDateFormat sdf = new SimpleDateFormat();
			sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
		
			SimpleDateFormat sdf1 = new SimpleDateFormat();
			sdf1.applyPattern("yyyy-MM-dd HH:mm:ss.SSS");
		
			SimpleDateFormat sdf2 = new SimpleDateFormat();
			sdf2.applyPattern("yyyy-MM-dd+HH:mm:ss");

			long lStartTime = 0;
			boolean bIsPlayVideo = false;
			// Milliseconds after the first received line within which a video frame must be
			// handled, or message 5 is sent.
			long lTimeLimit = 15000;
		
			Date endDate = null;
			Date startDate = null;
		
			// Length of the requested range in ms, the denominator of the progress share.
			double lTotalDiff = 0;
			long iProgress = 0;
			boolean bIsCreateH264File = false;
				
			// Audio bodies wait here until the end time, each as a map with the bytes under DATA
			// and the declared length, as a string, under SIZE.
			ArrayList<HashMap<String, Object>> aryAudio = new ArrayList<HashMap<String, Object>>();  
			
			int iRetryCount = 0;
			
			// Counts reconnect rounds that asked for the same currPlayDateTime as the round
			// before; above 3 the request time is moved ahead one second.
			int iRertyFinalCount = 0;
			
			String strCurrVideoDateTime = "";
			String strCurrVideoDateTimeTmp = "";
			
			// Number of audio bodies whose first two bytes look like an AAC sync word; more than 3
			// makes all the audio be decoded as AAC.
			int AACHeadCount = 0;
			
			try {
				// Takes the date from characters 0-9 and the time from 11-18, so either '+' or a
				// space may separate them.
				startDate = sdf.parse(playBack_StartTime.substring(0, 10) + " " + playBack_StartTime.substring(11, 19));
				endDate = sdf.parse(playBack_EndTime.substring(0, 10) + " " + playBack_EndTime.substring(11, 19));
				
				lTotalDiff = endDate.getTime() - startDate.getTime();
			} catch (Exception e) {
			}
			
			haveIFrame = false;
			
			boolean isone = false;
			videoLength[0] = 0;
			videoLength[1] = 0;
			videoLongTime[0] = 0;
			videoLongTime[1] = 0;
			Log.i("TAG", "runNVR_Download Start ~~");
			while (m_running) {
		    	try {
		    		currDateTime = new Date().getTime();
		    		if (!m_running) {
		    			break;
		    		}
		    		
		    		// If a resume point exists for this channel, the request starts three seconds
		    		// before it and isContinue makes incoming frames be skipped until that same
		    		// frame comes again.
		    		if (clientSocket == null) {
		    			if (videoLength[mCH] > 0) {
		    				if (videoLongTime[mCH] > 0) {
		    					Date d = new Date();
			    				// videoLongTime is in seconds: a resume frame at second 1000 gives
			    				// a request for second 997, formatted with '+' between date and
			    				// time.
			    				d.setTime((videoLongTime[mCH]-3) * 1000);
		    					currPlayDateTime = sdf2.format(d);
		    					Log.i("TAG", "續傳:" + sdf2.format(d));
		    					isContinue = true;
		    				}
		    			}
		    			
		    			state = FIND_NVR_BOUNDARY;
		    			
		    			clientSocket = new Socket();
			    		clientSocket.setReceiveBufferSize(200 * 1024);
			    		
			    		// Connects with a 5-second timeout; a non-numeric Stream_Port throws and
			    		// the loop retries after the catch.
			    		clientSocket.connect(new InetSocketAddress(playBack_IPAddress,Integer.valueOf(Stream_Port)), 5000);
			    		is = clientSocket.getInputStream();
			    		os = clientSocket.getOutputStream();
			    		
			    		String base64EncodeSrc = Account + ":" + Password;
		    			// HTTP Basic credentials: Base64 of account:password without line breaks.
		    			String base64EncodedStr = new String(Base64.encode(base64EncodeSrc.getBytes(),Base64.NO_WRAP));
		    			byte[] cmd = InitRequest_NVRTI(mCH, playBack_IPAddress, base64EncodedStr, currPlayDateTime);
		    			os.write(cmd);
		    			os.flush();
		    			
		    			Log.i("TAG", "B001, currPlayDateTime:" + currPlayDateTime);
		    			iRetryCount = 0;
		    		}
		    		
		    		// Once a line has arrived, message 5 is sent on every iteration while no video
		    		// frame has been handled within lTimeLimit.
		    		if (!bIsPlayVideo) {
		    			if (lStartTime > 0) {
		    				if(new Date().getTime() - lStartTime > lTimeLimit) {
			    				Message msg = new Message();
			    				msg.what = 5;
			    				handler.sendMessage(msg);
		    				}
		    			}
		    		}
					
		    		switch(state) {
			    		// Reads one audio body of frame_size bytes, queues it and returns to
			    		// boundary search; the inner while runs at most once.
			    		case FIND_NVR_AUDIO_FRAME:
			    		{
				    		while (m_running) {
				    			// Begins with at most 64 KiB and doubles, capped at frame_size,
				    			// whenever full: a 100000-byte body grows from 65536 to 100000.
				    			byte[] audioData = new byte[Math.min(frame_size, 64 * 1024)];
				    			
				    		    left = frame_size;
				    		    off = 0;
				    		    len = 0;
				    		    while (left > 0 && len >= 0) {
				    		    	if (off == audioData.length) {
				    		    		audioData = Arrays.copyOf(audioData, (int) Math.min(frame_size, audioData.length * 2L));
				    		    	}
				    		    	len = is.read(audioData,off,Math.min(left, audioData.length - off));
				    		    	left = left - len;
				    		    	off = off + len;
				    		    }
				    			
				    			// A read of -1 drops the partial body and leads to RECONNECT.
				    			if (len < 0) {
				    				Log.i("TAG", "F0031");
					    			state = RECONNECT;
					    			break;
				    			}
				    			
				    			// an 0xFFFx sync word at the frame's start marks the audio as AAC
				    		    for (int i=0; i<Math.min(1, audioData.length - 1); i++) {
				    		    	if (audioData[i]==(byte)0xFF && ((audioData[i+1] & 0xf0)==0xf0)) {
				    		    		AACHeadCount++;
				    		    		break;
				    		    	}
				    		    }
				    		    
						   		HashMap<String, Object> tt = new HashMap<String, Object>();   
							  	tt.put("DATA",audioData);  
							  	tt.put("SIZE",String.valueOf(frame_size));  			
							 	aryAudio.add(tt);
							 	
				    		    state = FIND_NVR_BOUNDARY;
				    		    
				    			break;
				    		}
			    		}
		    			break;
		    			
			    		// Reads audio header lines until a blank line or failure; Content-Length
			    		// sets frame_size and SampleRate the rate later used for G711UCodec audio.
			    		// The body is read only if frame_size ended positive.
			    		case FIND_NVR_AUDIO_FRAME_SIZE:
			    		{
			    			frame_size = 0;
			    			
			    			String pattern = "Content-Length: ";
			    			String pattern2 = "SampleRate: ";
			    			
				    		while (true) {
				    			len = SocketRecvLine(is, lineData, lineData.length);
				    			if (len <= 0) {
				    				if (frame_size > 0) {
				    					state = FIND_NVR_AUDIO_FRAME;
				    					break;
				    				}
				    				else {
				    					state = FIND_NVR_BOUNDARY;
				    					break;
				    				}
				    			}
				    			
				    			String data = new String(lineData);	
				    			
				    			data = data.substring(0, len);
				    			
				    			int i01 = data.indexOf(pattern2);
				    			if( i01 >= 0)
				    				sampleRate = Integer.parseInt(data.substring(i01 + pattern2.length()).trim());		
				    		    
				    			int index = data.indexOf(pattern);
				    			if( index >= 0)
				    				frame_size = Integer.parseInt(data.substring(index + pattern.length(),len).trim());
				    		}
			    		}
		    			break;
		    			
			    		// Reads exactly one line per outer iteration, since the trailing break
			    		// always ends the while, so the heartbeat and the 15-second check run
			    		// between lines.
			    		case FIND_NVR_BOUNDARY:
			    		{
				    		while (m_running) {
								
								len = SocketRecvLine(is, lineData, lineData.length);
								if( len > 0) {
									
									if (lStartTime == 0) {
										lStartTime = new Date().getTime();
									}
									
									String data = new String(lineData);
									// SocketRecvLine zero-fills the buffer first, so searching the
									// whole buffer only sees the current line.
									if( data.indexOf("video/h264") >= 0)
									{
										state = FIND_NVR_FRAME_SIZE;
										iRetryCount = 0;
										break;
									}
									
									if( data.indexOf("audio") >= 0)
									{
										state = FIND_NVR_AUDIO_FRAME_SIZE;
									}
		
								}
								else {
									// After more than five failed reads, 500 ms apart, the
									// connection is closed and reopened.
									if (len < 0) {
										Log.i("TAG", "C001, iRetryCount:" + iRetryCount);
										iRetryCount += 1;
										
										Thread.sleep(500);
										
										if (iRetryCount > 5) {
											state = RECONNECT;
											iRetryCount = 0;
											
											if (strCurrVideoDateTimeTmp.equals(currPlayDateTime)) {
												iRertyFinalCount += 1;
											}
											
											strCurrVideoDateTimeTmp = currPlayDateTime;
										}
										// After more than three rounds for the same time, the
										// request time becomes one second past the resume frame,
										// or past currPlayDateTime if there is none, and the
										// resume point is cleared.
										if (iRertyFinalCount > 3) {
											
											Date d = new Date();
											
											if (videoLength[mCH]>0) {
												if (videoLongTime[mCH]>0) {
													d.setTime(videoLongTime[mCH] * 1000);
													currPlayDateTime = sdf2.format(d);
													
													// Example: a resume frame at 10:00:05 is formatted
													// with '+' by sdf2, then re-parsed and formatted by
													// sdf as 10:00:06 with a space.
													currPlayDateTime = sdf.format(sdf.parse(currPlayDateTime.substring(0, 10) + " " + currPlayDateTime.substring(11, 19)).getTime() + 1000);
												}
												else {
													currPlayDateTime = sdf.format(sdf.parse(currPlayDateTime.substring(0, 10) + " " + currPlayDateTime.substring(11, 19)).getTime() + 1000);
												}
											}
											else {
												currPlayDateTime = sdf.format(sdf.parse(currPlayDateTime.substring(0, 10) + " " + currPlayDateTime.substring(11, 19)).getTime() + 1000);
											}
											
											iRertyFinalCount = 0;
											
											videoLength[mCH] = 0;
											videoLongTime[mCH] = 0;
											isContinue = false;
											
											Log.i("TAG", "無法抓取資料, 抓取資料的時間累加1秒!! " + currPlayDateTime);
										}
									}
								}
					
								break;
		
							}
			    		}
		    			break;
		    			
			    		// Reads video header lines until a blank line or failure. The body is read
			    		// only if X-PTS appeared and Content-Length is positive; X-Framerate and
			    		// X-Time update the rate and frame time.
			    		case FIND_NVR_FRAME_SIZE:
			    		{
			    			frame_size = 0;
			    			
			    			boolean isPTS = false;
			    			String pattern = "Content-Length: ";
			    			String pattern1 = "X-Framerate: ";
			    			String pattern3 = "X-PTS:";
			    			String pattern4 = "X-Time:";
			    			
				    		while (true) {
				    			len = SocketRecvLine(is, lineData, lineData.length);
				    			// A blank line or failed read ends the header; if the latest
				    			// X-Time is past the end time the pass saves its files and
				    			// finishes here, otherwise the header loop just exits.
				    			if (len <= 0) {
				    				if(videoTime > endDate.getTime()) {
										// Message 4 before saving and 7 after are sent only when
										// an H.264 file exists, and in dual mode only by the
										// channel 0 pass.
										if (!isDual || (isDual && mCH==0)) {
					    					if (h264FileName != null && !h264FileName.equals("")) {
												Message msg = new Message();
												msg.what = 4;
												handler.sendMessage(msg);												
					    					}
										}
				        				
				        				Log.i("TAG", "Save MP4 CH" + mCH);
				        				if (h264FileName != null && !h264FileName.equals("")) {
				        					Log.i("TAG", "Save MP4 h264FileName have data:" + h264FileName);
				        					if (aryAudio != null && aryAudio.size() > 0) {
				        						Log.i("TAG", "aryAudio.size():" + aryAudio.size());
				        						createAudioFile();
				        						// AAC path: each body is decoded to PCM by the
				        						// native decoder; when initialising with a body
				        						// fails, the decoder is dropped and the next body
				        						// tries again.
				        						if (AACHeadCount > 3) {
				        							Log.i("TAG", "AACHeadCount > 3");
						        					for (int i=0; i<aryAudio.size(); i++) {
					        							HashMap<String, Object> tmp01 = aryAudio.get(i);
					    								
					        							if (aacd==null) {
					        								aacd = new nativefaadAudio();
					        								int r = aacd.nativeAACInit((byte[])tmp01.get("DATA"),Integer.valueOf((String) tmp01.get("SIZE")));
					        								if (r<0) {
					        									aacd.nativeAACClose();
					        									aacd = null;
					        								}
					        							}
					        							
					        							if (aacd!=null) {
						        							byte[] pcm = aacd.nativeAACDecode((byte[])tmp01.get("DATA"),Integer.valueOf((String) tmp01.get("SIZE")));
						            						if (pcm!=null && pcm.length>0) {
						            							wirteToAudioFile(pcm, pcm.length);
						            						}
					        							}
				        							}
				        							if (aacd!=null) {
				        								aacd.nativeAACClose();
				        								aacd = null;
				        							}
				        						}
				        						else {
				        							Log.i("TAG", "is G711");
					        						if (g711u == null) {
						        						g711u = new G711UCodec();
					        						}
					        						
					        						for (int i=0; i<aryAudio.size(); i++) {
					        							HashMap<String, Object> tmp01 = aryAudio.get(i);
					    								
					        							// G711UCodec path: SIZE bytes fill SIZE shorts, so a
					        							// 160-byte body gives 160 samples and 320
					        							// little-endian bytes in the .audio file.
					        							short[] playBuffer = new short[Integer.valueOf((String) tmp01.get("SIZE"))];
					        							g711u.decode(playBuffer, (byte[])tmp01.get("DATA"), Integer.valueOf((String) tmp01.get("SIZE")), 0);
					        							
					        							ByteBuffer buffer01 = ByteBuffer.allocate(playBuffer.length * 2);
					        							buffer01.order(ByteOrder.LITTLE_ENDIAN);
					        							buffer01.asShortBuffer().put(playBuffer);
					            						byte[] bytes = buffer01.array();
					            						wirteToAudioFile(bytes, bytes.length);
					        						}
				        						}
			    						
				        						// The encoder is told 32000 for PCM decoded from
				        						// AAC, and the SampleRate header value (8000 if none
				        						// came) otherwise.
				        						saveToMP4(true, AACHeadCount>3? 32000:sampleRate);
				        					}
				        					else {
				        						Log.i("TAG", "aryAudio.size() == null or aryAudio.size() == 0");
				        						saveToMP4(false, sampleRate); // video only
				        					}
				        				}
				        				else {
				        					Log.i("TAG", "Save MP4 h264FileName no data:" + h264FileName);
				        					
				        					// Reaching the end without any H.264 file sends
				        					// message 5 instead.
				        					Message msg = new Message();
				    	    				msg.what = 5;
				    	    				handler.sendMessage(msg);
				        				}

				    					aryAudio = null;
				    					
										if (!isDual || (isDual && mCH==0)) {
					    					if (h264FileName != null && !h264FileName.equals("")) {
												Message msg = new Message();
												msg.what = 7;
												handler.sendMessage(msg);												
					    					}
										}
				    					// Ends this pass; isDownloadFinish lets run start the
				    					// second dual pass.
				    					m_running = false;
				    					isDownloadFinish = true;
				    				}
				                	break;
				    			}
				    			
				    			String data = new String(lineData);	
				    			
				    			if( data.indexOf(pattern3) >= 0)
				    				isPTS = true;
		
				    			if( data.indexOf(pattern1) >= 0)
				    			{
				    				// For 'X-Framerate: 25' the text after the colon is trimmed
				    				// and parsed to 25.
				    				iVideoFrameRate = Integer.parseInt(data.substring(0,len).split(":")[1].trim());
				    			}
				    			
				    			if( data.indexOf(pattern4) >= 0)
				    			{
				    			    // X-Time is in seconds: 'X-Time: 120' gives 120000 ms, and its
				    			    // local time string becomes strCurrVideoDateTime.
				    			    videoTime = Long.parseLong(data.substring(0,len).split(":")[1].trim());
				    				
				    				videoTime *= 1000; 
				    				
				    				Date d = new Date();
				    				d.setTime(videoTime);
				    				strCurrVideoDateTime = sdf.format(d);
				    			}
		
				    			int index = data.indexOf(pattern);
				    			if( index >= 0)
				    				frame_size = Integer.parseInt(data.substring(index + pattern.length(),len).trim());
				    		}
				    		
			    			if( frame_size > 0 && isPTS)
			    			{
			    				state = FIND_NVR_FRAME;
			    			}
			    			else
			    			{
			    				state = FIND_NVR_BOUNDARY;
			    			}
			    		}
		    			break;
		    			
			    		case FIND_NVR_FRAME:
			    		{
				    		while (m_running) {
		
				    		    left = frame_size;
				    		    off = 0;
				    		    
				    		    // len still holds the last header read: 0 after a blank line lets
				    		    // the read run, -1 skips it so the failure leads to RECONNECT.
				    		    while (left > 0 && len >= 0) {
				    		    	if (off == videoDataLen) {
				    		    		// Doubling capped at frame_size: a 350-byte frame grows a
				    		    		// 100-byte buffer to 200 and then 350.
				    		    		videoDataLen = (int) Math.min(frame_size, videoDataLen * 2L);
				    		    		videoData = Arrays.copyOf(videoData, videoDataLen);
				    		    	}
				    		    	len = is.read(videoData,off,Math.min(left, videoDataLen - off));
				    		    	left = left - len;
				    		    	off = off + len;
				    		    }
				    		    
				    			for (int i=0; i<5; i++) {
				    			    i_frame[i] = videoData[i];
				    			}
		
				    			if (len < 0) {
				    				Log.i("TAG", "F003");
					    			state = RECONNECT;
					    			break;
				    			}			
				    			else {
				    				if (isContinue) {
				    					// A frame later than the saved resume second means it went
				    					// by unmatched, so the exception forces another reconnect
				    					// from three seconds before it.
				    					if (videoTime/1000 > videoLongTime[mCH]) {
				    						Log.i("TAG", "videoTime > videoLongTime[mCH]");
				    						throw new Exception();
				    					}
				    					
				    					// The saved frame is recognised by equal length, equal
				    					// second and equal first min(length, 2048) bytes; it is
				    					// not written again, and writing resumes with the next
				    					// frame.
				    					if (frame_size==videoLength[mCH] && (videoLongTime[mCH]==videoTime/1000)) {
					    					byte[] videpTmp01 = null;
					    					byte[] videpTmp02 = null;

					    					if (frame_size>2048) {
					    						videpTmp01 = new byte[2048];
					    						videpTmp02 = new byte[2048];
					    						System.arraycopy(videoData, 0,videpTmp01,0,2048);
					    						System.arraycopy(videoCont[mCH], 0,videpTmp02,0,2048);
					    					}
					    					else {
					    						videpTmp01 = new byte[frame_size];
					    						videpTmp02 = new byte[frame_size];
					    						System.arraycopy(videoData, 0,videpTmp01,0,frame_size);
					    						System.arraycopy(videoCont[mCH], 0,videpTmp02,0,frame_size);
					    					}
					    					 
					    					boolean isEqual = Arrays.equals(videpTmp01, videpTmp02);
					    					if (isEqual) {
					    						isContinue = false;
					    						Log.i("TAG", "找到續傳點!");
					    					}
				    					}
				    				}
				    				else {
				    					// Frames matching none of the four patterns, or read
				    					// short, are dropped.
				    					if (Arrays.equals(I_Header, i_frame) || Arrays.equals(P_Header, i_frame) || Arrays.equals(I_Header_01, i_frame) || Arrays.equals(P_Header_E08, i_frame)) {		
				    						if (off > 0 && off==frame_size) {
		
				    							// Only the I_Header pattern sets isone; earlier P
				    							// frames are counted but never written.
				    							if (Arrays.equals(I_Header, i_frame)) {
				    								isone = true;
				    								IFrame_Tot_Count++;
				    								PFrame_Count = 0;
				    							}
				    							else {
				    								PFrame_Tot_Count++;
				    								PFrame_Count++;
				    							}
				    							
				    							// Frames earlier than the requested time are
				    							// dropped; a strictly later one also clears
				    							// iRertyFinalCount, since data is advancing.
				    							Date dTmp01 = sdf.parse(strCurrVideoDateTime.substring(0, 10) + " " + strCurrVideoDateTime.substring(11, 19));
				    							Date dTmp02 = sdf.parse(currPlayDateTime.substring(0, 10) + " " + currPlayDateTime.substring(11, 19));
				    							if (strCurrVideoDateTime != null && !strCurrVideoDateTime.equals("") && dTmp01.getTime() >= dTmp02.getTime()) {
				    								if (dTmp01.getTime() > dTmp02.getTime()) {
				    									iRertyFinalCount = 0;
				    								}
				    								
				    								currPlayDateTime = strCurrVideoDateTime;
				    					
				    								// Progress is the elapsed share of the range scaled
				    								// to 100, or to 30 for channel 1 and 70 for channel
				    								// 0 in dual mode. Example: 180000 ms into a 600000
				    								// ms range gives 30; with iProgress at 25 the
				    								// message carries 5.
				    								double lAppendDiff = sdf.parse(currPlayDateTime).getTime() - startDate.getTime();
				    								long iTmp01 = 0;
				    								if (isDual) {
					    								if (mCH == 0) {
					    									iTmp01 = Math.round((lAppendDiff/lTotalDiff) * 70);
					    								}
					    								else {
					    									iTmp01 = Math.round((lAppendDiff/lTotalDiff) * 30);
					    								}
				    								}
				    								else {
				    									iTmp01 = Math.round((lAppendDiff/lTotalDiff) * 100);
				    								}
				    								// Message 3 carries only the increase, as a string;
				    								// iProgress is local, so the second dual pass counts
				    								// from 0 toward its 70.
				    								if (iProgress < iTmp01) {
						    		    				Message msg = new Message();
						    		    				msg.what = 3;
						    		    				msg.obj = String.valueOf(iTmp01 - iProgress);
						    		    				handler.sendMessage(msg);
						    		    				iProgress = iTmp01;
				    								}
					    							// Until haveIFrame, a frame is written only when
					    							// jcodec finds an IDR slice in it; the .h264 file is
					    							// created on that first frame, so the file starts
					    							// with it.
					    							if (isone) {
					    								if (haveIFrame) {
					    									wirteToH264File(videoData, off);
					    								}
					    								else {
					    									try {
						    									if (H264Utils.idrSlice(ByteBuffer.wrap(videoData))) {
						    										if (!bIsCreateH264File) {
						    											createH264File();
						    											bIsCreateH264File = true;
						    										}
						    										wirteToH264File(videoData, off);
						    										haveIFrame = true;
						    									}
					    									} catch (Exception e) {
					    									}
					    								}
					    								
														System.arraycopy(videoData, 0, videoCont[mCH], 0,(off>2048)? 2048:off);
														videoLength[mCH] = frame_size;
														videoLongTime[mCH] = videoTime/1000;
					    							}
				    							}
		
				    							bIsPlayVideo = true;
				    						}
				    						else {
				    							Log.i("TAG", "Frame ...");
				    						}
				    					}
				    				}
				    			}
				    			state = FIND_NVR_BOUNDARY;
				    			break;
		
				    		}
			    		}
			    		break;
			    		
			    		// Handles RECONNECT and any other value: closes the connection and pauses
			    		// 500 ms so the next iteration opens a new one.
			    		default:
			    		{
							CloseConn1();
		
							Thread.sleep(500);
			    		}
		    			break;
		    		}
	                
	            } catch (Exception e) {
	            	// Any exception in a step, including header or time parse errors, closes the
	            	// connection and reconnects one second later.
	            	e.printStackTrace();
					CloseConn1();
	
					try {
						Thread.sleep(1000);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
	            }
			}
			
			CloseConn1();
			
			try {
				if (fos != null) {
					fos.close();
					fos = null;
				}
				if (fos_Audio != null) {
					fos_Audio.close();
					fos_Audio = null;
				}
	    	} catch (Exception e) {}
			
		}
		
		/**
		 * Little-endian over the whole array: {0x34,0x12} gives 0x1234; beyond four bytes the high
		 * bytes are shifted out.
		 */
		public int byteToInt(byte[] b) {  
	        int mask=0xff;  
	        int temp=0;  
	        int res=0;  
	        for(int i=b.length-1;i>=0;i--){  
	            res<<=8;  
	            temp=b[i]&mask;  
	            res|=temp;  
	        }  
	        return res;  
	    }  
		
		/**
		 * Unsigned value of one byte: (byte)0xFF gives 255.
		 */
		public int byteToInt(byte b) {  
	        int mask=0xff;  
	        int temp=0;  
	        int res=0;  
            res<<=8;  
            temp=b&mask;  
            res|=temp;  
	        return res;  
	    }  
		
		/**
		 * Closes input, output and socket in that order, nulling each field, which makes the
		 * download loop reconnect; also called from the watchdog thread. If a close throws, the
		 * later fields stay set.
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
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Returns the Wi-Fi MAC address with its colons removed, so 'aa:bb:cc' becomes 'aabbcc'.
		 */
		public String getMacAddress(Context context) {
			String macAddress = "";

			WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			String[] arrMacStr = wifiInf.getMacAddress().split(":");
			for (String mStr : arrMacStr) {
				macAddress += mStr;
			}
			Log.i("macAddress!!", macAddress);
			return macAddress;
		}

		/**
		 * Two lowercase hex digits per byte, zero-padded: {0x0A,(byte)0xFF} gives '0aff'. Null or
		 * empty input returns null.
		 */
		public static String bytesToHexString(byte[] src) {
			StringBuilder stringBuilder = new StringBuilder("");

			if (src != null && src.length > 0) {
				for (int i = 0; i < src.length; i++) {
					int v = src[i] & 0xFF;
					String hv = Integer.toHexString(v);
					if (hv.length() < 2) {
						stringBuilder.append(0);
					}
					stringBuilder.append(hv);
				}

				return stringBuilder.toString();
			} else
				return null;
		}

		/**
		 * '0aff' is upper-cased to '0AFF' and gives {0x0A,(byte)0xFF}; an odd last character is
		 * ignored and null or empty input returns null.
		 */
		public static byte[] hexStringToBytes(String hexString) {
			byte[] d = null;
			if (hexString != null && !hexString.equals("")) {
				hexString = hexString.toUpperCase();
				int length = hexString.length() / 2;
				char[] hexChars = hexString.toCharArray();
				d = new byte[length];
				for (int i = 0; i < length; i++) {
					int pos = i * 2;
					d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
				}

			}
			return d;
		}

		/**
		 * Index of c among the uppercase hex digits, or -1 for any other character.
		 */
		private static byte charToByte(char c) {
			return (byte) "0123456789ABCDEF".indexOf(c);
		}

		/**
		 * Builds the playback GET: channel, speed 1, and stime as date (characters 0-9) and time
		 * (11-18) joined by '+', with Basic authorization and keep-alive.
		 */
		private byte[] InitRequest_NVRTI(int channel, String host, String username_pwd_base64, String stime) {
			String request = "GET /playback.m4v?channel="
					+ channel
					+ "&speed=1&stime="
					+ stime.substring(0, 10)
					+ "+"
					+ stime.substring(11, 19)
					+ " HTTP/1.1\r\n"
					+ "Accept: image/jpeg, application/x-ms-application, image/gif, application/xaml+xml, image/pjpeg, */*\r\n"
					+ "User-Agent: VacronViewer for Android\r\n"
					+ "Authorization: Basic "
					+ username_pwd_base64
					+ "\r\n"
					+ "Host: "
					+ host
					+ "\r\n"
					+ "Connection: Keep-Alive\r\n\r\n";

			// The request is copied into a zero-filled 500-byte buffer and all 500 bytes are sent,
			// padding included; a longer request makes arraycopy throw.
			byte data[] = new byte[4 * 125];
			for (int i = 0; i < data.length; i++)
				data[i] = 0;
			System.arraycopy(request.getBytes(), 0, data, 0, request.getBytes().length);

			return data;
		}

		/**
		 * Reads one line a byte at a time after zero-filling buf. '\r' is skipped by reading the
		 * next byte into the same slot; '\n' ends the line and becomes 0. Returns the length
		 * without terminators, 0 for a blank line, -1 on end of stream or error, and size if the
		 * buffer fills first.
		 */
		private int SocketRecvLine(InputStream is, byte[] buf, int size) {

			int i;
			int len = 0;

			for (i = 0; i < size; i++)
				buf[i] = 0x00;

			while (len < size) {
				try {
					int count = is.read(buf, len, 1);
					if (count <= 0) {
						len = -1;
						break;
					} else {
						if (buf[len] == '\n') {
							buf[len] = 0;
							break;
						} else if (buf[len] == '\r') {
							// carriage returns are dropped
						} else {
							len++;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("TAG","SocketRecvLine:" + e.getMessage());
					len = -1;
					break;
				}

			}

			return len;

		}
		
		/**
		 * Builds a 32-byte zero-filled packet: the tag bytes, the version string's bytes, then
		 * four bytes from Util.toByteArray2 for the query code; a version over 24 bytes makes
		 * arraycopy throw.
		 */
		private byte[] PB_GET_SEGMENTS(String STORAGE_QUERY_PACKET_VERSION) {
			byte data[] = new byte[8 * 4];
			for (int i = 0; i < data.length; i++)
				data[i] = 0;
			int pointer = 0;
			System.arraycopy(STORAGE_QUERY_PACKET_TAG.getBytes(), 0, data,
					pointer, STORAGE_QUERY_PACKET_TAG.getBytes().length);
			pointer += STORAGE_QUERY_PACKET_TAG.getBytes().length;
		
			System.arraycopy(STORAGE_QUERY_PACKET_VERSION.getBytes(), 0, data,
					pointer, STORAGE_QUERY_PACKET_VERSION.getBytes().length);
			pointer += STORAGE_QUERY_PACKET_VERSION.getBytes().length;
		
			System.arraycopy(Util.toByteArray2(QUERY_PB_GET_SEGMENTS), 0, data,
					pointer, (Integer.SIZE / 8));
			pointer += (Integer.SIZE / 8);
		
			return data;
		}
		
		/**
		 * Creates the videos directory if needed and opens '<prefix>_ch<mCH+1>_D.h264', replacing
		 * any open stream; h264FileName keeps the base name for saveToMP4. An open failure is only
		 * logged and leaves fos null, so writes are skipped.
		 */
		private void createH264File() {
			String mp4file_path = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/VacronGo/videos";
			File dirmp4 = new File(mp4file_path);
			if (!dirmp4.exists())
				dirmp4.mkdirs();
			
	    	try {
	    		if (fos != null) {
					fos.close();
					fos = null;
	    		}
	    	} catch (Exception e) {}
					
			String filename = saveFileNameLead + "_ch" + String.valueOf(mCH + 1) + "_D";
			File file = new File(dirmp4, filename + ".h264");
			if (fos == null) {
				h264FileName = filename;
				Log.i("TAG", "Create H264 File:" + h264FileName + ".h264");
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
		
		/**
		 * Writes and flushes each frame at once; does nothing when fos is null, and only logs
		 * write errors.
		 */
		private void wirteToH264File(byte[] source, int len) {
			try {
				if (fos != null) {
					fos.write(source, 0, len);
					fos.flush();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("TAG","wirteToH264File:" + e.getMessage());
			}
		}
		
		/**
		 * Same steps as createH264File for '<prefix>_ch<mCH+1>_Audio.audio', which receives the
		 * decoded PCM.
		 */
		private void createAudioFile() {
			String mp4file_path = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/VacronGo/videos";
			File dirmp4 = new File(mp4file_path);
			if (!dirmp4.exists())
				dirmp4.mkdirs();
			
	    	try {
	    		if (fos_Audio != null) {
					fos_Audio.close();
					fos_Audio = null;
	    		}
	    	} catch (Exception e) {}
	    	
			String filename = saveFileNameLead + "_ch" + String.valueOf(mCH + 1) + "_Audio";
			File file = new File(dirmp4, filename + ".audio");
			if (fos_Audio == null) {
				audioFileName = filename;
				Log.i("TAG", "Create Audio File:" + audioFileName + ".audio");
				try {
		    		if (fos_Audio != null) {
						fos_Audio.close();
						fos_Audio = null;
		    		}
			    	
					fos_Audio = new FileOutputStream(file);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}
		
		
		private void wirteToAudioFile(byte[] source, int len) {
			try {
				if (fos_Audio != null) {
					fos_Audio.write(source, 0, len);
					fos_Audio.flush();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("TAG","wirteToAudioFile:" + e.getMessage());
			}
		}
		
		/**
		 * Closes both intermediates, encodes the PCM .audio to .aac with the native encoder when
		 * isPCM is set, then muxes video and audio into '<h264FileName>.mp4'. The finally block
		 * deletes the .h264, .audio and .aac files whether or not the MP4 was written.
		 */
		private void saveToMP4(boolean isPCM, int PCM_SampleRate) {
	    	File fileAudioAACSrc = null;
	    	
	    	String nativeLibraryPath = m_downActivity.getApplicationInfo().nativeLibraryDir + "/libfaac.so";
	    	
			String mp4file_path = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/VacronGo/videos";

			File dirmp4 = new File(mp4file_path);
			File fileSrc = new File(dirmp4, h264FileName + ".h264");
			File fileAudioSrc = new File(dirmp4, audioFileName + ".audio");
			
			Log.i("TAG", "saveToMP4 001:" + isPCM + "," + PCM_SampleRate);
			Log.i("TAG", "saveToMP4 002:" + h264FileName);
			Log.i("TAG", "saveToMP4 003:" + audioFileName);
			Log.i("TAG", "saveToMP4 004:" + mp4file_path);
			
			boolean aactoMp4Success = false;
			try {
				if (fos != null) {
					fos.flush();
					fos.close();
					fos = null;
				}
				
				if (fos_Audio != null) {
					fos_Audio.flush();
					fos_Audio.close();
					fos_Audio = null;
				}
				
				// The .aac is used only if the encoder produced a non-empty file; otherwise
				// fileAudioAACSrc stays null.
				if (isPCM) {
					if (fileAudioSrc.exists() && fileAudioSrc.length()>0) {
						nativefaacAudio faac = new nativefaacAudio();
						Log.i("TAG", "mp4file_path:" + mp4file_path);
						Log.i("TAG", "audioFileName:" + audioFileName + ".audio");
						faac.transPCMToAACByFile(PCM_SampleRate, 1, 16, mp4file_path + "/" + audioFileName + ".audio", mp4file_path + "/" + audioFileName + ".aac", nativeLibraryPath, 0);		
						Log.i("TAG", "mp4file A001");
						File f2 = new File(dirmp4, audioFileName + ".aac");
						if (f2.exists()) {
							Log.i("TAG", "AAC size:" + f2.length());
							if (f2.length()>0) {
								fileAudioAACSrc = new File(dirmp4, audioFileName + ".aac");
							}
			        		else {
			        			Log.i("TAG", "saveToMP4 005~~");
			        		}
						}
						else {
		        			Log.i("TAG", "saveToMP4 006~~");
		        		}
					}
					else {
	        			Log.i("TAG", "saveToMP4 007~~");
	        		}
				}
				else {
					// Without PCM the .audio file itself is handed to the AAC track.
					fileAudioAACSrc = new File(dirmp4, audioFileName + ".audio");
					Log.i("TAG", "saveToMP4 008~~");
				}
				
        		if (fileSrc.exists()) {
        	        FileDataSourceImpl datasource = new FileDataSourceImpl(fileSrc);
        	        FileDataSourceImpl datasourceAudio = null;
					Log.i("TAG", "iVideoFrameRate:" + iVideoFrameRate);
					// Rates above 30 become 25 and below 5 become 15. The track uses timescale
					// rate*1000 and 1000 ticks per frame, so 25 fps gives 25000 and each sample
					// lasts 1/25 s.
					if (iVideoFrameRate > 30) iVideoFrameRate = 25;
					if (iVideoFrameRate < 5) iVideoFrameRate = 15;
					long dTmpA1 = (long)(iVideoFrameRate * 1000f);
					Log.i("TAG", "dTmpA1:" + dTmpA1);
        	        H264TrackImpl h264Track = new H264TrackImpl(datasource, "eng", dTmpA1, 1000);
        	
					AACTrackImpl aacTrack = null;
					
					// Audio is added only if the .audio file exists and the AAC track builds; a
					// failure there leaves a video-only MP4.
					if (fileAudioSrc.exists()) {
						 try {
					        datasourceAudio = new FileDataSourceImpl(fileAudioAACSrc);
					        aacTrack = new AACTrackImpl(datasourceAudio);
					        aactoMp4Success = true;
						 } catch (Exception e) {
							 e.printStackTrace();
						 }
					}
					Log.i("TAG", "h264FileName:" + mp4file_path + "/" + h264FileName + ".h264,audio:" + audioFileName + ".audio");
					
        	        Movie m = new Movie();
        	        m.addTrack(h264Track);
					if (aacTrack != null) {
						if (aactoMp4Success) {
							try {
								m.addTrack(aacTrack);
							} catch (Exception e) {
								e.printStackTrace();
							}
							Log.i("TAG", " Add AAC to Track 001");
						}
						else {
							Log.i("TAG", " Add AAC to Track 002");
						}
					}
					else {
						Log.i("TAG", " No AAC to Track");
					}
					Container out = new DefaultMp4Builder().build(m);
			        Log.i("TAG", "mp4FileName:" + mp4file_path + "/" + h264FileName + ".mp4");
        	        FileOutputStream fos1 = new FileOutputStream(new File(mp4file_path + "/" + h264FileName + ".mp4"));
        	        out.writeContainer(fos1.getChannel());
        	        fos1.close();					
        	        
					datasource.close();
					if (datasourceAudio != null) datasourceAudio.close();
					
					fileSrc.delete();
					fileAudioSrc.delete();
					fileAudioAACSrc.delete();
					
					Log.i("TAG", "saveToMP4 Success!!");
        		}
        		else {
        			Log.i("TAG", "saveToMP4 filename:" + h264FileName + ".264 Not Found!!");
        		}
	        }catch(Exception e) {
	            e.printStackTrace();
				Log.e("TAG", "saveToMP4:" + e.getMessage());
				try {
					Thread.sleep(500);
				} catch (Exception e1) {}
	        } finally {
				if (fileSrc != null) fileSrc.delete();
				if (fileAudioSrc != null) fileAudioSrc.delete();
				if (fileAudioAACSrc != null) fileAudioAACSrc.delete();
	        }

	    }
}
