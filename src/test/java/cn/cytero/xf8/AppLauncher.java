/*
 * Runs the app once under Robolectric as a manual launch. It echoes every log line to standard
 * output and asserts nothing.
 */
package cn.cytero.xf8;

import static org.robolectric.Shadows.shadowOf;

import cn.cytero.xf8.version.VersionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric is the app's host here. Plays only the host's part (Bluetooth on,
 * BPUBleService bound, MainActivity set up, the VersionService it started created) and prints
 * the app's log and the WebView's URL. Run with: mvn -B test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		// The stream is set before start so that log calls from the launch itself already appear.
		ShadowLog.stream = System.out;
		MainActivity main = AppHost.start().get();
		Robolectric.buildService(VersionService.class).create();
		AppHost.idle(0);
		System.out.println("WebView: " + shadowOf(AppHost.webView(main)).getLastLoadedUrl());
		// waits, bounded, until the update check has answered
		for (int i = 0; i < 300 && !AppHost.logged("服务端新版本"); i++) {
			Thread.sleep(50);
		}
		Thread.sleep(200);
		// This second loop waits only while an update has been reported and neither a signature
		// mismatch nor a download error has been logged, for at most 300 × 50 ms = 15 s.
		for (int i = 0; i < 300 && AppHost.logged("版本有更新") && !AppHost.logged("签名不一致") && !AppHost.logged("下载错误"); i++) {
			Thread.sleep(50);
		}
	}
}
