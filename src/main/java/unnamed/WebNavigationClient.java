/*
 * Keeps WebView navigation inside the bundle's content directory.
 */
package unnamed;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class WebNavigationClient extends WebViewClient {
	private ResponseFragment owner;

	WebNavigationClient(ResponseFragment owner) {
		this.owner = owner;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean overriding;
		// Any non-empty URL outside that directory is opened by another app and not loaded here;
		// empty URLs and bridge URLs load normally.
		if (url != null && url.length() != 0 && !owner.isBridgeOrigin(url)) {
			owner.openExternalUrl(url);
			overriding = true;
		} else {
			overriding = false;
		}
		return overriding;
	}
}
