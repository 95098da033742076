/*
 * Posts a version-check form to a server URL and hands the result to a Handler as a three-element
 * String array with what=1. sendDeviceDatatoServer does the HTTP POST with 2-second timeouts and
 * returns the URL-decoded body, or "" on a non-200 status or an exception. run parses that body as
 * JSON. When STATUS is "000", it compares the app version with SERVERVERSION through
 * Util.versionCompare, stores the server version in a file and marks the check done. The catch
 * block also posts the array after logging.
 */
package com.jalviria.VacronGo.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class versionCheckThread extends Thread {
    String Url = "";
    String appVersionName = "";

   Handler Hand = null;
   Context cnt;

    public versionCheckThread(String url,  Handler h, String appversionname, Context cc) {
        Url = url;
      Hand = h;
        appVersionName = appversionname;
        cnt = cc;
    }

    public void run() {
        // Slot 2 is "Y" only when the server answered with STATUS "000".
        String[] rtnValue = new String[3];
        //0：バージョン判定フラグ＝Y：最新、N：最新ではない、E：判定エラー
        //1：サーババージョン

        try {
            // With these defaults a failed check still reports flag "Y" with slot 2 "N", so
            // readers must look at slot 2 to tell success from failure.
            rtnValue[0] = "Y";
            rtnValue[1] = "";
            rtnValue[2] = "N";

            // The loop body runs once; the 300 ms sleep is reached only when that attempt did not
            // succeed.
            for (int i =0; i < 1 ; i++)
            {
                String ResData = sendDeviceDatatoServer(this.Url);

                if (ResData != null && !ResData.equals("")) {
                    // A body that is not JSON, or that lacks STATUS or SERVERVERSION, throws and
                    // is handled by the catch, which posts the array as filled so far.
                    JSONObject response_data = new JSONObject(ResData);
                    if (response_data.getString("STATUS").equals("000")) {
                        //サーババージョンの取得
                        String ServerVersionNum = response_data.getString("SERVERVERSION");
                        //バージョンチェック判定呼び出し
                        rtnValue[0] = Util.versionCompare(this.appVersionName, ServerVersionNum);
                        rtnValue[1] = ServerVersionNum;
                        rtnValue[2] = "Y";

                        // Written before the break, so the file is updated only on a "000"
                        // response.
                        Util.WriteStringToFile(Util.ServerVersionFileName, ServerVersionNum, this.cnt);
                        break;
                    }
                } else {
                    Log.d("TAG", "Server response null!");
                }

                Thread.sleep(300);

            }

            Message msg = new Message();
            msg.what = 1;
            msg.obj = rtnValue;
            this.Hand.sendMessage(msg);  //画面描画

        } catch (Exception e) {
            Log.e("TAG", e.getMessage());
            Message msg = new Message();
            msg.what = 1;
            msg.obj = rtnValue;
            this.Hand.sendMessage(msg);
        }
    }

    private String sendDeviceDatatoServer(String urlStr) {
        String result_data = "";

        HttpPost httpPost = new HttpPost(urlStr);

        // パラメータ設定等
        List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
        // メソッド指定
        nameValuePair.add(new BasicNameValuePair("method", "VersionCheck"));
        // The server receives these two form fields, method=VersionCheck and versionType=VGOA,
        // UTF-8 encoded.
        nameValuePair.add(new BasicNameValuePair("versionType", "VGOA"));

        try {
            // 日本語のパラメータを使用する際は、Encoding を指定
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8);
            httpPost.setEntity(entity);

            //set timeout
            HttpParams timeoutSetting = httpPost.getParams();
            setTimeouts(timeoutSetting);

            HttpClient httpClient = new DefaultHttpClient();

            HttpResponse response = httpClient.execute(httpPost);

            // Any status other than 200 leaves result_data as "", which run treats as no response.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                result_data = EntityUtils.toString(response.getEntity());
                if (!result_data.equals("")) {
                    // The body is URL-decoded only when non-empty, and this happens before JSON
                    // parsing in run.
                    result_data = URLDecoder.decode(result_data, "UTF-8");
                }
            }

        } catch (Exception e) {
            Log.e("TAG", "versionCheckThread:" + e.toString());
        }

        return result_data;
    }

    /**
     * The same 2000 ms limit applies to connecting, to socket reads and to waiting for a pooled
     * connection.
     */
    private void setTimeouts(final HttpParams params) {
        final int timeout = 2 * 1000;
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        HttpConnectionParams.setSoTimeout(params, timeout);

        ConnManagerParams.setTimeout(params, timeout);
    }
}
