/*
 * Turns a category request into Flux actions. getCategories asks the connection manager for one
 * page of categories, optionally sorted by a filter. Its callback dispatches either the received
 * list under the key "categories" or the error text under the key "error", using the dispatcher
 * inherited from ActionsCreator. CategoriesStore.onAction reads back exactly these keys, so
 * renaming one means renaming the other.
 */
package com.taltalin.esm3ly.app.categoriesScreen;

import android.content.Context;

import com.taltalin.esm3ly.core.callbacks.GetCategoriesCallback;
import com.taltalin.esm3ly.core.managers.ConnectionManager;
import com.taltalin.esm3ly.core.managers.ConnectionManagerProvider;
import com.taltalin.esm3ly.core.models.Filter;
import com.taltalin.lzeezamoduleflux.core.actions.ActionsCreator;

import java.util.List;

class CategoriesActionsCreator extends ActionsCreator {

    private ConnectionManager connectionManager;

    CategoriesActionsCreator(Context mContext, int mBusId) {
        super(mContext, mBusId);
        // Obtained once in the constructor and reused by every getCategories call.
        connectionManager = ConnectionManagerProvider.getNewConnectionManager(mContext);
    }

    void getCategories(int page, Filter filter) {
        connectionManager.getCategories(page, filter, new GetCategoriesCallback() {
            @Override
            public void onGetCategoriesDone(List<Category> categories) {
                mDispatcher.dispatch(CategoriesActions.ACTION_GET_CATEGORIES, "categories", categories);
            }

            @Override
            public void onError(String errorMessage) {
                mDispatcher.dispatch(CategoriesActions.ACTION_ERROR, "error", errorMessage);
            }
        });
    }
}
