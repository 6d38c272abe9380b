/*
 * Shows one cached content bundle as an HTML page in a WebView and lets its script reach native
 * features through a prompt-based bridge. onCreateView sets up the views and clients.
 * onActivityCreated resolves the bundle once and calls loadPage, which fills a PageContext into
 * the bundle's template. WebChromeHandler passes bridge prompts to handleBridgeCall, which either
 * answers at once or answers later through sendResultToJs when a dialog, share or push
 * acknowledgement finishes. The busy flag keeps alerts, video and shares from overlapping, and the
 * fragment is registered with the state store only between onResume and onPause.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import java.io.EOFException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.pridano.android.PlukApplication;
import net.pridano.android.R;
import net.pridano.android.VideoPlayerActivity;
import net.pridano.android.svc.ContentService;
import net.pridano.android.svc.EventPushService;
import net.pridano.android.svc.EventQueueService;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import org.codehaus.jackson.map.JsonMappingException;

@SuppressLint("UseSparseArrays")
public final class ResponseFragment extends Fragment implements BusRegistrant, BackPressListener {
	static final String LOG_TAG = PlukApplication.qualify("ui");
	private static final String JS_TAG = PlukApplication.qualify("js");
	/**
	 * Request code for the video player; onActivityResult clears busy only for this code.
	 */
	private static final int REQUEST_CODE = 4099;
	/**
	 * Sentinel for a bridge call that is answered later: handleBridgeCall then returns null, and
	 * encodeResult refuses it.
	 */
	private static Object NO_RESULT = new Object();
	private PlukApplication app;
	private WebView webView;
	private JsonMapper mapper;
	private TextView titleView;
	private View shareButton;
	private String pageId;
	CachedContent page;
	/**
	 * Random for each fragment and given to the page as _glue. Prompts must start with it, as in
	 * ":js2n:<uuid>:alert:3", before WebChromeHandler passes them on.
	 */
	final String bridgeToken = ":js2n:" + UUID.randomUUID().toString() + ":";
	boolean consoleErrored = false;
	/**
	 * True while an alert, a video or a share is open; cleared by JsDialogClickListener,
	 * onActivityResult, onShareResult and onPause.
	 */
	boolean busy = false;
	DialogInterface dialog;
	/**
	 * shareRequestId is 0 when no share is pending; shareCallbackId is the script callback to
	 * answer, and it is 0 for the share button.
	 */
	private int shareRequestId, shareCallbackId;
	/**
	 * Maps push request ids to script callback ids until the matching PushAck arrives.
	 */
	private Map<Integer, Integer> callbackIds = new HashMap<Integer, Integer>();
	/**
	 * True only inside handleBridgeCall, where sendResultToJs refuses to run, so a result found
	 * there must be returned rather than pushed.
	 */
	private boolean buffering = false;

	public ResponseFragment() {
		super();
	}

	/**
	 * rid names the content bundle, pid and source reach the page as pid and src, and a non-empty
	 * query is appended to the page URL.
	 */
	public static ResponseFragment newInstance(String source, String rid, String pid, String query) {
		ResponseFragment f = new ResponseFragment();
		Bundle args = new Bundle(4);
		args.putString("source", source);
		args.putString("rid", rid);
		args.putString("pid", pid);
		args.putString("query", query);
		f.setArguments(args);
		return f;
	}

	public final String getRequestId() {
		return getArguments().getString("rid");
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.response, container, false);
		titleView = (TextView) v.findViewById(R.id.title);
		webView = (WebView) v.findViewById(R.id.content);
		WebSettings set = webView.getSettings();
		set.setJavaScriptEnabled(true);
		set.setPluginsEnabled(true);
		set.setRenderPriority(WebSettings.RenderPriority.HIGH);
		set.setGeolocationEnabled(true);
		set.setDomStorageEnabled(false);
		set.setDatabaseEnabled(false);
		set.setSupportZoom(false);
		set.setSaveFormData(false);
		set.setSavePassword(false);
		set.setSupportMultipleWindows(false);
		set.getUserAgentString();
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setBackgroundColor(getResources().getColor(R.color.not_loaded));
		// WebChromeHandler serves bridge prompts, and WebNavigationClient sends links outside the
		// content directory to other apps.
		webView.setWebChromeClient(new WebChromeHandler(this));
		webView.setWebViewClient(new WebNavigationClient(this));
		webView.setOnTouchListener(new TouchFocusListener());

		shareButton = v.findViewById(R.id.share);
		shareButton.setOnClickListener(new PageShareClickListener(this));

		return v;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Only the first call looks up the bundle; each new view gets its title and the page loaded.
		Bundle args = getArguments();
		if (page == null) {
			String id = args.getString("rid");
			app = (PlukApplication) getActivity().getApplication();
			mapper = app.getObjectMapper();
			page = app.getContentManager().getBundle(id);
		}
		titleView.setText(page.getItemMeta().screenTitle);
		// INVISIBLE rather than GONE keeps the button's space when the bundle has no sharing info.
		shareButton.setVisibility(page.getItemMeta().sharing != null ? View.VISIBLE : View.INVISIBLE);
		// pageId is reread from the arguments on each call, so changes made by reloadWithQuery are
		// used when the view is rebuilt.
		loadPage(args.getString("source"), pageId = args.getString("pid"), args.getString("query"));
	}

	private void loadPage(String source, String pid, String query) {
		// Example: query "a=1" makes the base URL the index URI plus "?a=1"; the same string also
		// serves as the history URL.
		String base = page.getIndexUriString();
		if (query != null && query.length() > 0) {
			base += "?" + query;
		}

		try {
			String template = WebUtils.readFile(page.getIndexFile());

			// Page context handed to the HTML template
			PageContext context = new PageContext();
			context._glue = bridgeToken;
			Locale locale = app.getConfiguration().locale;
			String language = locale.getLanguage();
			String country = locale.getCountry();
			// Language "en" with country "US" gives "en-US"; an empty country leaves "en".
			context._language = country.length() > 0 ? language + "-" + country : language;
			context.lib = "file:///android_asset/lib/";
			context.arn = app.getApiHost().toURI() + "/";
			context.cdn = app.getCdnHost().toURI() + "/";
			context.platform = "android";
			context.platformVersion = app.getRelease();
			context.version = app.getVersionName();
			context.variant = app.getDensitySuffix();
			Configuration configuration = app.getConfiguration();
			context.mcc = configuration.mcc;
			context.mnc = configuration.mnc;
			context.features = new PageFeatures();
			context.features.fonts = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
			SharedPreferences preferences = app.getPreferences();
			PageUser user = new PageUser();
			context.user = user;
			user.uid = preferences.getString("uid", null);
			user.name = preferences.getString("name", null);
			user.email = preferences.getString("email", null);
			user.mobile = preferences.getString("mobile", null);
			List<String> pageIds = page.getPluks();
			context.count = pageIds.size();
			// opid is the first id in the bundle's list, or null when that list is empty.
			context.opid = !pageIds.isEmpty() ? pageIds.get(0) : null;
			context.pid = pid;
			context.src = source;
			context.data = page.getData();
			String storage = page.getStorage();
			// A missing storage value is passed as the string "null".
			context.storage = storage == null ? "null" : storage;

			String html = HtmlTemplater.injectHeaders(template, app.loadApiDocs(), context, app.getObjectMapper());
			webView.loadDataWithBaseURL(base, html, "text/html", "UTF-8", base);
			// Drops earlier history so onBackPressed stays within this load.
			webView.clearHistory();
		} catch (IOException ioe) {
			// A read failure is only logged, and nothing is loaded.
			Log.e(LOG_TAG, "Failed to load HTML: ", ioe);
		}
	}

	/**
	 * Rewrites the arguments as a return visit with the new query and no pid, then reloads the
	 * page.
	 */
	public final void reloadWithQuery(String query) {
		Bundle args = getArguments();
		args.remove("pid");
		args.putString("source", "return");
		args.putString("query", query);
		loadPage("return", pageId = null, query);
	}

	@Override
	public final void onResume() {
		// The host activity must implement ShareCallbackListener, or the cast below throws
		// ClassCastException.
		super.onResume();
		((ShareCallbackListener) getActivity()).onResult(null, false);
		app.getViewTracker().update("response", page.getId(), pageId);
		app.getStateStore().register(this);
	}

	/**
	 * Builds "[[callbackId,json]]"; callback 7 with true gives "[[7,true]]". A zero id or
	 * NO_RESULT throws IllegalArgumentException.
	 */
	private String encodeResult(int callbackId, Object result) throws JsonMappingException {
		Preconditions.checkArgument(callbackId != 0 && result != NO_RESULT);
		return "[[" + callbackId + ',' + mapper.toJson(result) + "]]";
	}

	protected final String handleBridgeCall(String rpcFunction, String callArgs) throws EOFException,
			JsonMappingException {
		// rpcFunction is "name:callbackId", such as "alert:3". A missing colon or a non-numeric id
		// throws, and WebChromeHandler then cancels the prompt. Callback 0 means the script
		// expects no answer.
		int colon = rpcFunction.indexOf(':');
		String name = rpcFunction.substring(0, colon);
		int callbackId = Integer.parseInt(rpcFunction.substring(colon + 1));

		Object result;
		try {
			// Reset in finally, so a handler that throws does not leave sendResultToJs blocked.
			buffering = true;
			if ("store".equals(name)) {
				ContentService.startStoreData(getActivity(), page.getId(), callArgs);
				result = true;
			} else if ("checkUrlSupported".equals(name)) {
				PackageManager pm = getActivity().getPackageManager();
				// True when some activity resolves a view intent for the URL.
				result = pm.resolveActivity(WebUtils.viewIntent(callArgs), PackageManager.MATCH_DEFAULT_ONLY) != null;
			} else if ("openUrl".equals(name)) {
				result = openExternalUrl(callArgs);
			} else if ("alert".equals(name)) {
				// The alert's answer comes later from JsDialogClickListener with this callbackId.
				// While busy, the call answers null, encoded as "[[id,null]]".
				if (!busy) {
					AlertOptions options = mapper.fromJson(callArgs, AlertOptions.class);
					JsDialogClickListener listener = new JsDialogClickListener(this, callbackId);
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(options.title)
							.setMessage(options.message)
							.setCancelable(options.cancelable)
							.setPositiveButton(MoreObjects.firstNonNull(options.confirm, getString(R.string.alert_confirm)), listener);
					// Both buttons share one listener, which tells them apart by the button id;
					// the negative button exists only for cancelable alerts.
					if (options.cancelable) {
						builder.setNegativeButton(MoreObjects.firstNonNull(options.cancel, getString(R.string.alert_cancel)), listener);
					}
					if (options.type != null) {
						if ("info".equalsIgnoreCase(options.type)) {
							builder.setIcon(android.R.drawable.ic_dialog_info);
						} else if ("warning".equalsIgnoreCase(options.type)) {
							builder.setIcon(android.R.drawable.ic_dialog_alert);
						}
					}
					// Kept so onPause() can cancel it and clear busy.
					dialog = builder.show();
					busy = true;
					result = NO_RESULT;
				} else {
					Log.w(LOG_TAG, "Ignoring attempt to show dialog while UI is busy");
					result = null;
				}
			} else if ("playVideo".equals(name)) {
				if (busy) {
					Log.w(LOG_TAG, "Ignoring attempt to play video while UI is busy");
					result = null;
				} else {
					// Missing or empty video arguments answer null without starting the player.
					if (callArgs == null || callArgs.length() == 0) {
						result = null;
					} else {
						Intent intent = VideoPlayerActivity.createIntent(getActivity(), callArgs, page.getId(), pageId);
						startActivityForResult(intent, REQUEST_CODE);
						// Stays busy until onActivityResult sees REQUEST_CODE.
						busy = true;
						result = true;
					}
				}
			} else if ("share".equals(name)) {
				if (!busy) {
					ShareOptions options = mapper.fromJson(callArgs, ShareOptions.class);
					// With no image given, the page's CDN key is used instead.
					if (options.image == null) {
						options.image = PlukApplication.toCdnKey(page.getId());
					}
					startShare(options, callbackId);
					result = NO_RESULT;
				} else {
					Log.w(LOG_TAG, "Ignoring attempt to share while UI is busy");
					result = null;
				}
			} else if ("submit".equals(name)) {
				SubmitOptions options = mapper.fromJson(callArgs, SubmitOptions.class);
				// With a callback, a push sync starts and onCallbackResult answers it later.
				// Without one, the event is only queued, and the true result is dropped because
				// callback 0 returns null.
				if (callbackId != 0) {
					int requestId = WebUtils.nextId();
					callbackIds.put(requestId, callbackId);
					EventPushService.launchPushSync(getActivity(), requestId, page.getId(), pageId, options.target, options.data);
					result = NO_RESULT;
				} else {
					EventQueueService.submitEvent(app, page.getId(), pageId, options.target, options.data);
					result = true;
				}
			} else if ("consoleLog".equals(name)) {
				result = true;
			} else if ("consoleLogNotWorking".equals(name)) {
				// False once any console message has reached WebChromeHandler.
				result = !consoleErrored;
			} else if ("echo".equals(name)) {
				// Parses the argument JSON, so the reply carries it re-serialized.
				result = mapper.fromJson(callArgs, Object.class);
			} else {
				result = null;
			}
		} finally {
			buffering = false;
		}
		// Returns null for deferred results and for callback 0; otherwise it returns the encoded
		// reply that WebChromeHandler confirms the prompt with.
		return result == NO_RESULT || callbackId == 0 ? null : encodeResult(callbackId, result);
	}

	/**
	 * Pushes a deferred result into the page by loading a javascript: URL that calls the page's
	 * _n2js with the encoded payload. Callback 0 is skipped, and encoding failures are only
	 * logged. Calling this during handleBridgeCall throws IllegalStateException.
	 */
	protected final void sendResultToJs(int callbackId, Object result) {
		Preconditions.checkState(!buffering, "nativeToJs buffering not supported");
		if (callbackId != 0) {
			try {
				String payload = encodeResult(callbackId, result);
				webView.loadUrl("javascript:pluk._n2js(" + payload + ")");
			} catch (IOException ioe) {
				Log.e(LOG_TAG, "Unable to perform JS bridge callback", ioe);
			}
		}
	}

	protected static void logConsoleMessage() {
	}

	protected final boolean isBridgeOrigin(String url) {
		// True only for URLs under the bundle's content directory as a file URL; false before page
		// is set.
		return url != null && page != null && url.startsWith(WebUtils.toFileUrl(page.getContentDir()));
	}

	/**
	 * Returns false when no activity handles the URL. The event is queued only after a successful
	 * start, and never for API URLs.
	 */
	protected final boolean openExternalUrl(String url) {
		boolean result;
		try {
			getActivity().startActivity(WebUtils.viewIntent(url));
			if (!PlukApplication.isApiUrl(url)) {
				EventQueueService.submitEvent(app, page.getId(), pageId, url, null);
			}
			result = true;
		} catch (ActivityNotFoundException anfe) {
			Log.e(LOG_TAG, "Unable to open external URL '" + url + "'");
			result = false;
		}
		return result;
	}

	/**
	 * busy and a fresh request id are set before the activity shows the share UI, so that
	 * onShareResult can match the result by that id.
	 */
	protected final void startShare(SharingInfo sharingInfo, int callbackId) {
		shareCallbackId = callbackId;
		shareRequestId = WebUtils.nextId();
		busy = true;
		EventQueueService.submitEvent(app, page.getId(), pageId, "urn:pluk:share-initiated:fb", null);
		((ShareCallbackListener) getActivity()).showShare(sharingInfo, shareRequestId);
	}

	@Subscribe
	public final void onShareResult(ShareResultEvent event) {
		// Ignores events for other requests and events that arrive when none is pending. A
		// matching event logs success or failure, answers the script and clears the share state.
		if (shareRequestId != 0 && shareRequestId == event.requestId) {
			EventQueueService.submitEvent(app, page.getId(), pageId, event.success ? "urn:pluk:share-successful:fb"
					: "urn:pluk:share-failed:fb", null);
			sendResultToJs(shareCallbackId, event.success);
			shareRequestId = 0;
			shareCallbackId = 0;
			busy = false;
		}
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is ignored, so any return from the player ends busy.
		if (requestCode == REQUEST_CODE) {
			busy = false;
		}
	}

	@Subscribe
	public final void onCallbackResult(PushAck event) {
		// remove makes sure each request is answered once; unknown ids are ignored.
		Integer callbackId = callbackIds.remove(event.requestId);
		if (callbackId != null) {
			sendResultToJs(callbackId, event.success);
		}
	}

	@Override
	public final boolean onBackPressed() {
		// Goes back in the WebView history; returning false lets the host handle the press, which
		// also happens after onDestroyView.
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return false;
	}

	@Override
	public final void onPause() {
		app.getStateStore().unregister(this);
		// cancel() does not reach JsDialogClickListener, so busy and dialog are reset here, and
		// the alert's callback gets no reply.
		if (dialog != null) {
			dialog.cancel();
			dialog = null;
			busy = false;
		}
		super.onPause();
	}

	@Override
	public final void onDestroyView() {
		// Views are dropped; onBackPressed checks webView for null.
		webView = null;
		titleView = null;
		super.onDestroyView();
	}
}
