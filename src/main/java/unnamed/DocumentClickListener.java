/*
 * Click handler for one document row: asks the owning fragment's host to open the given
 * string-array document and report it under the given screen name.
 */
package unnamed;

import android.view.View;

final class DocumentClickListener implements View.OnClickListener {
   private MoreFragment owner;
   private int docsResId;
   private String shareScreen;

   DocumentClickListener(MoreFragment owner, int docsResId, String shareScreen) {
      this.owner = owner;
      this.docsResId = docsResId;
      this.shareScreen = shareScreen;
   }

   public final void onClick(View view) {
      this.owner.host().openDocument(this.docsResId, this.shareScreen);
   }
}
