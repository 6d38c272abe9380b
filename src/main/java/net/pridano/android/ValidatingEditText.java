/*
 * An EditText that corrects and checks its own text through a chain of text transforms. An error
 * shows as an icon while the field is unfocused and in a separate error view while it is focused.
 * Checking starts only after the field has first had focus, and then runs each time it loses focus
 * or validateAll is called. An optional placeholder is put into an empty field on focus and
 * removed if left unchanged. The error text and icon resource survive state saving through
 * SavedState.
 */
package net.pridano.android;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import unnamed.TextFilters;
import unnamed.TextTransform;
import android.os.Parcel;
import unnamed.SavedStateCreator;

/** {@link android.widget.EditText} subclass that can validate and report its input and optionally
 *  provide a place holder. */
public class ValidatingEditText extends EditText {

    /**
     * Resource of the error icon; 0 means no icon. getErrorIcon loads it lazily into errorIcon.
     */
    private int errorIconRes = R.drawable.error_indicator;
    
    private Drawable errorIcon;
    private TextView errorView;
    /**
     * Non-null exactly when the field has an error; hasError and getError read it.
     */
    private CharSequence errorText;
    
    private TextTransform validator;
    private CharSequence placeholder;
    private boolean cursorAtEnd;

    /**
     * Stays false until the first focus, and until then validate only clears errors.
     */
    private boolean touched = false;

    public ValidatingEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ValidatingEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public final void setErrorView(View errorView) {
        // Anything other than a TextView, including null, leaves no error view. A new view is
        // shown the current error.
        this.errorView = errorView instanceof TextView ? (TextView) errorView : null;
        if (this.errorView != null) {
            if (errorText != null) {
                this.errorView.setVisibility(hasFocus() ? View.VISIBLE : View.INVISIBLE);
                this.errorView.setText(errorText);
            } else {
                this.errorView.setVisibility(View.INVISIBLE);
                this.errorView.setText(null);
            }
        }
    }

    public final void setValidator(TextTransform... validators) {
        // Validates at once, which on a field that has never had focus only clears the error.
        this.validator = TextFilters.chain(validators);
        validate();
    }

    public final void setPlaceholder(CharSequence placeholder) {
        this.placeholder = placeholder;
        cursorAtEnd = true;
    }

    public final boolean hasError() {
        return errorText != null;
    }

    @Override
    public CharSequence getError() {
        return errorText;
    }

    @Deprecated
    @Override
    public void setError(CharSequence error, Drawable icon) {
        // The given icon is ignored in favour of the field's own error icon.
        setError(error);
    }

    public final void setErrorResource(int errorId) {
        // Resource id 0 clears the error.
        setError(errorId != 0 ? getResources().getText(errorId) : null);
    }

    @Override
    public void setError(CharSequence error) {
        if (error == null) {
            errorText = null;
            setCompoundDrawables(null, null, null, null);
            if (errorView != null) {
                errorView.setVisibility(View.INVISIBLE);
                errorView.setText(null);
            }
        } else {
            // While focused, the error goes to the error view with no icon; while unfocused, the
            // icon shows and the view is hidden.
            final boolean focused = hasFocus();
            errorText = TextUtils.stringOrSpannedString(error);

            Drawable errorIcon = focused ? null : getErrorIcon();
            setCompoundDrawables(null, null, errorIcon, null);

            if (errorView != null) {
                errorView.setVisibility(focused ? View.VISIBLE : View.INVISIBLE);
                errorView.setText(errorText);
            }
        }
    }

    private void validate() {
        if (validator == null || !touched) {
            setError(null);
        } else {
            String text = getText().toString();
            // The chain's correct() yields corrected text, and setText is called only when that
            // text differs. validate() on the result yields the error, or null if the text is
            // valid.
            CharSequence correct = validator.correct(text);
            if (correct != null && !correct.equals(text)) {
                setText(correct);
            } else {
                correct = text;
            }
            CharSequence error = validator.validate(correct);
            setError(error);
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        if (focused) {
            touched = true;

            // Puts the placeholder into an empty field. With cursorAtEnd the caret goes after it;
            // otherwise it is selected, so typing replaces it.
            if (placeholder != null && getText().length() == 0) {
                setText(placeholder);
                if (cursorAtEnd) {
                    setSelection(placeholder.length());
                } else {
                    setSelection(0, placeholder.length());
                }
            }
        } else {
            // Text still equal to the placeholder is cleared before validating, so a field holding
            // only "+44 " counts as empty.
            if (placeholder != null && placeholder.equals(getText().toString())) {
                setText("");
            }
            validate();
        }

        if (errorText != null) {
            // Moves an existing error between icon and error view to match the new focus.
            setCompoundDrawables(null, null, focused ? null : errorIcon, null);
            if (errorView != null) {
                errorView.setVisibility(focused ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    private Drawable getErrorIcon() {
        if (errorIcon == null) {
            if (errorIconRes != 0) {
                Drawable icon = getResources().getDrawable(errorIconRes);
                // setCompoundDrawables draws nothing without bounds, so the intrinsic size is set
                // once here.
                icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                errorIcon = icon;
            }
        }
        return errorIcon;
    }

    public static boolean validateAll(ValidatingEditText... inputs) {
        boolean valid = true;
        for (ValidatingEditText input : inputs) {
            // Every input is validated so each shows its own error, but only the first failing one
            // takes focus.
            input.validate();

            if (valid && input.hasError()) {
                input.requestFocus();
                valid = false;
            }
        }
        return valid;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Extra state is saved only when there is an error; otherwise the plain EditText state is
        // enough.
        if (errorText != null) {
            SavedState newState = new SavedState(super.onSaveInstanceState());
            newState.errorText = errorText;
            newState.errorIconRes = errorIconRes;

            return newState;
        }
        return super.onSaveInstanceState();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
        } else {
            SavedState savedState = (SavedState) state;
            super.onRestoreInstanceState(savedState.getSuperState());

            CharSequence errorText = savedState.errorText;
            int errorIconRes = savedState.errorIconRes;
            
            // A different icon resource drops the cached drawable, so getErrorIcon reloads it.
            if (errorIconRes != this.errorIconRes) {
                this.errorIconRes = errorIconRes;
                this.errorIcon = null;
            }

            // setError reapplies the focus-dependent display, or clears everything for a null
            // error.
            setError(errorText);
        }
    }

    /** Saved state of a {@link ValidatingEditText}. */
    public static class SavedState extends View.BaseSavedState {

        public static final Parcelable.Creator<SavedState> CREATOR = new SavedStateCreator();

        // Fields of the saved state object

        private String extraText;
        private boolean extraFlag;
        int errorIconRes;
        CharSequence errorText;

        SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel in) {

            super(in);

            // Reads fields in the same order writeToParcel writes them: error text, icon resource,
            // extra string, then flag.
            this.errorText = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
            this.errorIconRes = in.readInt();

            this.extraText = in.readString();
            this.extraFlag = in.readInt() != 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            TextUtils.writeToParcel(errorText, dest, flags);
            dest.writeInt(errorIconRes);

            dest.writeString(extraText);
            dest.writeInt(extraFlag ? 1 : 0);
        }

    }
}
