/*
 * Wraps a no-argument producer method and its owning object, so the value it returns can be
 * fetched by reflection. Like the handler wrapper, it is keyed by method and target instance for
 * use in hashed collections.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class EventProducer {
   private final Object target;
   private final Method method;
   private final int hash;

   EventProducer(Object target, Method method) {
      if(target == null) {
         throw new NullPointerException("EventProducer target cannot be null.");
      } else if(method == null) {
         throw new NullPointerException("EventProducer method cannot be null.");
      } else {
         this.target = target;
         this.method = method;
         // Needed so non-public producer methods can be invoked without IllegalAccessException.
         method.setAccessible(true);
         // Fixed at construction; equal producers share the target object and method, so their
         // hashes agree.
         this.hash = (method.hashCode() + 31) * 31 + target.hashCode();
      }
   }

   public final Object produce() throws InvocationTargetException {
      Object result;
      try {
         // Called with no arguments; the returned value, which may be null, is handed back as the
         // produced event.
         result = this.method.invoke(this.target);
      } catch (IllegalAccessException e) {
         throw new AssertionError(e);
      } catch (InvocationTargetException e) {
         // Errors thrown inside the producer escape as they are; anything else stays wrapped.
         if(e.getCause() instanceof Error) {
            throw (Error)e.getCause();
         }

         throw e;
      }

      return result;
   }

   public final String toString() {
      return "[EventProducer " + this.method + "]";
   }

   public final int hashCode() {
      return this.hash;
   }

   public final boolean equals(Object obj) {
      same: {
         if(this != obj) {
            different: {
               if(obj == null) {
                  break different;
               }

               if(this.getClass() != obj.getClass()) {
                  break different;
               }

               EventProducer other = (EventProducer)obj;
               // Identity comparison of targets: distinct but equal objects give different
               // producers.
               if(this.method.equals(other.method) && this.target == other.target) {
                  break same;
               }
            }

            return false;
         }
      }

      return true;
   }
}
