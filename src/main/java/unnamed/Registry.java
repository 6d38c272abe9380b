/*
 * An empty generic interface over T that declares no methods.
 */
package unnamed;

public interface Registry<T> {
}
