/*
 * Plain holder pairing a list of fragments with a registry of retained state.
 */
package unnamed;

import android.support.v4.app.Fragment;

import java.util.ArrayList;

public final class FragmentState {
   public ArrayList<Fragment> fragments;
   public Registry<RetainedState> state;
}
