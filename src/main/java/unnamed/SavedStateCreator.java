/*
 * Recreates ValidatingEditText saved states from a Parcel and allocates SavedState arrays of the
 * requested size for unmarshalling.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import net.pridano.android.ValidatingEditText.SavedState;

public final class SavedStateCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel source) {
        return new SavedState(source);
    }

    @Override
    public final Object[] newArray(int size) {
        return new SavedState[size];
    }
}
