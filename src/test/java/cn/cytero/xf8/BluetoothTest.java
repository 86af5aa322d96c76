/*
 * Drives the page bridge and BPUBleService end to end on Robolectric's Bluetooth shadows. It
 * covers scanning, connecting, turning notifications into showData calls for each device kind,
 * command writes, closing, dropped links and the choice of characteristics. Most tests open
 * MainActivity through AppHost, call bridge methods as the page would, and then advance the main
 * looper so posted work runs; the reconnect and characteristic tests use the bound service
 * directly. Results are read from the WebView's last loaded javascript: URL, from toasts and from
 * the GATT shadows.
 */
package cn.cytero.xf8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.webkit.WebView;

import cn.cytero.xf8.device.bpu.BPUBleService;
import cn.cytero.xf8.inte.BluetoothInte;

import com.quavaria.bluetoothcommunication.util.encodeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The page's calls to the bridge blueObj, on MainActivity as the app joins it. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
	/**
	 * Two distinct addresses let the tests tell the BPM and BGM meters apart in scan lists and
	 * reconnects.
	 */
	static final String BPM = "8C:DE:52:00:00:01";
	static final String BGM = "8C:DE:52:00:00:02";

	private MainActivity main;
	private BluetoothInte bridge;
	private WebView webView;

	/** Starts the app; the page has followed no link yet. */
	private ActivityController<MainActivity> open() {
		ActivityController<MainActivity> controller = AppHost.start();
		main = controller.get();
		bridge = AppHost.bridge(main);
		webView = AppHost.webView(main);
		return controller;
	}

	/** Connects to the Bioland-BPM meter and returns its link. */
	private BluetoothGatt connect() {
		open();
		// The third argument selects the device kind; these tests pair "1" with the BPM name, "2"
		// with BGM and "3" with SerialCom.
		bridge.connBlueDev("Bioland-BPM", BPM, "1");
		AppHost.idle(0);
		BluetoothGatt gatt = AppHost.linkUp(BPM, AppHost.meter());
		// The 3 s idle lets the delayed connection report reach the page before any data is sent.
		AppHost.idle(3000);
		return gatt;
	}

	@Test
	public void scanListsTheNamedDevicesFound() {
		open();
		assertEquals("scanning", bridge.scanBluetooth());
		AppHost.idle(0);
		// Two named devices and one without a name are reported, and only the two named ones must
		// appear in the list.
		AppHost.seen(BPM, "Bioland-BPM");
		AppHost.seen(BGM, "Bioland-BGM");
		AppHost.seen("8C:DE:52:00:00:03", null);
		AppHost.idle(0);

		String list = bridge.getBlueDev();
		// The list is a JSON array of one-key objects dev0, dev1 and so on, each holding
		// name=Mac=address. Having exactly two entries shows the unnamed device was left out.
		assertTrue(list, list.matches("\\[\\{\"dev0\":\"[^\"]+\"\\},\\{\"dev1\":\"[^\"]+\"\\}\\]"));
		assertTrue(list.contains("\"Bioland-BPM=Mac=" + BPM + "\""));
		assertTrue(list.contains("\"Bioland-BGM=Mac=" + BGM + "\""));
	}

	@Test
	public void scanAnswersClosedWithoutTheBluetoothService() {
		Application app = RuntimeEnvironment.getApplication();
		// With the service unbindable and Bluetooth off, the activity has no service, so
		// scanBluetooth must answer closed and show a toast.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, BPUBleService.class));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// The activity is built directly because AppHost.start would bind the service.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("closed", AppHost.bridge(main).scanBluetooth());
		AppHost.idle(0);
		assertEquals("蓝牙设备未开启", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void connectTellsThePageWhenTheLinkIsUp() {
		open();
		bridge.connBlueDev("Bioland-BPM", BPM, "1");
		AppHost.idle(0);
		AppHost.linkUp(BPM, AppHost.meter());
		// the page is told 3 s later, without holding the main thread meanwhile
		assertNull(ShadowToast.getLatestToast());
		AppHost.idle(3000);
		assertEquals("Bioland-BPM:蓝牙设备连接成功", ShadowToast.getTextOfLatestToast());
		// setEvent hands the page the name, address and kind in the order connBlueDev received
		// them.
		assertEquals("javascript:setEvent('Bioland-BPM','" + BPM + "','1')", shadowOf(webView).getLastLoadedUrl());
	}

	/** A new connect releases the old link, and the old link's late report leaves the new one be. */
	@Test
	public void reconnectReplacesTheOldLink() {
		BPUBleService service = AppHost.bindService();
		service.initialize();
		service.connect(BPM);
		BluetoothGatt old = AppHost.linkUp(BPM, AppHost.meter());
		// Connecting to a second address while linked must close the first link at once.
		service.connect(BGM);
		assertTrue(shadowOf(old).isClosed());

		BluetoothGatt first = AppHost.linkUp(BGM, AppHost.meter());
		service.disconnect();
		service.connect(BGM);
		// The first link's disconnect report arrives after the new connect. It may close only that
		// link: the device's second BluetoothGatt stays open and the service keeps connecting to
		// BGM.
		shadowOf(first).getGattCallback().onConnectionStateChange(first, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		BluetoothGatt second = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BGM)).getBluetoothGatts().get(1);
		assertTrue(shadowOf(first).isClosed());
		assertFalse(shadowOf(second).isClosed());
		assertTrue(service.isConnecting());
		assertEquals(BGM, service.getBleAddress());
	}

	private void notify(BluetoothGatt gatt, String hex) {
		BluetoothGattCharacteristic notifier = gatt.getService(AppHost.uuid("ffe0")).getCharacteristic(AppHost.uuid("ffe4"));
		notifier.setValue(encodeUtil.hexToBytes(hex));
		// Calling onCharacteristicChanged directly plays the meter sending these bytes; idle then
		// runs whatever the app posted to the main thread.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifier);
		AppHost.idle(0);
	}

	private void assertShown(String data, String name) {
		assertEquals("javascript:showData('" + data + "','" + name + "')", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void deviceDataReachesThePageByTheRulesOfEachKind() {
		BluetoothGatt gatt = connect();
		// BPM: gathered until 13 bytes, read from the first 55; a short frame only of type 03
		notify(gatt, "0155AA0301020304");
		// These 8 bytes hold only 7 from the first 55 on, short of 13, so the page still shows the
		// connect event. The next 8 make 15 bytes from 55, shown whole without the leading 01.
		assertEquals("javascript:setEvent('Bioland-BPM','" + BPM + "','1')", shadowOf(webView).getLastLoadedUrl());
		notify(gatt, "05060708090A0B0C");
		assertShown("55AA030102030405060708090A0B0C", "Bioland-BPM");
		// A frame whose third byte is 02 instead of 03 leaves the page showing the earlier data.
		notify(gatt, "55AA0201020304050607080910111213");
		assertShown("55AA030102030405060708090A0B0C", "Bioland-BPM");
		// a long frame is split at each 55
		notify(gatt, "55010203040506" + "55111213141516" + "55212223242526");
		assertShown("55111213141516" + "55212223242526", "Bioland-BPM");

		// The same gatt keeps being used, so only the kind and the name change, and later
		// notifications are read by the rules of the new kind.
		bridge.connBlueDev("Bioland-BGM", BPM, "2");
		AppHost.idle(0);
		notify(gatt, "0102030405060708090A0B0C0D0E");
		// Kind 2 passes all 14 bytes through unchanged.
		assertShown("0102030405060708090A0B0C0D0E", "Bioland-BGM");

		bridge.connBlueDev("SerialCom", BPM, "3");
		AppHost.idle(0);
		notify(gatt, "680001040034120102030416");
		assertShown("680001040034120102030416", "SerialCom");
		// This shorter frame, ending in 16 after fewer bytes, is not shown, so the page keeps the
		// previous frame.
		notify(gatt, "6800010400341201AA16");
		assertShown("680001040034120102030416", "SerialCom");
	}

	@Test
	public void startWritesTheCommandAndCloseEndsTheLink() {
		BluetoothGatt gatt = connect();
		BluetoothGattCharacteristic writer = gatt.getService(AppHost.uuid("1000")).getCharacteristic(AppHost.uuid("1001"));
		// The command is written to characteristic 1001 of service 1000, as the writer checks
		// below confirm, and not to ffe9.
		bridge.startBlueDev("Bioland-BPM", BPM, "1", "A5B6C7");
		AppHost.idle(0);
		assertArrayEquals(new byte[] { (byte) 0xA5, (byte) 0xB6, (byte) 0xC7 }, shadowOf(gatt).getLatestWrittenBytes());
		assertArrayEquals(encodeUtil.hexToBytes("A5B6C7"), writer.getValue());
		// the second and third writes follow a second apart, with the main thread free between
		writer.setValue(new byte[0]);
		AppHost.idle(2000);
		assertArrayEquals(encodeUtil.hexToBytes("A5B6C7"), writer.getValue());

		// After closeBlueDev the link is closed, and a later start writes nothing even after 3 s,
		// so neither the first write nor the repeated ones happen.
		bridge.closeBlueDev();
		assertTrue(shadowOf(gatt).isClosed());
		writer.setValue(new byte[0]);
		bridge.startBlueDev("Bioland-BPM", BPM, "1", "A5B6C7");
		AppHost.idle(3000);
		assertEquals(0, writer.getValue().length);
	}

	@Test
	public void droppedLinkAndDestroyReleaseEverything() {
		ActivityController<MainActivity> controller = open();
		BPUBleService service = AppHost.service;
		bridge.scanBluetooth();
		AppHost.idle(0);
		AppHost.seen(BPM, "Bioland-BPM");
		bridge.connBlueDev("Bioland-BPM", BPM, "1");
		AppHost.idle(0);
		BluetoothGatt gatt = AppHost.linkUp(BPM, AppHost.meter());

		// The disconnect comes from the meter's side; the service must on its own clear its scan
		// list and address and close the link.
		shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BPM))
				.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		AppHost.idle(0);
		assertTrue(service.getScanDeviceInfo().isEmpty());
		assertNull(service.getBleAddress());
		assertFalse(service.isConnected());
		assertTrue(shadowOf(gatt).isClosed());

		Application app = RuntimeEnvironment.getApplication();
		// Destroying the activity must unbind its one service connection and unregister the
		// receiver for GATT broadcasts.
		controller.destroy();
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(BPUBleService.ACTION_GATT_CONNECTED)));
	}

	/** BPUBleService picks the notify/write pair from what the meter offers. */
	@Test
	public void serviceChoosesTheNotifyAndWriteCharacteristics() {
		BPUBleService service = AppHost.bindService();
		assertTrue(service.initialize());
		int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
		int write = BluetoothGattCharacteristic.PROPERTY_WRITE;

		// ffe0/ffe5 pass: an exact notifier and an ffe9 writer
		service.connect(BPM);
		// The service UUID is ffe5 and not ffe0, yet the pair is still found, and the ffe9 writer
		// is accepted though it only writes without response.
		AppHost.linkUp(BPM, AppHost.gattService("ffe5", AppHost.characteristic("ffe4", notify),
				AppHost.characteristic("ffe9", BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)));
		assertEquals(AppHost.uuid("ffe4"), service.getNotifyCharacteristic().getUuid());
		assertEquals(AppHost.uuid("ffe9"), service.getWriteCharacteristic().getUuid());

		// fallback: a service with a notifier (any notify bit) and a plain writer
		service.close();
		service.connect(BGM);
		// ffe0 has a notifier but no writer, so the pair comes from fff0. There fff4 wins although
		// it can also be read, and fff1 is chosen over fff2, which can also write.
		AppHost.linkUp(BGM, AppHost.gattService("ffe0", AppHost.characteristic("ffe4", notify)),
				AppHost.gattService("fff0", AppHost.characteristic("fff1", write),
						AppHost.characteristic("fff4", notify | BluetoothGattCharacteristic.PROPERTY_READ),
						AppHost.characteristic("fff2", write | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)));
		assertEquals(AppHost.uuid("fff4"), service.getNotifyCharacteristic().getUuid());
		assertEquals(AppHost.uuid("fff1"), service.getWriteCharacteristic().getUuid());

		// no pair: a notifier without its 0x2902 descriptor and a writer in another service
		String mac = "8C:DE:52:00:00:03";
		service.close();
		service.connect(mac);
		// bare has the notify property but no 0x2902 descriptor, and the only writer sits in
		// another service, so both getters return null.
		BluetoothGattCharacteristic bare = new BluetoothGattCharacteristic(AppHost.uuid("fff4"), notify, 0);
		AppHost.linkUp(mac, AppHost.gattService("fff0", bare), AppHost.gattService("fff5", AppHost.characteristic("fff1", write)));
		assertNull(service.getNotifyCharacteristic());
		assertNull(service.getWriteCharacteristic());
	}
}
