/*
 * Stand-in for the WebView's renderer under Robolectric, for the tests and the example.
 * Robolectric's ShadowWebView renders nothing and calls no WebViewClient by itself; this one
 * reports each page given to loadDataWithBaseURL as finished, as a phone's WebView does once the
 * page has loaded. Named in src/test/resources/robolectric.properties.
 */
package webview;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PageFinishingWebView extends ShadowWebView {
	@Implementation
	@Override
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		final WebView view = (WebView) realView;
		final WebViewClient client = getWebViewClient();
		if (client != null) {
			new Handler(Looper.getMainLooper()).post(() -> client.onPageFinished(view, baseUrl));
		}
	}
}
