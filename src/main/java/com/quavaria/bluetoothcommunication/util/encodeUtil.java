/*
 * Parses hex text two digits at a time, so an odd trailing digit is ignored; for example "ABC"
 * gives the single byte 0xAB.
 */
package com.quavaria.bluetoothcommunication.util;

public class encodeUtil {

	/**
	 * 十六进制字符串转字节，两位一个字节："AABB" 得 0xAA, 0xBB
	 */
	public static byte[] hexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
