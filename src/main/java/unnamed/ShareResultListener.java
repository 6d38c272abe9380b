/*
 * Turns a finished feed dialog into a ShareResultEvent posted on the application's state store,
 * tagged with the refId from the owning fragment's arguments.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

import net.pridano.android.PlukApplication;

final class ShareResultListener extends FacebookCallback {
   private ShareDialogFragment owner;
   private PlukApplication app;

   ShareResultListener(ShareDialogFragment owner, Context ctx, PlukApplication app) {
      super(ctx);
      this.owner = owner;
      this.app = app;
   }

   protected final void onResult(Bundle result) {
      // Only a result holding a post_id counts as success; cancel, error or a completion without
      // one posts false.
      this.app.getStateStore().post(new ShareResultEvent(this.owner.getArguments().getInt("refId"), result != null && result.getString("post_id") != null));
   }
}
