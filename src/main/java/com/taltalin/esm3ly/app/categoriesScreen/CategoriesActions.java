/*
 * Action type names that CategoriesActionsCreator dispatches and CategoriesStore switches on.
 */
package com.taltalin.esm3ly.app.categoriesScreen;

interface CategoriesActions {
    String ACTION_GET_CATEGORIES = "action_get_categories";
    String ACTION_ERROR = "action_error";
}
