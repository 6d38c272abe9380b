/*
 * Checks the threading of bus access; MAIN requires callers to be on the main thread.
 */
package unnamed;

import com.squareup.otto.Bus;

public interface ThreadEnforcer {
   ThreadEnforcer MAIN = initMain();

   static ThreadEnforcer initMain() {
      new AnyThreadEnforcer();
      return new MainThreadEnforcer();
   }

   void enforce(Bus bus);
}
