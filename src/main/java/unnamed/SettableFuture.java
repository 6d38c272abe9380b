/*
 * Future completed from outside: set and setException expose Guava's protected completion methods,
 * each returning false if the future was already done.
 */
package unnamed;

import com.google.common.util.concurrent.AbstractFuture;

import javax.annotation.Nullable;

public final class SettableFuture<V> extends AbstractFuture<V> {
   public static <V> SettableFuture<V> create() {
      return new SettableFuture<>();
   }

   private SettableFuture() {
   }

   public final boolean set(@Nullable V value) {
      return super.set(value);
   }

   public final boolean setException(Throwable throwable) {
      return super.setException(throwable);
   }
}
