package unnamed;

/**
 * validate returns an error message, or null for valid text; correct returns the changed
 * text.
 */
public interface TextTransform {
	CharSequence correct(CharSequence text);
	CharSequence validate(CharSequence text);
}
