/*
 * Runs one Bluetooth serial link with three kinds of thread: AcceptThread waits on a server
 * socket, ConnectThread dials a chosen device, and ConnectedThread reads and writes once a socket
 * is open. Whichever of the first two gets a socket hands it to connected(), which cancels every
 * other thread so that only one link exists. The thread fields and mState are guarded by the
 * service's own lock, and each change of state is posted to mHandler as MESSAGE_STATE_CHANGE. A
 * lost link goes back to listening through start(); only stop() leaves the service idle.
 */
package com.eric.bluetooth.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * 与车机之间的蓝牙SPP连接：监听车机的连接（或连接选中的设备），读取车机发来的数据并发送回复，
 * 状态和数据都以MainService的消息发给handler。
 */
public class BluetoothService {
    private static final String TAG = "BluetoothService";
    private static final String NAME = "SPP";
    // 串口服务的UUID
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    /**
     * Holds one of STATE_NONE to STATE_CONNECTED; read and written under this object's lock.
     */
    private int mState = STATE_NONE;

    public BluetoothService(Context context, Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = handler;
    }

    private synchronized void setState(int state) {
        mState = state;
        mHandler.obtainMessage(MainService.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * 监听车机的连接
     */
    public synchronized void start() {
        // An existing AcceptThread is kept, so a server socket that is already open goes on
        // listening; only an attempt or an open link is dropped.
        cancelConnect();
        cancelConnected();
        if (mAcceptThread == null) {
            mAcceptThread = new AcceptThread();
            mAcceptThread.start();
        }
        setState(STATE_LISTEN);
    }

    /**
     * 连接指定的设备
     */
    public synchronized void connect(BluetoothDevice device) {
        // The AcceptThread keeps running, so an incoming connection can still win during an
        // attempt; AcceptThread accepts in STATE_CONNECTING as well.
        cancelConnect();
        cancelConnected();
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        setState(STATE_CONNECTING);
    }

    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        cancelConnect();
        cancelConnected();
        // Closing the server socket makes the blocked accept() throw, which ends AcceptThread's
        // loop; when that thread did the accepting, this runs inside its own synchronized block.
        cancelAccept();
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();
        Message msg = mHandler.obtainMessage(MainService.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(MainService.DEVICE_NAME, device.getName());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        setState(STATE_CONNECTED);
    }

    public synchronized void stop() {
        cancelConnect();
        cancelConnected();
        cancelAccept();
        setState(STATE_NONE);
    }

    public void write(byte[] out) {
        ConnectedThread r;
        // Only the thread reference is taken under the lock, and the write itself runs outside it,
        // so a slow socket does not hold up state changes; nothing is sent unless connected.
        synchronized (this) {
            if (mState != STATE_CONNECTED) {
                return;
            }
            r = mConnectedThread;
        }
        r.write(out);
    }

    private synchronized void connectionLost(ConnectedThread thread) {
        // A thread that was cancelled or replaced also leaves its read loop and arrives here; the
        // identity check keeps stop() or a newer link from being turned into a restart.
        if (thread != mConnectedThread) {
            return;
        }
        mHandler.obtainMessage(MainService.MESSAGE_CONNECT_LOST).sendToTarget();
        start();
    }

    private void cancelAccept() {
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
    }

    private void cancelConnect() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
    }

    private void cancelConnected() {
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    private class AcceptThread extends Thread {
        private BluetoothServerSocket mmServerSocket;

        AcceptThread() {
            try {
                mmServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME, SPP_UUID);
            } catch (IOException e) {
                Log.e(TAG, "listen failed", e);
            }
        }

        public void run() {
            // If listenUsingRfcommWithServiceRecord failed, the socket is null and the thread ends
            // at once.
            while (mmServerSocket != null) {
                BluetoothSocket socket;
                try {
                    socket = mmServerSocket.accept();
                } catch (IOException e) {
                    // accept() throws once cancel() closes the server socket, which is how this
                    // thread is stopped.
                    break;
                }
                synchronized (BluetoothService.this) {
                    // A socket that arrives when already connected or stopped is closed at once.
                    if (mState == STATE_LISTEN || mState == STATE_CONNECTING) {
                        connected(socket, socket.getRemoteDevice());
                    } else {
                        close(socket);
                    }
                }
            }
        }

        void cancel() {
            try {
                if (mmServerSocket != null) {
                    mmServerSocket.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "close server socket failed", e);
            }
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mmDevice;
        private BluetoothSocket mmSocket;

        ConnectThread(BluetoothDevice device) {
            mmDevice = device;
        }

        public void run() {
            // Discovery running during a connection attempt slows the attempt down.
            mAdapter.cancelDiscovery();
            try {
                mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                mmSocket.connect();
            } catch (IOException e) {
                Log.e(TAG, "connect failed", e);
                cancel();
                synchronized (BluetoothService.this) {
                    // Listening resumes only if this attempt is still the current one; a cancelled
                    // attempt also fails here and must not restart the service.
                    if (mConnectThread == this) {
                        mConnectThread = null;
                        start();
                    }
                }
                return;
            }
            synchronized (BluetoothService.this) {
                if (mConnectThread != this) {
                    close(mmSocket);
                    return;
                }
                // Cleared before connected(), because connected() calls cancelConnect(), which
                // would otherwise close the socket just opened.
                mConnectThread = null;
                connected(mmSocket, mmDevice);
            }
        }

        void cancel() {
            close(mmSocket);
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private InputStream mmInStream;
        private OutputStream mmOutStream;

        ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            try {
                mmInStream = socket.getInputStream();
                mmOutStream = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "socket streams not available", e);
            }
        }

        public void run() {
            // Each read takes at most 1024 bytes, so data sent in one piece may arrive over
            // several MESSAGE_READ messages, and several small pieces may arrive in one.
            byte[] buffer = new byte[1024];
            // The loop ends when read returns -1 at end of stream or throws when the socket
            // closes; both paths reach connectionLost. Null streams left by the constructor also
            // throw here and count as a lost link.
            try {
                int bytes;
                // 每次读取都交出一份自己的数据
                while ((bytes = mmInStream.read(buffer)) > 0) {
                    mHandler.obtainMessage(MainService.MESSAGE_READ, bytes, -1,
                            Arrays.copyOf(buffer, bytes)).sendToTarget();
                }
            } catch (Exception e) {
                Log.e(TAG, "disconnected", e);
            }
            connectionLost(this);
        }

        void write(byte[] buffer) {
            try {
                mmOutStream.write(buffer);
                mmOutStream.flush();
                // MESSAGE_WRITE carries the caller's array itself; a failed write is only logged
                // and is not reported as a lost link.
                mHandler.obtainMessage(MainService.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
            } catch (IOException e) {
                Log.e(TAG, "write failed", e);
            }
        }

        void cancel() {
            close(mmSocket);
        }
    }

    /**
     * Accepts null; a failure to close is logged and swallowed.
     */
    private static void close(BluetoothSocket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "close socket failed", e);
        }
    }
}
