/*
 * Hosts the app's WebView, gives its JavaScript a Bluetooth bridge named "blueObj", and keeps a
 * stored login. onCreate registers the activity with the application and starts VersionService. It
 * then builds BlueDevice, sets up the WebView, and hands the WebView back to BlueDevice so device
 * events can call page scripts. The WebViewClient keeps same-host and asset pages in the view and
 * opens other links through the system. It also uses Cookie to remember credentials seen in login
 * URLs and to post them again when no session is known. onDestroy releases the Bluetooth service
 * before the activity goes away.
 */
package cn.cytero.xf8;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.cytero.xf8.cookie.Cookie;
import cn.cytero.xf8.device.BlueDevice;
import cn.cytero.xf8.inte.BluetoothInte;
import cn.cytero.xf8.util.Params;
import cn.cytero.xf8.util.SaveActivity;
import cn.cytero.xf8.version.VersionService;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
	
	/**
	 * Static, so it is shared by every instance; it stays true for 500 ms after a back press that
	 * went back in history.
	 */
	private static Boolean isExit = false;
	private WebView webview;
	private WebSettings webSettings;
	
	private String username = "";
	private String password = "";
	/**
	 * Stays empty until a loaded URL carries a ";" session part, and the automatic login at the
	 * shop pages only runs while it is empty.
	 */
	private String jsessionid = "";
	
	private Cookie ck = null;
	
	private Intent startIntent = null;
	
	private BlueDevice bleDev = null;
	
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		((SaveActivity)getApplication()).setMain(this);
		
		startIntent = new Intent(MainActivity.this, VersionService.class);
		startService(startIntent);
		
		// BlueDevice must exist before webViewInit, because webViewInit hands bleDev to
		// BluetoothInte; built afterwards, the bridge would hold null.
		bleDev = new BlueDevice(MainActivity.this);
		bleDev.initBlueDevice();
		
		setContentView(R.layout.activity_main);
		
		webViewInit();
		// This has to follow webViewInit, since webview is null until that method looks it up.
		bleDev.setWebView(webview);
		webview.loadUrl(Params.url);

		ck = new Cookie(getBaseContext());
		
		webview.setWebViewClient(new WebViewClient(){
			@Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {		
				try{
					// 带蓝牙接口的WebView只打开商城和本应用的页面，其他网址交给系统
					if (((url.startsWith("http:") || url.startsWith("https:")) && Uri.parse(Params.loginUrl).getHost().equalsIgnoreCase(Uri.parse(url).getHost()))
							|| url.startsWith("file:///android_asset/")) {
						view.loadUrl(url);
						// 获取SESSION
						if (url.indexOf(";") > 0){
							// Example: "x.jsp;jsessionid=AB12" splits on ";" to "jsessionid=AB12",
							// then on "=" to "AB12"; a part with no "=" throws and is logged
							// below.
							jsessionid = url.split(";")[1].split("=")[1];
						}
						
						Log.v("", "1111=sess:"+jsessionid);
						Log.v("", "1111=orgurl:"+view.getOriginalUrl());
						Log.v("", "1111=nowurl:"+url);
						
						// indexOf > 0 requires the marker somewhere after index 0, and the stored
						// login is only replayed while no session id has been captured.
						if ((url.indexOf(Params.shopMain) > 0 || url.indexOf(Params.shopLogin) > 0)&&jsessionid.equals("")){						
							username = ck.getCookie(Params.cookieUser);
							password = ck.getCookie(Params.cookiePassword);

							Log.v("", "1111=:"+username);
							
							if (username == null){
								username = "";
							}
							if (password == null){
								password = "";
							}
							
							if (!username.equals("") && !password.equals("")){
								// 发送Cookie登录
								view.postUrl(Params.loginUrl, ("username="+username+"&password="+password).getBytes());
							}
						}
					} else {
						// Every URL that fails the host or asset test goes to the system,
						// including other schemes; if no app handles it, the exception is logged.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					}
				}catch (Exception e){
					Log.e("", "1111=shouldOverrideUrlLoadingError:"+e);
				}
				// Always true, so the WebView never loads on its own; the allowed pages were
				// already loaded explicitly above.
				return true;
	        }
			
			@Override
			public void onLoadResource(WebView view, String url){
				try{
					// Captures credentials from any loaded resource whose URL contains the login
					// path and a query, relying on parameter order. Example:
					// "...login?username=a&password=b" gives bparam ["username=a","password=b"],
					// and "a" and "b" are saved.
					if (url.indexOf(Params.shopLogin) > 0 && url.indexOf("?") > 0){
						String bparam[] = url.split("[?]")[1].split("&");
						username = bparam[0];
						password = bparam[1];

						Log.v("", "1111="+username);

						ck.saveCookie(Params.cookieUser, username.split("=")[1]);
						ck.saveCookie(Params.cookiePassword, password.split("=")[1]);
					}
				}catch(Exception e){
					Log.e("", "1111=onLoadResourceError:"+e);
				}
			}

		}); 
		 
	}
	
	private void webViewInit(){
		webview = (WebView) findViewById(R.id.webView);
        webSettings = webview.getSettings();
        webSettings.setSaveFormData(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        // Clears the disk cache as well on every launch, so pages are fetched fresh.
        webview.clearCache(true);
        webview.addJavascriptInterface(new BluetoothInte(this.getApplicationContext(), bleDev), "blueObj");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		// Back goes back in page history and arms the two-press exit. With no history, the default
		// handling runs and closes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && this.webview.canGoBack()) {
			this.webview.goBack();

			exitBy2Click();
			res = true;
		}else{
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}
	
	/**
	 * A second call within 500 ms of the first finishes the activity and ends the process. Each
	 * first call starts a new Timer thread that resets the flag.
	 */
	private void exitBy2Click() {
		if (!isExit) {
			isExit = true;
			Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {

				@Override
				public void run() {
					isExit = false;
				}
			}, 500);
		} else {
			finish();
			System.exit(0);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public void onDestroy(){	
		// Must run before super.onDestroy, because it unbinds the service and unregisters the
		// receiver that initBlueDevice set up with this context.
		bleDev.closeBlueServ();
		
		super.onDestroy();
	}
}
