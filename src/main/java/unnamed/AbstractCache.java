/*
 * Declares the abstract base for BitmapCache implementations: subclasses supply the key, size
 * setting, emptiness check, clearing and the size count.
 */
package unnamed;

import com.google.common.annotations.Beta;
import com.google.common.annotations.GwtCompatible;

@Beta
@GwtCompatible
public abstract class AbstractCache<K, V> implements BitmapCache<K, V>
{
  public abstract CacheKey getKey();

  public abstract void setSize(int size);

  public abstract boolean isEmpty();

  public abstract void clear();

  public abstract int size();
}
