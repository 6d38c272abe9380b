/*
 * Receives the Facebook dialog result for one shared item and hands it to the activity as a
 * BundleDeliveryTask, together with the item and refId.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

import net.pridano.android.MainActivity;

public final class ActivityFacebookListener extends FacebookCallback {
   final MainActivity activity;
   final SharingInfo item;
   final int refId;

   public ActivityFacebookListener(MainActivity activity, Context ctx, SharingInfo item, int refId) {
      super(ctx);
      this.activity = activity;
      this.item = item;
      this.refId = refId;
   }

   public final void onResult(Bundle res) {
      // A null bundle means error or cancel; the task chooses between posting to the feed and
      // reporting failure.
      this.activity.runOnResume(new BundleDeliveryTask(this, res));
   }
}
