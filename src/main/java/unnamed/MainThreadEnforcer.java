/*
 * Rejects bus access from any thread whose Looper is not the main Looper, including threads with
 * no Looper at all.
 */
package unnamed;

import com.squareup.otto.Bus;

import android.os.Looper;

final class MainThreadEnforcer implements ThreadEnforcer {
   public final void enforce(Bus bus) {
      if(Looper.myLooper() != Looper.getMainLooper()) {
         throw new IllegalStateException("Event bus " + bus + " accessed from non-main thread " + Looper.myLooper());
      }
   }
}
