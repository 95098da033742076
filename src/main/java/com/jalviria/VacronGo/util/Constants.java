/*
 * Shared settings for the camera client: network timeouts, screen and frame-size limits, the
 * default stream port, folder and flag-file names, the push and P2P server endpoints, and the
 * device login with its Basic-auth encoding.
 */
package com.jalviria.VacronGo.util;

import android.util.Base64;

import java.util.regex.Pattern;

public class Constants {
	public final static int DEFAULT_SOCKET_TIMEOUT = 10000;
	public final static String SSID_NAME           = "SSID";
	/**
	 * The camera's login: its factory account, unless the Java system properties
	 * vacrongo.device.account and vacrongo.device.password set another.
	 */
	public final static String DEVICE_ACCOUNT = System.getProperty("vacrongo.device.account", "admin");
	public final static String DEVICE_PASSWORD = System.getProperty("vacrongo.device.password", "admin");
	/**
	 * Base64 of account:password with no line breaks, the value that follows "Basic " in an
	 * Authorization header; it is computed once at class load, so property changes made later are
	 * not picked up.
	 */
	public final static String AdminBase64EncodedStr      = new String(Base64.encode((DEVICE_ACCOUNT + ":" + DEVICE_PASSWORD).getBytes(), Base64.NO_WRAP));
	public final static String ServerVersionFileName = "ServerVersionNum";
	public final static String ServiceCanRunningFileName = "ServiceCanRunningFlag";
	
	public final static String SERVER_URL = "http://cloudapi.camvendor.example/cloudWeb/pushAction.do";
	
	public final static String P2P_SERVER_URL = "http://p2p.camvendor.example/cloudWeb/p2pAction.do";
	
	public final static int CONNECT_SERVER_TIMEOUT = 20000;
	
	public final static int SCREEN_WIDTH_MAX = 480;
	public final static int SCREEN_HEIGHT_MAX = 640;
	
	/**
	 * 512 KiB; H264toBitmap refuses snapshot bodies larger than this.
	 */
	public final static int ENCODE_FRAME_DATA_MAX_LENGTH = 512 * 1024;
	public final static int DEFAULT_CX001_STREAM_PORT = 80;
	public final static String default_Folder_Name = "vacroncam";
	public final static Pattern DIR_SEPORATOR = Pattern.compile("/");
}
