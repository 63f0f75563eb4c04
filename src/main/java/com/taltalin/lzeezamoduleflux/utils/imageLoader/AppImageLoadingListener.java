/*
 * Callbacks fed by DisplayImageWithCallBack; failures also arrive as onLoadingCancelled.
 */
package com.taltalin.lzeezamoduleflux.utils.imageLoader;

import android.graphics.Bitmap;

public interface AppImageLoadingListener {

    public void onLoadingStarted();
    public void onLoadingComplete(Bitmap loadedImage);
    public void onLoadingCancelled();

}
