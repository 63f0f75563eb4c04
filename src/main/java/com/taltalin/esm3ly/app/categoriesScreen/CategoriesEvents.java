/*
 * Event names that CategoriesStore posts and CategoriesFragment.onViewChangeEvent switches on.
 */
package com.taltalin.esm3ly.app.categoriesScreen;

interface CategoriesEvents {
    String CATEGORIES_UPDATED = "categories_updated";

    String ERROR = "error";
}
