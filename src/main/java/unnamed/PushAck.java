/*
 * An immutable reply telling whether the push for one request id succeeded.
 */
package unnamed;

public final class PushAck {

    public final int requestId;
    public final boolean success;

    public PushAck(int requestId, boolean success) {
        this.requestId = requestId;
        this.success = success;
    }

}
