/*
 * Keeps a Bundle across activity re-creation inside a retained, view-less fragment found by a
 * fixed tag. Callers get it with getOrCreate, merge state in with saveState, and read it once with
 * takeSavedState, which clears it.
 */
package app.landenor.libs;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

public class SavedStateFragment extends Fragment {

    private Bundle savedState = null;

    public SavedStateFragment() {
        setRetainInstance(true);
    }

    public final static SavedStateFragment getOrCreate(FragmentManager fm) {
        String TAG = "SavedInstanceFragment";

        SavedStateFragment savedStateFragment = (SavedStateFragment) fm.findFragmentByTag(TAG);

        if (savedStateFragment == null) {
            savedStateFragment = new SavedStateFragment();
            fm.beginTransaction().add(savedStateFragment, TAG).commit();
        }

        return savedStateFragment;
    }

    public Bundle takeSavedState() {
        Bundle savedStateTemp = savedState;
        savedState = null;

        return savedStateTemp;
    }

    /**
     * The first Bundle is kept by reference, so later merges write into that caller's object; on
     * duplicate keys the newer value wins.
     */
    public SavedStateFragment saveState(Bundle savedState) {

        if(this.savedState == null) {
            this.savedState = savedState;
        } else {
            this.savedState.putAll(savedState);
        }

        return this;
    }
}
