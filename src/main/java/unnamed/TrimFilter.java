package unnamed;

/**
 * Strips leading and trailing whitespace in filterEnd and always returns a String.
 */
public final class TrimFilter extends TextFilter {

    public TrimFilter() {
        super();
    }

    @Override
    public final CharSequence filterEnd(CharSequence text) {
        return text.toString()
                .trim();
    }
}
