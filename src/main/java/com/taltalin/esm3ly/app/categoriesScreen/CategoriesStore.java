/*
 * Keeps the last received category list for the Flux flow. onAction either stores a list received
 * from CategoriesActionsCreator and posts CATEGORIES_UPDATED, or forwards the error text as an
 * ERROR event under the key "error". The fragment reads the list back through getCategories when
 * it handles the update event.
 */
package com.taltalin.esm3ly.app.categoriesScreen;

import android.content.Context;

import com.taltalin.lzeezamoduleflux.core.actions.Action;
import com.taltalin.lzeezamoduleflux.core.stores.Store;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class CategoriesStore extends Store {
    private List<Category> mCategories = null;

    protected CategoriesStore(Context mContext, int mBusId) {
        super(mContext, mBusId);
    }

    @Override
    @Subscribe
    public void onAction(Action action) {
        switch (action.getType()) {
            case CategoriesActions.ACTION_GET_CATEGORIES:
                addCategories((List<Category>) action.getData().get("categories"));
                break;
            case CategoriesActions.ACTION_ERROR:
                mDispatcher.dispatch(CategoriesEvents.ERROR, "error", action.getData().get("error"));
                break;
        }
    }

    private void addCategories(List<Category> categories) {
        // A null list is ignored: the stored rows stay as they were and no event is posted.
        if (categories != null) {
            if (mCategories == null) {
                mCategories = new ArrayList<>();
            }

            // Clearing first makes each reply replace the stored rows rather than add to them; for
            // example, 3 stored and 5 received leaves 5.
            mCategories.clear();
            mCategories.addAll(categories);
            mDispatcher.dispatch(CategoriesEvents.CATEGORIES_UPDATED);
        }
    }

    public List<Category> getCategories() {
        // Created lazily, so callers never get null; they get the stored list itself, not a copy.
        if (mCategories == null) {
            mCategories = new ArrayList<>();
        }
        return mCategories;
    }

    public void clearCategories() {
        if (mCategories != null) {
            mCategories.clear();
            mDispatcher.dispatch(CategoriesEvents.CATEGORIES_UPDATED);
        }
    }
}
