/*
 * Shows one document inside a fragment. The view is built from the stored string-array resource
 * through DocumentView. The screen name is reported to the application's view tracker on each
 * resume. Back presses are offered first to the document's web history.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.pridano.android.PlukApplication;
import net.pridano.android.R;

public final class DocumentFragment extends Fragment implements BackPressListener {
   private PlukApplication app;
   private DocumentView documentView;

   /**
    * The "document" and "screen" arguments are read back when the view is built and in onResume().
    */
   public static DocumentFragment newInstance(int docsResId, String shareScreen) {
      DocumentFragment fragment = new DocumentFragment();
      Bundle args = new Bundle(2);
      args.putInt("document", docsResId);
      args.putString("screen", shareScreen);
      fragment.setArguments(args);
      return fragment;
   }

   public final void onCreate(Bundle savedState) {
      super.onCreate(savedState);
      // Cached in onCreate because onResume needs it for the view tracker; the cast fails unless
      // the application is a PlukApplication.
      this.app = (PlukApplication)this.getActivity().getApplication();
   }

   public final View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {
      View fragmentView = inflater.inflate(R.layout.document_fragment, parent, false);
      // Fragment arguments survive re-creation, so the same document is rebuilt after a
      // configuration change.
      this.documentView = DocumentView.create(this.getActivity(), fragmentView, this.getArguments().getInt("document"));
      return fragmentView;
   }

   public final void onResume() {
      super.onResume();
      this.app.getViewTracker().update(this.getArguments().getString("screen"), null, null);
   }

   public final boolean onBackPressed() {
      // False before the view exists or after onDestroyView() clears it, so the back press goes elsewhere.
      return this.documentView != null && this.documentView.goBack();
   }

   public final void onDestroyView() {
      // Dropping the reference lets the old WebView go and makes onBackPressed return false until
      // a new view exists.
      this.documentView = null;
      super.onDestroyView();
   }
}
