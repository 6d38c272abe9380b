/*
 * An empty generic interface with type parameter T and no methods.
 */
package unnamed;

public interface QuerySpec<T> {
}
