/*
 * Pulls a live camera stream over a plain socket HTTP request, splits the
 * multipart/x-mixed-replace reply into parts, sends H.264 video parts to mDecoder (drawn on the
 * given SurfaceView), and plays audio parts through an AudioTrack as AAC or G.711 u-law.
 * runDASHCAM drives a state machine: boundary discovery, delimiter search, part headers, part
 * body, then back to the delimiter. Any other state value closes the socket and waits 2 s, and a
 * null clientSocket makes the next pass reconnect. startRecordingToFile opens a .h264 file that
 * the stream loop fills from the first IDR frame on. stopRecordingToFile closes that file and
 * converts it to .mp4.
 */
package com.jalviria.VacronGo;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;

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
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimerTask;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.NALUnit;
import org.jcodec.codecs.h264.io.model.NALUnitType;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;

public class GetVideoThread_HW extends TimerTask 
{
	private static final String TXSERVICE_TAG = "3GTX";
	private static final String TXSERVICE_VERSION = "V100";
	
	private static final int TXService_Type_AppLogin = 0x02;
	private static final int TXVideo_H264_PVOP = 3;
	private static final int TXSERVICE_SMALL_TXTSIZ = 32;
	private static final int TXSERVICE_LARGE_TXTSIZ = 64;
	
	/**
	 * volatile so that a SetRunning(false) from another thread is seen by the stream loop; the
	 * loop also clears it itself on an HTTP 401 reply.
	 */
	private volatile boolean m_running = true;
	
	private MediaDecoder mDecoder = null;
	private SurfaceView mSurfaceView = null;
	/**
	 * Starting state; it never reaches the switch because opening a connection sets state to
	 * FIND_NVR_BOUNDARY_STR first.
	 */
	private final int FIND_00dcH264_01dcH264 = 0x02;
	/**
	 * No case matches this value, so setting it routes the loop into the default branch, which
	 * closes the socket, sleeps and lets the next pass reconnect.
	 */
	private final int RECONNECT = 100;
	private final int FIND_FRAME_LEN = 101;

	final int FIND_HEADER = 0xc9;
	final int FIND_DATA= 0xca;
	
	//IPCam 的boundary标志
	final int FIND_IPCAM_BOUNDARY_STR = 0x12d;// Boundary IPCam
	final int FIND_IPCAM_BOUNDARY = 0x12e;// Boundary IPCam
	final int FIND_IPCAM_FRAME_SIZE = 0x12f;// Frame Size IPCam
	final int FIND_IPCAM_FRAME = 0x130;// Frame
	//NVR 的boundary标志
	final int FIND_NVR_BOUNDARY_STR = 0x191;// Boundary NVR
	final int FIND_NVR_BOUNDARY= 0x192;// Boundary NVR
	final int FIND_NVR_FRAME_SIZE = 0x193;// Frame Size NVR
	final int FIND_NVR_FRAME= 0x194;// Frame
	
	
	private int state = FIND_00dcH264_01dcH264;

	private Socket clientSocket = null;
	private InputStream is = null;
	private OutputStream os = null;
	private int outputWidth = 0, outputHeight = 0;
	private int frameResolution = 0;
	private String sServerIP = ""; //Server IP address
	private String sServerAccount = "";
	private String sServerPassword = "";
	private int iChannel = 0;
	private int iServerPort = 0;
	private boolean bIsOutputImageData = false;
	private LiveActivity mainDecode = null;
	private boolean bIsStarted = false;
	private String Base64AccPass = "";//针对内置摄像头传递帐号密码的Base64字符串
	private boolean isRecording = false;
	private String h264FileName = "";
	private FileOutputStream fos = null;
	/**
	 * Stays false after recording starts until a frame passes H264Utils.idrSlice, so the saved
	 * stream opens on an IDR frame; reset by stopRecordingToFile.
	 */
	boolean haveIFrame = false;
	
	private PlayBackVideoActivity mainDecode_now = null;
	
