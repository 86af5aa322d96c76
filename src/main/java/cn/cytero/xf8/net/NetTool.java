/*
 * Sends a GET to a URL and gives back the body as text. Any failure is caught and logged, so
 * callers get the empty string instead of an exception and have to treat an empty result as "no
 * answer".
 */
package cn.cytero.xf8.net;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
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
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder body = new StringBuilder();
			String line;
			// readLine strips line breaks, so the lines are joined with no separator; for example
			// a body "1.0\n" comes back as "1.0".
			while ((line = in.readLine()) != null) {
				body.append(line);
			}
			in.close();
			res = body.toString();
			conn.disconnect();
		} catch (Exception e) {
			Log.e("", "1111=doGetError:" + e);
		}
		return res;
	}
}
