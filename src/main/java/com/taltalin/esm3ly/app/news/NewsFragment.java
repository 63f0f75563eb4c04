/*
 * Hosts the news screen: a ViewPager of episode pages under a TabLayout. setUpViews checks once
 * whether a user is signed in and passes that to NewsPagerAdapter. A signed-out user gets one page
 * with the tabs hidden, and a signed-in user gets two pages with the second one selected. The
 * search menu item opens a SearchFragment. The fragment has no store or action creator, and its
 * list and event hooks do nothing.
 */
package com.taltalin.esm3ly.app.news;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.taltalin.esm3ly.R;
import com.taltalin.esm3ly.app.searchScreen.SearchFragment;
import com.taltalin.lzeezamoduleflux.appBaseScreen.BaseFragment;
import com.taltalin.lzeezamoduleflux.core.actions.ActionsCreator;
import com.taltalin.lzeezamoduleflux.core.events.Event;
import com.taltalin.lzeezamoduleflux.core.models.AppUser;
import com.taltalin.lzeezamoduleflux.core.stores.Store;
import com.taltalin.lzeezamoduleflux.utils.Utils;
import com.crashlytics.android.Crashlytics;
import com.squareup.otto.Subscribe;

import io.fabric.sdk.android.Fabric;

public class NewsFragment extends BaseFragment {

    @Override
    protected void setUpViews(View mainFragmentView) {

        Fabric.with(getActivity(), new Crashlytics());

        ViewPager viewpager = (ViewPager) mainFragmentView.findViewById(R.id.viewpager);

        // Sign-in is read only here, so signing in or out later changes the pages only when the
        // views are set up again.
        boolean isUserLoggedIn = AppUser.getCurrentUser() != null;

        // The pager receives the application context, so page titles never hold on to the
        // activity. Its pages live in this fragment's own child manager.
        NewsPagerAdapter adapter = new NewsPagerAdapter(getActivity().getApplicationContext(), getChildFragmentManager(), isUserLoggedIn);
        viewpager.setAdapter(adapter);
        viewpager.setOffscreenPageLimit(0);

        TabLayout tabs = (TabLayout)mainFragmentView.findViewById(R.id.tabs);
        // Tabs are created from the adapter's page titles, so the typeface change below runs after
        // they exist.
        tabs.setupWithViewPager(viewpager);
        Utils.changeTextTypeFace(tabs);

        if (!isUserLoggedIn){

            tabs.setVisibility(View.GONE);
        }
        else {

            // Index 1 is the user's podcasts page, which exists only when signed in; getTabAt can
            // return null, hence the check.
            TabLayout.Tab tab = tabs.getTabAt(1);
            if (tab != null) tab.select();
        }

        // Consume all touches so the pages cannot be swiped
        viewpager.setOnTouchListener(new View.OnTouchListener() {
            // Tab taps still switch pages, because selection goes through the tabs and not through
            // the pager's touch handling.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    @Override
    public void updateList() {

    }

    @Override
    protected int getFragmentResourceId() {
        return R.layout.fragment_search;
    }

    @Override
    public String getOwnTag() {
        return "news";
    }

    @Override
    protected Store getFragmentStore() {
        return null;
    }

    @Override
    protected ActionsCreator getFragmentActionCreator() {
        return null;
    }

    @Subscribe
    @Override
    public void onViewChangeEvent(Event event) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.news_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the search item acts, yet true is returned for every item, so no other handler sees
        // any selection made here.
        if (item.getItemId() == R.id.menuSearch){

            SearchFragment fragment = new SearchFragment();
            fragment.setTitle(getString(R.string.search));
            startFragment(fragment);
        }
        return true;
    }

}
