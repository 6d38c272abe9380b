/*
 * Dialog fragment that shows a Facebook feed dialog for one shared item. The item's fields and
 * refId are packed into the fragment's arguments. A re-created fragment can then rebuild the same
 * dialog and still report its result for the right refId.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import net.pridano.android.PlukApplication;
import net.pridano.android.R;

public final class ShareDialogFragment extends DialogFragment {
   public static ShareDialogFragment newInstance(PlukApplication app, SharingInfo item, int refId) {
      Bundle args = new Bundle(2);
      args.putInt("refId", refId);
      Bundle fb = new Bundle(6);
      fb.putString("name", item.title);
      // Only the picture URL goes through resolveCdnUrl; the link is passed as given.
      fb.putString("picture", PlukApplication.resolveCdnUrl(item.image));
      fb.putString("link", item.link);
      fb.putString("caption", " ");
      fb.putString("description", item.body);
      fb.putString("actions", app.getResources().getString(R.string.share_facebook_actions));
      args.putBundle("fb", fb);
      ShareDialogFragment dialog = new ShareDialogFragment();
      dialog.setArguments(args);
      return dialog;
   }

   public final Dialog onCreateDialog(Bundle savedInstanceState) {
      FragmentActivity activity = this.getActivity();
      PlukApplication app = (PlukApplication)activity.getApplication();
      // The listener reads refId back from these arguments when the dialog finishes.
      Dialog dialog = app.getFacebookHelper().createDialog(activity, "feed", this.getArguments().getBundle("fb"), new ShareResultListener(this, activity, app));
      // The keyboard is hidden on dismissal through DialogDismissListener.
      dialog.setOnDismissListener(new DialogDismissListener(dialog));
      return dialog;
   }
}
