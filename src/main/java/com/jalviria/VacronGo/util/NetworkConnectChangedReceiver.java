/*
 * Turns system Wi-Fi and connectivity broadcasts into messages for the Handler given at
 * construction. onReceive tests the intent action against four actions in turn, and two of them
 * only log. When a Wi-Fi or mobile network reports CONNECTED, it posts what=2 carrying the current
 * Wi-Fi SSID. When a supplicant authentication error arrives, it posts what=1 with the closeHot
 * string read from the Table_Flow's resources. The receiver keeps no state beyond these two
 * references, so the actions it is registered for decide which branches can run.
 */
package com.jalviria.VacronGo.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;

import com.jalviria.VacronGo.R;
import com.jalviria.VacronGo.Table_Flow;

/**
 * 网络监听广播
 */
public class NetworkConnectChangedReceiver extends BroadcastReceiver {
    /**
     * Receives every message this receiver posts; it must be non-null before a connect or
     * authentication broadcast arrives.
     */
    private Handler  handler;
    /**
     * Used only to read the closeHot string resource, so it must be non-null when a supplicant
     * error broadcast arrives.
     */
    private Table_Flow  table_Flow;
    /**
     * 根据网络状态类型得到状态字符串
     */
    private String getConnectionType(int type) {
        String connType = "";
        if (type == ConnectivityManager.TYPE_MOBILE) {
            connType = "3G网络数据";
        } else if (type == ConnectivityManager.TYPE_WIFI) {
            connType = "WIFI网络";
        }
        return connType;
    }

    public NetworkConnectChangedReceiver(Handler handler,Table_Flow tabActivity) {
        this.handler=handler;
        this.table_Flow=tabActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        /** wifi状态改变 */
        //这个监听wifi的打开与关闭，与wifi的连接无关
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            // The default of 0 is used when the extra is absent, and the value is only logged.
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            Log.e("TAG", "wifiState:" + wifiState);
            switch (wifiState) {
                case WifiManager.WIFI_STATE_DISABLED:
                    break;
                case WifiManager.WIFI_STATE_DISABLING:
                    break;
            }
        }
        /** wifi网络状态改变 */
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            // 获取联网状态的NetworkInfo对象
            Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // The extra may be missing, so the cast and state read are skipped rather than
            // throwing.
            if (null != parcelableExtra) {
                //获取联网装填对象
                NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                NetworkInfo.State state = networkInfo.getState();
                //判断网络是否已经连接
                boolean isConnected = state == NetworkInfo.State.CONNECTED;
                Log.e("TAG", "isConnected:" + isConnected);
            }
        }

        /** 网络状态改变 */
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            //获取联网状态的NetworkInfo对象
            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // A disconnected network still reaches the else branch as long as the extra is
            // present.
            if (networkInfo != null) {
                if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {// 连接
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                            || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        // When the connected type is mobile, the SSID still comes from
                        // WifiManager's current connection info, not from the network in the
                        // broadcast.
                        WifiManager localWifiManager = (WifiManager)context.getSystemService(Activity.WIFI_SERVICE);
                        //获取当前wifi名称
                        WifiInfo localWifiInfo = localWifiManager.getConnectionInfo();
                        //wifi接入报警
                        Message msg=new Message();
                        msg.what=2;
                        // getSSID wraps a readable name in double quotes, so a value such as
                        // "\"Home\"" is posted as Home.
                        msg.obj=localWifiInfo.getSSID().replace("\"", "");
                        handler.sendMessage(msg);
                        Log.i("TAG", getConnectionType(networkInfo.getType()) + "连上");
                    }
                } else {// 断开
                    Log.i("TAG", getConnectionType(networkInfo.getType()) + "断开");
                }
            }
        }


        /** 用来判断wifi是否打开 */
        if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            // The default 123 is used only when the extra is absent and differs from
            // ERROR_AUTHENTICATING, so a missing extra posts nothing.
            int linkWifiResult = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 123);
            Log.d("TAG", "");
            if (linkWifiResult == WifiManager.ERROR_AUTHENTICATING) {
                //wifi热点未关闭
                Message msg=new Message();
                msg.what=1;
                msg.obj=table_Flow.getResources().getString(R.string.closeHot);
                handler.sendMessage(msg);
                Log.d("TAG", "");
            }
        }

    }


}