	public boolean isbIsOutputImageData() {
		return bIsOutputImageData;
	}


	public void setbIsOutputImageData(boolean bIsOutputImageData) {
		this.bIsOutputImageData = bIsOutputImageData;
	}

	Handler handler = null;

	/**
	 * Passing false ends runDASHCAM only after the current blocking read returns, after which the
	 * decoder, socket and audio resources are released.
	 */
	public void SetRunning(boolean running)
	{
		this.m_running = running;
	}
	
	//Constructor function : 构造函数，主要是赋值给类的各成员变量
	//serverIP:服务器IP地址  ;  IPCamBase64AccPass:IPCAM内置摄像头的Base64编码帐号密码
	public GetVideoThread_HW(LiveActivity vd, int channel, String serverIP, int serverPort, 
			String serverAccount, String serverPassword, String IPCamBase64AccPass, SurfaceView mSurfaceView, Handler handler) 
	{
		sServerIP = serverIP;
		sServerAccount = serverAccount;
		sServerPassword = serverPassword;
		iChannel = channel;
		iServerPort = serverPort;
		mainDecode = vd;
		Base64AccPass = IPCamBase64AccPass;
		this.mSurfaceView = mSurfaceView;
		this.handler = handler;

		// The decoder is built with a zero size here; the real size is passed to createDecoder
		// once an SPS has been parsed from the stream.
		mDecoder = new MediaDecoder(this.mSurfaceView.getHolder(), 0, 0);
	}
	
	public GetVideoThread_HW(PlayBackVideoActivity vd, int channel, String serverIP, int serverPort, 
			String serverAccount, String serverPassword, String IPCamBase64AccPass, SurfaceView mSurfaceView, Handler handler) 
	{
		sServerIP = serverIP;
		sServerAccount = serverAccount;
		sServerPassword = serverPassword;
		iChannel = channel;
		iServerPort = serverPort;
		mainDecode_now = vd;
		Base64AccPass = IPCamBase64AccPass;
		this.mSurfaceView = mSurfaceView;
		this.handler = handler;

		// Same as the live constructor except that the playback activity is stored; runDASHCAM
		// uses whichever activity is non-null to look up the default gateway.
		mDecoder = new MediaDecoder(this.mSurfaceView.getHolder(), 0, 0);
	}
		    
	
	////线程的主体方法[通过调用runDASHCAM方法进行数据的接收、解码以及显示]
	@Override
    public void run()
    {
		// Blocks for the whole life of the stream, so each scheduling of this TimerTask occupies
		// the timer thread until m_running turns false.
		runDASHCAM(iServerPort, iChannel, Base64AccPass);		
    }
	
	
	//////关闭相应的资源
	private void CloseConnection()
	{
    	// Nulls each field after closing it; a null clientSocket is what tells runDASHCAM to open
    	// a new connection on its next pass.
    	try
    	{
    		if(is != null)
    		{
    			is.close();
    			is=null;
    		}
    		if(os != null)
    		{
    			os.close();
    			os=null;
    		}
            if(clientSocket != null)
            {
	    		clientSocket.close();
	    		clientSocket=null;
            }
    	}
    	catch(Exception e) { e.printStackTrace(); }
	}
	
