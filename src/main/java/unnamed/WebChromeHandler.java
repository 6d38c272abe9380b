/*
 * Acts as the WebView's chrome client for ResponseFragment. It routes bridge prompts to the
 * fragment, flags console output, refuses custom views and grants geolocation only to file URLs.
 */
package unnamed;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class WebChromeHandler extends WebChromeClient {
	private ResponseFragment owner;
	/**
	 * The last URL whose bridge call was accepted; later prompts from that same URL pass without
	 * the content-directory check.
	 */
	private String pendingOrigin;

	WebChromeHandler(ResponseFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onConsoleMessage(String message, int lineNumber, String sourceID) {
		// Any console message sets consoleErrored, which the consoleLogNotWorking bridge call then
		// reports as false.
		owner.consoleErrored = true;
		ResponseFragment.logConsoleMessage();
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	@Override
	public boolean onConsoleMessage(ConsoleMessage message) {
		onConsoleMessage(message.message(), message.lineNumber(), message.sourceId());
		return true;
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String callArgs, JsPromptResult result) {
		boolean resultSet;
		if (message != null) {
			// A prompt is a bridge call only when it carries this fragment's token and comes from
			// an accepted URL. The rest of the message, such as "alert:3", goes to
			// handleBridgeCall, and its answer, which may be null, confirms the prompt.
			if (message.startsWith(owner.bridgeToken) && url != null
					&& (url.equals(pendingOrigin) || owner.isBridgeOrigin(url))) {
				pendingOrigin = url;
				try {
					String response = owner.handleBridgeCall(message.substring(owner.bridgeToken.length()), callArgs);
					result.confirm(response);
				} catch (Exception e) {
					Log.e(ResponseFragment.LOG_TAG, "Failed to handle JS bridge call", e);
					result.cancel();
				}
				resultSet = true;
			} else if (message.startsWith(":js2n:")) {
				Log.w(ResponseFragment.LOG_TAG, "Blocked access to bridge from '" + url + "'");
				result.cancel();
				resultSet = true;
			} else {
				resultSet = false;
			}
		} else {
			resultSet = false;
		}
		return resultSet;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		if (callback != null) {
			// Custom views are refused by reporting them hidden at once.
			callback.onCustomViewHidden();
		}
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		if (callback != null) {
			if (origin.startsWith("file://")) {
				callback.invoke(origin, true, false);
			} else {
				Log.w(ResponseFragment.LOG_TAG, "Refusing geolocation permission for origin '" + origin + '\'');
				callback.invoke(origin, false, false);
			}
		}
	}
}
