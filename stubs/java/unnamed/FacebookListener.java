// Stand-in for the sign-in SDK's dialog listener interface.
package unnamed;

import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.FacebookError;

public interface FacebookListener {
    void onComplete(Bundle values);

    void onError(FacebookError e);

    void onDialogError(DialogError e);

    void onCancel();
}
