/*
 * Shows a two-page pager of enabled and inactive beacons and labels its pages in the activity's
 * tab strip. The activity's floating action button is shown only on the first page. A menu action
 * shuts BeaconManager down and finishes the activity. The pager, tabs and button are wired
 * together in onViewCreated, and the pages are child fragments of this fragment.
 */
package com.cyvoza.config;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cyvoza.MainActivity;
import com.cyvoza.R;
import com.cyvoza.beacons.BeaconManager;

/**
 * Hosts two pager tabs, enabled and stopped beacons. The activity's tab strip is shown in onStart() and
 * hidden again in onStop().
 */
public class MyBeaconsFragment extends BaseFragment {

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_my_beacons, container, false);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the framework never calls onCreateOptionsMenu or onOptionsItemSelected
        // for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.my_beacons_menu, menu);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewPager);

        // The child fragment manager ties the page fragments to this fragment's lifecycle rather
        // than the activity's.
        FragmentPagerAdapter adapter = new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public final Fragment getItem(int position) {
                switch (position) {
                case 0:
                    return new EnabledBeaconsFragment();
                case 1:
                    return new InactiveItemsFragment();
                default:
                    // Positions past 1 are never requested, because getCount returns 2.
                    return null;
                }
            }

            @Override
            public final CharSequence getPageTitle(int position) {
                switch (position) {
                case 0:
                    return "Enabled";
                case 1:
                    return "Stopped";
                }
                // Any other position falls back to the superclass title.
                return super.getPageTitle(position);
            }

            @Override
            public final int getCount() {
                return 2;
            }
        };

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public final void onPageSelected(int position) {
                // the floating action button is only shown on the first page
                FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
                // Position 0 is the enabled list, and every later page hides the button.
                if (position > 0) {
                    fab.hide();
                } else {
                    fab.show();
                }
            }

            @Override
            public final void onPageScrollStateChanged(int state) {
            }

            @Override
            public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });

        // The adapter is set before setupWithViewPager so the tab strip can build one tab per page
        // from getPageTitle.
        viewPager.setAdapter(adapter);
        TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_shutdown:
            // The cast requires this fragment to be hosted by MainActivity, or it throws
            // ClassCastException.
            MainActivity act = (MainActivity) getActivity();
            // The toast is shown before finish() and stays visible after the activity closes.
            Toast.makeText(act, R.string.toast_ble_service_shutdown, Toast.LENGTH_LONG).show();
            BeaconManager.shutdown();
            act.finish();
            // Returning true marks the item as handled so it is not passed on.
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The tab strip lives in the activity layout, not in this fragment, so its visibility has
        // to be set here and reset in onStop().
        TabLayout tabs = (TabLayout) getActivity().findViewById(R.id.tabs);
        tabs.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onStop() {
        super.onStop();
        TabLayout tabs = (TabLayout) getActivity().findViewById(R.id.tabs);
        // Undoes onStart, so the tab strip is hidden whenever this fragment is not started.
        tabs.setVisibility(View.GONE);
    }
}
