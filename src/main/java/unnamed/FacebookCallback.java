/*
 * Adapts the Facebook listener callbacks into one onResult(Bundle) hook for subclasses. Completion
 * always delivers a non-null bundle. Errors and cancellation deliver null after logging, and
 * errors also show a toast, so subclasses can treat null as failure.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.FacebookError;

import net.pridano.android.MainActivity;
import net.pridano.android.R;

public class FacebookCallback implements FacebookListener {
   /**
    * Used only to show the error toast.
    */
   private final Context context;

   public FacebookCallback(Context ctx) {
      this.context = ctx;
   }

   public final void onError(FacebookError e) {
      this.showError(e, e.getErrorCode());
   }

   public final void onDialogError(DialogError e) {
      this.showError(e, e.getErrorCode());
   }

   private void showError(Exception e, int errorCode) {
      Log.e(MainActivity.getTag(), "Facebook error (" + errorCode + ")" + e.getMessage());
      // Codes of zero or more show the internal error, a failed SSL handshake the SSL error, other
      // negatives the connection error.
      Toast.makeText(this.context, errorCode >= 0?R.string.pluk_error_internal:(errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE?R.string.pluk_error_ssl:R.string.pluk_error_connection), Toast.LENGTH_LONG).show();
      // The error is passed on as a null result after the toast.
      this.onResult(null);
   }

   public final void onComplete(Bundle values) {
      if(values == null) {
         // Replaced with an empty bundle so a completed dialog is never taken for a failure.
         values = new Bundle();
      }

      this.onResult(values);
   }

   public final void onCancel() {
      Log.d(MainActivity.getTag(), "Facebook action cancelled");
      this.onResult(null);
   }

   /**
    * Does nothing here; subclasses override it to act on the result.
    */
   protected void onResult(Bundle result) {
   }
}
