/*
 * Handles either button of a script alert. It clears the fragment's dialog and busy flag, then
 * sends true to the alert's callback for the positive button and false for any other button.
 */
package unnamed;

import android.content.DialogInterface;

final class JsDialogClickListener implements DialogInterface.OnClickListener {
	private ResponseFragment owner;
	private int callbackId;

	JsDialogClickListener(ResponseFragment owner, int callbackId) {
		this.owner = owner;
		this.callbackId = callbackId;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		owner.dialog = null;
		owner.busy = false;
		boolean confirmed = which == DialogInterface.BUTTON_POSITIVE;
		owner.sendResultToJs(callbackId, confirmed);
	}
}
