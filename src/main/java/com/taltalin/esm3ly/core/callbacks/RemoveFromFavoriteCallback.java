/*
 * Callback invoked when a remove-from-favorite request finishes, plus inherited
 * ErrorHandlerCallback methods.
 */
package com.taltalin.esm3ly.core.callbacks;

import com.taltalin.lzeezamoduleflux.core.callbacks.ErrorHandlerCallback;

public interface RemoveFromFavoriteCallback extends ErrorHandlerCallback {
    void onRemoveFromFavoriteDone();
}
