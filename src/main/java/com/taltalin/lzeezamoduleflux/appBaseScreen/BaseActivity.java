package com.taltalin.lzeezamoduleflux.appBaseScreen;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.view.MenuItem;

import com.taltalin.lzeezamoduleflux.core.CoreBaseActivity;
import com.taltalin.lzeezamoduleflux.utils.Utils;

/**
 * Sets the layout, then the toolbar, then the views, once per onCreate.
 */
public abstract class BaseActivity extends CoreBaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The store and creator are registered here, so setUpViews may dispatch at once.
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResourceId());
        // Typeface is applied before setUpViews so views built there see the changed text.
        Utils.changeTextTypeFace(findViewById(android.R.id.content));
        setUpToolbar();
        setUpViews();
    }

    /**
     * The toolbar up arrow acts as Back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * App main layout of this activity.
     *
     * @return layout id of this activity
     */
    @LayoutRes
    protected abstract int getLayoutResourceId();

    /**
     * To set up the toolbar; runs after the layout is set.
     */
    protected abstract void setUpToolbar();

    /**
     * To make ui initializing; runs after setUpToolbar.
     */
    protected abstract void setUpViews();
}
