/*
 * Gives tests one entry point for running the app under Robolectric. It brings up the Bluetooth
 * service and MainActivity, finds the WebView and its bridge, and plays the meter's side by firing
 * scan and GATT callbacks through the shadows. start binds the service before the activity is
 * built, and linkUp needs an earlier connect to have created a BluetoothGatt. Work queued on the
 * main thread runs only when idle advances the looper. The static service field holds the instance
 * from the last bind.
 */
package cn.cytero.xf8;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import cn.cytero.xf8.device.bpu.BPUBleService;
import cn.cytero.xf8.inte.BluetoothInte;

import java.time.Duration;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Plays the host's and the meter's part on Robolectric's Bluetooth shadows. */
public class AppHost {
	public static BPUBleService service;

	/** Bluetooth on and BPUBleService bound to its real binder, as the system would. */
	public static BPUBleService bindService() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Intent intent = new Intent(app, BPUBleService.class);
		// create() runs the service's onCreate, and registering its onBind binder makes a
		// bindService for this component connect to this same instance.
		service = Robolectric.buildService(BPUBleService.class, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BPUBleService.class), service.onBind(intent));
		return service;
	}

	public static ActivityController<MainActivity> start() {
		bindService();
		// setup() takes the activity through create, start and resume; idle(0) then runs the
		// main-thread work those steps posted.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle(0);
		return controller;
	}

	public static WebView webView(MainActivity main) {
		return (WebView) main.findViewById(R.id.webView);
	}

	public static BluetoothInte bridge(MainActivity main) {
		// The bridge is found under the name blueObj that the activity registered it with; if the
		// name differs, the lookup finds nothing.
		return (BluetoothInte) shadowOf(webView(main)).getJavascriptInterface("blueObj");
	}

	/** The page follows a link. */
	public static boolean follow(MainActivity main, String url) {
		WebView webView = webView(main);
		// Calls the activity's WebViewClient directly. A true result means the client dealt with
		// the link itself instead of leaving it to the WebView.
		return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
	}

	public static void idle(long millis) {
		// Moves the main looper's clock forward by millis and runs everything due by then, so
		// idle(3000) fires a task posted with a 3 s delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** A meter is seen while a scan runs. */
	public static void seen(String mac, String name) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(mac);
		shadowOf(device).setName(name);
		// Hands the device to the single registered LE scan callback with RSSI -50 and an empty
		// scan record, so a scan has to be running.
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -50, new byte[0]);
	}

	/** The meter at mac, asked to connect, offers its services and the link comes up. */
	public static BluetoothGatt linkUp(String mac, BluetoothGattService... services) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		// Takes the first BluetoothGatt that a connectGatt on this device created, which is why
		// connect must come before linkUp.
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		for (BluetoothGattService service : services) {
			shadowOf(gatt).addDiscoverableService(service);
		}
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		idle(200);
		return gatt;
	}

	public static BluetoothGattService gattService(String uuid16, BluetoothGattCharacteristic... characteristics) {
		BluetoothGattService service = new BluetoothGattService(uuid(uuid16), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (BluetoothGattCharacteristic characteristic : characteristics) {
			service.addCharacteristic(characteristic);
		}
		return service;
	}

	/** A characteristic; one that notifies gets its 0x2902 descriptor. */
	public static BluetoothGattCharacteristic characteristic(String uuid16, int properties) {
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(uuid16), properties, 0);
		if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
			// Enabling notifications is done by writing the client configuration descriptor
			// 0x2902, so the service's choice of notifier can depend on it being present.
			characteristic.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), 0));
		}
		return characteristic;
	}

	/** A Bioland meter: notify ffe4 and writer ffe9 in ffe0, command writer 00001001 in 00001000. */
	public static BluetoothGattService[] meter() {
		return new BluetoothGattService[] {
				gattService("ffe0", characteristic("ffe4", BluetoothGattCharacteristic.PROPERTY_NOTIFY),
						characteristic("ffe9", BluetoothGattCharacteristic.PROPERTY_WRITE)),
				gattService("1000", characteristic("1001", BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) };
	}

	/** Whether the app has logged a message containing text. */
	public static boolean logged(String text) {
		// Searches every message ShadowLog has recorded in this test, from any tag, so a message
		// from an earlier step also counts.
		return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text));
	}

	public static UUID uuid(String uuid16) {
		return UUID.fromString("0000" + uuid16 + "-0000-1000-8000-00805f9b34fb");
	}
}
