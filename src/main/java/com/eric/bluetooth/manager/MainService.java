/*
 * Runs as a sticky foreground service that owns the Bluetooth link and turns the bytes read from
 * it into commands for BlueToothManager. Reads arrive on mHandler and are split by addNewTask into
 * frames at each 0xff 0x55 header. The frames are queued in the static commandList, and
 * ExecuteCommandTask hands one frame every 100 ms to analyzeCommand on the main thread. A polling
 * thread reports HDMI switch changes to the same handler, which broadcasts them as DA_STATE
 * intents. Receivers restart the Bluetooth service after disconnects or adapter changes, and
 * recovery resets screen, lock and monitoring state.
 */
package com.eric.bluetooth.manager;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Vector;

public class MainService extends Service implements Handler.Callback {

    // Message types sent from the BluetoothService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int COMMAND_COMPLETED = 6;
    public static final int MESSAGE_CONNECT_LOST = 7;
    public static final int MESSAGE_HDMI_IN = 8;
    public static final int MESSAGE_HDMI_OUT = 9;
    // Key names received from the BluetoothService Handler
    public static final String DEVICE_NAME = "blue_client";
    public static final String TOAST = "toast";
    /**
     * Action of the broadcasts that carry raw read or written bytes under "data" and the message
     * type under "type".
     */
    public static String MESSAGE_ACTION_RECEIVER = "message_action";
    /**
     * Action of the broadcasts sent by sendState, carrying one of the DA_STATE_* values under
     * "state".
     */
    public static String DA_STATE = "da_state_action";
    /**
     * Action this service listens for to force a recovery and a delayed restart of the Bluetooth
     * service.
     */
    public static String RECONNECT_ACTION_RECEIVER = "spp_reconnect";
    public static final int DA_STATE_HDMI_IN = 0;
    public static final int DA_STATE_HDMI_OUT = 1;
    // 握手成功状态
    public static final int DA_STATE_SHAKE_HAND_SUCCESS = 2;
    // 断开连接状态
    public static final int DA_STATE_BT_DISCONNECTED = 3;
    /**
     * Set true in onCreate and false at the end of onDestroy; it is static, so other classes can
     * read it without binding.
     */
    public static boolean isServiceRuning = false;
    // Name of the connected device
    private String mConnectedDeviceName = null;
    // Member object for the Bluetooth service
    private BluetoothService mBlueToothService;
    /**
     * Set through setMessageCallBack; only MESSAGE_STATE_CHANGE messages are forwarded to it, and
     * only when it is not null.
     */
    private BlueToothCallBack mCallBack;
    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Given to BlueToothManager in onCreate; its COMMAND_COMPLETED messages reach handleMessage
     * below.
     */
    private Handler commandHandler;
    private ExecuteCommandTask executeCommandTask;
    private AppManager appOratationManager;
    // stops the HDMI observer once the service is destroyed
    private volatile boolean isDestroyed = false;
    /**
     * Handles link-level events: ACL_DISCONNECTED and RECONNECT_ACTION_RECEIVER both call recovery
     * and restart mBlueToothService on a new thread, so the sleeps do not block the receiver; the
     * other actions do nothing.
     */
    BroadcastReceiver blueConnectStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            final BluetoothDevice device = intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {

            } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED
                    .equals(action)) {

            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // reconnect after disconnect
                new Thread() {
                    public void run() {
                        mBlueToothService.stop();
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        mBlueToothService.start();
                    }

                }.start();

                // Runs on the receiver's thread at once, so screen and lock state are reset while
                // the restart thread is still sleeping.
                MainService.this.recovery();
            } else if (RECONNECT_ACTION_RECEIVER.equals(action)) {
                // Here recovery runs first, and the restart thread then waits 2000 ms rather than
                // 200 ms between stop and start.
                MainService.this.recovery();
                new Thread() {
                    public void run() {
                        try {
                            mBlueToothService.stop();
                            Thread.sleep(2000);
                            mBlueToothService.start();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                }.start();


            }

        }
    };
    /**
     * Reacts to ACTION_STATE_CHANGED by reading the adapter's current state rather than the intent
     * extras.
     */
    BroadcastReceiver bluestateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int blueState = mBluetoothAdapter.getState();

            if (blueState == BluetoothAdapter.STATE_ON) {
                if (mBlueToothService != null) {

                    // When the adapter turns on, the service is started, stopped and started again
                    // with 2000 ms gaps, on a background thread so the receiver returns at once.
                    new Thread() {
                        public void run() {
                            mBlueToothService.start();
                            try {
                                Thread.sleep(2000);
                                mBlueToothService.stop();
                                Thread.sleep(2000);
                                mBlueToothService.start();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                    }.start();
                }

            } else if (blueState == BluetoothAdapter.STATE_OFF) {
                // Turning the adapter off only stops the service; the ON branch above starts it
                // again.
                if (mBlueToothService != null) {
                    mBlueToothService.stop();
                }
            }

        }

    };

    /**
     * 向外发送状态广播
     *
     * @param state
     */
    private void sendState(int state) {
        // Requires blueToothManager, which onCreate only creates when a Bluetooth adapter exists.
        Intent intent = new Intent(DA_STATE);
        intent.putExtra("state", state);
        sendBroadcast(intent);
        // Any state other than DA_STATE_HDMI_IN, including DA_STATE_BT_DISCONNECTED, marks HDMI as
        // unplugged on the manager.
        blueToothManager.setHDMIInState(state == DA_STATE_HDMI_IN);
    }

    /**
     * Lets a client bound in the same process call this service's public methods directly.
     */
    public class LocalBinder extends Binder {
        public MainService getService() {
            return MainService.this;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made on every bind, and each one returns this same service.
        localBinder = new LocalBinder();
        return localBinder;
    }

    private LocalBinder localBinder;

    /**
     * Returns null when the device has no Bluetooth adapter, since onCreate then creates no
     * BluetoothService.
     */
    public BluetoothService getBlueService() {
        return mBlueToothService;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate() {

        // Goes foreground first, before any Bluetooth work, through the notification built in
        // showClientConnected.
        showClientConnected();
        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Handler on the thread running onCreate, with this service as callback, so
        // COMMAND_COMPLETED is handled on that thread.
        commandHandler = new Handler(this);
        if (mBluetoothAdapter != null) {
            mBlueToothService = new BluetoothService(this, mHandler);
            blueToothManager = new BlueToothManager(this, mBlueToothService,
                    commandHandler);
            // Starts listening only if Bluetooth is already on and the service is idle; otherwise
            // bluestateReceiver starts it when the adapter turns on.
            if (mBluetoothAdapter.isEnabled() && mBlueToothService.getState() == BluetoothService.STATE_NONE) {
                mBlueToothService.start();
            }
        }
        // The dispatcher starts even without an adapter; it skips work while blueToothManager is
        // null.
        executeCommandTask = new ExecuteCommandTask();
        executeCommandTask.execute();
        isServiceRuning = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(RECONNECT_ACTION_RECEIVER);

        registerReceiver(blueConnectStateReceiver, filter);
        registerReceiver(bluestateReceiver, new IntentFilter(
                BluetoothAdapter.ACTION_STATE_CHANGED));
        appOratationManager = new AppManager(this);
        // Polls the HDMI switch file until onDestroy sets isDestroyed.
        new Thread(new HDMIObserver()).start();

        AppManager appManager = new AppManager(this);
        appManager.loadAllAppList();
        super.onCreate();
    }

    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Passes START_STICKY to the base Service in place of the incoming flags and returns its
        // result.
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onDestroy() {
        // Posts the foreground notification again before teardown.
        showClientConnected();
        try {
            unregisterReceiver(blueConnectStateReceiver);
            unregisterReceiver(bluestateReceiver);
        } catch (Exception e) {
            // stopService may have unregistered bluestateReceiver already
        }
        // Cancelling ends the dispatcher's loop; true also interrupts its thread, whose sleep then
        // throws and is printed before isCancelled ends the loop.
        executeCommandTask.cancel(true);
        isDestroyed = true;
        // Asks the system to start this service again while it is being destroyed; isServiceRuning
        // is cleared only after this call.
        startService(new Intent(this, MainService.class));
        isServiceRuning = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }


    /**
     * Resets everything tied to a live connection. It sends UNSPECIFIED to ScreenOrientonService,
     * which removes its forced-orientation overlay. It then clears the manager's screen check,
     * wake lock, launcher dialog and app monitoring, resets the handshake and landscape flags, and
     * broadcasts DA_STATE_BT_DISCONNECTED.
     */
    private void recovery() {

        Intent intent = new Intent();
        intent.putExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        intent.setClass(this, ScreenOrientonService.class);
        startService(intent);
        blueToothManager.dimissScreenCheck();
        blueToothManager.releaseWakeUpLock();
        blueToothManager.enableScreentLock();
        blueToothManager.dimissLauncherDialog();
        blueToothManager.stopMonitorApp();
        BlueToothManager.isHandShakeSuccss = false;
        BlueToothManager.screenLandFlag = false;
        sendState(DA_STATE_BT_DISCONNECTED);
    }


    /**
     * Splits one read into command frames and appends them to commandList. Each byte becomes 5
     * characters of hex text, so a character offset divided by 5 gives a byte offset. Bytes before
     * the first header are dropped, and a read with no header adds nothing. Example: ff 55 01 ff
     * 55 02 gives count 2. The first frame runs from byte 0 to the next header at character 15,
     * which is byte 3, so it has 3 bytes; the second runs from byte 3 to the end, also 3 bytes.
     */
    public void addNewTask(byte[] data) {
        String hex = "";
        for (byte b : data) {
            hex += String.format("0x%02x ", b);
        }
        // each command starts with the 0xff 0x55 header
        int count = hex.split("0xff 0x55").length - 1;
        // a frame runs from its header up to the next header, or the end of the read (5 hex chars a byte)
        int start = hex.indexOf("0xff 0x55") / 5;
        for (int i = 0; i < count; i++) {
            // Searching from one byte past the current header finds the next header; -1 means this
            // frame runs to the end of data.
            int next = hex.indexOf("0xff 0x55", start * 5 + 5);
            Byte[] sendData = new Byte[(next < 0 ? data.length : next / 5) - start];
            for (int j = 0; j < sendData.length; j++) {
                sendData[j] = data[start + j];
            }

            start += sendData.length;
            // commandList is a static Vector that ExecuteCommandTask also reads, so frames from
            // every read queue in arrival order.
            commandList.add(sendData);
        }

    }

    private BlueToothManager blueToothManager;

    /**
     * Receives the state-change messages from BluetoothService that mHandler forwards.
     */
    public interface BlueToothCallBack {
        void onStateChange(Message msg);

    }

    public void setMessageCallBack(BlueToothCallBack callBack) {
        this.mCallBack = callBack;

    }

    /**
     * Built with the no-argument constructor, so it runs on the thread that creates this service;
     * both BluetoothService and HDMIObserver post to it.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    if (mCallBack != null)
                        mCallBack.onStateChange(msg);
                    break;
                case MESSAGE_WRITE:
                    // Written bytes are rebroadcast unchanged, together with the message type, to
                    // listeners of MESSAGE_ACTION_RECEIVER.
                    Intent intentWrite = new Intent(MESSAGE_ACTION_RECEIVER);

                    intentWrite.putExtra("data", (byte[]) msg.obj);

                    intentWrite.putExtra("type", msg.what);

                    sendBroadcast(intentWrite);
                    break;
                case MESSAGE_READ:
                    byte[] readBuf = (byte[]) msg.obj;
//				广播消息

                    addCommandCount += readBuf.length;

                    // addCommandCount adds the whole buffer length, while addCommandCount2 adds
                    // msg.arg1, the number of bytes passed on to addNewTask.
                    addCommandCount2 += msg.arg1;

                    // Only the first msg.arg1 bytes are framed; the broadcast below carries the
                    // full buffer.
                    MainService.this.addNewTask(Arrays.copyOf(readBuf, msg.arg1));

                    Intent intentRead = new Intent(MESSAGE_ACTION_RECEIVER);

                    intentRead.putExtra("type", msg.what);

                    intentRead.putExtra("data", (byte[]) msg.obj);

                    sendBroadcast(intentRead);
                    break;
                case MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    // A missing name is stored as an empty string; with no break, this case then
                    // falls into MESSAGE_TOAST's break.
                    if (null == mConnectedDeviceName)
                        mConnectedDeviceName = "";
                case MESSAGE_TOAST:
                    break;
                case MESSAGE_HDMI_IN:
                    // Posted by HDMIObserver when the switch file's first byte changes to
                    // something other than 0x30.
                    sendState(DA_STATE_HDMI_IN);
                    blueToothManager.setHDMIInState(true);
                    break;
                case MESSAGE_HDMI_OUT:
                    // Posted by HDMIObserver when the switch file's first byte changes to 0x30.
                    sendState(DA_STATE_HDMI_OUT);
                    blueToothManager.setHDMIInState(false);
                    break;

            }

        }
    };

    /**
     * Cleared after each frame is published and set again by handleMessage on COMMAND_COMPLETED.
     */
    private static boolean execute_flag = true;

    /**
     * Drains commandList on a background thread and, through publishProgress, runs each frame
     * through BlueToothManager.analyzeCommand on the main thread.
     */
    class ExecuteCommandTask extends AsyncTask<Void, byte[], Void> {

        @Override
        protected void onProgressUpdate(byte[]... values) {
            // Only the first array is used, because doInBackground publishes one frame per call.
            blueToothManager.analyzeCommand(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Takes at most one frame per 100 ms pass, so a burst of frames is handled over
            // several passes.
            while (!isCancelled()) {
                if (commandList.size() > 0
                        && blueToothManager != null) {
                    // Any exception from this pass over the queue is printed, and the head frame
                    // is still published below.
                    try {
                        for (Byte[] me : commandList) {
                            String hex = "";
                            int count = 0;
                            for (byte b : me) {
                                hex += String.format("0x%02x ", b);
                                count++;
                                if (count > me[3] + 4) {
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Copies the head frame from boxed Byte into a primitive array, and that copy
                    // is what onProgressUpdate receives, so removing the frame afterwards does not
                    // affect it.
                    Byte[] me = commandList.get(0);
                    byte[] bytes = new byte[me.length];
                    for (int i = 0; i < bytes.length; i++) {
                        bytes[i] = me[i];
                    }
                    publishProgress(bytes);
                    commandList.remove(0);
                    execute_flag = false;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == COMMAND_COMPLETED) {
            execute_flag = true;
        }

        return false;
    }

    /**
     * Static queue of frames written from mHandler and read by ExecuteCommandTask; Vector
     * synchronises each single call on it.
     */
    static Vector<Byte[]> commandList = new Vector<Byte[]>();

    /**
     * Starts as '0', the same value as 0x30, so a switch file that first reads 0 posts no message.
     */
    static int lastHdmiState = '0';

    /**
     * Running totals updated only in the MESSAGE_READ case.
     */
    static int addCommandCount = 0;
    static int addCommandCount2 = 0;

    /**
     * Polls the HDMI switch file every 100 ms and posts MESSAGE_HDMI_OUT or MESSAGE_HDMI_IN to
     * mHandler only when its first byte changes.
     */
    class HDMIObserver implements Runnable {

        @Override
        public void run() {
            while (!isDestroyed) {
                try {
                    String path = "/sys/devices/virtual/switch/hdmi/state";
                    File obj = new File(path);
                    FileInputStream fis = new FileInputStream(obj);
                    int state;
                    try {
                        // Only the first byte is read; -1 means the file was empty and leaves
                        // lastHdmiState unchanged.
                        state = fis.read();
                    } finally {
                        fis.close();
                    }
                    if (state != -1) {
                        if (lastHdmiState != state) {
                            mHandler.sendEmptyMessage(state == 0x30 ? MESSAGE_HDMI_OUT
                                    : MESSAGE_HDMI_IN);
                            // lastHdmiState is static, so a new service instance compares against
                            // the value the previous one saw.
                            lastHdmiState = state;
                        }
                    }
                    Thread.sleep(100);
                } catch (Exception e) {
                    // no HDMI switch file: look again later instead of spinning
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ie) {
                    }
                }

            }
        }

    }

    @Override
    public boolean stopService(Intent name) {
        try {
            unregisterReceiver(bluestateReceiver);
            executeCommandTask.cancel(true);
        } catch (Exception e) {

        }
        return super.stopService(name);
    }

    public void showClientConnected() {
        // Builds a bare ongoing notification whose tap target is an empty Intent and puts the
        // service in the foreground with id 1; later calls reuse that id.
        Notification notification = new Notification();
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        Intent notificationIntent = new Intent();
        PendingIntent contentIntent = PendingIntent.getActivity(
                getApplicationContext(), 0, notificationIntent, 0);
        notification.contentIntent = contentIntent;

        startForeground(1, notification);
    }

}
