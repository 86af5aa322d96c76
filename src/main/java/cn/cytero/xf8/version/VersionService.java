package cn.cytero.xf8.version;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import cn.cytero.xf8.MainActivity;
import cn.cytero.xf8.util.SaveActivity;

/**
 * Started, non-bindable service that takes MainActivity from SaveActivity. It runs a background
 * loop that calls Version.newVersion and then sleeps for one day.
 */
public class VersionService extends Service{
	public MainActivity main = null;
	private Thread thread = null;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		SaveActivity globalVariable = (SaveActivity) getApplication();
		main = globalVariable.getMain();
		Log.v("","1111====:Version服务启动"+main);
		thread = new Thread(chkVersion);
		thread.start();
	}
	@Override
	public void onDestroy() {
		// Interrupting wakes the sleep with InterruptedException, which the catch below logs,
		// ending the loop.
		thread.interrupt();
		super.onDestroy();
	}
	Runnable chkVersion = new Runnable() {
		public void run() {
			try{
				Version ver = new Version(main);
				// check once a day
				while(true){
					ver.newVersion();
					// 86,400,000 ms is 24 hours.
					Thread.sleep(86400000);
				}
			}catch(Exception e){
				Log.e("","1111====chkVersionError:"+e);
			}
		}
	};
}
