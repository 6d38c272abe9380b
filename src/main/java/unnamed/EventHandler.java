/*
 * Wraps one subscriber method and the object it belongs to, so an event can be delivered to it by
 * reflection. Equality and hash code depend on the method and the target instance, which lets the
 * same pair be found or removed again in hashed collections.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class EventHandler {
   private final Object target;
   private final Method method;
   private final int hash;

   EventHandler(Object target, Method method) {
      if(target == null) {
         throw new NullPointerException("EventHandler target cannot be null.");
      } else if(method == null) {
         throw new NullPointerException("EventHandler method cannot be null.");
      } else {
         this.target = target;
         this.method = method;
         // Makes non-public subscriber methods callable; without it invoke would throw
         // IllegalAccessException.
         method.setAccessible(true);
         // Computed once because both fields are final; equal handlers share the same target
         // object and method, so their hashes match.
         this.hash = (method.hashCode() + 31) * 31 + target.hashCode();
      }
   }

   public final void dispatch(Object event) throws InvocationTargetException {
      try {
         this.method.invoke(this.target, new Object[]{event});
      } catch (IllegalAccessException e) {
         // Access was granted in the constructor, so this path is treated as impossible.
         throw new AssertionError(e);
      } catch (InvocationTargetException e) {
         // Errors from the subscriber are rethrown unwrapped; other exceptions stay wrapped for
         // the caller.
         if(e.getCause() instanceof Error) {
            throw (Error)e.getCause();
         } else {
            throw e;
         }
      }
   }

   public final String toString() {
      return "[EventHandler " + this.method + "]";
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

               EventHandler other = (EventHandler)obj;
               // Targets are compared by identity, so two distinct subscriber objects that are
               // equal still give distinct handlers.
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
