/*
 * Builds the "more" screen. Five rows each open a fixed document through the hosting activity. A
 * share row asks the host to show the application's share info. The version label gets the
 * application's version name filled in. While resumed, the fragment is registered on the
 * application's state store and reports the screen to the view tracker.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import net.pridano.android.PlukApplication;
import net.pridano.android.R;

public final class MoreFragment extends Fragment implements BusRegistrant {
   PlukApplication app;

   static {
      PlukApplication.qualify("ui");
      new InstanceData().instance = "0000000000000000";
   }

   public static MoreFragment newInstance() {
      return new MoreFragment();
   }

   protected final DocumentHost host() {
      // Throws ClassCastException unless the activity implements DocumentHost.
      return (DocumentHost)this.getActivity();
   }

   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Stored here for onResume, onPause and ShareClickListener, all of which run after the view
      // is created.
      this.app = (PlukApplication)this.getActivity().getApplication();
      View more = inflater.inflate(R.layout.more, container, false);
      // Each row passes its document string-array and the screen name that DocumentFragment later
      // reports.
      this.bindRow(more, R.id.about, R.array.doc_about, "about");
      this.bindRow(more, R.id.terms, R.array.doc_terms, "terms");
      this.bindRow(more, R.id.privacy, R.array.doc_privacy, "privacy");
      this.bindRow(more, R.id.help, R.array.doc_help, "quickhelp");
      this.bindRow(more, R.id.meet, R.array.doc_meet, "meet");
      more.findViewById(R.id.share_fb).setOnClickListener(new ShareClickListener(this));
      TextView version = (TextView)more.findViewById(R.id.version);
      // Every "?" in the layout's version text is replaced, so a label "v?" becomes "v" followed
      // by the version name.
      version.setText(version.getText().toString().replace("?", this.app.getVersionName()));
      return more;
   }

   public final void onResume() {
      super.onResume();
      ((DocumentHost)this.getActivity()).onResult(R.id.more_action, false);
      // Registered here and unregistered in onPause(), so events arrive only between the two.
      this.app.getStateStore().register(this);
      this.app.getViewTracker().update("more", null, null);
   }

   @Subscribe
   public final void onEventReceived(DownloadProgress e) {
   }

   public final void onPause() {
      // Unregistered before super.onPause(), mirroring registration after super.onResume().
      this.app.getStateStore().unregister(this);
      super.onPause();
   }

   private void bindRow(View more, int rowId, int docsResId, String shareScreen) {
      // Each listener keeps its own resource and screen name, so the rows stay independent.
      more.findViewById(rowId).setOnClickListener(new DocumentClickListener(this, docsResId, shareScreen));
   }
}
