/*
 * An empty interface that declares nothing for implementers.
 */
package unnamed;

public interface RetainedState {
}
