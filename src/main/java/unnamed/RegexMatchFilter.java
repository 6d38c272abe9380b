/*
 * Validates text by requiring the compiled pattern to occur somewhere in it, and returns the
 * stored message when it does not; correct is inherited unchanged.
 */
package unnamed;

import java.util.regex.Pattern;

public final class RegexMatchFilter extends TextFilter
{
    private final CharSequence message;
    private final Pattern pattern;

    private RegexMatchFilter(Pattern pattern, CharSequence message)
    {
        this.pattern = pattern;
        this.message = message;
    }

    public RegexMatchFilter(String pattern, CharSequence message)
    {
        this(pattern, 0, message);
    }

    /**
     * flags are Pattern flags.
     */
    public RegexMatchFilter(String pattern, int flags, CharSequence message)
    {
        this(Pattern.compile(pattern, flags), message);
    }

    @Override
    public final CharSequence validate(CharSequence text)
    {
        CharSequence error;
        // find() accepts a match anywhere: pattern "@" passes "a@b", so only an anchored pattern
        // forces a full match.
        if (this.pattern.matcher(text)
                .find())
        {
            error = null;
        } else
        {
            error = this.message;
        }
        return error;
    }
}
