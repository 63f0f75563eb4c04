/*
 * Supplies the news pager's pages: position 0 shows all episodes and position 1 shows the user's
 * podcasts. Both are EpisodesFragments set up through the arguments isNews=true and type "all" or
 * "my". The count is 2 when showPodcasts is set, otherwise 1, so the podcasts page is never
 * requested for a signed-out user. Page titles use the same string resources as the fragment
 * titles.
 */
package com.taltalin.esm3ly.app.news;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.taltalin.esm3ly.R;
import com.taltalin.esm3ly.app.episodesScreen.EpisodesFragment;

/**
 * A pager adapter.
 */
public class NewsPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Used only to look up the page title strings.
     */
    private Context mContext;
    private boolean showPodcasts;

    public NewsPagerAdapter(Context context, FragmentManager mFragmentManager, boolean showPodcasts) {

        super(mFragmentManager);
        mContext = context;
        this.showPodcasts = showPodcasts;
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 or 1 returns null; getCount keeps the requested positions
        // inside 0..count-1.
        Fragment result = null;
        if (position == 0) {

            EpisodesFragment fragment = new EpisodesFragment();
            // The own tag matches the type argument, "all" here and "my" below.
            fragment.setOwnTag("all");
            fragment.setTitle(mContext.getString(R.string.all));

            Bundle args = new Bundle();
            args.putBoolean("isNews", true);
            args.putString("type", "all");
            fragment.setArguments(args);

            result = fragment;
        }
        else
        if (position == 1) {

            EpisodesFragment fragment = new EpisodesFragment();
            fragment.setOwnTag("my");
            fragment.setTitle(mContext.getString(R.string.podcasts));

            Bundle args = new Bundle();
            args.putBoolean("isNews", true);
            args.putString("type", "my");
            fragment.setArguments(args);

            result = fragment;
        }

        return result;
    }

    @Override
    public int getCount() {

        return showPodcasts ? 2 : 1;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // Titles match the fragments built in getItem, and any other position has no title.
        return position == 0 ? mContext.getString(R.string.all) : position == 1 ? mContext.getString(R.string.podcasts) : null;
    }
}
