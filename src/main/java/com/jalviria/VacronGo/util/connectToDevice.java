/*
 * Finds the device at the phone's default gateway and reports to the Handler, with the Flag passed
 * in picking the job. Flag 0 fetches sdlist.cgi up to three times and posts what=12 with the reply
 * text. Flag 1 probes the stream port up to three times and posts what=11 with "Y" or "N". Any
 * other Flag posts nothing.
 */
package com.jalviria.VacronGo.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class connectToDevice extends Thread {

    String deviceIP = "";
    /**
     * Starts as "", so an empty gateway still makes Flag 0 sleep three times and then post "".
     */
    String ResData = "";
    Handler h = null;
    Context cnt = null;
    int Flag = 1;

    public connectToDevice(Handler h1, Context c, int f) {
        h = h1;
        cnt = c;
        Flag = f;
    }

    public void run() {

        try {

            String rtnValue = "N";

            //デバイス設定のSDカード容量情報取得
            if (Flag == 0) {
                //デバイスIP取得
                deviceIP = Util.getDefaultGateway(cnt);
                for (int i = 0; i < 3; i++) {
                    if (deviceIP != null && !deviceIP.equals("")) {
                        // The timeout argument is 2000*60 = 120000; each empty reply is followed
                        // by a 500 ms pause before the next try.
                        this.ResData = Util.webConnect("http://" + deviceIP + "/sdlist.cgi", String.valueOf(Util.DEFAULT_CX001_STREAM_PORT), 2000 * 60);
                    }
                    if (this.ResData != null && !this.ResData.equals("")) {
                        break;
                    } else {
                        Thread.sleep(500);
                    }
                }

                Message msg2 = new Message();
                msg2.what = 12;
                msg2.obj = this.ResData;
                h.sendMessage(msg2);
            }

            //WIFI接続時のdeviceIP抽出処理
            if (Flag == 1) {
                deviceIP = Util.getDefaultGateway(cnt);

                // If the gateway is empty, this loop runs three times without sleeping and "N" is
                // posted at once.
                for (int j = 0; j < 3; j++) {
                    if (deviceIP != null && !deviceIP.equals("")) {
                        Log.i("TAG", "IP:" + deviceIP);
                        boolean connectFlag = Util.checkDeviceIsReady(deviceIP, Util.DEFAULT_CX001_STREAM_PORT);
                        if (connectFlag) {
                            rtnValue = "Y";
                            break;
                        } else {
                            Thread.sleep(500);
                        }
                    }
                }
                Message msg = new Message();
                msg.what = 11;
                msg.obj = rtnValue;
                h.sendMessage(msg);

            }
        } catch (Exception ex) {
            // An exception skips the sendMessage, so the Handler gets no reply for that run.
            ex.printStackTrace();
        }
    }
}
