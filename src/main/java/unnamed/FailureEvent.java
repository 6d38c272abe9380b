package unnamed;

/** A pluk session that failed while pluking; error is what the session failed with. */
public final class FailureEvent {
    public final Throwable error;

    public FailureEvent(Throwable error) {
        this.error = error;
    }
}
