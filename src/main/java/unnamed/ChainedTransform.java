/*
 * Combines several TextTransforms into one. correct passes the text through each transform in
 * order. validate checks the unchanged input against each transform and stops at the first error.
 * The constructor flattens nested chains and drops nulls, so the stored array holds only non-null
 * transforms that are not chains.
 */
package unnamed;

public final class ChainedTransform implements TextTransform {
    private final TextTransform[] transforms;

    /**
     * Example: (a, null, chain(b, c)) counts 3 and stores [a, b, c]. One level of flattening is
     * enough because an inner chain flattened itself when it was built. When no null and no chain
     * is passed, the argument array is kept as given.
     */
    public ChainedTransform(TextTransform... transforms) {
        int count = 0;
        boolean flat = true;
        for (TextTransform transform : transforms) {
            if (transform instanceof ChainedTransform) {
                count += ((ChainedTransform) transform).transforms.length;
                flat = false;
            } else if (transform != null) {
                count++;
            } else {
                flat = false;
            }
        }
        if (!flat) {
            TextTransform[] ts = new TextTransform[count];
            int index = 0;
            for (TextTransform transform : transforms) {
                if (transform instanceof ChainedTransform) {
                    TextTransform[] inner = ((ChainedTransform) transform).transforms;
                    System.arraycopy(inner, 0, ts, index, inner.length);
                    index += inner.length;
                } else if (transform != null) {
                    ts[index] = transform;
                    index++;
                }
            }
            transforms = ts;
        }
        this.transforms = transforms;
    }

    @Override
    public final CharSequence correct(CharSequence text) {
        for (TextTransform transform : transforms) {
            text = transform.correct(text);
        }
        return text;
    }

    @Override
    public final CharSequence validate(CharSequence text) {
        // Each validator sees the original text, not corrected output; an empty chain returns
        // null.
        for (TextTransform transform : transforms) {
            CharSequence errmsg = transform.validate(text);
            if (errmsg != null) {
                return errmsg;
            }
        }
        return null;
    }
}
