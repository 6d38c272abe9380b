package unnamed;

/**
 * filterStart returns an error message, or null for valid text; filterEnd returns the changed
 * text.
 */
public interface TextTransform {
	CharSequence filterEnd(CharSequence text);
	CharSequence filterStart(CharSequence text);
}
