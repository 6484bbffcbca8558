/*
 * Application subclass that only logs through MyLog when the system reports low memory, then runs
 * the default handling.
 */
package com.melrovo.bluetooth;

import android.app.Application;

import com.eric.bluetooth.utils.MyLog;

public class BluetoothApplication extends Application {


    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onLowMemory() {
        MyLog.e("BluetoothApplication", "===onLowMemory");
        super.onLowMemory();
    }

}
