/*
 * Provides factory methods for common TextTransforms; trim and collapseWhitespace return shared
 * instances, while the other methods build new ones.
 */
package unnamed;

import java.util.regex.Pattern;

public final class TextFilters {
    private static final TextTransform TRIM = new TrimFilter();
    /**
     * Replacement runs before trimming: "  a   b " becomes " a b " and then "a b".
     */
    private static final TextTransform COLLAPSE_WHITESPACE = chain(replace("\\s+", " "), TRIM);

    public static TextTransform trim() {
        return TRIM;
    }

    public static TextTransform collapseWhitespace() {
        return COLLAPSE_WHITESPACE;
    }

    /**
     * Builds a LengthFilter, which rejects only empty text.
     */
    public static TextTransform minLength(CharSequence errmsg) {
        return new LengthFilter(errmsg);
    }

    /**
     * Null or empty input returns null, and a single transform is returned as it is rather than
     * wrapped in a chain.
     */
    public static TextTransform chain(TextTransform... transforms) {
        if (transforms != null && transforms.length != 0) {
            return transforms.length == 1 ? transforms[0] : new ChainedTransform(transforms);
        } else {
            return null;
        }
    }

    public static TextTransform replace(String pattern, String replacement) {
        return new RegexReplaceFilter(pattern, replacement);
    }

    public static TextTransform requireMatch(String pattern, CharSequence errmsg) {
        return new RegexMatchFilter(pattern, errmsg);
    }

    public static TextTransform requireMatchIgnoringCase(String pattern, CharSequence errmsg) {
        return new RegexMatchFilter(pattern, Pattern.CASE_INSENSITIVE, errmsg);
    }
}
