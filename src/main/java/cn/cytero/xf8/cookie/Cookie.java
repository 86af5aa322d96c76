/*
 * Persists named string values in a private SharedPreferences file named by Params.cookieName, and
 * MainActivity uses it for the remembered username and password. Errors are logged and never
 * thrown.
 */
package cn.cytero.xf8.cookie;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.cytero.xf8.util.Params;

public class Cookie {
	private Context context;
	
	public Cookie(Context context) {
		this.context = context;
	}

	/**
	 * 根据名字保存COOKIE值
	 */
	public void saveCookie(String key, String val) {
		try {
			SharedPreferences preference = context.getSharedPreferences(
					Params.cookieName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preference.edit();
			editor.putString(key, val);
			// commit writes synchronously; its boolean result is ignored.
			editor.commit();
		} catch (Exception e) {
			Log.e("", "1111=saveCodeError:"+e);
		}
	}
	
	/**
	 * 根据名字获取COOKIE值
	 */
	public String getCookie(String key) {
		String val = "";
		try {
			SharedPreferences preference = context.getSharedPreferences(
					Params.cookieName, Context.MODE_PRIVATE);
			// A missing key returns "", as does a failed read, so callers cannot tell the two
			// apart.
			val = preference.getString(key, "");
		} catch (Exception e) {
			Log.e("", "1111=getCookieError:"+e);
		}
		return val;
	}
}
