/*
 * Rejects text whose length falls outside minLength..maxLength, returning the stored message.
 */
package unnamed;

public final class LengthFilter extends TextFilter {
    private CharSequence message;
    private int minLength;
    private int maxLength;

    /**
     * The bounds are fixed at 1 and Integer.MAX_VALUE, so only empty text fails: length 0 gives
     * the message, while "a" gives null.
     */
    public LengthFilter(CharSequence message) {
        super();
        this.minLength = 1;
        this.maxLength = Integer.MAX_VALUE;
        this.message = message;
    }

    @Override
    public final CharSequence validate(CharSequence text) {
        CharSequence error;
        int len = text.length();
        if (minLength > len || len > maxLength) {
            error = this.message;
        } else {
            error = null;
        }
        return error;
    }
}
