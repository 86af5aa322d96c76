/*
 * Checks under Robolectric how ButtonAdapter draws each key and what a touch on it does: which
 * bytes reach the linked device, which dialog or screen opens, and what gets saved. Before each
 * test, connect binds and connects the service and links the device. Helpers then build a
 * single-key adapter, fire its listeners directly, and read back the last bytes written to the
 * GATT shadow. The keys field keeps the list the adapter was given, so a test can see flags and
 * text the adapter changes on the ButtonInfo objects.
 */
package com.quavaria.bluetoothcommunication.adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import cn.cytero.xf8.AppHost;
import cn.cytero.xf8.device.bpu.BPUBleService;

import com.quavaria.bluetoothcommunication.R;
import com.quavaria.bluetoothcommunication.object.ButtonInfo;
import com.quavaria.bluetoothcommunication.ui.DeviceKeySetActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The button pad on a screen that holds it, sending to a connected meter. */
@RunWith(RobolectricTestRunner.class)
public class ButtonAdapterTest {
	/**
	 * One address serves to connect the service, to build every adapter, and to name the
	 * SharedPreferences file read in the settings test, so all of these must match.
	 */
	static final String MAC = "8C:DE:52:00:00:09";

	private Activity host;
	private BPUBleService service;
	private BluetoothGatt gatt;
	private List<ButtonInfo> keys;

	@Before
	public void connect() {
		// The steps run in order: a started activity to host the views, then bind, initialize and
		// connect, then linkUp. linkUp gives the GATT whose shadow records what the adapter
		// writes.
		host = Robolectric.buildActivity(Activity.class).setup().get();
		service = AppHost.bindService();
		service.initialize();
		service.connect(MAC);
		gatt = AppHost.linkUp(MAC, AppHost.meter());
	}

	/**
	 * The list is a mutable copy kept in keys, so a test can read state the adapter changes.
	 * Position 0 is fetched with no recycled view.
	 */
	private Button key(ButtonInfo... infos) {
		keys = new ArrayList<ButtonInfo>(Arrays.asList(infos));
		ButtonAdapter adapter = new ButtonAdapter(host, keys, MAC);
		return (Button) adapter.getView(0, null, new GridView(host));
	}

