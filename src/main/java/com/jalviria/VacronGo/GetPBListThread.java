/*
 * Fetches a device's list of playback recordings over a raw TCP socket on a worker thread. run
 * opens a connection, sends a hand-built HTTP GET for recordlist.cgi with Basic credentials and a
 * UTC start/end window capped at 30 entries, then reads two response lines. It reads the rest of
 * the stream as the body and parses its JSON "recordlist" array into maps. The list is then posted
 * to the supplied Handler as message what=1, so an empty list means no record was parsed. getList
 * returns that same list object.
 */
package com.jalviria.VacronGo;

import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.jalviria.VacronGo.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPBListThread extends Thread
{
	String strDate = "";
	String strStartDateTime = "";
	String strEndDateTime = ""; 
	String strIPAddress = "";
	String strStreamPort = "";
	String strChannel = "";
	String strRecordType = "";
	String strAccount = "";
	String strPassword = "";
	Handler Hand = null;
	String XM_SessionID = "";
	Socket clientSocketQuery = null;
	InputStream is = null;
	OutputStream os = null;
	byte[] cmd = null;
	int len = 0;
	byte[] playBacktempData = null;
	String data = "";
	ArrayList<HashMap<String,String>> playbackdoc = new  ArrayList<HashMap<String,String>>();
	ArrayList<HashMap<String,String>> playbackdoc2 = new  ArrayList<HashMap<String,String>>();
	ArrayList<String> sortData = new ArrayList<String>();
	Message msg = new Message();
	boolean bIsP2P = false;
	String sUID = "";
	boolean isRunning = true;
	int connectTimeOut = 2000;

	ArrayList<HashMap<String,Object>> aryPlayBackDataList = new  ArrayList<HashMap<String,Object>>();
	
	
    /**
     * The start and end strings are local date-times; they are converted to UTC with Util only
     * when the request is built.
     */
    public GetPBListThread(String startdatetime,String enddatetime,String ipaddress,String streamport,String channel,String account, String passwd, Handler hand)
    {

    	strStartDateTime = startdatetime;
    	strEndDateTime = enddatetime;
    	strIPAddress = ipaddress;
    	strStreamPort = streamport;
    	strChannel = channel;
    	strAccount = account;
    	strPassword = passwd;
    	Hand = hand;
    }

    /**
     * Each reference is nulled after closing, so repeated calls do nothing; any exception ends the
     * sequence silently.
     */
    public void closeConnect(){
		  try {
			  if(is!=null){
				  is.close();
				  is=null;
			  }
			  if(os!=null){
				  os.close();
				  os=null;
			  }
			  if(clientSocketQuery!=null){ 
				  clientSocketQuery.close();
				  clientSocketQuery=null;
			  }

		  }catch ( Exception e ) {
			  
		  }
	    }
    
    @Override
    public void run()
    {
    	super.run();
		socketConnect();
    }
    
    private void socketConnect()
    {
		byte[] lineData = new byte[8192];
		
		// A fresh list per run, so the object later posted and returned by getList holds only this
		// request's records.
		aryPlayBackDataList = new  ArrayList<HashMap<String,Object>>();
		try {
			// connect returns true only if a TCP connection opens within 5 seconds; the request
			// itself goes over a second socket opened with a 3-second timeout.
			if(connect(strIPAddress,Integer.valueOf(strStreamPort) ))
			{
			clientSocketQuery = new Socket();
		    clientSocketQuery.connect( new InetSocketAddress(strIPAddress,Integer.valueOf(strStreamPort)) ,3000);
		    // These locals shadow the fields, but closeConnect closes clientSocketQuery, which
		    // also closes this socket's streams.
		    InputStream is = clientSocketQuery.getInputStream();
		    OutputStream os =clientSocketQuery.getOutputStream();
		    String base64EncodeSrc = String.valueOf(strAccount)+":"+strPassword;
		    //encode
		    String base64EncodedStr = new String(Base64.encode(base64EncodeSrc.getBytes(), Base64.NO_WRAP));
		    // The whole 500-byte buffer is written, including the zero padding after the header
		    // text.
		    byte[] cmd = InitRequest(strIPAddress,base64EncodedStr,Util.dateToUTCDate(strStartDateTime),Util.dateToUTCDate(strEndDateTime),"30");
            os.write(cmd);
		    // Both lines are used only for their length: an empty line returns 0 and a closed
		    // stream returns -1, and either skips parsing.
		    len = SocketRecvLine(is, lineData, lineData.length);
			if(len>0)
			{
				len = SocketRecvLine(is, lineData, lineData.length);
				if(len>0)
				{
					Thread.sleep(500);
					// The body (no Content-Length) runs to the end of the stream.
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					while ((len = is.read(lineData, 0, lineData.length)) > 0)
						body.write(lineData, 0, len);
					
					byte[] listData = body.toByteArray();
					len = listData.length;
					
					if(len > 0)
					{
						
						String data23 =  Util.replaceBlank(new String(listData));
						
						JSONObject  jsnobject = new JSONObject(data23);
						
						JSONArray jsonArray = jsnobject.getJSONArray("recordlist");
						
						for (int i = 0; i < jsonArray.length(); i++) {
							
						    JSONObject explrObject = jsonArray.getJSONObject(i);
						    Log.d("Tag", explrObject.toString());
						    HashMap<String,Object> hmTmp = new HashMap<String,Object>();

						    // A missing or non-string "start" or "end" throws into the catch, and
						    // records added before it stay in the list.
						    String sDateTime_UTC = (String)explrObject.get("start");
						    String dDateTime_UTC = (String)explrObject.get("end");
						    hmTmp.put("START_UTC",Util.UTCdateToDate(sDateTime_UTC));
						    hmTmp.put("END_UTC", Util.UTCdateToDate(dDateTime_UTC));
						    hmTmp.put("START", Util.UTCDateToTime(sDateTime_UTC));
						    hmTmp.put("END", Util.UTCDateToTime(dDateTime_UTC));
						    hmTmp.put("ID", explrObject.get("id"));
						    aryPlayBackDataList.add(hmTmp);
						}	
					}
					
				}
			}
			}
		} catch (Exception e) {
			Log.d("Tag", e.getMessage());
			closeConnect();
		} 
		closeConnect();
		// A new Message is built because an Android Message already handed to a Handler cannot be
		// sent again.
		msg = new Message();
        msg.what = 1; 
        msg.obj=aryPlayBackDataList;
        Hand.sendMessage(msg);
		
    }
    
    // SocketRecv
	private int SocketRecvLine(InputStream is,byte[] buf,int size) 
	{
		int len=0;
		// Zeroing clears bytes left by a longer earlier line, so the result ends at the
		// terminator.
		for(int i=0;i<size;i++) buf[i]=0; 
		while(len<size){
			try {
				// End of stream or an error returns -1 even after a partial line; a line with no
				// LF returns size.
				if(is.read(buf,len,1)<=0 ){
					len=-1; break;
				}else{
					if(buf[len]==(byte)0x0A) 
					{
						buf[len]=0;
						break;
					}else if(buf[len]==(byte)0x0D)
					{
						// len is not advanced, so the next byte overwrites the CR; "OK\r\n" leaves
						// "OK" and returns 2.
						continue;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				len=-1; break;
			}
			len++;
		}
		return len;
	}
	
	/**
	 * Closes whatever connection the fields hold, then opens a new one; failures are printed and
	 * reported as false.
	 */
	private boolean connect(String IP,int Port ){
	    boolean bRtnValue = false;

		try {
			if(is!=null){ 
				is.close(); 
			    is=null;
			}
			if(os!=null){ 
				os.close(); 
			    os=null;
			}
			if(clientSocketQuery!=null){ 
				clientSocketQuery.close(); 
				clientSocketQuery=null;
			}

		    clientSocketQuery = new Socket();
		    clientSocketQuery.connect( new InetSocketAddress(IP, Port) ,5000);
		    is = clientSocketQuery.getInputStream();
		    os = clientSocketQuery.getOutputStream();
			bRtnValue = true;
		} catch (Exception e) {
		e.printStackTrace();
		} 
    	return bRtnValue;	    
	}  
	
	private byte[] InitRequest(String host,String username_pwd_base64,String starttime ,String endtime,String maxcount)
	{
		String request = "GET /recordlist.cgi?starttime="+starttime+"&endtime="+endtime+"&maxcount="+maxcount+" HTTP/1.1\r\n";
		request += "Accept: image/jpeg, application/x-ms-application, image/gif, application/xaml+xml, ";
		request += "image/pjpeg, */*\r\n";
		request += "User-Agent: VacronViewer for Android\r\n";
		request += "Authorization: Basic "+username_pwd_base64+"\r\n";
		request += "Host: "+host+"\r\n";
	    request += "Connection: Keep-Alive\r\n\r\n";

		byte[] data = new byte[500];
		
		for(int i=0;i<500;i++) data[i] = 0;
		// A request longer than 500 bytes makes arraycopy throw; shorter ones leave zero bytes
		// after the header.
		System.arraycopy(request.getBytes(), 0, data, 0, request.getBytes().length);
		return data;
	}
	
    /**
     * Returns the live list, which run replaces at its start and fills while it parses.
     */
    public ArrayList<HashMap<String,Object>> getList(){
  	  return aryPlayBackDataList;
    }

}
