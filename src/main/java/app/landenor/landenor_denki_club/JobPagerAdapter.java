/*
 * Feeds a two-page pager. Position 0 is the QR code scan fragment and position 1 is the reward
 * menu. FragmentPagerAdapter calls getItem only the first time it needs a page, and each call
 * builds a new instance through newInstance.
 */
package app.landenor.landenor_denki_club;

import androidx.fragment.app.Fragment;

public class JobPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
    private final int pageCount = 2;

    public JobPagerAdapter(androidx.fragment.app.FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Fragment getItem(int position) {

        Fragment fragment;

        if(position == 0){
            fragment = ClubScanQrCodeFragment.newInstance();
            return fragment;
        }

        if(position == 1){
            fragment = RewardMenuFragment.newInstance();
            return fragment;
        }

        // Only positions 0 and 1 make a fragment. getCount keeps the pager within that range.
        return null;
    }
}
