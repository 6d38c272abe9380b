/*
 * Enforcer that performs no check, so the bus can be used from any thread.
 */
package unnamed;

import com.squareup.otto.Bus;

final class AnyThreadEnforcer implements ThreadEnforcer {
   public final void enforce(Bus bus) {
   }
}
