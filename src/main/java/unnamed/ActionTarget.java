/*
 * Declares one no-argument action that an implementer runs when asked.
 */
package unnamed;

public interface ActionTarget {
    void runAction();
}
