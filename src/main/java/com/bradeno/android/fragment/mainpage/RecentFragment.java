/*
 * Hosts two tabs, groups and friends, each a ChannelListFragment page in a ViewPager linked to a
 * TabLayout, plus an options menu whose profile item opens MePage. The calls must keep this order:
 * onCreate builds the pager adapter and the reload receiver, onCreateView binds the views and sets
 * the adapter, and onViewCreated then links the tabs to the pager. While the fragment is resumed,
 * a local broadcast with action vor.RELOAD_RECENT_CHANNEL makes every ChannelListFragment page
 * reload its channels.
 */
package com.bradeno.android.fragment.mainpage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bradeno.android.R;
import com.bradeno.android.VorApp;
import com.bradeno.android.image.EmptyTabListener;
import com.bradeno.android.page.MePage;
import com.valravio.library.IntentFilterBuilder;
import com.valravio.library.util.ListAdapterHelper;

public class RecentFragment extends Fragment {
    /**
     * Indexed by pager position, so it must have at least as many entries as fragmentClasses;
     * position 0 is groups and 1 is friends.
     */
    public static final int[] tabTitles = { R.string.mainpage_groups, R.string.friends };

    /**
     * Moves the pager to whichever tab is selected, so a tab tap changes the page.
     */
    public final class TabSelectionListener extends EmptyTabListener {
        @Override
        public final void onTabSelected(TabLayout.Tab tab) {
            super.onTabSelected(tab);
            allGroupViewPager.setCurrentItem(tab.getPosition());
        }
    }

    public final class RecentPagerAdapter extends FragmentPagerAdapter {
        /**
         * Two entries, so getCount returns 2; both pages are the same class and differ only in
         * their group_type argument.
         */
        Class<? extends Fragment>[] fragmentClasses = new Class[] { ChannelListFragment.class,
                ChannelListFragment.class };

        public RecentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int position) {
            Fragment fragment = null;
            try {
                // newInstance needs a public no-argument constructor; any exception leaves the
                // method returning null.
                fragment = fragmentClasses[position].newInstance();
                Bundle args = new Bundle();
                // The group type is picked by comparing the page title with the string resources:
                // position 0 shows mainpage_groups and gets 0, and position 1 shows friends and
                // gets 1. A title matching neither leaves the key out, and ChannelListFragment
                // then uses -1.
                if (getPageTitle(position).equals(
                        ListAdapterHelper.getString(R.string.mainpage_groups))) {
                    args.putInt("group_type", 0);
                } else if (getPageTitle(position).equals(
                        ListAdapterHelper.getString(R.string.friends))) {
                    args.putInt("group_type", 1);
                }
                fragment.setArguments(args);
            } catch (Exception e) {
                e.printStackTrace();
                fragment = null;
            }
            return fragment;
        }

        @Override
        public final int getCount() {
            return fragmentClasses.length;
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            return ListAdapterHelper.getString(tabTitles[position]);
        }
    }

    private RecentPagerAdapter pagerAdapter;
    protected TabSelectionListener tabListener;
    @Bind(R.id.all_group_view_pager)
    protected ViewPager allGroupViewPager;
    @Bind(R.id.all_group_tab_layout)
    protected TabLayout allGroupTabLayout;

    private VorApp app;
    private BroadcastReceiver reloadReceiver;
    private IntentFilter reloadFilter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The child fragment manager owns the pages, which is also where the reload receiver looks
        // them up.
        pagerAdapter = new RecentPagerAdapter(getChildFragmentManager());
        tabListener = new TabSelectionListener();

        app = (VorApp) VorApp.getInstance();
        reloadReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                if ("vor.RELOAD_RECENT_CHANNEL".equals(intent.getAction())) {
                    // Each page reads its channels from the store again; the list is null
                    // before the pager has added any page.
                    List<Fragment> pages = getChildFragmentManager().getFragments();
                    for (int i = 0; pages != null && i < pages.size(); i++) {
                        if (pages.get(i) instanceof ChannelListFragment) {
                            ((ChannelListFragment) pages.get(i)).loadChannels();
                        }
                    }
                }
            }
        };
        reloadFilter = new IntentFilterBuilder().addAction("vor.RELOAD_RECENT_CHANNEL").filter;
        // Without this, the fragment's onCreateOptionsMenu is not called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main_recent, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_profile:
                Intent intent = new Intent(getActivity(), MePage.class);
                startActivity(intent);
                break;
        }
        // Returns false even after opening the profile page.
        return false;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        getView().setBackgroundResource(R.drawable.default_bg);
        // setupWithViewPager takes the tab titles from the pager adapter, which onCreateView has
        // already set; the listener set next is what moves the pager on a tab tap.
        allGroupTabLayout.setupWithViewPager(allGroupViewPager);
        allGroupTabLayout.setOnTabSelectedListener(tabListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_history_list, container,
                false);
        // Binding must come before the pager is used on the next line.
        ButterKnife.bind(this, rootView);

        allGroupViewPager.setAdapter(pagerAdapter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered only between onResume and onPause, so reload broadcasts sent
        // while the fragment is paused are not seen.
        LocalBroadcastManager.getInstance(app).registerReceiver(reloadReceiver, reloadFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(reloadReceiver);
    }
}
