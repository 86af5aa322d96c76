/*
 * Checks MainActivity apart from Bluetooth: what it loads and starts, which links stay in the
 * WebView, automatic login from saved credentials, saving credentials seen in a login request,
 * back navigation and the options menu. Every test starts the app through AppHost. PostingWebView
 * takes the place of the WebView shadow so that postUrl calls can be inspected.
 */
package cn.cytero.xf8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.webkit.WebView;

import cn.cytero.xf8.cookie.Cookie;
import cn.cytero.xf8.inte.BluetoothInte;
import cn.cytero.xf8.util.Params;
import cn.cytero.xf8.version.VersionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.PostingWebView.class)
public class MainActivityTest {

	/** Stock ShadowWebView records no postUrl. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * Only the latest postUrl call is kept, so tests set postedUrl to null beforehand to
		 * detect whether a new post happens.
		 */
		String postedUrl;
		byte[] postedData;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			postedUrl = url;
			postedData = postData;
		}
	}

	@Test
	public void startLoadsThePageWithTheBridgeAndStartsTheServices() throws Exception {
		MainActivity main = AppHost.start().get();
		WebView webView = AppHost.webView(main);
		Application app = RuntimeEnvironment.getApplication();

		assertEquals("file:///android_asset/www/app.index.html", shadowOf(webView).getLastLoadedUrl());
		// Opening the asset proves the loaded page exists; if the file is absent, open throws and
		// the test fails.
		main.getAssets().open("www/app.index.html").close();
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertTrue(shadowOf(webView).getJavascriptInterface("blueObj") instanceof BluetoothInte);
		// The version check service has been started, and exactly one service connection is bound.
		assertEquals(VersionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
	}

	@Test
	public void shopLinksStayInsideOtherLinksGoToTheSystem() {
		MainActivity main = AppHost.start().get();
		WebView webView = AppHost.webView(main);
		for (String url : new String[] { "http://app.shop.example/a", "https://app.shop.example/b", "file:///android_asset/www/c.html" }) {
			// true together with the last loaded URL shows that the activity's client loaded the
			// link in the WebView itself.
			assertTrue(AppHost.follow(main, url));
			assertEquals(url, shadowOf(webView).getLastLoadedUrl());
		}
		assertNull(shadowOf(main).getNextStartedActivity());

		// pages of other sites and local files never get the bridge
		for (String url : new String[] { "tel:12345", "https://elsewhere.example/x", "file:///sdcard/x.html" }) {
			// Other schemes, other hosts, and files outside the app's assets are handed to the
			// system as an ACTION_VIEW intent carrying the same URL.
			AppHost.follow(main, url);
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(url, intent.getDataString());
		}
		assertEquals("file:///android_asset/www/c.html", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void savedCredentialsLogInUntilASessionIsKept() {
		MainActivity main = AppHost.start().get();
		new Cookie(main).saveCookie(Params.cookieUser, "anna");
		new Cookie(main).saveCookie(Params.cookiePassword, "secret");
		PostingWebView shadow = Shadow.extract(AppHost.webView(main));

		AppHost.follow(main, "http://app.shop.example" + Params.shopMain);
		// Reaching the shop's main page with credentials saved makes the activity post them as a
		// form body to the login URL.
		assertEquals(Params.loginUrl, shadow.postedUrl);
		assertArrayEquals("username=anna&password=secret".getBytes(), shadow.postedData);

		shadow.postedUrl = null;
		// A login URL carrying a jsessionid marks a session as kept, and after that the main page
		// no longer triggers a post.
		AppHost.follow(main, "http://app.shop.example" + Params.shopLogin + ";jsessionid=ABC123");
		AppHost.follow(main, "http://app.shop.example" + Params.shopMain);
		assertNull(shadow.postedUrl);
	}

	@Test
	public void loginLoadSavesTheCredentials() {
		MainActivity main = AppHost.start().get();
		WebView webView = AppHost.webView(main);
		SharedPreferences saved = main.getSharedPreferences(Params.cookieName, Context.MODE_PRIVATE);

		// A login request without a query saves nothing. Once username and password appear in the
		// query, both are stored under the Params keys.
		shadowOf(webView).getWebViewClient().onLoadResource(webView, "http://app.shop.example/shop/login.jspx");
		assertFalse(saved.contains(Params.cookieUser));

		shadowOf(webView).getWebViewClient().onLoadResource(webView,
				"http://app.shop.example/shop/login.jspx?username=anna&password=secret");
		assertEquals("anna", saved.getString(Params.cookieUser, null));
		assertEquals("secret", saved.getString(Params.cookiePassword, null));
	}

	@Test
	public void backStepsBackInTheWebViewHistory() {
		MainActivity main = AppHost.start().get();
		WebView webView = AppHost.webView(main);
		// the page engine keeps the history: Robolectric's WebView is told of each page
		shadowOf(webView).pushEntryToHistory(Params.url);
		AppHost.follow(main, Params.healthyUrl);
		shadowOf(webView).pushEntryToHistory(Params.healthyUrl);

		// With two history entries, back goes one step within the WebView and the key is consumed,
		// so the activity keeps running.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(main.isFinishing());
	}

	@Test
	public void optionsMenuInflates() {
		MainActivity main = AppHost.start().get();
		// A RoboMenu lets the menu be inflated without a real window.
		assertTrue(main.onCreateOptionsMenu(new RoboMenu(main)));
	}
}
