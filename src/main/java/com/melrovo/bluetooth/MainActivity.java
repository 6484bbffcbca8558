/*
 * Main screen for a Bluetooth link run by MainService. onCreate starts that service, binds to it
 * and registers two broadcast receivers. Service events arrive both as broadcasts and through the
 * BlueToothCallBack interface once binding completes, and all of them end in the two onStateChange
 * methods. Those methods update the status text, switch between a reconnect button and a
 * Bluetooth-settings button, and log sent and received bytes as hex into a hidden debug list.
 * setupConnect must run before bindService, because it creates the ServiceConnection that the bind
 * uses.
 */
package com.melrovo.bluetooth;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.eric.bluetooth.manager.BlueToothManager;
import com.eric.bluetooth.manager.BluetoothService;
import com.eric.bluetooth.manager.MainService;
import com.eric.bluetooth.utils.ScreenUtil;
import com.eric.bluetooth.utils.Utils;
import com.eric.update.UpdateManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

public class MainActivity extends Activity implements MainService.BlueToothCallBack {
	// Debugging
	private static final String TAG = "MainActivity";
	/**
	 * Gates the extra debug logging in ensureDiscoverable and in the MESSAGE_STATE_CHANGE branch
	 * of onStateChange(Message).
	 */
	private static final boolean D = true;

	// Message types
	public static final int MESSAGE_STATE_CHANGE = 1;
	/**
	 * Matched against Message.what in onStateChange(Message), both for messages built from
	 * broadcasts and for messages passed in by the service callback.
	 */
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;

	// Key names
	public static final String DEVICE = "device";
	/**
	 * Keys for Intent extras; DEVICE carries the remote device address read in onActivityResult.
	 */
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 1;
	/**
	 * Request codes compared in onActivityResult; only REQUEST_CONNECT_DEVICE is acted on there.
	 */
	private static final int REQUEST_ENABLE_BT = 2;
	/**
	 * Static, so the auto-setup dialog check runs at most once per process, even when the activity
	 * is recreated.
	 */
	private static boolean isDialogShown = false;

	// Layout Views
	private TextView da_state;

	// Name of the connected device
	private String mConnectedDeviceName = null;
	// Array adapter for the conversation thread
	private ArrayAdapter<String> mConversationArrayAdapter;
	private ListView mConversationView;
	// Local Bluetooth adapter
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothDevice device;
	// Member object for the chat services
	private BluetoothService bluetoothService = null;
	private Handler mHandler;
	private BroadcastReceiver onMessageReceiver, onStateReceiver;

