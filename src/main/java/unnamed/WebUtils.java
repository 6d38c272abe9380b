/*
 * Static helpers for Android UI, HTTP date strings, stream reading, file URLs and flattening
 * string maps. The only mutable state they share is the id counter.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import net.pridano.android.PlukApplication;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

public final class WebUtils {
	static final String TAG_UI = PlukApplication.qualify("ui");
	private static final TimeZone GMT = TimeZone.getTimeZone("GMT");
	private static final AtomicInteger counter = new AtomicInteger(0);

	public static void hideKeyboard(Dialog dialog) {
		hideKeyboard(dialog.getContext(), dialog.getWindow());
	}

	public static void hideKeyboard(Activity activity) {
		hideKeyboard(activity, activity.getWindow());
	}

	/**
	 * Uses the content view's window token. Nothing happens when there is no content view or no
	 * input method service.
	 */
	private static void hideKeyboard(Context context, Window window) {
		View view = window.getDecorView().findViewById(android.R.id.content);
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}

	public static void fixPanning(Activity activity) {
		Window window = activity.getWindow();
		if (window != null) {
			// Starting through retry means the first check comes 200 ms later rather than at once.
			new PanningFix(window).retry();
		}
	}

	/**
	 * Requires a stream that supports mark. A null prefix counts as a match, and the stream is
	 * rewound to its marked point whether or not it matches.
	 */
	public static boolean startsWithBytes(InputStream in, byte[] bytes) throws IOException {
		if (bytes == null) {
			return true;
		}
		int len = bytes.length;
		in.mark(len);
		try {
			for (int i = 0; i < len; i++) {
				// Masking turns a signed byte into 0 to 255, the range read returns: (byte) 0x89
				// is -119 but compares as 137. The -1 returned at end of stream never matches.
				if (in.read() != (bytes[i] & 0xFF)) {
					return false;
				}
			}
			return true;
		} finally {
			in.reset();
		}
	}

	public static long parseLongOr(String value, long defaultValue) {
		try {
			// Long.parseLong also throws NumberFormatException for null, so null yields the
			// default too.
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static long parseHttpDate(String value) {
		if (value != null) {
			try {
				return DateUtils.parseDate(value).getTime();
			} catch (DateParseException e) {
				// nop
			}
		}
		return -1;
	}

	public static String formatHttpDate(long value) {
		// A new format per call avoids sharing SimpleDateFormat, which is not thread-safe.
		// Locale.US keeps the day and month names in English.
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(GMT);
		return format.format(new Date(value));
	}

	public static String readFile(File file) throws IOException {
		return readStream(new FileInputStream(file));
	}

	public static String readStream(InputStream in) throws IOException {
		try {
			InputStreamReader reader = new InputStreamReader(in, Charsets.UTF_8);
			StringBuilder result = new StringBuilder();
			CharStreams.copy(reader, result);
			return result.toString();
		} finally {
			// The stream is closed even when decoding or copying fails.
			in.close();
		}
	}

	public static String toFileUrl(File file) {
		if (file == null) {
			return null;
		} else {
			String url = file.toURI().toString();
			if (!url.startsWith("file:///")) {
				url = "file://" + url.substring(5);
			}
			return url;
		}
	}

	public static Intent viewIntent(String url) {
		// NEW_TASK lets the intent start an activity from a context that is not an activity.
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	public static int nextId() {
		// Ids start at 1 and are unique within the process.
		return counter.incrementAndGet();
	}

	public static String[] mapToArray(Map<String, String> map) {
		if (map != null) {
			String[] result = new String[map.size() * 2];
			int i = 0;
			for (Map.Entry<String, String> e : map.entrySet()) {
				result[i++] = e.getKey();
				result[i++] = e.getValue();
			}
			return result;
		} else {
			return null;
		}
	}

	public static Map<String, String> arrayToMap(String[] arr) {
		if (arr != null) {
			Map<String, String> result = new HashMap<String, String>(arr.length);
			// A trailing odd element is ignored, so [a, 1, b] gives {a=1}; a repeated key keeps
			// its last value.
			for (int i = 0; i + 1 < arr.length; i += 2) {
				result.put(arr[i], arr[i + 1]);
			}
			return result;
		} else {
			return null;
		}
	}
}
