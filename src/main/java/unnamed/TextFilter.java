package unnamed;

/**
 * Base transform that accepts any text in validate and returns it unchanged from correct.
 */
public abstract class TextFilter implements TextTransform {
    public TextFilter() {
    }

    @Override
    public CharSequence validate(CharSequence text) {
        return null;
    }

    @Override
    public CharSequence correct(CharSequence text) {
        return text;
    }
}