	/**
	 * Serialises the MESSAGE_READ formatting in onStateChange(Message).
	 */
	private Object lock = new Object();
	private ServiceConnection serviceConnection;
	/**
	 * Counts consecutive ACTION_DOWN touches in the hidden corner region; any touch elsewhere
	 * resets it to 0.
	 */
	int touchCount = 0;
	MainService mainService = null;
	private View icon, functionGroup;
	int tryConnectCount = 0;
	private Dialog alertDialog;
	/**
	 * When true, the next MESSAGE_CONNECT_LOST triggers one reconnect to the last chosen device,
	 * and the flag is then cleared.
	 */
	boolean isTryConnect = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "++ ON onCreate ++ ");
		setContentView(R.layout.main);

		da_state = (TextView) findViewById(R.id.da_state);

		mConversationArrayAdapter = new ArrayAdapter<String>(this,
				R.layout.message);
		icon = findViewById(R.id.icon);
		functionGroup = findViewById(R.id.function);
		mConversationView = (ListView) findViewById(R.id.debug_list);
		mConversationView.setAdapter(mConversationArrayAdapter);

		// The result is only logged; the service is started unconditionally on the next lines.
		isServiceRunning(this, MainService.class.getName());
		Intent intent = new Intent();
		intent.setClass(this, MainService.class);
		startService(intent);
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Must come before bindService: BinderService, called from here, creates
		// serviceConnection, which would otherwise still be null. It also replaces the adapter
		// wired up just above.
		setupConnect();
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

		// handleMessage returns false, so the Handler's own handling still runs after the
		// heartbeat line is added. The handler is also used for the delayed finish below.
		mHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				mConversationArrayAdapter.add("心跳包:  当前spp已连接");
				return false;
			}
		});

		IntentFilter filter = new IntentFilter(
				MainService.MESSAGE_ACTION_RECEIVER);
		onMessageReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Rebuilds a Message from the broadcast: a missing "type" extra becomes -1, which
				// matches no case. arg1 stays 0, so MESSAGE_STATE_CHANGE broadcasts match neither
				// of its inner cases.
				Message msg = new Message();
				msg.what = intent.getIntExtra("type", -1);
				msg.obj = intent.getByteArrayExtra("data");
				MainActivity.this.onStateChange(msg);

			}
		};
		registerReceiver(onMessageReceiver, filter);

		IntentFilter statefilter = new IntentFilter(MainService.DA_STATE);
		onStateReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing "state" extra yields -1, which onStateChange(int) ignores.
				MainActivity.this.onStateChange(intent.getIntExtra("state", -1));
			}
		};
		registerReceiver(onStateReceiver, statefilter);

		boolean isFinishDelay = getIntent().getBooleanExtra("isFinishDelay",
				false);
		// When launched with isFinishDelay, the activity closes itself 1000 ms after creation.
		if (isFinishDelay) {
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					MainActivity.this.finish();
				}
			}, 1000);
		}

		new UpdateManager(this).checkUpdate();

		// The dialog is only shown on Android L or later when auto setup is disabled. The flag is
		// set either way, so the check is not repeated.
		if (!isDialogShown) {
			if (Utils.isAndroidL() && !Utils.isAutoSetupEnable(MainActivity.this)) {
				showAutoSetupSettingDialog();
			}

			isDialogShown = true;
		}
	}

	/**
	 * Reads the first byte of the HDMI switch state file. It reports connected when that byte is
	 * neither end-of-stream (-1) nor 0x30, the ASCII digit '0'. A missing file or a read error
	 * leaves the result false.
	 */
	private boolean isHDMIIn() {
		boolean isConnected = false;
		String path = "/sys/devices/virtual/switch/hdmi/state";
		File hdmiFile = new File(path);
		if (hdmiFile.exists()) {
			int data = 0;
			try {
				FileInputStream in = new FileInputStream(hdmiFile);
				try {
					data = in.read();
				} finally {
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (data != -1 && data != 0x30) {
				isConnected = true;
			}
		}

		return isConnected;
	}

	/**
	 * HDMI in/out events do not carry the link state, so they re-read the shared handshake flag.
	 * The two Bluetooth events set the UI directly, and any other value is ignored.
	 */
	private void onStateChange(int state) {
		switch (state) {
		case MainService.DA_STATE_HDMI_IN:
		case MainService.DA_STATE_HDMI_OUT:
			if (BlueToothManager.isHandShakeSuccss) {
				da_state.setText(R.string.app_name);
				setBlueReconnectButtonVisiable(true);
			} else {
				da_state.setText(R.string.bluetooth_disconnect);
				setBlueReconnectButtonVisiable(false);
			}
			break;
		case MainService.DA_STATE_SHAKE_HAND_SUCCESS:
			setBlueReconnectButtonVisiable(true);
			da_state.setText(R.string.app_name);
			break;
		case MainService.DA_STATE_BT_DISCONNECTED:
			setBlueReconnectButtonVisiable(false);
			da_state.setText(R.string.bluetooth_disconnect);
			break;
		}
	}

	/**
	 * Exactly one of the two buttons is visible: reconnect when the handshake succeeded, Bluetooth
	 * settings otherwise.
	 */
	private void setBlueReconnectButtonVisiable(boolean isShow) {
		if (isShow) {
			findViewById(R.id.btn_reconnect).setVisibility(View.VISIBLE);
			findViewById(R.id.blueSetting).setVisibility(View.GONE);
		} else {
			findViewById(R.id.btn_reconnect).setVisibility(View.GONE);
			findViewById(R.id.blueSetting).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The hidden region is the right three quarters of the screen and its top fifth. For
			// example, on a 1080x1920 screen it needs x > 270 and y < 384.
			if (event.getX() > ScreenUtil.getScreenWidth(this) / 4
					&& event.getY() < ScreenUtil.getScreenHeight(this) / 5) {
				touchCount++;
				Log.i("test", "touch count=" + touchCount);
			} else {
				touchCount = 0;
				Log.i("test", "touch x=" + event.getX() + " y="
						+ event.getY());
			}

			// After six or more consecutive hits, the debug list replaces the icon and function
			// views. Nothing in this class hides the list again.
			if (touchCount >= 6) {
				mConversationView.setVisibility(View.VISIBLE);
				icon.setVisibility(View.GONE);
				functionGroup.setVisibility(View.GONE);
			}
		}

		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isReturn = false;
		// Both branches delegate to the default handling; back is only logged.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.i("test", "拦截返回");
			isReturn = super.onKeyDown(keyCode, event);
		} else {
			isReturn = super.onKeyDown(keyCode, event);
		}

		return isReturn;
	}

	/**
	 * Adds FLAG_ACTIVITY_NEW_TASK and swallows any exception from the launch, so a missing target
	 * only prints a stack trace.
	 */
	void startActivitySafely(Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stopBlueToothService() {
		Intent intent = new Intent(this, MainService.class);
		stopService(intent);
	}

	private void BinderService() {
		serviceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName componentName, IBinder binder) {
				// Once bound, the activity keeps the service's BluetoothService and registers
				// itself as the callback. From then on the service can call onStateChange(Message)
				// directly.
				MainActivity.this.mainService = ((MainService.LocalBinder) binder)
						.getService();
				bluetoothService = mainService.getBlueService();
				mainService.setMessageCallBack(MainActivity.this);
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName) {
				// Only mainService is cleared here; bluetoothService keeps its last value.
				mainService = null;
			}
		};
	}

	public void btn_Click(View v) {
		if (v.getId() == R.id.btn_reconnect) {
			// Reconnection is requested from the service by broadcast rather than through the
			// binder.
			sendBroadcast(new Intent(MainService.RECONNECT_ACTION_RECEIVER));
		} else if (v.getId() == R.id.btn_detail) {
			startActivity(new Intent(this, DetailActivity.class));
		} else if (v.getId() == R.id.btn_version) {
			startActivity(new Intent(this,
					VersionActivity.class));
		} else if (v.getId() == R.id.blueSetting) {
			startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
		} else if (v.getId() == R.id.iv_icon) {
			startActivity(new Intent(this,
					UsageActivity.class));
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Restarts the service on each start if it is no longer running.
		if (!isServiceRunning(this, MainService.class.getName())) {
			Intent intent = new Intent();
			intent.setClass(this, MainService.class);
			startService(intent);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private synchronized void setupConnect() {
		Log.d(TAG, "setupChat()");
		// Initialize the array adapter for the conversation thread
		mConversationArrayAdapter = new ArrayAdapter<String>(this,
				R.layout.message);
		mConversationView = (ListView) findViewById(R.id.debug_list);
		mConversationView.setAdapter(mConversationArrayAdapter);
		// Prepare the connection to the main service
		BinderService();
	}

	public boolean isServiceRunning(Context mContext, String className) {
		boolean isRunning = Utils.isServiceRunning(mContext, className);
		Log.i(TAG, "service is running?==" + isRunning);
		return isRunning;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(onMessageReceiver);
		unregisterReceiver(onStateReceiver);
	}

	private void ensureDiscoverable() {
		if (D)
			Log.d(TAG, "ensure discoverable");
		if (mBluetoothAdapter != null
				&& mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			// Asks the system to make the adapter discoverable for 300 seconds. This only happens
			// when the adapter exists and is not already connectable-discoverable.
			Intent discoverableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(
					BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			startActivity(discoverableIntent);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The device address comes back in the DEVICE extra. The connection is only attempted once
		// the service binding has supplied bluetoothService.
		if (requestCode == REQUEST_CONNECT_DEVICE && resultCode == Activity.RESULT_OK) {
			device = mBluetoothAdapter.getRemoteDevice(data.getStringExtra(DEVICE));
			if (bluetoothService != null) {
				bluetoothService.connect(device);
			}
		}
	}

	@Override
	protected void onResume() {
		// Mirrors onStateChange(int), so the buttons reflect the handshake flag each time the
		// screen returns.
		if (BlueToothManager.isHandShakeSuccss) {
			setBlueReconnectButtonVisiable(true);
			da_state.setText(R.string.app_name);
		} else {
			da_state.setText(R.string.bluetooth_disconnect);
			setBlueReconnectButtonVisiable(false);
		}

		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isOnSelcted = false;
		switch (item.getItemId()) {
		// Picked devices come back through onActivityResult with REQUEST_CONNECT_DEVICE.
		case R.id.secure_connect_scan:
			// Launch the DeviceListActivity to see devices and do scan
			Intent serverIntent = new Intent(this, DeviceListActivity.class);
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
			isOnSelcted = true;
			break;
		case R.id.discoverable:
			// Ensure this device is discoverable by others
			ensureDiscoverable();
			isOnSelcted = true;
			break;
		case R.id.exit:
			new AlertDialog.Builder(this)
					.setMessage("确定退出？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent();
									intent.setClass(MainActivity.this,
											MainService.class);
									stopService(intent);
									// Stopping the link and unbinding happen only when binding
									// completed, which is when bluetoothService is set.
									if (bluetoothService != null) {
										bluetoothService.stop();
										unbindService(serviceConnection);
									}
									finish();
								}
							})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
			isOnSelcted = true;
		}

		// Unhandled menu ids return false, letting the framework process them.
		return isOnSelcted;
	}

	@Override
	public void onStateChange(Message msg) {
		switch (msg.what) {
		case MESSAGE_STATE_CHANGE:
			if (D)
				Log.i(TAG, "onSateChange MESSAGE_STATE_CHANGE: " + msg.arg1);
			switch (msg.arg1) {
			case BluetoothService.STATE_CONNECTING:
				setTitle(R.string.title_connecting);
				break;
			// Listen or idle states trigger an immediate reconnect to the device last chosen in
			// onActivityResult, if one exists.
			case BluetoothService.STATE_LISTEN:
			case BluetoothService.STATE_NONE:
				// 重新连接
				if (bluetoothService != null && device != null) {
					bluetoothService.connect(device);
				}

				setTitle(R.string.title_not_connected);

				break;
			}
			break;
		case MESSAGE_WRITE:
			byte[] writeBuf = (byte[]) msg.obj;
			if (writeBuf == null) {
				break;
			}
			// construct a string from the buffer
			String writeMessage = "";

			for (byte b : writeBuf) {
				// Unpadded hex; a byte 0x0a prints as "0xa ". Negative bytes print as their
				// unsigned 8-bit value, so -1 prints as "0xff ".
				writeMessage += String.format("0x%x ", b);
			}
			mConversationArrayAdapter.add("发送:  " + writeMessage);
			break;
		case MESSAGE_READ:
			synchronized (lock) {
				String readMessage = "";
				byte[] readBuf = (byte[]) msg.obj;
				if (readBuf != null) {
					int count = 0;
					// Stops after readBuf[2] + 4 bytes when the buffer is longer than 2. For
					// example, with readBuf[2] = 3, a 10-byte buffer prints 7 bytes. Shorter
					// buffers print in full. The byte is signed, so values of 0x80 or above stop
					// after the first byte.
					for (byte b : readBuf) {
						readMessage += String.format("0x%02x ", b);
						count++;
						if (readBuf.length > 2 && count > readBuf[2] + 3) {
							break;
						}
					}
					mConversationArrayAdapter.add("收到:  " + readMessage.trim());
				}
			}

			break;
		case MainService.MESSAGE_CONNECT_LOST: // 重新连接
			if (isTryConnect) {
				if (bluetoothService != null && device != null) {
					bluetoothService.connect(device);
				}
				isTryConnect = false;
			}
			break;
		}
	}

	private void showAutoSetupSettingDialog() {
		// Any dialog still showing is dismissed before a new one is built, so at most one stays
		// open.
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}

		// Built on the application context with a system-alert window type, so it is not tied to
		// this activity's window.
		alertDialog = new Dialog(getApplicationContext());
		View contentView = LayoutInflater.from(this).inflate(
				R.layout.auto_setup_setting_dialog, null);
		alertDialog.getWindow().setType(
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		// requestFeature has to be called before content is added, which happens in addContentView
		// below.
		alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		alertDialog.addContentView(contentView, params);

		Button btnKnow = (Button) contentView.findViewById(R.id.btn_open_setting);
		btnKnow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});

		if (!alertDialog.isShowing()) {
			alertDialog.show();
		}
	}
}
