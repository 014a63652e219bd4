/*
 * Inflates the club_reward_fragment layout and returns it as this fragment's view. Each time the
 * fragment is paused, it pops one entry off the fragment manager's back stack if the stack has
 * any.
 */
package app.landenor.landenor_denki_club;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class ClubRewardFragment extends Fragment {

    private Context appContext;

    public ClubRewardFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.club_reward_fragment, container, false);

        // getActivity() must be non-null here, so the fragment has to be attached. The field keeps
        // the application context, not the activity.
        appContext = getActivity().getApplicationContext();


        // With no parent container, the inflated view is dropped and the fragment supplies no UI.
        if (container == null) {
            return null;
        }

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onPause() {

        super.onPause();

        // The pop runs on every pause while the stack is non-empty. popBackStack() is
        // asynchronous, so the entry is removed after onPause returns.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        }

    }
}
