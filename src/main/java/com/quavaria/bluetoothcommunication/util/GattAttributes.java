/*
 * Forwards hex-encoded messages as bytes to a BLE service registered through setBleService. Until
 * a service is set, or after null is set, sendMessage does nothing.
 */
package com.quavaria.bluetoothcommunication.util;

import cn.cytero.xf8.device.bpu.BPUBleService;

public class GattAttributes {
	private static BPUBleService bleService = null;

	public static void setBleService(BPUBleService service) {
		bleService = service;
	}

	/**
	 * 向已连接的设备发送十六进制消息
	 */
	public static void sendMessage(String message) {
		if (bleService != null) {
			bleService.writeValue(encodeUtil.hexToBytes(message));
		}
	}
}
