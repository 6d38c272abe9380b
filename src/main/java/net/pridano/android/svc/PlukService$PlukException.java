package net.pridano.android.svc;

/**
 * Checked failure carrying a message and, optionally, the underlying cause.
 */
@SuppressWarnings("serial")
public final class PlukService$PlukException extends Exception {
    public PlukService$PlukException(String detail) {
        super(detail);
    }
    public PlukService$PlukException(String detail, Throwable root) {
        super(detail, root);
    }
}
