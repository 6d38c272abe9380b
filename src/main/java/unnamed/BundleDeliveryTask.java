/*
 * Runs the deferred handling of a Facebook dialog result: a non-null bundle posts the item to the
 * feed, and a null one reports a failed share for refId.
 */
package unnamed;

import android.os.Bundle;

import net.pridano.android.MainActivity;

final class BundleDeliveryTask implements Runnable {
   private ActivityFacebookListener owner;
   private Bundle bundle;

   BundleDeliveryTask(ActivityFacebookListener owner, Bundle bundle) {
      this.owner = owner;
      this.bundle = bundle;
   }

   public final void run() {
      if(this.bundle != null) {
         MainActivity.postToFeed(this.owner.activity, this.owner.item, this.owner.refId);
      } else {
         MainActivity.appOf(this.owner.activity).getStateStore().post(new ShareResultEvent(this.owner.refId, false));
      }

   }
}
