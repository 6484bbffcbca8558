/*
 * onCreate fills the paired list at once and registers mReceiver, which adds unpaired devices
 * found by a scan and changes the title back when discovery finishes; onDestroy cancels discovery
 * and unregisters. Both lists share mDeviceClickListener. Each entry is a name and an address
 * joined by a newline, and the listener splits on that newline.
 */
package com.melrovo.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

/**
 * Lists the paired devices and, after a scan, the devices found; a tap returns the chosen device's
 * address to MainActivity under MainActivity.DEVICE.
 */
public class DeviceListActivity extends Activity {
	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		// Set first so that leaving with Back reports RESULT_CANCELED; only a tap on a device
		// replaces it with RESULT_OK.
		setResult(Activity.RESULT_CANCELED);

		findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doDiscovery();
				// The button hides after one press, so each screen starts a scan at most once from
				// it.
				v.setVisibility(View.GONE);
			}
		});

		ArrayAdapter<String> pairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(pairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(mDeviceClickListener);
		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, filter);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {
				pairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
			}
		} else {
			pairedDevicesArrayAdapter.add(getString(R.string.none_paired));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	private void doDiscovery() {
		setTitle(R.string.scanning);
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
		// A scan already running is stopped first, so that startDiscovery begins a new one.
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}
		mBtAdapter.startDiscovery();
	}

	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			String info = ((TextView) v).getText().toString();
			// none_paired and none_found are no devices
			if (info.indexOf('\n') < 0) {
				return;
			}
			// Discovery is stopped before leaving, because it slows any connection attempt that
			// follows.
			mBtAdapter.cancelDiscovery();
			Intent intent = new Intent();
			// The address is the text after the last newline, so a name that itself holds a
			// newline still yields only the address; for "name\naddr" the extra is "addr".
			intent.putExtra(MainActivity.DEVICE, info.substring(info.lastIndexOf('\n') + 1));
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bonded devices already appear in the paired list, so only unbonded ones are
				// added here.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
				}
			} else {
				setTitle(R.string.select_device);
				if (mNewDevicesArrayAdapter.getCount() == 0) {
					mNewDevicesArrayAdapter.add(getString(R.string.none_found));
				}
			}
		}
	};
}
