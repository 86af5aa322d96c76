/*
 * Runs a bound Android service that manages one Bluetooth Low Energy link: initialize() obtains
 * the adapter and builds three delayed runnables, startScanDevice() runs a timed LE scan that
 * records address-to-name pairs, and connect() opens a GATT connection. When the GATT callback
 * reports a successful connection, it broadcasts ACTION_GATT_CONNECTED and starts service
 * discovery. A successful discovery lets findGattServices pick a notify and a write
 * characteristic, and 100 ms later notifications are enabled and ACTION_JS_CHANGEEVENT is
 * broadcast. Incoming values go out as ACTION_DATA_AVAILABLE with the bytes in EXTRA_DATA.
 * initialize() must run first, because scanning, connecting and writing all return early while
 * mBluetoothAdapter is null. The GATT callback and the public methods share mBluetoothGatt, the
 * chosen characteristics and mConnectionState.
 */
package cn.cytero.xf8.device.bpu;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.quavaria.bluetoothcommunication.util.GattAttributes;
import com.quavaria.bluetoothcommunication.util.encodeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@SuppressLint("NewApi")
public class BPUBleService extends Service{
    public static final String ACTION_JS_CHANGEEVENT = "com.bpump.ble.ACTION_JS_CHANGEEVENT";
    public static final String ACTION_DATA_SENDMESS = "com.bpump.ble.ACTION_DATA_SENDMESS";
    public static final String ACTION_DEVICE_GETBATTERY_CAPABILITY = "com.bpump.ble.ACTION_DEVICE_GETBATTERY_CAPABILITY";
    public static final String ACTION_DEVICE_GETLASTEMPERATURE = "com.bpump.ble.ACTION_DEVICE_GETLASTEMPERATURE";
    public static final String ACTION_DEVICE_STARTCONNECT = "com.bpump.ble.ACTION_DEVICE_STARTCONNECT";
    /**
     * Values held by mConnectionState; isConnected and isConnecting compare against them.
     */
    public static final int STATE_DISCONNECTED = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_SCANNING = 4;
    /**
     * In milliseconds: startScanDevice posts mScanBleRun after this delay, so a scan stops 28000
     * ms after it starts unless cancelDiscovery ends it sooner.
     */
    public static final int SCANNING_TIME = 28 * 1000;
    /**
     * connect sets CONNECTING, only a GATT_SUCCESS connection report sets CONNECTED, and
     * disconnect, close and the disconnect report set DISCONNECTED.
     */
    private int mConnectionState = STATE_DISCONNECTED;
    /**
     * Stops startScanDevice from starting a second scan while one is running; the timeout runnable
     * and cancelDiscovery clear it.
     */
    boolean mScanning = false;
    public final static String ACTION_GATT_CONNECTED =
            "com.bpump.ble.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED =
            "com.bpump.ble.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED =
            "com.bpump.ble.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_GATT_SERVICES_NODISCOVERED =
            "com.bpump.ble.ACTION_GATT_SERVICES_NODISCOVERED";
    public final static String ACTION_DATA_AVAILABLE =
            "com.bpump.ble.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA =
            "com.bpump.ble.EXTRA_DATA";
    /**
     * The three runnables are created once in initialize and then reused, so a removeCallbacks
     * call matches the same instance that was posted.
     */
    private Runnable mScanBleRun = null;
    private Runnable mReadCharacteristicRun = null;
    private Runnable mWriteCharacteristicRun = null;
    /**
     * Built without a Looper argument during construction, so it posts to the thread that creates
     * the service.
     */
    private Handler mHandler = new Handler();
    public final static String ACTION_DEVICE_AVAILABLE =
            "com.bpump.ble.ACTION_DEVICE_AVAILABLE";

    /**
     * Maps device address to device name for the current scan; keys are unique, so each address is
     * kept once. A new scan, a disconnect report and clearScandeviceInfo empty it.
     */
    HashMap<String, String> mDeviceInfo = new HashMap<>();

    /**
     * Holds one scanned device's address, signal strength and name together.
     */
    class DeviceInfo {
        DeviceInfo(String _address, int _rssi, String _name) {
            this.address = _address;
            this.rssi = _rssi;
            this.name = _name;
        }
        String address;
        int rssi;
        String name;
    }


