/*
 * Runs VersionService's update check against a server started as a separate Java process that
 * serves a folder over HTTP. The app's plain-HTTP requests are routed to that server through the
 * JVM proxy properties. Each test sets the signatures of the installed package and of the
 * downloaded archive, starts the service, and then waits for the log line that marks how the check
 * ended. The answer comes in real time over the network, so the tests poll with sleeps rather than
 * advancing the looper.
 */
package cn.cytero.xf8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;

import cn.cytero.xf8.util.Params;
import cn.cytero.xf8.version.VersionService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The daily update check against the shop stand-in of stubs/, reached through the proxy setting. */
@RunWith(RobolectricTestRunner.class)
public class VersionTest {
	private Process shop;

	/** Starts stubs/ShopServer.java on a free port serving folder and points the app at it. */
	private void shop(String folder) throws Exception {
		shop = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ShopServer.java", "0", folder)
				.redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(shop.getInputStream())).readLine();
		// With http.proxyHost set, every plain-HTTP URL the app opens goes to this server whatever
		// its host; stopShop clears the properties afterwards.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", line.replaceAll(".*127\\.0\\.0\\.1:(\\d+).*", "$1"));
	}

	@After
	public void stopShop() {
		shop.destroy();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Starts the app with the given signatures installed and on the download, and waits for the check. */
	private MainActivity check(String installed, String downloaded, String answer) throws Exception {
		MainActivity main = AppHost.start().get();
		// The installed signature goes on the package manager's own record for this package, and
		// the archive info is keyed by the path the download is saved to, so the service compares
		// exactly these two values.
		shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).signatures =
				new Signature[] { new Signature(installed) };
		PackageInfo archive = new PackageInfo();
		archive.packageName = main.getPackageName();
		archive.signatures = new Signature[] { new Signature(downloaded) };
		shadowOf(main.getPackageManager()).setPackageArchiveInfo(apk().getAbsolutePath(), archive);

		Robolectric.buildService(VersionService.class).create();
		// Waits up to 200 × 50 ms = 10 s for answer to appear in the log, then fails if it never
		// came.
		for (int i = 0; i < 200 && !AppHost.logged(answer); i++) {
			Thread.sleep(50);
		}
		assertTrue(AppHost.logged(answer));
		return main;
	}

	private static File apk() {
		return new File(Environment.getExternalStorageDirectory(), Params.apkName);
	}

	@Test
	public void newerVersionWithTheSameSignatureOpensTheInstaller() throws Exception {
		shop("stubs/shop");
		MainActivity main = check("0a0b", "0a0b", "版本有更新");
		Intent installer = null;
		// The installer intent follows the download, so the application is polled for it for up to
		// 10 s.
		for (int i = 0; i < 200 && (installer = shadowOf(main.getApplication()).getNextStartedActivity()) == null; i++) {
			Thread.sleep(50);
		}
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(apk()), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertTrue((installer.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals(Files.readString(new File("stubs/shop/download/android/xf8.apk").toPath()), Files.readString(apk().toPath()));
	}

	@Test
	public void otherSignatureIsRefused() throws Exception {
		shop("stubs/shop");
		MainActivity main = check("0a0b", "0c0d", "安装包签名不一致");
		assertNull(shadowOf(main.getApplication()).getNextStartedActivity());
	}

	@Test
	public void sameVersionDownloadsNothing() throws Exception {
		File folder = Files.createTempDirectory("shop").toFile();
		new File(folder, "download/android").mkdirs();
		// A version.txt of 1.0 must lead to no download. The package file is deleted beforehand so
		// that its absence afterwards proves nothing was fetched.
		Files.writeString(new File(folder, "download/android/version.txt").toPath(), "1.0");
		shop(folder.getPath());
		apk().delete();
		check("0a0b", "0a0b", "服务端新版本:1.0");
		Thread.sleep(300);
		assertFalse(AppHost.logged("版本有更新"));
		assertFalse(apk().exists());
	}

	@Test
	public void missingVersionFileEndsTheCheckQuietly() throws Exception {
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		// An empty folder serves no version file. The handler collects exceptions that escape any
		// thread, so a crash in the check would fail the test.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		shop(Files.createTempDirectory("shop").toString());
		check("0a0b", "0a0b", "服务端新版本:");
		Thread.sleep(300);
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertEquals(List.of(), crashes);
		assertFalse(AppHost.logged("版本有更新"));
	}
}
