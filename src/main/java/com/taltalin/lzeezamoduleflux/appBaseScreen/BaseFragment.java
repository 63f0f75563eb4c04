package com.taltalin.lzeezamoduleflux.appBaseScreen;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltalin.lzeezamoduleflux.core.CoreBaseFragment;
import com.taltalin.lzeezamoduleflux.core.managers.AppErrorsManager;
import com.taltalin.lzeezamoduleflux.utils.Utils;

/**
 * Keeps its inflated view across view recreation so setUpViews runs only once per instance.
 */
public abstract class BaseFragment extends CoreBaseFragment
{
    private MainActivityController mainActivityController;
    private View fragmentView;

    private String title;

    public BaseFragment()
    {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Every subclass takes part in the options menu.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Reuses the existing view rather than inflating again; setUpViews is not called a second
        // time.
        if(fragmentView == null)
        {
            fragmentView = inflater.inflate(getFragmentResourceId(), container, false);
            // Typeface is applied before setUpViews so views built there see the changed text.
            Utils.changeTextTypeFace(fragmentView);
            setUpViews(fragmentView);
        }

        return fragmentView;
    }

    /**
     * App main layout of this fragment.
     *
     * @return layout id of this fragment
     */
    @LayoutRes
    protected abstract int getFragmentResourceId();

    /**
     * To make ui initializing.
     */
    protected abstract void setUpViews(View view);

    /**
     * To render elements of screen "OWN FILTERING then RENDER LIST" not "FILTER STORE THEN
     * RENDER".
     */
    public abstract void updateList();

    /**
     *
     * @return fragment own tag or bus ID.
     */
    @Override
    public abstract String getOwnTag();

    /**
     * Facility to show general errors.
     *
     * @param error
     * Text of the error to display.
     *
     */
    protected void showError(String error)
    {
        // Skipped when detached, since the dialog needs a live activity.
        if(getActivity() != null)
        AppErrorsManager.showErrorDialog(getActivity(), error);
    }

    /**
     * Facility to control new pushed fragment.
     *
     * @param baseFragment
     * ReferenceFragment to push.
     */
    protected void startFragment(BaseFragment baseFragment)
    {
        // Does nothing unless the host activity implements MainActivityController.
        if(mainActivityController != null)
            mainActivityController.addFragment(baseFragment);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Hosts that do not implement the interface leave the controller null, so startFragment
        // becomes a no-op.
        if(activity != null && activity instanceof MainActivityController)
        {
            mainActivityController = (MainActivityController) activity;
        }
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }
}
