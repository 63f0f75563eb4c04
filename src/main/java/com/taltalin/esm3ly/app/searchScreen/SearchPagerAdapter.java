/*
 * Supplies the two pages of the search screen: position 0 is a podcasts fragment and position 1 is
 * an episodes fragment, both created with "isSearch" set to true. getItem keeps a reference to the
 * fragment it created last for each page, and setSearchQuery forwards the query to those. A query
 * set before getItem has created a page reaches neither fragment.
 */
package com.taltalin.esm3ly.app.searchScreen;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.taltalin.esm3ly.R;
import com.taltalin.esm3ly.app.episodesScreen.EpisodesFragment;
import com.taltalin.esm3ly.app.podcastsScreen.PodcastsFragment;
import com.taltalin.lzeezamoduleflux.appBaseScreen.BaseFragment;

public class SearchPagerAdapter extends FragmentStatePagerAdapter {

    private Context mContext;
    private PodcastsFragment podcastsFragment;
    private EpisodesFragment episodesFragment;

    public SearchPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions other than 0 and 1 return null; getCount limits the pager to those two.
        BaseFragment fragment = null;
        if (position == 0) {
            // Each call builds a new instance and overwrites the field, so setSearchQuery always
            // reaches the fragment created most recently for that page.
            podcastsFragment = new PodcastsFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("isSearch", true);
            podcastsFragment.setArguments(bundle);
            fragment = podcastsFragment;
        } else if (position == 1) {
            episodesFragment = new EpisodesFragment();
            // Only the episodes page gets a title, the search string.
            episodesFragment.setTitle(mContext.getString(R.string.search));
            Bundle bundle = new Bundle();
            bundle.putBoolean("isSearch", true);
            episodesFragment.setArguments(bundle);
            fragment = episodesFragment;
        }
        return fragment;
    }

    public void setSearchQuery(String query) {
        if (podcastsFragment != null)
            podcastsFragment.setSearchQuery(query);
        if (episodesFragment != null)
            episodesFragment.setSearchQuery(query);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Page titles follow the same order as getItem: podcasts tab first, then episodes, and
        // null for any other position.
        return position == 0 ? mContext.getString(R.string.podcasts_tab) :
                position == 1 ? mContext.getString(R.string.episodes) : null;
    }
}
