/*
 * Handles messages for the activity. A message whose what is 1 starts the push events service and
 * schedules the next refresh. Other messages go to Handler's default handling.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import net.pridano.android.MainActivity;
import net.pridano.android.svc.EventPushService;

public final class PushHandler extends Handler {
   private MainActivity activity;

   public PushHandler(MainActivity activity) {
      this.activity = activity;
   }

   public final void handleMessage(Message message) {
      if(message.what == 1) {
         EventPushService.launchPushEvents(this.activity);
         this.activity.scheduleRefresh();
      } else {
         super.handleMessage(message);
      }

   }
}
