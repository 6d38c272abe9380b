/*
 * A generic cache contract: get looks a key up, put stores a value.
 */
package unnamed;

public interface BitmapCache<K, V> {
    V get(K key);

    void put(K key, V value);
}
