/*
 * Builds the reward menu page. onCreateView inflates a vertical RecyclerView, fills a new
 * RewardCardAdapter with layout ids picked from AppConfig.appState, and wires the main button back
 * to page 0 of ClubPager.pager. The adapter and the pointsVisible flag are static, so they are
 * shared across instances. PointViewHolder sets pointsVisible when its card is built, and onResume
 * then rewrites the point totals held by PointViewHolder and DealerPointViewHolder from the
 * current scores.
 */
package app.landenor.landenor_denki_club;

import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Menu page that shows the reward cards as a vertical list. The cards are chosen from
 * AppConfig.appState when the view is created.
 */
public class RewardMenuFragment extends Fragment {
    private Camera camera;
    RecyclerView recyclerView;
    private ImageButton mainButton;
    private Context context;

    public static RewardCardAdapter adapter;
    public static boolean pointsVisible = false;

    /**
     * Returns layout ids in display order: the point card first, then four dealer cards only when
     * dealerFlag is exactly "1", then the profile, schedule and error cards. A null or any other
     * flag gives 4 cards, and "1" gives 8. The null check keeps equals from being called on null.
     */
    private ArrayList<Integer> buildCardLayouts() {
        ArrayList<Integer> cards = new ArrayList<>();
        cards.add(R.layout.card_reward_point_view);
        String dealer = AppConfig.appState.dealerFlag;
        if (dealer != null) {
            if (dealer.equals("1")) {
                cards.add(R.layout.card_reward_dealer_point_view);
                cards.add(R.layout.card_reward_quarter_point_view);
                cards.add(R.layout.card_reward_half_point_view);
                cards.add(R.layout.card_reward_travel_point_view);
            }
        }
        cards.add(R.layout.card_reward_profile_view);
        cards.add(R.layout.card_schedule_view);
        cards.add(R.layout.card_reward_error_view);
        return cards;
    }

    public static RewardMenuFragment newInstance() {
        return new RewardMenuFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.other_menu_main_recyclerview, container, false);
        context = getActivity().getApplicationContext();
        mainButton = rootView.findViewById(R.id.imBtnMain);
        recyclerView = rootView.findViewById(R.id.recyclerList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setNestedScrollingEnabled(false);
        // A fresh adapter is built each time the view is created, so a change to dealerFlag shows
        // up only when the view is created again.
        adapter = new RewardCardAdapter(buildCardLayouts());
        recyclerView.setAdapter(adapter);

        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches the static pager to page 0, so ClubPager.pager has to be set before
                // this button is pressed.
                ClubPager.pager.setCurrentItem(0);
            }
        });
        // With no parent container the inflated view is dropped and null is returned, so the
        // fragment shows no view.
        return container == null ? null : rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // pointsVisible stays false until a PointViewHolder has been built, so the static score
        // view is not touched before a holder has set it. The dealer total is refreshed only for
        // dealerFlag "1", matching the dealer cards added in buildCardLayouts.
        if (pointsVisible) {
            PointViewHolder.totalPointView.setText(AppConfig.appState.cusScore);
            if (AppConfig.appState.dealerFlag.equals("1")) {
                DealerPointViewHolder.totalPointView.setText(AppConfig.appState.dealScore);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
