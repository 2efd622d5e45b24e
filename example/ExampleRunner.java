/*
 * The example's host: Robolectric stands in for the phone. It starts the ad server's stand-in,
 * starts ExampleActivity and runs the main looper until both ads have come or 10 s have passed.
 * The run passes when they came. The WebView stand-in in stubs/webview reports each ad page as
 * loaded, which Robolectric's own WebView doesn't.
 */
package example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {
	@Test
	public void run() throws Exception {
		AdServer.start();
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();

		long end = System.currentTimeMillis() + 10000;
		while (!(activity.bannerReceived && activity.interstitialShown) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(2);
		}
		assertTrue("the banner came", activity.bannerReceived);
		assertTrue("the interstitial came and showed", activity.interstitialReceived && activity.interstitialShown);
	}
}
