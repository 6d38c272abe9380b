/*
 * On click, asks the fragment's host to show the application's share info, with 0 as reference.
 */
package unnamed;

import android.view.View;

final class ShareClickListener implements View.OnClickListener {
   private MoreFragment owner;

   ShareClickListener(MoreFragment owner) {
      this.owner = owner;
   }

   public final void onClick(View view) {
      this.owner.host().showShare(this.owner.app.getShareInfo(), 0);
   }
}
