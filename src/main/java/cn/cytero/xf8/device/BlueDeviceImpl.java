/*
 * Converts hex text from BlueDevice into calls of the page function showData(data, name) through
 * javascript: URLs. Each method removes spaces and forwards only frames of the lengths it expects.
 * Errors are logged.
 */
package cn.cytero.xf8.device;

import android.util.Log;
import android.webkit.WebView;

/**
 * 为外围设备转义 数据。
 */
public class BlueDeviceImpl {
	/**
	 * BPM设备数据转义
	 */
	public void outBionalandBPM(String strNotify, WebView webView, String bleName){
		try{
			String nstr = strNotify.replaceAll(" ", "");
			
			// Drops everything before the first "55"; without one, indexOf gives -1 and the
			// exception is logged.
			nstr = nstr.substring(nstr.indexOf("55"), nstr.length());
			
			if (nstr.length() >= 30){
				// Over 40 characters, the text is split on "55". Example: "55AA55BB55CC" gives
				// ["","AA","BB","CC"], and with more than three parts the result is "55BB55CC".
				if (nstr.length() > 40){
					String bstr[] = nstr.split("55");

					if (bstr.length > 3){
						nstr = "55"+bstr[2]+"55"+bstr[3];
					}else{
						nstr = "55"+bstr[2];
					}

					Log.v("","111146="+nstr);
					webView.loadUrl("javascript:showData('"+nstr+"','"+bleName+"')");

				}else if(nstr.substring(0,6).substring(4,6).equals("03")){
					Log.v("","111103="+nstr);
					webView.loadUrl("javascript:showData('"+nstr+"','"+bleName+"')");
				}
			}
		}catch(Exception e){
			Log.v("","1111=outBionalandBPMError:"+e);
		}
	}
	
	public void outBionalandBGM(String strNotify, WebView webView, String bleName){
		try{
			String nstr = strNotify.replaceAll(" ", "");
			
			// Only frames of exactly 28 hex characters, 14 bytes, reach the page.
			if (nstr.length() == 28){
				webView.loadUrl("javascript:showData('"+nstr+"','"+bleName+"')");
			}
			Log.v("","111128="+nstr);
			Log.v("","111128="+nstr.length());
		}catch(Exception e){
			Log.v("","1111=outBionalandBPMError:"+e);
		}
	}
	
	/**
	 * 串口设备数据转义
	 */
	public void outSerialCom(String strNotify, WebView webView, String bleName){
		try{
		// 串口回传
			String nstr = strNotify.replaceAll(" ", "");

			// Only frames of exactly 24 hex characters, 12 bytes, reach the page.
			if (nstr.length() ==  24){
				webView.loadUrl("javascript:showData('"+nstr+"','"+bleName+"')");
			}

			Log.v("","111124="+nstr);
			
			Log.v("","111124="+nstr.length());
		}catch(Exception e){
			Log.v("","1111=outSerialComError:"+e);
		}
	}
}
