/*
 * Bridges BPUBleService and the WebView. initBlueDevice binds the service and registers
 * mGattUpdateReceiver. scan, connect and start queue tasks on mBlehandler or broadcast to the
 * service, and the service's broadcasts come back through the receiver. A confirmed connection
 * calls the page's setEvent after 3 s. Incoming data is turned into text according to bleName and
 * passed to BlueDeviceImpl, which calls showData. closeBlueServ undoes the binding and
 * registration and needs initBlueDevice to have run first.
 */
package cn.cytero.xf8.device;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import cn.cytero.xf8.device.bpu.BPUBleService;
import cn.cytero.xf8.device.bpu.BPUResponseData;
import cn.cytero.xf8.util.Params;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressLint("NewApi")
public class BlueDevice {
	private BluetoothAdapter bleAda;
	/**
	 * Null until onServiceConnected runs and again after the service disconnects.
	 */
	private BPUBleService bleServ = null;
	
	// 更新蓝牙状态的变量
	private int mTaskStatus;
	
	private BluetoothGatt mBluetoothGatt;
	
	private Context context = null;
	private WebView webview = null;
	/**
	 * Copy of the latest non-empty scan result list, refilled by TASK_DEVICEAVAILABLE.
	 */
	private List devList = null;
	
	/**
	 * Collects hex text across notifications for the BPM and BGM names until a frame is long
	 * enough; strNotify holds the last flushed frame.
	 */
	private StringBuffer sbNotify = new StringBuffer(1024);
	private String strNotify = "";
	
	/**
	 * connect must set this before any data arrives, because the receiver calls bleName.equals on
	 * every data broadcast.
	 */
	private String bleName;
	private String bleAddr;
	private String bleType;
	private BPUResponseData bpurd;
	
	// 创建传递对象
	private BlueDeviceImpl bdi = new BlueDeviceImpl();
	
	public BlueDevice(){
	}
	
	/**
	 * Only this constructor sets context, which initBlueDevice and the toasts need.
	 */
	public BlueDevice(Context aoc){
		context = aoc;
		
		// bpu数据转对象
		bpurd = new BPUResponseData();
	}
	
