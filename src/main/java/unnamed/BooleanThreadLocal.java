/*
 * Thread-local flag whose value starts as false in every thread.
 */
package unnamed;

final class BooleanThreadLocal extends ThreadLocal {
   protected final Object initialValue() {
      return Boolean.FALSE;
   }
}
