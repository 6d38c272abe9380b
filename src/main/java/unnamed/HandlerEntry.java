/*
 * Immutable pair of a target object and an EventHandler.
 */
package unnamed;

final class HandlerEntry {
   final Object target;
   final EventHandler handler;

   public HandlerEntry(Object target, EventHandler handler) {
      this.target = target;
      this.handler = handler;
   }
}