	private void runDASHCAM(final int StreamPort, final int channel, String acc_pass)
	{
		// Frame buffer, 128 KB to start; FIND_NVR_FRAME replaces it with a larger array when a
		// part is longer, and it is never shrunk.
		int videoDataLen = 128 * 1024;//128K
    	byte[] videoData = new byte[videoDataLen];
    	
    	int len=-1;
		byte[] lineData = new byte[1024];
		String boundary = "";
		int frame_size = 0;
		boolean isSetWH = false;
		int w =0, h = 0;
		boolean isImageStream = false;//ipcam or nvr
		boolean isAudioStream = false;
		
		//a frame starting with 00 00 00 01 67 (SPS) marks a key frame
		boolean isone=false;
		// A frame starting with a 4-byte start code and NAL header 0x67 (SPS) is treated as a key
		// frame; video is decoded only once one has been seen since the last connect.
		byte[] I_Header = {0,0,0,1,0x67};
		byte[] i_frame = new byte[5];
		
		boolean reconnection=false;
		// Milliseconds the loop sleeps right after createDecoder, before the first frame is
		// decoded.
		final int HWDecoderInitDelayTime = 1200;//HW解码延时时间
		boolean isFristDecode = true;//第一帧解码
		int sampleRate=8000;
		boolean isGetaacHead = false;
	    AudioTrack audio_track = null;
		G711UCodec g711u = null;
		nativefaadAudio aacd = null;//初始化aac数据解码实用类
		while(m_running)
		{
			try
			{
				if(clientSocket==null)//first connect to server
				{
					// Without a configured address the default gateway is used instead, retried
					// every 100 ms until a non-empty value comes back.
					if(sServerIP == null || sServerIP.equals("") || sServerIP.equals("0.0.0.0"))
					{
						sServerIP=Util.getDefaultGateway(mainDecode_now != null ? mainDecode_now : mainDecode);
						Thread.sleep(100);
						continue;
					}
					isone=false;
					isSetWH = false;//本语句很重要，因为当进行视频重连的时候需要重新设置解码W、H参数
					state=FIND_NVR_BOUNDARY_STR;
					boundary = "";
					clientSocket = new Socket();
					// Only the connect has a 3 s limit; no read timeout is set, so later reads
					// block until data arrives or the socket closes.
					clientSocket.connect(new InetSocketAddress(sServerIP, StreamPort), 3000);//开始进行连接超时3秒
					is=clientSocket.getInputStream();
					os=clientSocket.getOutputStream();
					//连接成功之后发送init请求（包括eg: GET /video0.m4v?t=1341462333 HTTP/1.1\r\n）
					byte[] cmd = InitRequest_DASHCAM(channel, sServerIP, acc_pass,0);
					// The request is sent once per connection; the HTTP reply headers and the
					// multipart stream then arrive on the same socket.
					os.write(cmd);
				}
				switch(state)
				{
					case FIND_NVR_BOUNDARY_STR:
					{
						//从响应头中查找boundary, eg:
						//Content-Type: multipart/x-mixed-replace; boundary=somebound
						len = SocketRecvLine(is, lineData, lineData.length);
						if(len > 0)
						{
							final String error1 = "HTTP/1.1 401 Unauthorized";
							final String pattern = "boundary=";
							// lineData is zero-filled by SocketRecvLine, so this string, and the
							// boundary cut from it, carry trailing NUL characters; the later match
							// still succeeds as long as the delimiter line ends no later in the
							// buffer than the boundary= value did.
							String data = new String(lineData);
							int index = data.indexOf(pattern);
							int index_e = data.indexOf(error1);
							// A 401 stops the thread for good: RECONNECT makes the next pass close
							// the socket, and with m_running false the loop then exits.
							if(index_e >= 0)
							{
								state = RECONNECT;
								m_running = false;
							}
							else if(index >= 0)
							{
								boundary = data.substring(index + pattern.length());
								// Reconnects when nothing follows "boundary=".
								if(boundary.length() > 0)
									state = FIND_NVR_BOUNDARY;
								else
									state = RECONNECT;
							}
						}
						else if(len < 0)
						{
							//服务器的连接被断开
							state = RECONNECT;
						}
					}
					break;
					case FIND_NVR_BOUNDARY:
					{
						// Skips every line until one holds the boundary text; blank lines (len 0)
						// leave the state unchanged.
						len = SocketRecvLine(is, lineData, lineData.length);//loop read network data.
						//#一帧图像数据的包装格式是：
						//--somebound
						//Content-Type: video/H264
						//Content-Length: 50313
						//Timestamp: 20120503020115
						//
						//帧数据
						//--somebound...
						if(len>0)
						{
							String data = new String(lineData);
							if(data.indexOf(boundary) >= 0)
								state = FIND_NVR_FRAME_SIZE;
						}
						else if(len<0)
						{
							//服务器的连接被断开
							state=RECONNECT;
						}
					}
					break;
					case FIND_NVR_FRAME_SIZE:
					{
						// Reads part headers until a blank line (len 0) or a closed socket (len
						// -1); the flags and size are reset so nothing carries over from the
						// previous part.
						frame_size = 0;
						isImageStream = false;//for NVR
						isAudioStream = false;//for NVR
						while(true)// Get size
						{
							len = SocketRecvLine(is, lineData, lineData.length);//loop read network data.
	
							//空行或连接断开时结束头部的读取
							if(len <= 0)
								break;
							
							
							String content_length_str = "Content-Length: ";
							String content_type_str = "Content-Type: ";
							String image_str = "image";
							String video_str = "video";
							String audio_str = "audio";
							String Bitrate_str = "Bitrate:";
							String SampleRate_str = "SampleRate: ";
							String data = new String(lineData);
							// Trims the zero padding so that parseInt below sees only the header
							// text, e.g. "Content-Length: 50313" gives 50313.
							data = data.substring(0, len);
							
							//Content-Type: video/H264
							if(data.indexOf(content_type_str) >= 0
							  && 
							  (data.indexOf(image_str) >= 0 || data.indexOf(video_str) >= 0))//for NVR
							{
								//视频流标志
								isImageStream = true;
							}
							//Content-Type: audio/aac
							else if(data.indexOf(audio_str) >= 0)
							{
								isAudioStream = true;
							}
							else if(data.indexOf(Bitrate_str) >= 0)
							{
							}
							if(data.indexOf(SampleRate_str) >= 0)
							{
								int i01 = data.indexOf(SampleRate_str);
								if(i01 >= 0)
									sampleRate = Integer.parseInt(data.substring(i01 + SampleRate_str.length()).trim());
							}
							//Content-Length: 50313
							//如data = "Content-Length: 50313"
							int index = data.indexOf(content_length_str);
							if(index >= 0)
							{
								frame_size = Integer.parseInt(data.substring(index + content_length_str.length()).trim());
							}
						}//end while
						// A part without a positive Content-Length is skipped by going back to the
						// delimiter search.
						if(reconnection)
						{
							isSetWH = false;
							state=RECONNECT;
						}
						else if(frame_size <= 0)
							state=FIND_NVR_BOUNDARY;
						else
							state=FIND_NVR_FRAME;
					}
					break;
					case FIND_NVR_FRAME:
					{
						// Read frame data
						int left = frame_size;
						int offset = 0;
						if(left > videoDataLen)
						{
					    	videoDataLen = left;
					    	videoData = null;
					    	videoData = new byte[videoDataLen];
						}
						// Loops because one read may return fewer bytes than asked; on end of
						// stream read returns -1, the loop stops, and the len < 0 check below
						// reconnects.
						while(left > 0 && len>=0)
						{
							len = is.read(videoData, offset, left);//loop read network data.
		
							left -= len;
							offset += len;
						}
						
						//used to check whether the frame starts with I_Header
						for(int i = 0;i < I_Header.length;i ++)
						{
							// Copies the first five bytes of the part for comparison with
							// I_Header; for audio parts the result is compared but not used.
							i_frame[i] = videoData[i];
						}
						
						if(len<0)
						{
							// socket is disconnect
							state=RECONNECT;
						}
						else
						{
							if(offset > 0 && offset == frame_size)
							{
								// isone, once set, stays true until the next connect, so every
								// later frame is decoded as well.
								if(Arrays.equals(I_Header, i_frame))
								{
									//I Frame!
									isone = true;
								}
								
								//初始化W、H参数
								if(!isSetWH)//First configuration of the item
								{
									// Only a frame whose first NAL unit is an SPS yields a size;
									// e.g. pic_width_in_mbs_minus1 79 gives (79+1)<<4 = 1280 and
									// pic_height_in_map_units_minus1 44 gives 45*16 = 720.
									ByteBuffer buf01 = H264Utils.nextNALUnit(ByteBuffer.wrap(videoData));
									if(null != buf01)
									{
										NALUnitType nalType = NALUnit.read(buf01).type;
										switch(nalType.getValue())
										{
											case 0x07://SPS
											{
												SeqParameterSet sps = SeqParameterSet.read(buf01);
												w = (sps.pic_width_in_mbs_minus1 + 1) << 4;   //这两个参数，要到sps nal数据中读取
												h = (sps.pic_height_in_map_units_minus1 + 1) << 4;
												if(w == 0 || h == 0)
												{
													state = RECONNECT;
													// continue restarts the outer while with state
													// RECONNECT and skips the return to
													// FIND_NVR_BOUNDARY below.
													continue;
												}
											}
										}//end switch...
									}//end if...
									// w and h are locals that outlive a reconnect, so after a
									// reconnect the decoder is rebuilt at once with the last known
									// size, without waiting for a new SPS.
									if(w > 0 && h > 0)
									{
										isSetWH = true;
										mDecoder.createDecoder(w, h);
										bIsStarted = true;
										isFristDecode=true;
	
										// Blocks the stream loop for HWDecoderInitDelayTime ms;
										// incoming data waits in the socket buffer meanwhile.
										Thread.sleep(HWDecoderInitDelayTime);
									}
								}//end if...
								//视频流，进行解码显示
								if(isImageStream && isone && isSetWH && m_running)
								{
									if(isFristDecode)
									{
										// The first frame is retried up to 10000 times until
										// doDecode reports success; then message what = 1 goes to
										// the activity's handler, and later frames get a single
										// attempt each.
										for(int i = 0;i < 10000;i++)
										{
											if(mDecoder.doDecode(videoData, offset))
												break;
										}
										Message msg = new Message();
										msg.what = 1;
										handler.sendMessage(msg);
										isFristDecode=false;
									}
									else
									{
										mDecoder.doDecode(videoData, offset);
									}

									if(isRecording)
									{
										// Frames are appended only after one IDR slice has been
										// written, so the recording is decodable from its first
										// frame.
										if(haveIFrame)
										{
											//写H264文件数据到文件中
											wirteToH264File(videoData, offset);
										}
										else
										{
											//被录制的视频的第一帧必然是I帧
											if(H264Utils.idrSlice(ByteBuffer.wrap(videoData)))
											{
												wirteToH264File(videoData, offset);
												haveIFrame = true;
											}
										}
									}
								}//end if...
								//音频流，进行解码
								else if(isAudioStream && m_running)
								{
        							// The audio payload is copied so that the decoders get an
        							// array of exactly frame_size bytes rather than the larger
        							// shared buffer.
        							byte[] audioData = new byte[frame_size];

        							System.arraycopy(videoData, 0, audioData, 0, frame_size);
                					if (!isGetaacHead)
                					{
                						//look for an AAC ADTS sync word
                						for (int i = 0; i + 1 < audioData.length; i++)
                						{
                							if ((audioData[i] & 0xFF) == 0xFF && (audioData[i + 1] & 0xF0) == 0xF0)
                							{
                								isGetaacHead = true;
                								break;
                							}
                						}
                						
                						if (isGetaacHead)
                						{
    										if(null == audio_track)
    										{
												// The AAC track runs at twice the announced rate in
												// stereo, e.g. SampleRate 8000 gives a 16000 Hz
												// stereo track, with a buffer of twice the minimum
												// size.
												final int audio_track_size = AudioTrack.getMinBufferSize(sampleRate * 2,
                				        				AudioFormat.CHANNEL_CONFIGURATION_STEREO,
                				        				AudioFormat.ENCODING_PCM_16BIT);
						        				audio_track = new AudioTrack(AudioManager.STREAM_MUSIC, //aac数据的音频播放流采用STREAM_MUSIC
						        				sampleRate * 2,
						        				AudioFormat.CHANNEL_CONFIGURATION_STEREO,
						        				AudioFormat.ENCODING_PCM_16BIT,
						        				audio_track_size*2,
						        				AudioTrack.MODE_STREAM);
						        				audio_track.setStereoVolume(1.0f,1.0f);
            				        			audio_track.play();//开始播放
            				        			Log.i("TAG", "004 AAC audio_track_size:" + audio_track_size);
    										}
                						}
    									else
    									{
            					        	if (null == g711u)
            					        		g711u = new G711UCodec();
            					        	
    										if(null == audio_track)
    										{
												// The G.711 track is mono at the announced rate,
												// 8000 Hz unless a SampleRate header said otherwise;
												// the track is created once and kept for the whole
												// thread.
												final int audio_track_size = AudioTrack.getMinBufferSize(sampleRate,
                				        				AudioFormat.CHANNEL_CONFIGURATION_MONO,
                				        				AudioFormat.ENCODING_PCM_16BIT);
						        				audio_track = new AudioTrack(AudioManager.STREAM_MUSIC, //g711u数据的音频播放流采用STREAM_MUSIC
						        				sampleRate,
						        				AudioFormat.CHANNEL_CONFIGURATION_MONO,
						        				AudioFormat.ENCODING_PCM_16BIT,
						        				audio_track_size * 2,
						        				AudioTrack.MODE_STREAM);
						        				audio_track.setStereoVolume(1.0f,1.0f);
						        				audio_track.play();//开始播放
						        				Log.i("TAG", "0041 G711 audio_track_size:" + audio_track_size);
    										}
    									}
                					}
                					if(isGetaacHead)
                					{
    									if(aacd==null)
    									{
    										aacd = new nativefaadAudio();
    										// When init fails, isGetaacHead is cleared so the next
    										// part repeats the sync search; with g711u still null,
    										// this part is then dropped.
    										if(aacd.nativeAACInit(audioData,audioData.length)<0)
    										{
    											//若源数据中无AAC格式头信息，必然解码失败
    											aacd.nativeAACClose();
    											aacd=null;
    											isGetaacHead=false;
    										}
    									}
    									if(aacd!=null)
    									{
        									final byte[] pcm=aacd.nativeAACDecode(audioData,audioData.length);
        									if(pcm!=null && pcm.length>0)
        										audio_track.write(pcm, 0, pcm.length);//播放出声音
    									}
                					}
                					else
                					{
                						if(g711u != null)
                						{
                							/////解码G711U数据为pcm数据，定义pcm数据接收缓存区
                		        			short[] ampaudioData = new short[audioData.length];
											g711u.decode(ampaudioData, audioData, audioData.length, 0);
											audio_track.write(ampaudioData, 0, ampaudioData.length);
                						}
                					}
								}
							}
							
							// Each complete part, video or audio, returns the loop to the
							// delimiter search.
							state = FIND_NVR_BOUNDARY;
						}// end socket alive
					}
					break;
					
					
					default:
					{
						// Reached through RECONNECT; after the 2 s wait the socket is null, so the
						// next pass reconnects, unless m_running was cleared.
						CloseConnection();
						try 
						{
							if(reconnection)
							{
								Thread.sleep(100);
								reconnection=false;
							}
							Thread.sleep(2000);//连接失败之后进行重连操作
						} 
						catch (Exception e) { e.printStackTrace(); }
					}
					break;
				}
			}
			catch(Exception e) 
			{
				e.printStackTrace(); 
				// Any failure in a pass, such as a refused connect or a bad header number, leads
				// to the same close, 2 s wait and reconnect.
				CloseConnection();
				try 
				{
					Thread.sleep(2000);//连接失败之后进行重连操作
				} 
				catch (Exception e1) 
				{
					e1.printStackTrace();
				}
			}
		}
		
		try
		{
			// Runs once after the loop ends; the decoder, socket, AudioTrack and AAC decoder are
			// each released only if they were created.
			if(mDecoder != null)
			{
				mDecoder.release();
				mDecoder=null;
			}
		}
		catch(Exception e) {}
		CloseConnection();
		
		//在线程退出的时候释放audio_track、nativeAAC相关资源
		if(null != audio_track)
		{
			audio_track.flush();
			audio_track.stop();
			audio_track.release();
		}
		if(aacd!=null)
			aacd.nativeAACClose();
	}// end fun runDASHCAM
	
