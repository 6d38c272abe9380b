package unnamed;

/**
 * Base transform that accepts any text in filterStart and returns it unchanged from filterEnd.
 */
public abstract class TextFilter implements TextTransform {
    public TextFilter() {
    }

    @Override
    public CharSequence filterStart(CharSequence text) {
        return null;
    }

    @Override
    public CharSequence filterEnd(CharSequence text) {
        return text;
    }
}
