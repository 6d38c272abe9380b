package unnamed;

final class AnyThreadEnforcer implements ThreadEnforcer {
   /**
    * Accepts calls from any thread and never throws.
    */
   public final void enforce(BusEvent bus) {
   }
}
