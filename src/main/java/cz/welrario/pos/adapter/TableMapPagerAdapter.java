/*
 * Gives a ViewPager2 two pages, with ChecksFragment at position 0 and FloorPlanFragment at
 * position 1, hosted by either an activity or a fragment.
 */
package cz.welrario.pos.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import cz.welrario.pos.checks.ChecksFragment;
import cz.welrario.pos.floorplan.FloorPlanFragment;

/**
 * FragmentStateAdapter managing two fragments: Checks (position 0) and FloorPlan (position 1).
 */
public class TableMapPagerAdapter extends FragmentStateAdapter {

    public TableMapPagerAdapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    /**
     * Constructor for hosting this adapter inside an existing Fragment.
     */
    public TableMapPagerAdapter(@NonNull Fragment fragment) {
        super(fragment);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Any position other than 1 yields a new ChecksFragment.
        switch (position) {
            case 1:
                return new FloorPlanFragment();
            default:
                return new ChecksFragment();
        }
    }

    @Override
    public int getItemCount() {
        // This fixed count keeps the pager to positions 0 and 1 only.
        return 2;
    }
}
