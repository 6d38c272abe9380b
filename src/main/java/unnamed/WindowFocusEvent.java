/*
 * An immutable value holding one boolean, hasFocus, set at construction.
 */
package unnamed;

public final class WindowFocusEvent {
    public final boolean hasFocus;

    public WindowFocusEvent(boolean hasFocus) {
        this.hasFocus = hasFocus;
    }
}
