/*
 * Supplies one WelcomeFragment per Welcome to the pager. Fragments are built eagerly into a list
 * that mirrors the welcome list. Every notifyDataSetChanged rebuilds that list before the pager
 * re-reads the count, so getCount and getItem follow the latest list passed to setWelcomes.
 */
package com.taltalin.lzeezamoduleflux.welcomeScreen;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class WelcomePagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Held by reference and exposed as-is by getWelcomes, so callers that clear or edit it change
     * the adapter's source list.
     */
    private List<Welcome> welcomes = new ArrayList<>();
    private List<Fragment> fragments = new ArrayList<>();

    public WelcomePagerAdapter(FragmentManager fm, List<Welcome> welcomes) {
        super(fm);
        this.welcomes = welcomes;
        setupFragments();
    }

    private void setupFragments() {
        if (welcomes != null) {
            fragments.clear();
            for (Welcome welcome : welcomes) {
                Fragment permissionFragment = new WelcomeFragment();
                Bundle permissionBundle = new Bundle();
                permissionBundle.putParcelable("welcome", welcome);
                permissionFragment.setArguments(permissionBundle);
                fragments.add(permissionFragment);
            }
        }
    }

    public List<Welcome> getWelcomes() {
        return welcomes;
    }

    public void setWelcomes(List<Welcome> welcomes) {
        this.welcomes = welcomes;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }


    @Override
    public int getCount() {
        // The count comes from the built fragments rather than from welcomes, so edits to the list
        // show up only after notifyDataSetChanged.
        return fragments.size();
    }

    /**
     * Every page is rebuilt on a change, so the pager drops the fragments it already shows.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Returning null means the pager saves no page state through this adapter.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void notifyDataSetChanged() {
        setupFragments();
        super.notifyDataSetChanged();
    }
}