    /**
     * Matched by exact UUID in getGattServices.
     */
    public final static UUID UUID_BP_MEASURE =
            UUID.fromString("0000fbb0-494c-4f47-4943-544543480000");
    public final static UUID UUID_READ_CHARACTERISTIC =
            UUID.fromString("0000fbb1-494c-4f47-4943-544543480000");
    public final static UUID UUID_WRITE_CHARACTERISTIC =
            UUID.fromString("0000fbb2-494c-4f47-4943-544543480000");
    /**
     * The standard Client Characteristic Configuration descriptor: writing
     * ENABLE_NOTIFICATION_VALUE to it asks the peripheral to send notifications.
     */
    public final static UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Looked up only by writeValue(String), on every call, apart from the characteristics chosen
     * during discovery.
     */
    public static String GATT_SERVICE_PRIMARY = "00001000-0000-1000-8000-00805f9b34fb";
    public static String CHARACTERISTIC_WRITEABLE                 = "00001001-0000-1000-8000-00805f9b34fb";

    /**
     * Address of the last connect() call; a later connect to the same address reuses
     * mBluetoothGatt instead of creating a new one.
     */
    private String mBluetoothDeviceAddress;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The current link; callbacks compare their gatt argument with it so that reports from a
     * replaced link are ignored.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Chosen by findGattServices; incoming data is broadcast only for this characteristic's UUID.
     */
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    /**
     * Target of writeValue(byte[]); while it is null, that method returns without writing.
     */
    private BluetoothGattCharacteristic mWriteCharacteristic;


