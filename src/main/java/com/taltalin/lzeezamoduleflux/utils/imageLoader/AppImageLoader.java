/*
 * Contract for showing an image in an ImageView from a URL or path string or from a drawable id,
 * with a fallback resource id, an optional progress bar or listener, and cache clearing.
 */
package com.taltalin.lzeezamoduleflux.utils.imageLoader;

import android.widget.ImageView;
import android.widget.ProgressBar;

public interface AppImageLoader {

    public void DisplayImage(String url, ImageView imageview, int resID, ProgressBar progressBar);
    public void DisplayImage(int res, ImageView imageview, int resID, ProgressBar progressBar);
    public void DisplayImage(int res, ImageView imageview, int resID, boolean useCache);
    public void DisplayImageWithCallBack(String url, ImageView imageview, int resID, AppImageLoadingListener loadingListener);
    public void DisplayImage(String url, ImageView imageView, int resID);
    public void clearCache();
    public void removeFromCache(String url);

}
