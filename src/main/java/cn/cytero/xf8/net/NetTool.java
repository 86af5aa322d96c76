package cn.cytero.xf8.net;

import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetTool {

	/**
	 * GET请求，返回服务端内容
	 */
	public String doGet(String url) {
		String res = "";
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream in = conn.getInputStream();
			res = new String(in.readAllBytes(), "UTF-8");
			in.close();
			conn.disconnect();
		} catch (Exception e) {
			Log.e("", "1111=doGetError:" + e);
		}
		return res;
	}
}