	/**
	 * Builds the HTTP GET that starts the stream, with Basic authorization and Connection: close;
	 * type 1 asks for /videocif<channel>.m4v, type 0 for /video<channel>.m4v (channel 0 gives
	 * /video0.m4v), and any other type leaves the request empty.
	 */
	public static byte[] InitRequest_DASHCAM(int channel, String host, String username_pwd_base64, int type)
	{
		String request = "";
		//REQUEST PACKET
		//Authorization 的值为"帐号:密码"拼接的字符串经过Base64 encoding 之后的value值
		//type 1: /videocif<channel>.m4v, type 0: /video<channel>.m4v
		if(type==1)
		{
			request = String.format("%s%d%s%s%s%s%s%s%s%s%s%s%s%s", 
				"GET /videocif",channel,".m4v?t=1341462333 HTTP/1.1\r\n",
				"Authorization: Basic ", username_pwd_base64, "\r\n",
				"User-Agent: VacronViewer for Android\r\n",
				"Accept: */*\r\n",
				"Range: bytes=0-\r\n",
				"Host: ", host, "\r\n",
				"Connection: close\r\n",
				"\r\n");
		}
		else
		if(type==0)
		{
			request = String.format("%s%d%s%s%s%s%s%s%s%s%s%s%s%s", 
				"GET /video",channel,".m4v?t=1341462333 HTTP/1.1\r\n",
				"Authorization: Basic ", username_pwd_base64, "\r\n",
				"User-Agent: VacronViewer for Android\r\n",
				"Accept: */*\r\n",
				"Range: bytes=0-\r\n",
				"Host: ", host, "\r\n",
				"Connection: close\r\n",
				"\r\n");
		}
		
		byte[] data = new byte[500];
		
		for(int i = 0;i < 500;i++)
		{
			data[i] = 0;
		}
		
		// The request is copied into a fixed 500-byte array padded with zeros after the blank
		// line; a request longer than 500 bytes makes arraycopy throw.
		System.arraycopy(request.getBytes(), 0, data, 0, request.getBytes().length);
		
		return data;
	}	
	
