/*
 * Gives every thread its own lazily created ConcurrentLinkedQueue.
 */
package unnamed;

import java.util.concurrent.ConcurrentLinkedQueue;

final class QueueThreadLocal extends ThreadLocal {
   protected final Object initialValue() {
      return new ConcurrentLinkedQueue();
   }
}
