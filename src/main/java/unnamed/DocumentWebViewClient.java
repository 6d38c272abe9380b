/*
 * Drives a DocumentView's WebView. It shows the progress bar while a page loads and reveals the
 * page when loading finishes. On load or SSL errors it switches once to a fallback document. It
 * sends links that are not CDN URLs to another app. It keeps the document's string array to find
 * the fallback URL at index 2.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class DocumentWebViewClient extends WebViewClient {
   private DocumentView owner;
   private String[] docs;
   private Activity activity;

   DocumentWebViewClient(DocumentView owner, String[] docs, Activity activity) {
      this.owner = owner;
      this.docs = docs;
      this.activity = activity;
   }

   public final void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      this.owner.progressBar.setVisibility(View.VISIBLE);
   }

   public final void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      this.owner.progressBar.setVisibility(View.INVISIBLE);
      // The WebView is revealed only once a page finishes, whether the first page or the fallback.
      this.owner.webView.setVisibility(View.VISIBLE);
   }

   public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      Log.e(DocumentView.TAG, "WebView error (" + description + ")");
      // Both error callbacks end in fallback(), so an error on the fallback page only logs.
      this.fallback();
   }

   @TargetApi(Build.VERSION_CODES.FROYO)
   public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
      Log.e(DocumentView.TAG, "SSL error (" + error + ")");
      this.fallback();
   }

   // Loads the fallback document once, if one is configured
   private void fallback() {
      // With two entries there is no fallback; with three, the first error loads docs[2] and later
      // errors do nothing.
      if(!this.owner.fallbackLoaded && this.docs.length > 2) {
         this.owner.fallbackLoaded = true;
         this.owner.loadPage(this.docs[2]);
      }

   }

   public final boolean shouldOverrideUrlLoading(WebView view, String url) {
      boolean override = true;
      // A link off the CDN opens through a view intent, and returning true keeps the WebView from
      // loading it; CDN links and a null URL return false and load in place.
      if(url != null && !this.owner.app.isCdnUrl(url)) {
         this.activity.startActivity(WebUtils.viewIntent(url));
      } else {
         override = false;
      }

      return override;
   }
}
