package unnamed;

import android.view.View;

final class DocumentClickListener implements View.OnClickListener {
   private MoreFragment owner;
   private int docs;
   private String shareScreen;

   DocumentClickListener(MoreFragment owner, int docs, String shareScreen) {
      this.owner = owner;
      this.docs = docs;
      this.shareScreen = shareScreen;
   }

   /**
    * Hands the row's document array and screen name to the host, which must implement
    * DocumentHost.
    */
   public final void onClick(View view) {
      this.owner.host().openDocument(this.docs, this.shareScreen);
   }
}