	/**
	 * Reads one byte per call until LF; CR bytes are dropped, and the LF is overwritten with 0, so
	 * "Content-Length: 50313\r\n" returns 21. It returns 0 for a blank line and -1 on end of
	 * stream or error, and stops at size bytes if no LF arrives.
	 */
	private int SocketRecvLine(InputStream is, byte[] buf, int size)
	{
		int len = 0;
		for(int i = 0;i < size;i++)
		{
			buf[i] = 0;
		}
		
		while(len < size)
		{
			try 
			{
				int recvLen = is.read(buf, len, 1);//阻塞读
				if(recvLen <= 0)
				{
					//连接已经关闭、重置等异常网络状态都可能出现
					len = -1;
					break;
				}

				if(buf[len]==0x0A)
				{
					buf[len] = 0;
					break;//if is hex 0A,then break! RecvLine
				}
				if(buf[len]!=0x0D)//won't include 0x0D in the line
				{
					len++;
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				len = -1;
				break;
			}
		}
		
		return len;
	}
	
	/**
	 * Creates <yyyy-MM-dd_HH-mm-ss>_ch<channel+1>_L.h264 under VacronGo/videos on external
	 * storage, so channel 0 gives _ch1_L. It returns true only if the output stream is open; if a
	 * recording is already open, that file is kept.
	 */
	public boolean startRecordingToFile()
	{
		boolean br = false;
		try
		{
			String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VacronGo/videos";
			File dir = new File(file_path);
			if(!dir.exists())
				dir.mkdirs();
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
			//添加本地录像的标志_L的字符
			String filename = String.format("%s_ch%d_L.h264", sdf.format(cal.getTime()),iChannel+1);
			File file = new File(dir, filename);
			
			// Both format calls read the same Calendar, so the stored base name matches the file
			// just built.
			createH264File(String.format("%s_ch%d_L", sdf.format(cal.getTime()),iChannel+1), file);
			
			// Recording only when the file could be made.
			isRecording = fos != null;
			br = isRecording;
		}
		catch(Exception e)
		{ 
			e.printStackTrace(); 
		}
		
		return br;
	}
	
	public void stopRecordingToFile()
	{
		try
		{
			// saveToMP4 closes the .h264 stream first, so frames arriving after this point are not
			// written.
			saveToMP4(h264FileName + ".h264", h264FileName + ".mp4");//转码操作
			haveIFrame = false;
			String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VacronGo/videos";
			File dir = new File(file_path);
			//将生成的h264流文件删除, once it is in the .mp4; a failed conversion keeps it
			File fileSrc = new File(dir, h264FileName + ".h264");
			// The .h264 source is deleted only when the .mp4 exists.
			if(new File(dir, h264FileName + ".mp4").exists())
				fileSrc.delete();
		}
		catch(Exception e)
		{ 
			e.printStackTrace(); 
		}
		isRecording = false;
		haveIFrame = false;
	}
	
	public boolean isRecording()
	{
		return isRecording;
	}
	
	private void createH264File(String fileName, File file)
	{
		// Does nothing while a file is open; h264FileName keeps the base name without extension,
		// which stopRecordingToFile uses to find both files.
		if(null == fos)
		{
			h264FileName = fileName;
			Log.i("TAG", "Create H264 File:" + h264FileName + ".h264");
			try
			{
				if(fos!=null)
				{
					fos.close();
					fos=null;
				}
				fos = new FileOutputStream(file);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Closes the recording stream, parses the .h264 file as an H.264 elementary stream with
	 * H264TrackImpl, and writes a one-track MP4 through DefaultMp4Builder. Errors are logged and
	 * not passed on.
	 */
	private void saveToMP4(String srcfilename, String dstfilename)
	{
		try{
			if(fos!=null)
			{
				fos.flush();
				fos.close();
				fos=null;
			}

			String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VacronGo/videos";
			File dir = new File(file_path);
			File fileSrc = new File(dir, srcfilename);
			File fileDst = new File(dir, dstfilename);

			if(fileSrc.exists())
			{
				FileDataSourceImpl datasource = new FileDataSourceImpl(fileSrc);//录制时保存的h264视频文件
				H264TrackImpl h264Track = new H264TrackImpl(datasource);
				
				//建立输出视频流
			    Movie m = new Movie();
			    m.addTrack(h264Track);
			    Container out = new DefaultMp4Builder().build(m);
			    //文件输出流
			    FileOutputStream fos1 = new FileOutputStream(fileDst);
			    out.writeContainer(fos1.getChannel());
			    fos1.close();
			    datasource.close();//转码后即关闭，否则无法删除原始文件
			    
			    //删除h264源文件
			    fileSrc.delete();
			    
			    Log.i("TAG", "saveToMP4 Success!!");
			}
			else
			{
				Log.i("TAG", "saveToMP4 filename:" + srcfilename + " Not Found!!");
			}
		}catch(Exception e){ e.printStackTrace(); Log.e("TAG", "saveToMP4:" + e.getMessage()); }
	}
	
	/**
	 * Each frame is flushed as soon as it is written; once stopRecordingToFile has closed the
	 * stream, fos is null and the call does nothing.
	 */
	private void wirteToH264File(byte[] source, int len)
	{
		try
		{
			if(fos!=null)
			{
				fos.write(source, 0, len);
				fos.flush();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace(); Log.e("TAG", "wirteToH264File:" + e.getMessage());
		}
	}
}
