/*
 * Treats cancelling the dialog the same as pressing its negative button, by routing it through
 * onClick.
 */
package unnamed;

import android.content.DialogInterface;

public abstract class CancelAsNegativeListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

	@Override
	public void onCancel(DialogInterface dialog) {
		onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
	}

}
