/*
 * Backs a ViewPager with tutorial pages; as a FragmentStatePagerAdapter, it destroys page
 * fragments that go off screen and keeps only their saved state.
 */
package com.taltalin.lzeezamoduleflux.tutorialsScreen;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * One page per tutorial; each page is the fragment its tutorial builds.
 */
public class TutorialsPagerAdapter extends FragmentStatePagerAdapter {

    private List<Tutorial> tutorials;

    public TutorialsPagerAdapter(FragmentManager fm, List<Tutorial> tutorials) {
        super(fm);
        this.tutorials = tutorials;
    }

    public void setTutorials(List<Tutorial> tutorials) {
        this.tutorials = tutorials;
        // Makes the pager re-read getCount so a longer or shorter list takes effect; pages already
        // created stay as they are, because getItemPosition is not overridden.
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return tutorials.get(position).getFragment();
    }

    @Override
    public int getCount() {
        return tutorials.size();
    }
}