	/**
	 * Calls the registered touch listener itself instead of dispatching the event, so only the
	 * adapter's listener logic runs, with time and coordinates all zero.
	 */
	private static void touch(Button button, int action) {
		shadowOf(button).getOnTouchListener().onTouch(button, MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	/**
	 * Ints are cut to bytes, so assertSent(0xA1) expects the one-byte array {(byte) 0xA1}, which
	 * is -95. Only the latest write is compared.
	 */
	private void assertSent(int... bytes) {
		byte[] expected = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			expected[i] = (byte) bytes[i];
		}
		assertArrayEquals(expected, shadowOf(gatt).getLatestWrittenBytes());
	}

	private static int color(Button button) {
		return ((ColorDrawable) button.getBackground()).getColor();
	}

	/**
	 * A false first flag gives gray. With the third flag true, the fourth flag picks between the
	 * two fixed colours. Position 3 reuses the view made for position 0, so a recycled view is
	 * redrawn too.
	 */
	@Test
	public void keysAreDrawnByTheirState() {
		ButtonAdapter adapter = new ButtonAdapter(host, Arrays.asList(
				new ButtonInfo(true, false, false, false, "SET", android.R.color.white, "A1", "B2"),
				new ButtonInfo(false, false, false, false, "UNSET", android.R.color.black, "A1", "B2"),
				new ButtonInfo(true, false, true, true, "DOWN", android.R.color.white, "A1", "B2"),
				new ButtonInfo(true, false, true, false, "UP", android.R.color.white, "A1", "B2")), MAC);
		GridView grid = new GridView(host);
		Button set = (Button) adapter.getView(0, null, grid);
		assertEquals(R.drawable.device_btn, shadowOf(set.getBackground()).getCreatedFromResId());
		assertEquals("SET", set.getText().toString());
		assertEquals(Color.WHITE, set.getCurrentTextColor());
		assertEquals(Color.GRAY, color((Button) adapter.getView(1, null, grid)));
		assertEquals(Color.parseColor("#e60a0a"), color((Button) adapter.getView(2, null, grid)));
		assertEquals(Color.parseColor("#2f8a47"), color((Button) adapter.getView(3, set, grid)));
	}

	@Test
	public void pressSendsThePressMessageAndReleaseTheUpMessage() {
		// The message text "A1" arrives as the single byte 0xA1.
		Button button = key(new ButtonInfo(true, false, false, false, "K", android.R.color.white, "A1", "B2"));
		touch(button, MotionEvent.ACTION_DOWN);
		assertSent(0xA1);
		touch(button, MotionEvent.ACTION_UP);
		assertSent(0xB2);
	}

	@Test
	public void rockerTogglesOnEachPress() {
		// With the third flag true, each press flips isDown and sends the press or the up message
		// to match. The release in between is not checked.
		Button button = key(new ButtonInfo(true, false, true, false, "R", android.R.color.white, "C3", "D4"));
		touch(button, MotionEvent.ACTION_DOWN);
		assertTrue(keys.get(0).isDown());
		assertSent(0xC3);
		touch(button, MotionEvent.ACTION_UP);
		touch(button, MotionEvent.ACTION_DOWN);
		assertEquals(false, keys.get(0).isDown());
		assertSent(0xD4);
	}

	@Test
	public void longPressRepeatsThePressMessageUntilRelease() throws Exception {
		Button button = key(new ButtonInfo(true, false, false, false, "L", android.R.color.white, "E5", "F6"));
		// Writing {0} through the service marks a point in time. If the latest bytes 450 ms later
		// are the press message again, repeating went on. If they are still 0, it stopped. The
		// test relies on a repeat arriving within that wait.
		touch(button, MotionEvent.ACTION_DOWN);
		shadowOf(button).getOnLongClickListener().onLongClick(button);
		service.writeValue(new byte[] { 0 });
		Thread.sleep(450);
		assertSent(0xE5);

		touch(button, MotionEvent.ACTION_UP);
		service.writeValue(new byte[] { 0 });
		Thread.sleep(450);
		assertSent(0);

		// a gesture that the screen takes over ends with a cancel
		shadowOf(button).getOnLongClickListener().onLongClick(button);
		// Gives repeating time to start before the cancel has to stop it.
		Thread.sleep(100);
		touch(button, MotionEvent.ACTION_CANCEL);
		service.writeValue(new byte[] { 0 });
		Thread.sleep(450);
		assertSent(0);
	}

	@Test
	public void unsetOffKeyAsksForConfirmation() {
		// A false first flag with this text makes a press show a confirmation dialog instead of
		// sending anything.
		Button button = key(new ButtonInfo(false, false, false, false, "OFF1", android.R.color.white, "A1", "B2"));
		touch(button, MotionEvent.ACTION_DOWN);
		assertEquals(host.getString(R.string.permentCmd),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void keyInSettingModeOpensItsSettingScreenWhichSavesIt() {
		// The second flag true puts the key in setting mode, so a press starts the setting screen
		// and sends nothing.
		Button button = key(new ButtonInfo(false, true, false, false, "K1", android.R.color.white, "", ""));
		touch(button, MotionEvent.ACTION_DOWN);
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(DeviceKeySetActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(0, intent.getIntExtra("position", -1));
		assertEquals(MAC, intent.getStringExtra("address"));

		// The setting screen is built from the very intent the press started, so it reads the
		// position and address from it.
		DeviceKeySetActivity screen = Robolectric.buildActivity(DeviceKeySetActivity.class, intent).setup().get();
		((EditText) screen.findViewById(R.id.keyText)).setText("Fan");
		((EditText) screen.findViewById(R.id.keyPressMessage)).setText("0A01");
		((EditText) screen.findViewById(R.id.keyUpMessage)).setText("0A00");
		screen.findViewById(R.id.keySave).performClick();
		// The preferences file is named by the address, and each key name ends in the position,
		// here 0.
		SharedPreferences saved = host.getSharedPreferences(MAC, Context.MODE_PRIVATE);
		assertEquals("Fan", saved.getString("text0", null));
		assertEquals("0A01", saved.getString("press0", null));
		assertEquals("0A00", saved.getString("up0", null));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void updateDataSetRenamesAndRecoloursAllKeys() {
		// Arrays.asList is fixed-size but still holds the same ButtonInfo objects the adapter
		// changes.
		keys = Arrays.asList(new ButtonInfo(true, false, false, false, "A", android.R.color.white, "A1", "B2"),
				new ButtonInfo(false, false, false, false, "B", android.R.color.white, "A1", "B2"));
		ButtonAdapter adapter = new ButtonAdapter(host, keys, MAC);
		// Each text becomes the prefix plus a one-based index: "灯" turns into "灯1" and "灯2". The
		// colour is set on every key.
		adapter.updateDataSet("灯", android.R.color.black);
		assertEquals("灯1", keys.get(0).getTextContent());
		assertEquals("灯2", keys.get(1).getTextContent());
		assertEquals(android.R.color.black, keys.get(1).getmColor());
	}
}