    private final BluetoothGattCallback mGattCallback =
            new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                    int newState) {
                    super.onConnectionStateChange(gatt, status, newState);
                    String intentAction = "";
                    if (newState == BluetoothGatt.STATE_CONNECTED) {
                        // A connected report with a failure status is only logged: there is no
                        // broadcast, no state change and no discovery.
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            Log.i("onConnectionStateChange",
                                    "STATE_CONNECTED" + " status " + status);
                        } else {
                            intentAction = ACTION_GATT_CONNECTED;
                            mConnectionState = STATE_CONNECTED;
                            broadcastUpdate(intentAction);
                            Log.i("BLeService", "Connected to GATT server. ");
                            // The discovery result arrives in onServicesDiscovered.
                            if (mBluetoothGatt != null) {
                                mBluetoothGatt.discoverServices();
                                Log.i("BLeService", "Attempting to start service discovery:");
                            }
                        }
                    } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                        // A late report from a link that connect() has already replaced changes
                        // nothing on the new link.
                        if (mBluetoothGatt != null && mBluetoothGatt != gatt)
                            return;
                        // close() runs before the broadcast, so receivers that react to
                        // ACTION_GATT_DISCONNECTED already see isConnected() false and
                        // getBleAddress() null.
                        mDeviceInfo.clear();
                        intentAction = ACTION_GATT_DISCONNECTED;
                        mConnectionState = STATE_DISCONNECTED;
                        // When mBluetoothGatt is already null, close() does nothing, so this is
                        // the line that clears the write characteristic in that case.
                        mWriteCharacteristic = null;
                        close();
                        broadcastUpdate(intentAction);
                        Log.i("BLeService", "Disconnected from GATT server.");
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // Characteristics are searched only when none has been chosen yet, so a
                        // repeated discovery on the same link does not post the notification
                        // runnable again.
                        if (mWriteCharacteristic == null)
                            findGattServices();
                        Log.v("BLeService", "1111="
                                + "onServicesDiscovered reveived is success");
                    } else {
                        Log.v("BLeService",
                                "1111=" + "onServicesDiscovered received: "
                                        + status);
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // Reads from a link other than the current one are dropped.
                        if (mBluetoothGatt == gatt)
                            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
                    } else {
                        Log.d("BLeService", "status is not success");
                    }
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt,
                                                    BluetoothGattCharacteristic characteristic) {
                    if (mBluetoothGatt == gatt)
                        broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    // Write and descriptor results are only logged, so callers of writeValue learn
                    // of failures only through the boolean some of those methods return.
                    Log.d("BluetoothGattCallback", "onCharacteristicWrite: " + status);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    Log.d("BluetoothGattCallback", "onDescriptorWrite: " + status);
                }
            };

    /**
     * Sends a bare intent with no extras; receivers tell events apart by the action string.
     */
    public void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Broadcasts only when the characteristic has mNotifyCharacteristic's UUID and a non-empty
     * value. A zero-length notification, a read of some other characteristic, or any report after
     * a disconnect has cleared mNotifyCharacteristic sends nothing.
     */
    private void broadcastUpdate(final String action,
                                 final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        if (mNotifyCharacteristic != null
                && mNotifyCharacteristic.getUuid().equals(characteristic.getUuid())) {
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                intent.putExtra(EXTRA_DATA, data);
                sendBroadcast(intent);
            }
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        // Hands this instance to GattAttributes before returning the binder.
        GattAttributes.setBleService(this);
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Releases the link when clients unbind; super.onUnbind returns false, so onRebind is not
        // requested.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Lets clients in the same process call the service's methods directly.
     */
    public class LocalBinder extends Binder {
        public BPUBleService getService() {
            return BPUBleService.this;
        }
    }

    /**
     * Returns false when no BluetoothManager or adapter can be had or the adapter is off. The
     * runnables are built first, so they exist even when it returns false. Once both fields are
     * set, later calls skip the adapter block and return true.
     */
    public boolean initialize() {
        if (mScanBleRun == null) {
            // Scan timeout: stops the LE scan only if it is still marked running, so a scan that
            // cancelDiscovery already ended is not stopped again.
            mScanBleRun = new Runnable() {
                @Override
                public void run() {
                    if (mScanning) {
                        mScanning = false;
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    }
                }
            };
        }

        if (mReadCharacteristicRun == null) {
            // Posted 100 ms after characteristics are chosen; the null check covers a disconnect
            // in that gap. It stops any scan, enables notifications, then tells listeners the link
            // is ready.
            mReadCharacteristicRun = new Runnable() {
                @Override
                public void run() {
                    if (mNotifyCharacteristic != null) {
                        cancelDiscovery();
                        setCharacteristicNotification(mNotifyCharacteristic, true);
                        broadcastUpdate(ACTION_JS_CHANGEEVENT);
                    }
                }
            };
        }

        if (mWriteCharacteristicRun == null) {
            // Does the same for the write characteristic: enables notifications on it and
            // broadcasts ACTION_JS_CHANGEEVENT.
            mWriteCharacteristicRun = new Runnable() {
                @Override
                public void run() {
                    if (mWriteCharacteristic != null) {
                        setCharacteristicNotification(mWriteCharacteristic, true);
                        broadcastUpdate(ACTION_JS_CHANGEEVENT);
                    }
                }
            };
        }

        if (mBluetoothManager == null || mBluetoothAdapter == null) {
            if (mBluetoothManager == null) {
                mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                if (mBluetoothManager == null) {
                    Log.e("BLeService", "Unable to initialize BluetoothManager.");
                    return false;
                }
            }

            mBluetoothAdapter = mBluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                Log.e("BLeService", "Unable to obtain a BluetoothAdapter.");
                return false;
            }

            if (!mBluetoothAdapter.isEnabled()) {
                return false;
            }

            // Stops classic discovery when the adapter is first obtained.
            mBluetoothAdapter.cancelDiscovery();
        }
        return true;
    }

    /**
     * Returns true when a connection attempt has started, not when the link is up; the outcome
     * arrives in onConnectionStateChange.
     */
    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.v("BLeService",
                    "1111="
                            + "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Both state checks only log; connect goes on in either case.
        if (mConnectionState == STATE_CONNECTED) {
            Log.v("BLeService", "1111=connect is STATE_CONNECTED!");
        }

        if (mConnectionState == STATE_CONNECTING) {
            Log.v("BLeService", "1111=connect is STATE_CONNECTING !");
        }

        // Same address with a live GATT object: reconnect through it. If that fails, close()
        // releases it and the caller gets false.
        if (mBluetoothDeviceAddress != null
                && address.equals(mBluetoothDeviceAddress)
                && mBluetoothGatt != null) {
            Log.d("BLeService",
                    "Trying to use an existing mBluetoothGatt for connection.");
            if (mBluetoothGatt.connect()) {
                mConnectionState = STATE_CONNECTING;
                return true;
            } else {
                close();
                return false;
            }
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address, and this method
        // does not catch it.
        final BluetoothDevice device = mBluetoothAdapter
                .getRemoteDevice(address);
        if (device == null) {
            Log.v("BLeService",
                    "1111="
                            + "Device not found.  Unable to connect.");
            return false;
        }

        // A previous GATT object is released before a new one replaces it.
        close();
        // autoConnect is false, so this is a direct connection attempt. The address is stored
        // afterwards so that the reuse branch can match it next time.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        mBluetoothDeviceAddress = address;
        mConnectionState = STATE_CONNECTING;
        return true;
    }

    /**
     * This does not release the GATT. Release happens in the STATE_DISCONNECTED callback, or in
     * a connect() that comes first. The fields are cleared at once so writes stop before that
     * callback arrives.
     */
    public void disconnect() {
        Log.d("BluetoothGatt", "disconnect()");
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w("BLeService", "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.disconnect();
        // Because mBluetoothDeviceAddress is cleared, the next connect() skips the reuse branch
        // and goes through close() and a new connectGatt.
        mConnectionState = STATE_DISCONNECTED;
        mBluetoothDeviceAddress = null;
        mNotifyCharacteristic = null;
        mWriteCharacteristic = null;
    }

    /**
     * Does nothing when there is no link; otherwise it releases the GATT object and resets every
     * per-link field, so writes and reads return early afterwards.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
            mConnectionState = STATE_DISCONNECTED;
            mBluetoothDeviceAddress = null;
            mNotifyCharacteristic = null;
            mWriteCharacteristic = null;
        }
    }

    /**
     * The value arrives in onCharacteristicRead and is broadcast only if this is the notify
     * characteristic.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w("BLeService", "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Sets local notification delivery with enabled, then writes ENABLE_NOTIFICATION_VALUE to the
     * characteristic's configuration descriptor when it has one.
     */
    public void setCharacteristicNotification(
            BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.v("BLeService",
                    "1111=" + "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        try {
            // A null characteristic ends in the caught NullPointerException and is only logged.
            BluetoothGattDescriptor descriptor = characteristic
                    .getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor != null) {
                descriptor
                        .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // The boolean result is not checked; onDescriptorWrite logs the outcome.
                mBluetoothGatt.writeDescriptor(descriptor);
                Log.v("", "1111=" + "setCharacteristicNotification");
            } else {
                Log.v("BLeService", "1111:" + "setCharacteristicNotification descriptor null");
            }
        } catch (NullPointerException e) {
            Log.v("", "1111:" + "NullPointerException" + e);
        } catch (IllegalArgumentException e) {
            Log.v("", "1111:" + "IllegalArgumentException" + e);
        }
    }

    /**
     * Writes to any characteristic the caller passes, using that characteristic's current write
     * type; null data is rejected before setValue.
     */
    public void writeValue(
            BluetoothGattCharacteristic characteristic, byte[] data) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null || data == null) {
            Log.w("BLeService", "BluetoothAdapter not initialized");
            return;
        }
        characteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Writes to the characteristic chosen during discovery, so it returns without writing before
     * discovery finishes or after a disconnect.
     */
    public void writeValue(byte[] data) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null || mWriteCharacteristic == null) {
            Log.w("BLeService", "BluetoothAdapter not initialized");
            return;
        }
        mWriteCharacteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
    }

    /**
     * Looks the fixed service and characteristic up on every call and returns false if the link,
     * service or characteristic is missing. true means Android accepted the write, not that the
     * device acknowledged it.
     */
    public boolean writeValue(String str) {
        boolean isSuccess = false;
        if (mBluetoothGatt == null)
            return isSuccess;
        BluetoothGattService service = mBluetoothGatt.getService(UUID
                .fromString(GATT_SERVICE_PRIMARY));
        if (service != null) {
            BluetoothGattCharacteristic writeAbleCharacteristic = service
                    .getCharacteristic(UUID
                            .fromString(CHARACTERISTIC_WRITEABLE));
            if (writeAbleCharacteristic != null) {
                Log.v("", "1111:" + str);
                // The string is turned into bytes by encodeUtil.hexToBytes.
                byte[] value = encodeUtil.hexToBytes(str);
                writeAbleCharacteristic.setValue(value);
                // The no-response write type stays set on that characteristic object for later
                // writes through it.
                writeAbleCharacteristic
                        .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                isSuccess = mBluetoothGatt
                        .writeCharacteristic(writeAbleCharacteristic);
            }
        }
        return isSuccess;
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Returns null when there is no link.
        if (mBluetoothGatt == null)
            return null;
        return mBluetoothGatt.getServices();
    }

    public boolean isConnected() {
        return mConnectionState == STATE_CONNECTED;
    }

    public boolean isConnecting() {
        return mConnectionState == STATE_CONNECTING;
    }

    /**
     * Clears the scan flag, stops classic discovery and the LE scan, and removes the pending
     * timeout; the ready runnable calls it so scanning ends once a link is usable.
     */
    public void cancelDiscovery() {
        if (mBluetoothAdapter != null) {
            mScanning = false;
            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            }
            mHandler.removeCallbacks(mScanBleRun);
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * Returns false when there is no adapter, a scan is already running, or the adapter is off.
     * The device list is cleared first, so each scan starts empty.
     */
    public boolean startScanDevice() {
        boolean ret = false;
        if (mBluetoothAdapter != null && !mScanning
                && mBluetoothAdapter.isEnabled()) {
            mDeviceInfo.clear();
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            // Removing before posting leaves only one timeout pending.
            mHandler.removeCallbacks(mScanBleRun);
            mHandler.postDelayed(mScanBleRun, SCANNING_TIME);
            mScanning = true;
            ret = true;
        }
        return ret;
    }

    public BluetoothGattCharacteristic getNotifyCharacteristic() {
        return mNotifyCharacteristic;
    }

    public BluetoothGattCharacteristic getWriteCharacteristic() {
        return mWriteCharacteristic;
    }

    /**
     * Builds one "name=Mac=address" string per scanned device: name N at address A gives
     * "N=Mac=A". HashMap iteration order is unspecified, so the list order is too.
     */
    public List<String> getScanDeviceInfo() {
        List<String> strDevs = new ArrayList<String>();
        Iterator<Map.Entry<String, String>> iter = mDeviceInfo.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            strDevs.add(entry.getValue() + "=Mac=" + entry.getKey());
        }
        return strDevs;
    }

    public void clearScandeviceInfo() {
        mDeviceInfo.clear();
    }

    public String getBleAddress() {
        return mBluetoothDeviceAddress;
    }

    /**
     * Takes characters 4 to 8 of the UUID's string form: "0000ffe0-0000-1000-8000-00805f9b34fb"
     * gives "ffe0".
     */
    private static String castUuid16Value(UUID uuid) {
        return uuid.toString().substring(4, 8);
    }

    /**
     * The first pass looks only at services whose 16-bit part is ffe0 or ffe5. A notify
     * characteristic must have properties equal to PROPERTY_NOTIFY alone and carry a configuration
     * descriptor. A writer needs a write bit and the 16-bit part ffe9. Later matches overwrite
     * earlier ones, even across both services.
     */
    private void findGattServices() {
        List<BluetoothGattService> gattServices = mBluetoothGatt
                .getServices();
        if (gattServices == null)
            return;
        String uuid = null;

        boolean isRe = false;
        boolean isWr = false;

        BluetoothGattCharacteristic notifyCharacteristic = null;
        BluetoothGattCharacteristic writeCharacteristic = null;

        for (BluetoothGattService gattService : gattServices) {
            uuid = castUuid16Value(gattService.getUuid());
            if (uuid.equalsIgnoreCase("ffe0") || uuid.equalsIgnoreCase("ffe5")) {
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService
                        .getCharacteristics();
                for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    // This is an equality test, so a characteristic with READ|NOTIFY (0x12) does
                    // not match here, though the fallback's bit test would take it.
                    if (gattCharacteristic.getProperties() == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                        for (final BluetoothGattDescriptor gattDescriptor : gattCharacteristic.getDescriptors()) {
                            if (UUID_CLIENT_CHARACTERISTIC_CONFIG.equals(gattDescriptor.getUuid())) {
                                notifyCharacteristic = gattCharacteristic;
                                isRe = true;
                                break;
                            }
                        }
                    }
                    if ((gattCharacteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        if (castUuid16Value(gattCharacteristic.getUuid()).equalsIgnoreCase("ffe9")) {
                            writeCharacteristic = gattCharacteristic;
                        }
                    }
                }
            }
        }

        // Both characteristics are taken only when both were found; the 100 ms delay then runs
        // mReadCharacteristicRun on the handler.
        if (isRe && writeCharacteristic != null) {
            mNotifyCharacteristic = notifyCharacteristic;
            mWriteCharacteristic = writeCharacteristic;
            mHandler.postDelayed(mReadCharacteristicRun, 100);
            return;
        }

        // Resets the first pass's results so the fallback starts empty.
        isRe = false;
        isWr = false;
        notifyCharacteristic = null;
        writeCharacteristic = null;

        // Fallback: any service with a notifying characteristic plus a writable one
        for (BluetoothGattService gattService : gattServices) {
            // In the fallback, each service is tried in turn. The first characteristic with the
            // NOTIFY bit (0x10) and a configuration descriptor becomes the notify candidate.
            uuid = castUuid16Value(gattService.getUuid());
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService
                    .getCharacteristics();
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                if ((gattCharacteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY)) != 0) {
                    for (final BluetoothGattDescriptor gattDescriptor : gattCharacteristic.getDescriptors()) {
                        if (UUID_CLIENT_CHARACTERISTIC_CONFIG.equals(gattDescriptor.getUuid())) {
                            notifyCharacteristic = gattCharacteristic;
                            isRe = true;
                            break;
                        }
                    }
                }
                if (isRe) {
                    break;
                }
            }
            // The writer comes from the same service and must have properties equal to READ|WRITE
            // (0x0A), WRITE (0x08) or WRITE|WRITE_NO_RESPONSE (0x0C); 0x04 alone does not match.
            // None of these values has the notify bit, so the two picks are always different
            // characteristics.
            if (isRe)
                for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    if (UUID_CLIENT_CHARACTERISTIC_CONFIG.equals(gattCharacteristic.getUuid())) {
                        continue;
                    }
                    Log.d("BLeService", "getProperties: " + gattCharacteristic.getProperties());
                    if (gattCharacteristic.getProperties() == (BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE)
                            || gattCharacteristic.getProperties() == BluetoothGattCharacteristic.PROPERTY_WRITE
                            || gattCharacteristic.getProperties() == (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) {
                        writeCharacteristic = gattCharacteristic;
                        isWr = true;
                        break;
                    }
                }
            // The first service that has both wins. If no service qualifies, nothing is assigned
            // and no runnable is posted.
            if (isRe && isWr) {
                mNotifyCharacteristic = notifyCharacteristic;
                mWriteCharacteristic = writeCharacteristic;
                mHandler.postDelayed(mReadCharacteristicRun, 100);
                return;
            }
            isRe = false;
            isWr = false;
        }
    }

    /**
     * Picks characteristics by exact UUID and logs their descriptors. Each match of the read UUID
     * posts the ready runnable after 100 ms.
     */
    private void getGattServices() {
        List<BluetoothGattService> gattServices = mBluetoothGatt.getServices();
        if (gattServices == null)
            return;
        String uuid = null;
        for (BluetoothGattService gattService : gattServices) {
            gattService.getType();
            uuid = gattService.getUuid().toString();
            if ((uuid != null) || gattService.getUuid().equals(UUID_BP_MEASURE)) {
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService
                        .getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    uuid = gattCharacteristic.getUuid().toString();
                    printCharacteristicsOfGattDescriptor(gattCharacteristic);
                    if (gattCharacteristic.getUuid().equals(UUID_READ_CHARACTERISTIC)) {
                        mNotifyCharacteristic = gattCharacteristic;
                        mHandler.postDelayed(mReadCharacteristicRun, 100);
                        continue;
                    }
                    if (gattCharacteristic.getUuid().equals(UUID_WRITE_CHARACTERISTIC)) {
                        mWriteCharacteristic = gattCharacteristic;
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops scanning and releases the link before the service goes away.
        cancelDiscovery();
        close();
        super.onDestroy();

    }

    /**
     * Logs each descriptor UUID of one characteristic.
     */
    private void printCharacteristicsOfGattDescriptor(BluetoothGattCharacteristic gattCharacteristic) {
        List<BluetoothGattDescriptor> gattDescriptors = gattCharacteristic.getDescriptors();
        for (BluetoothGattDescriptor gattDescriptor : gattDescriptors) {
            Log.d("characteristic desc", "uuid " + gattDescriptor.getUuid().toString());
        }
    }

    /**
     * Builds one letter per property bit, then the raw value in hex: 0x1A (READ 0x02, WRITE 0x08,
     * NOTIFY 0x10) gives "RWN-1a".
     */
    private String getPropertyDescription(int properties) {
        String desc = new String();
        if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
            desc += "R";
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
            desc += "W";
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            desc += "N";
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
            desc += "I";
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
            desc += "*";
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_BROADCAST) > 0) {
            desc += "B";
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) > 0) {
            desc += "E";
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) > 0) {
            desc += "S";
        }
        desc += String.format("-%x", properties);
        return desc;
    }

    /**
     * Ignores devices with an empty or null address or a null name. Only the first sighting of an
     * address is stored and broadcast, so each device triggers ACTION_DEVICE_AVAILABLE once per
     * scan. The broadcast has no extras, so receivers read the list through getScanDeviceInfo.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi,
                             byte[] scanRecord) {
            if((device.getAddress()==null)||device.getAddress().length() == 0)
                return;
            if(device.getName() == null)
                return;
            String adds = device.getAddress();
            if (mDeviceInfo.get(adds) == null) {
                mDeviceInfo.put(device.getAddress(), device.getName());
                broadcastUpdate(ACTION_DEVICE_AVAILABLE);
            }
        }
    };
}
