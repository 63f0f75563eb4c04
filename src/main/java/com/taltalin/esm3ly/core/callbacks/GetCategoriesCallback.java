/*
 * Callback that receives the loaded list of Category items once a categories request completes,
 * plus the inherited ErrorHandlerCallback methods.
 */
package com.taltalin.esm3ly.core.callbacks;

import com.taltalin.esm3ly.app.categoriesScreen.Category;
import com.taltalin.lzeezamoduleflux.core.callbacks.ErrorHandlerCallback;

import java.util.List;

public interface GetCategoriesCallback extends ErrorHandlerCallback {
    void onGetCategoriesDone(List<Category> categoryList);
}
