/*
 * Gives a touched view focus on down or up when it lacks focus, and returns false so the touch
 * still reaches the view.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

final class TouchFocusListener implements View.OnTouchListener {
	TouchFocusListener() {
		// Nothing to do.
	}

	@Override
	public final boolean onTouch(View view, MotionEvent motionEvent) {
		int action = motionEvent.getAction();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) && !view.hasFocus()) {
			view.requestFocus();
		}
		return false;
	}
}
