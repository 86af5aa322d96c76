/*
 * Checks for a newer app build and opens it for install. newVersion reads the installed
 * versionName, then on a new thread fetches the server's version text and compares both as decimal
 * numbers. When the server's number is larger, it downloads the package and opens it only if its
 * package name and signatures match the installed app.
 */
package cn.cytero.xf8.version;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.cytero.xf8.MainActivity;
import cn.cytero.xf8.net.NetTool;
import cn.cytero.xf8.util.Params;

import java.io.File;
import java.util.Arrays;

public class Version {
	private MainActivity main = null;
	private PackageManager manager = null;
	private PackageInfo info = null;
	private String version = "";
	private String newVersion = "";
	private Boolean ver = false;

	public Version(MainActivity main) {
		this.main = main;
	}

	public void newVersion() {
		try {
			manager = main.getPackageManager();
			info = manager.getPackageInfo(main.getPackageName(), 0);
			version = info.versionName;
			// The fetch and download run on this separate thread, off the caller's thread.
			Thread thread = new Thread(getVersion);
			thread.start();
		} catch (Exception e) {
			Log.e("", "1111====:" + e);
		}
	}

	Runnable getVersion = new Runnable() {
		public void run() {
			NetTool netTool = new NetTool();
			newVersion = netTool.doGet(Params.verUrl);
			Log.v("", "1111====新版本检测,当前版本:" + version + "，服务端新版本:" + newVersion);
			boolean newer = false;
			try {
				// Versions compare as doubles: "1.10" parses to 1.1, which is below "1.2", so it
				// is not newer. Unparsable text leaves newer false and skips the download.
				newer = Double.parseDouble(newVersion) > Double.parseDouble(version);
			} catch (Exception e) {
				Log.e("", "1111====版本号错误:" + e);
			}
			if (newer) {
				Log.v("", "1111====版本有更新");
				try {
					VersionDowland vd = new VersionDowland();
					File file = vd.downLoadFile(Params.apkUrl, Params.apkName, main);
					if (matchesInstalledPackage(file)) {
						vd.openFile(file, main);
					} else {
						Log.e("", "1111====安装包签名不一致");
					}
				} catch (Exception e) {
					Log.e("", "1111====下载错误:" + e);
				}
			}
		}
	};

	/**
	 * True only when the file exists, parses as a package with this app's name, has at least one
	 * signature, and its signature array equals the installed one element by element in order.
	 */
	private boolean matchesInstalledPackage(File file) throws PackageManager.NameNotFoundException {
		if (file == null || !file.exists()) {
			return false;
		}
		PackageInfo archive = manager.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || !main.getPackageName().equals(archive.packageName)) {
			return false;
		}
		PackageInfo installed = manager.getPackageInfo(main.getPackageName(), PackageManager.GET_SIGNATURES);
		if (archive.signatures == null || archive.signatures.length == 0 || installed.signatures == null) {
			return false;
		}
		return Arrays.equals(archive.signatures, installed.signatures);
	}
}
