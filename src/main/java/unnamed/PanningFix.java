/*
 * Checks whether the window's visible frame is offset and, if so, sets and clears the
 * force-not-fullscreen flag to provoke a resize. It checks again every 200 ms until the offset is
 * gone or the retries run out.
 */
package unnamed;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

final class PanningFix implements Runnable {
	private final View decorView;
	private int remainingRetries = 10;
	private final Window window;

	public PanningFix(Window window) {
		this.window = window;
		this.decorView = window.getDecorView();
	}

	@Override
	public final void run() {
		Rect rect = new Rect();
		this.decorView.getWindowVisibleDisplayFrame(rect);
		if (rect.top != 0 || rect.left != 0) {
			Log.i(WebUtils.TAG_UI, "Trying to force window resize to fix panning");
			this.window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			this.window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			retry();
		}
	}

	public final void retry() {
		// Starting at 10, the pre-decrement posts for the values 9 down to 1, so at most nine
		// checks follow the first retry.
		if (--this.remainingRetries > 0) {
			this.decorView.postDelayed(this, 200);
		}
	}

}
