/*
 * Asks the device at the given IP for its model through two Util queries. Only when a reply
 * contains one of the listed model strings does it call Util.isSetDate to set the device's clock,
 * logging the outcome. Any exception ends the run silently, and the caller learns nothing beyond
 * the log.
 */
package com.jalviria.VacronGo.util;

import android.util.Log;

public class SettingDateThread extends Thread {

    String device_IP = "";
    String deviceInfo = "";
    String deviceInfoNew = "";

    public SettingDateThread (String IP)
    {
        this.device_IP = IP;
    }

    public void run() {
        super.run();

        try
        {
            // The first reply is checked against the first three model constants and the second
            // reply against the remaining six, so both queries must succeed before the check runs.
            this.deviceInfo = Util.GetInfo_DeviceType(device_IP);
            this.deviceInfoNew = Util.GetInfo_DeviceType2(device_IP);

            // Held as a "Y"/"N" string; "Y" is set as soon as any one of the nine substring tests
            // matches.
            String IsTargetDevice = "N";
            if(     this.deviceInfo.indexOf(Util.DEVICE_TYPE_E08) >= 0
                    || this.deviceInfo.indexOf(Util.DEVICE_TYPE_E31A) >= 0
                    || this.deviceInfo.indexOf(Util.DEVICE_TYPE_E16) >= 0
                    || this.deviceInfoNew.indexOf(Util.DEVICE_TYPE_e08b) >= 0
                    || this.deviceInfoNew.indexOf(Util.DEVICE_TYPE_e31b) >= 0
                    || this.deviceInfoNew.indexOf(Util.DEVICE_TYPE_e55) >= 0
                    || this.deviceInfoNew.indexOf(Util.DEVICE_TYPE_e56) >= 0
                    || this.deviceInfoNew.indexOf(Util.DEVICE_TYPE_e31c) >= 0
                    || this.deviceInfoNew.indexOf(Util.DEVICE_TYPE_e31d) >= 0)
            {
                IsTargetDevice = "Y";
            }

            //機種判定OK
            if(IsTargetDevice.equals("Y"))
            {
                //時間設定処理※デバイス側のRTCが飛んだ場合などに使用
                boolean rtn = Util.isSetDate(device_IP);
                if(rtn)
                {
                    Log.d("TAG", "isSetDate OK");
                }
                else
                {
                    Log.d("TAG", "isSetDate NG");
                }
            }
            else
            {
                Log.d("TAG", "No SetDate Device");
            }
        }
        catch(Exception ex)
        {

        }

    }

}
