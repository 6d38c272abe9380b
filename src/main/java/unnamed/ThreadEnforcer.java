package unnamed;

public interface ThreadEnforcer {
   /**
    * MAIN rejects calls from any thread other than the main looper's.
    */
   ThreadEnforcer MAIN = initMain();

   static ThreadEnforcer initMain() {
      new AnyThreadEnforcer();
      return new MainThreadEnforcer();
   }

   void enforce(BusEvent bus);
}
