/*
 * Stores the IBinder it is constructed with; nothing here ever sets bleServ.
 */
package cn.cytero.xf8.device;

import android.os.IBinder;

import cn.cytero.xf8.device.bpu.BPUBleService;

public class REGBluetooh{

	private BPUBleService bleServ = null;// 连接蓝牙服务的对象
	private IBinder ibinder = null;		// 连接服务的IBinder
	
	public REGBluetooh(IBinder arg_ibinder) {
		ibinder = arg_ibinder;
	}
}
