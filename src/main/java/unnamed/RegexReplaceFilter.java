/*
 * Corrects text by replacing every match of its pattern with the replacement string; validate
 * accepts everything.
 */
package unnamed;

import java.util.regex.Pattern;

public final class RegexReplaceFilter extends TextFilter {
    private final String replacement;
    private final Pattern pattern;

    private RegexReplaceFilter(Pattern pattern, String replacement) {
        this.pattern = pattern;
        this.replacement = replacement;
    }

    public RegexReplaceFilter(String pattern, String replacement) {
        this(Pattern.compile(pattern, 0), replacement);
    }

    @Override
    public final CharSequence correct(CharSequence text) {
        // Example: a whitespace-run pattern with " " as the replacement turns "a   b" into "a b".
        return this.pattern.matcher(super.correct(text)).replaceAll(this.replacement);
    }
}
