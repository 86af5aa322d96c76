/*
 * Downloads an update package into the root of external storage and then hands that file to the
 * system's package installer through a view intent. openFile expects the File that downLoadFile
 * returned, once the download has finished.
 */
package cn.cytero.xf8.version;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import cn.cytero.xf8.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VersionDowland {

	/**
	 * 下载文件到外部存储，安装程序可以读取
	 */
	public File downLoadFile(String url, String name, MainActivity main) throws IOException {
		// FileOutputStream truncates any existing file of this name, so an earlier download is
		// overwritten rather than appended to.
		File file = new File(Environment.getExternalStorageDirectory(), name);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		InputStream in = conn.getInputStream();
		FileOutputStream out = new FileOutputStream(file);
		try {
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} finally {
			out.close();
			in.close();
			conn.disconnect();
		}
		return file;
	}

	/**
	 * 打开安装程序
	 */
	public void openFile(File file, MainActivity main) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		main.startActivity(intent);
	}
}
