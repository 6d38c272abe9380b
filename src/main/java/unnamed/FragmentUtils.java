/*
 * Finds the fragment shown in the R.id.container slot of a FragmentManager, filtered by type, and
 * empties the back stack. find goes through findAll's single container lookup, so its list holds
 * at most one fragment.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import net.pridano.android.R;

/** Looks up the fragments shown in MainActivity's container. */
public final class FragmentUtils {

    public static <T> T find(FragmentManager fm, Class<T> type) {
        List<T> found = findAll(fm, type);
        return found.isEmpty() ? null : found.get(0);
    }

    public static <T> List<T> findAll(FragmentManager fm, Class<T> type) {
        List<T> result = new ArrayList<T>(1);
        Fragment shown = fm.findFragmentById(R.id.container);
        if (shown != null && shown.isAdded() && type.isInstance(shown)) {
            result.add(type.cast(shown));
        }
        return result;
    }

    public static void clearBackStack(FragmentManager fm) {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
