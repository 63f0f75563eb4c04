package com.taltalin.lzeezamoduleflux.appBaseScreen;

/**
 * Implemented by the host activity so fragments can push new fragments through it.
 */
public interface MainActivityController
{
    /**
     *
     * @param baseFragment
     * Fragment to be displayed by app.
     */
    public void addFragment(BaseFragment baseFragment);
}
