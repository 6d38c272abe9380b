package net.pridano.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import unnamed.ThemeAttrs;

/** {@link android.widget.TextView} subclass that loads its typeface from the asset
 *  named by its styled attribute. */
public class StyledTextView extends TextView {

    public StyledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context, attrs);
    }

    public StyledTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont(context, attrs);
    }

    private void applyCustomFont(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, ThemeAttrs.ATTRS);
        try {
            // Index 0 of ThemeAttrs.ATTRS holds the asset path of the font.
            String fontName = a.getString(0);
            // The font is skipped in edit mode, so the layout editor shows the default typeface.
            if (fontName != null && !isInEditMode()) {
                Typeface tf = Typeface.createFromAsset(context.getAssets(), fontName);
                setTypeface(tf);
            }
        } finally {
            // Recycled in finally so the TypedArray is returned even if loading the font throws.
            a.recycle();
        }
    }

}