	/** 连接蓝牙硬件服务 */
	ServiceConnection mServiceConnection = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// 服务连接成功返回服务的对象
			bleServ = ((BPUBleService.LocalBinder) service).getService(); // 获取蓝牙服务的实例
			Log.v("","1111=连接蓝牙服务");
			// The service is kept even when initialize fails; the user only gets a toast asking
			// them to turn Bluetooth on.
			if (!bleServ.initialize()) {
				Toast.makeText(context,
						"请开启蓝牙服务，否则您将无法使用APP中的某些功能。", Toast.LENGTH_LONG).show();
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			bleServ = null;
		}
	};
	
	/** 初始化蓝牙设备 */
	public void initBlueDevice(){
		devList = new ArrayList();
		final BluetoothManager bluetoothManager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager != null) {
			bleAda = bluetoothManager.getAdapter();// 获取蓝牙适配器实例
		}

		Intent intentGattService = new Intent(context,
				BPUBleService.class);
		// 以接受服务连接的返回值
		boolean bind_result = context.bindService(intentGattService,
				mServiceConnection, Context.BIND_AUTO_CREATE);
		// The receiver is registered only when the bind request succeeded.
		if (bind_result) {
			// 开启蓝牙服务成功
			context.registerReceiver(mGattUpdateReceiver,
					makeGattUpdateIntentFilter());
		}
	}
	
	/**
	 * 扫描外设并返回外设的其他信息
	 */
	public String scan() {
		// Returns "closed" when the adapter or service is missing, even if enabling was just
		// requested. It returns "scanning" when a scan was queued, and "" when the service is
		// already connected or connecting. Both scan requests collapse into one because
		// updateHandlerMessage drops pending duplicates.
		String res = "";
		// 如果没有开启蓝牙，则请开启
		if (bleAda != null && !bleAda.isEnabled()) {
			bleAda.enable();	// 直接开启蓝牙
				
			updateHandlerMessage(Params.TASK_SCAN, null);
			
			res = "scanning";
		}

		if (bleAda == null || bleServ == null) {
			Toast.makeText(context, "蓝牙设备未开启", 300).show();
			
			res = "closed";
			return res;
		}
		if (!bleServ.isConnected() && !bleServ.isConnecting()) {
			updateHandlerMessage(Params.TASK_SCAN, null);
			
			res = "scanning";
		}
		
		return res;
	}
	
	/**
	 * 发送连接请求
	 */
	public void connect(String name, String mac, String type) {
		// A null or empty mac keeps the previous address, so a reconnect can pass only the name.
		if (mac != null && !mac.equals("")){
			bleAddr = mac;
		}
		
		bleName = name;
		bleType = type;
		
		updateHandlerMessage(Params.TASK_CONNECT, null);
	}
	
	/**
	 * Stores the command in the shared static Params.AOLCMD, and this class's receiver then sends
	 * it; the service must already be bound.
	 */
	public void start(String name, String mac, String type, String cmd){
		Params.AOLCMD = cmd;
		bleServ.broadcastUpdate(BPUBleService.ACTION_DATA_SENDMESS);
	}
	
	public void close(){
		bleServ.close();
	}
	
	/**
	 * 设置WebView
	 */
	public void setWebView(WebView webView) {
		webview = webView;
	}
	
	/***************************************************************************
	 ********************************* 逻辑处理 ***********************************
	 **************************************************************************/
	private void updateHandlerMessage(int mTaskStatus, String msgStr) {
		// Drops any pending message of the same kind before sending, so repeated requests leave at
		// most one queued task per type.
		Message m = mBlehandler.obtainMessage(mTaskStatus, 0, 0, msgStr);
		mBlehandler.removeMessages(mTaskStatus);
		mBlehandler.sendMessage(m);
	}
	
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BPUBleService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(BPUBleService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(BPUBleService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(BPUBleService.ACTION_GATT_SERVICES_NODISCOVERED);
		intentFilter.addAction(BPUBleService.ACTION_DATA_AVAILABLE);
		intentFilter.addAction(BPUBleService.ACTION_DEVICE_AVAILABLE);
		intentFilter.addAction(BPUBleService.ACTION_DEVICE_STARTCONNECT);
		intentFilter.addAction(BPUBleService.ACTION_DATA_SENDMESS);
		return intentFilter;
	}
	
	// 蓝牙设备的广播
	BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.v("", "1111=action:"+action);
			// Waits 3 s before reporting the connection; removing first keeps only one report
			// pending.
			if (BPUBleService.ACTION_GATT_CONNECTED.equals(action)) {
				// 连接设备成功，等待3秒后通知，不占用主线程
				mBlehandler.removeMessages(Params.TASK_CONNECTED);
				mBlehandler.sendEmptyMessageDelayed(Params.TASK_CONNECTED, 3000);
			} else if (BPUBleService.ACTION_JS_CHANGEEVENT.equals(action)) {
				updateHandlerMessage(Params.TASK_JS_CHANGEEVENT, null);
			} else if (BPUBleService.ACTION_GATT_DISCONNECTED.equals(action)) {
				// 断开连接
				updateHandlerMessage(Params.TASK_DISCONNECT, null);
			} else if (BPUBleService.ACTION_DATA_AVAILABLE.equals(action)) {
				// 有新的数据可用
				final byte[] notify = intent.getByteArrayExtra(BPUBleService.EXTRA_DATA);
				
				// 交易型
				if (bleName.equals(Params.SERIALCOM)){
					strNotify = bpurd.AppendStream(notify);
					// 按串口传输形式 过滤数据
					bdi.outSerialCom(strNotify, webview, bleName);
				}else if(bleName.equals(Params.BIONLANDBPM) || bleName.equals(Params.BIONLANDBGM)){
					if (notify != null) {
						// Each byte becomes two hex digits and a space, so bytes 0x55 0x0A give
						// "55 0A ", three characters per byte.
						final StringBuilder stringBuilder = new StringBuilder(notify.length);
						for(byte byteChar : notify){
							stringBuilder.append(String.format("%02X ", byteChar));
						}
							sbNotify.append(stringBuilder);
					}

					// 当数据长度达到38位时 取出缓存的数据
					if (sbNotify.length() >= 38){
						strNotify = sbNotify.toString();
						sbNotify.delete(0, sbNotify.length());
					}

					// The buffer is empty right after a flush, or when nothing has been added
					// since the last flush, and then the frame in strNotify is decoded.
					if (sbNotify.length() == 0){
						// 0.定义字符串
						// 1.过滤数据头，截取必要数据段
						// 2.替换空格成空字符串
						// 3.回传数据到网页
						if (bleName.equals(Params.BIONLANDBPM)){
							bdi.outBionalandBPM(strNotify, webview, bleName);
						}else if(bleName.equals(Params.BIONLANDBGM)){
							bdi.outBionalandBGM(strNotify, webview, bleName);
						}
						
						Log.v("","1111="+strNotify);
						Log.v("","1111="+strNotify.length());
					}
				}
				
				updateHandlerMessage(Params.TASK_DATA_AVAILABLE, null);
			} else if (BPUBleService.ACTION_DATA_SENDMESS.equals(action)) {
				try{
					// 向设备发送指令
					Log.v("","1111="+bleName);

					// binarySearch needs a sorted array, so the shared array is sorted in place
					// first.
					Arrays.sort(Params.AOLDev);
					if (Arrays.binarySearch(Params.AOLDev, bleName) >= 0){
						final String cmd = Params.AOLCMD;
						// 每隔1秒发送一次，不占用主线程
						for(int i=0;i<3;i++){
							mBlehandler.postDelayed(new Runnable() {
								public void run() {
									if (bleServ != null) bleServ.writeValue(cmd);
								}
							}, i * 1000);
						}
					}
				}catch(Exception e){
				}
			} else if(BPUBleService.ACTION_DEVICE_AVAILABLE.equals(action)){	
				// 搜索设备
				updateHandlerMessage(Params.TASK_DEVICEAVAILABLE, null);
			} else if(BPUBleService.ACTION_DEVICE_STARTCONNECT.equals(action)){
				// 连接设备
				if (bleServ != null) {
					// An existing connection is closed, with an 80 ms pause on this thread, before
					// the address from EXTRA_DATA is connected.
					if (bleServ.isConnected()){
						bleServ.close();
						try {
							Thread.sleep(80);
						} catch (Exception e) {
						}
					}
					String devAddr = intent.getStringExtra(BPUBleService.EXTRA_DATA);
					bleServ.connect(devAddr);//连接并且初始化蓝牙状态
				}
			} else if(BPUBleService.ACTION_GATT_SERVICES_NODISCOVERED.equals(action)){
				bleServ.close();
				Toast.makeText(context, "BPUBleService.ACTION_GATT_SERVICES_NODISCOVERED",
						5000).show();
			}
		}
	};
	
	/** 更新蓝牙状态的Handler */
	private final Handler mBlehandler = new Handler() { 
		// Created without a Looper argument, so it runs on the looper of the thread that built
		// BlueDevice.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// 开始扫描
			case Params.TASK_SCAN:
				mTaskStatus = Params.TASK_SCAN;
				if (bleServ != null && bleServ.startScanDevice()) {
					Log.v("","1111=:设备搜索中...");
				}
				break;
			// 连接蓝牙
			case Params.TASK_CONNECT:
				// Uses the address kept by connect; TASK_DISCONNECT sets it to null.
				bleServ.connect(bleAddr);//连接并且初始化蓝牙状态
				Log.v("", "1111="+bleServ.isConnected());
				break;
			// 断开连接
			case Params.TASK_DISCONNECT:
				mTaskStatus = Params.TASK_NONE;
				bleAddr = null;
				bleServ.clearScandeviceInfo();
				break;
			case Params.TASK_DEVICEAVAILABLE:
				//修改device 队列
				List<String> info = bleServ.getScanDeviceInfo();
				
				// An empty result leaves the previous device list untouched.
				if (info.size() > 0){
					devList.clear();
					for(int i=0;i<info.size();i++){
						devList.add(info.get(i));
					}
				}
				break;
			case Params.TASK_CONNECTED:
				// 蓝牙连接成功
				Toast.makeText(
						context,
						bleName + ":蓝牙设备连接成功",
						3000).show();
				
				// 通知设备连接成功
				webview.loadUrl("javascript:setEvent('"+bleName+"','"+bleAddr+"','"+bleType+"')");
				
				break;
			}
		}
	};
	
	/**
	 * 停止和断开蓝牙服务
	 */
	public void closeBlueServ() {
		// Pending tasks and delayed writes are removed first so none of them run after the service
		// is closed.
		mBlehandler.removeCallbacksAndMessages(null);
		if (bleServ != null) {
			bleServ.isConnected();
			bleServ.close();
		}
		context.unbindService(mServiceConnection);
		context.unregisterReceiver(mGattUpdateReceiver);
	}

	/**
	 * Returns the live list, not a copy; initBlueDevice replaces whatever setDevList stored.
	 */
	public List getDevList() {
		return devList;
	}

	public void setDevList(List devList) {
		this.devList = devList;
	}
}
