/*
 * Binds a title, a progress bar and a WebView from an inflated layout to a document described by a
 * string-array resource, then starts loading its page. DocumentWebViewClient reads fallbackLoaded,
 * progressBar and webView from this class. It uses them to toggle visibility and switch to the
 * fallback page on error.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.pridano.android.PlukApplication;
import net.pridano.android.R;

public final class DocumentView {
   static final String TAG;
   /**
    * Set by the web client the first time it loads the fallback, so an error on the fallback page
    * does not load it again.
    */
   boolean fallbackLoaded = false;
   final PlukApplication app;
   private final TextView titleView;
   final ProgressBar progressBar;
   final WebView webView;

   public static DocumentView create(Activity activity, View parent, int docsResId) {
      // The cast-free lookup throws if the resource is not a string array; fewer than two entries
      // fail when indexed below.
      return new DocumentView(activity, parent, activity.getResources().getStringArray(docsResId));
   }

   // docs holds the title, the document URL and an optional fallback URL
   private DocumentView(Activity activity, View parent, String[] docs) {
      this.app = (PlukApplication)activity.getApplication();
      this.titleView = (TextView)parent.findViewById(R.id.title);
      this.progressBar = (ProgressBar)parent.findViewById(R.id.progress);
      this.webView = (WebView)parent.findViewById(R.id.content);
      this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
      this.webView.setBackgroundColor(Color.TRANSPARENT);
      this.webView.getSettings().setSupportZoom(false);
      this.webView.setWebViewClient(new DocumentWebViewClient(this, docs, activity));
      this.titleView.setText(docs[0]);
      this.loadPage(docs[1]);
   }

   protected final void loadPage(String url) {
      // Both the first URL and the fallback go through resolveCdnUrl before loading.
      this.webView.loadUrl(PlukApplication.resolveCdnUrl(url));
   }

   public final boolean goBack() {
      boolean goneBack;
      // True only when the WebView had history to step back through, so the caller treats the back
      // press as consumed.
      if(this.webView.canGoBack()) {
         this.webView.goBack();
         goneBack = true;
      } else {
         goneBack = false;
      }

      return goneBack;
   }

   static {
      TAG = PlukApplication.qualify("ui");
   }
}
