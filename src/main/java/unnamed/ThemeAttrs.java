/*
 * Holds a one-element attribute array containing only the font attribute.
 */
package unnamed;

import net.pridano.android.R;

public final class ThemeAttrs {

    public static final int[] ATTRS = new int[] {
        R.attr.font
    };

}
