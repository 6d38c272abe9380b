package net.pridano.android;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;

import unnamed.SavedStateCreator;

/** Saved state of a {@link ValidatingEditText}. */
public class ValidatingEditText$SavedState extends View.BaseSavedState {

    /**
     * Creates instances through the public parcel constructor.
     */
    public static final Parcelable.Creator<ValidatingEditText$SavedState> CREATOR = new SavedStateCreator();

    // Fields of the saved state object

    private String extraText;
    private boolean extraFlag;
    int errorIconRes;
    CharSequence errorText;

    /** Entry point for the parcel creator. */
    public ValidatingEditText$SavedState(Parcel in, byte unused) {
        // Delegates to the parcel-reading constructor; the byte argument is ignored.
        this(in);
    }

    ValidatingEditText$SavedState(Parcelable superState) {
        super(superState);
    }

    /**
     * The read order must match writeToParcel exactly: super state, error text, icon resource,
     * extra text, extra flag.
     */
    private ValidatingEditText$SavedState(Parcel in) {

        super(in);

        this.errorText = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        this.errorIconRes = in.readInt();

        // extraText and extraFlag are always written and read, which keeps the parcel layout
        // aligned.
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
