package unnamed;

import java.util.regex.Pattern;

/**
 * Reports the message unless the pattern occurs somewhere in the text. It uses find, not matches,
 * so a partial match passes.
 */
public final class RegexMatchFilter extends TextFilter
{
    private final CharSequence replacement;
    private final Pattern pattern;

    private RegexMatchFilter(Pattern pattern, CharSequence replacement)
    {
        this.pattern = pattern;
        this.replacement = replacement;
    }

    public RegexMatchFilter(String pattern, CharSequence replacement)
    {
        this(pattern, 0, replacement);
    }

    /**
     * flags are Pattern flags.
     */
    public RegexMatchFilter(String pattern, int flags, CharSequence replacement)
    {
        this(Pattern.compile(pattern, flags), replacement);
    }

    @Override
    public final CharSequence validate(CharSequence text)
    {
        CharSequence charSequence;
        if (this.pattern.matcher(text)
                .find())
        {
            charSequence = null;
        } else
        {
            charSequence = this.replacement;
        }
        return charSequence;
    }
}
