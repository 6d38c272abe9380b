/*
 * When the dialog is dismissed, calls WebUtils.hideKeyboard for the same dialog, which it holds
 * from construction.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;

final class DialogDismissListener implements DialogInterface.OnDismissListener {
   private Dialog dialog;

   DialogDismissListener(Dialog dialog) {
      this.dialog = dialog;
   }

   public final void onDismiss(DialogInterface dialogInterface) {
      WebUtils.hideKeyboard(this.dialog);
   }
}
