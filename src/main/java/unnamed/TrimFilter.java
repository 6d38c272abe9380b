package unnamed;

/**
 * Strips leading and trailing whitespace in correct and always returns a String.
 */
public final class TrimFilter extends TextFilter {

    public TrimFilter() {
        super();
    }

    @Override
    public final CharSequence correct(CharSequence text) {
        return text.toString()
                .trim();
    }
}
