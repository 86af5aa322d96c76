/*
 * Exposes scanning, device listing, connecting, starting and closing to JavaScript in a WebView.
 * Each @JavascriptInterface method delegates directly to the BlueDevice passed to the constructor,
 * which must not be null.
 */
package cn.cytero.xf8.inte;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import cn.cytero.xf8.device.BlueDevice;

import java.util.List;

public class BluetoothInte {

	private Context context = null;
	private Intent intent = null;
	private BlueDevice bleDev = null;

	public BluetoothInte(Context cont, BlueDevice bd) {
		context = cont;
		bleDev = bd;
	}

	/**
	 * 蓝牙开始扫描
	 */
	@JavascriptInterface
	public String scanBluetooth() {
		return bleDev.scan();
	}

	@JavascriptInterface
	public String getBlueDev() {
		StringBuffer dev = new StringBuffer(1024);
		List<String> devList = bleDev.getDevList();
		dev.append("[");
		for (int i = 0; i < devList.size(); i++) {
			// Backslashes and quotes are escaped so each name fits in a JSON string, e.g. two
			// devices give [{"dev0":"A"},{"dev1":"B"}]. An empty list gives [].
			dev.append("{\"dev" + i + "\":\"" + devList.get(i).replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
			if (i + 1 < devList.size())
				dev.append(",");
		}
		dev.append("]");
		return dev.toString();
	}

	/**
	 * 连蓝牙设备
	 */
	@JavascriptInterface
	public void connBlueDev(String name, String mac, String type) {
		bleDev.connect(name, mac, type);
	}

	/**
	 * 关蓝牙设备
	 */
	@JavascriptInterface
	public void closeBlueDev() {
		bleDev.close();
	}

	/**
	 * 使用蓝牙创建PER
	 */
	@JavascriptInterface
	public void startBlueDev(String name, String mac, String type, String cmd) {
		bleDev.start(name, mac, type, cmd);
	}
}
