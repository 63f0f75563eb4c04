package com.taltalin.lzeezamoduleflux.utils.imageLoader;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.taltalin.lzeezamoduleflux.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.lang.ref.WeakReference;

public class AppImageLoaderUniversal implements AppImageLoader {

    /**
     * ARGB_8888 keeps full colour and alpha at 4 bytes per pixel, and every options builder here
     * uses it, so a 200×200 bitmap takes 160,000 bytes.
     */
    private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
    /**
     * Handle to the library singleton; every instance of this class shares it, and with it the
     * memory and disk caches.
     */
    private ImageLoader imageLoader;

    private AppImageLoaderUniversal(Context context){
        WeakReference<Context> mContext=new WeakReference<>(context);
        // These defaults apply to any request made without its own options. Placeholders use
        // empty_image, images are scaled to fill the target exactly, EXIF orientation is honoured,
        // and the view is cleared before each load so the previous bitmap is not left showing.
        final DisplayImageOptions displayImageOptions= new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY)
                .considerExifParams(true)
                .resetViewBeforeLoading(true)
                .bitmapConfig(BITMAP_CONFIG)
                .showImageForEmptyUri(R.drawable.empty_image)
                .showImageOnFail(R.drawable.empty_image)
                .showImageOnLoading(R.drawable.empty_image)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // Only one decoded size per image URI is kept in memory, and at most three loads run at
        // once.
        final ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(mContext.get())
                .denyCacheImageMultipleSizesInMemory()
                .threadPoolSize(3)
                .defaultDisplayImageOptions(displayImageOptions)
                .build();
        // init targets the process-wide instance, and getInstance makes a new wrapper each time,
        // so every wrapper passes through this line; the loader has to be initialized before any
        // displayImage call.
        ImageLoader.getInstance().init(imageLoaderConfiguration);
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Returns a fresh wrapper rather than a cached one, though the wrapped ImageLoader is still
     * shared.
     */
    public static AppImageLoader getInstance(Context context){
        return new AppImageLoaderUniversal(context);
    }

    @Override
    public void DisplayImage(String url, final ImageView imageView, final int resID,
                             final ProgressBar imageProgressBar) {

        DisplayImageOptions displayImageOptions;
        displayImageOptions = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY)
                .considerExifParams(true)
                .resetViewBeforeLoading(true)
                .bitmapConfig(BITMAP_CONFIG).showImageForEmptyUri(resID)
                .showImageOnFail(resID).showImageOnLoading(resID)
                .cacheInMemory(true).cacheOnDisk(true).build();

        if (url != null) {

            // Any url starting with "http", including "https", goes to the network unchanged;
            // everything else is treated as a local file path.
            if (url != null && url.startsWith("http")) {

                // The progress bar is only ever hidden, on completion or failure; a cancelled load
                // leaves it in whatever state the caller set.
                if (imageProgressBar != null) {
                    // Passing false makes the aware size the decode from the view's layout
                    // parameters rather than its measured size.
                    imageLoader.displayImage(url, new ImageViewAware(imageView, false), displayImageOptions, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri,
                                                      View view, Bitmap loadedImage) {
                            imageProgressBar.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                                    FailReason failReason) {
                            imageProgressBar.setVisibility(View.INVISIBLE);
                        }
                    });
                } else {
                    imageLoader.displayImage(url, new ImageViewAware(imageView, false), displayImageOptions);
                }
            } else {
                if (imageProgressBar != null) {
                    imageLoader.displayImage(Uri.fromFile(new File(url)).toString(), new ImageViewAware(imageView, false),
                            displayImageOptions, new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri,
                                                              View view, Bitmap loadedImage) {
                                    imageProgressBar.setVisibility(View.INVISIBLE);
                                }

                                @Override
                                public void onLoadingFailed(String imageUri,
                                                            View view, FailReason failReason) {
                                    imageProgressBar.setVisibility(View.INVISIBLE);
                                }
                            });
                } else {
                    imageLoader.displayImage(Uri.fromFile(new File(url)).toString(), new ImageViewAware(imageView, false),
                            displayImageOptions);
                }
            }
        } else {
            imageLoader.displayImage("drawable://" + resID, new ImageViewAware(imageView, false), displayImageOptions);
        }
    }

    @Override
    public void DisplayImage(String url, ImageView imageView, int resID) {
        DisplayImage(url, imageView, resID, (ProgressBar) null);
    }


    @Override
    public void DisplayImage(int res, final ImageView imageView, final int resID,
                             final ProgressBar imageProgressBar) {

        DisplayImageOptions displayImageOptions;
        displayImageOptions = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY)
                .considerExifParams(true)
                .resetViewBeforeLoading(true)
                .bitmapConfig(BITMAP_CONFIG).showImageForEmptyUri(resID)
                .showImageOnFail(resID).showImageOnLoading(resID)
                .cacheInMemory(true).cacheOnDisk(true).build();

        if (res != 0) {
            if (imageProgressBar != null) {
                imageLoader.displayImage("drawable://" + res, new ImageViewAware(imageView, false), displayImageOptions,
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri,
                                                          View view, Bitmap loadedImage) {
                                imageProgressBar.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri,
                                                        View view, FailReason failReason) {
                                imageProgressBar.setVisibility(View.INVISIBLE);
                            }
                        });
            } else {
                imageLoader.displayImage("drawable://" + res, new ImageViewAware(imageView, false),
                        displayImageOptions);
            }
        } else {
            if (imageProgressBar != null) {
                imageLoader.displayImage("drawable://" + resID, new ImageViewAware(imageView, false),
                        displayImageOptions, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri,
                                                          View view, Bitmap loadedImage) {
                                imageProgressBar.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri,
                                                        View view, FailReason failReason) {
                                imageProgressBar.setVisibility(View.INVISIBLE);
                            }
                        });
            } else {
                imageLoader.displayImage("drawable://" + resID, new ImageViewAware(imageView, false),
                        displayImageOptions);
            }
        }
    }

    @Override
    public void DisplayImage(int res, ImageView imageView, int resID, boolean useCache) {

        DisplayImage(res, imageView, resID, (ProgressBar) null);
    }

    /**
     * The url is handed to the library unchanged. Unlike DisplayImage, a plain file path is not
     * turned into a file URI here, and a null url shows resID as the empty-URI image.
     */
    @Override
    public void DisplayImageWithCallBack(String url, final ImageView imageView, int resID,
                                         final AppImageLoadingListener listener) {
        DisplayImageOptions displayImageOptions;
        displayImageOptions = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY)
                .considerExifParams(true).resetViewBeforeLoading(true)
                .bitmapConfig(BITMAP_CONFIG).showImageForEmptyUri(resID)
                .showImageOnFail(resID).showImageOnLoading(resID)
                .cacheInMemory(true).cacheOnDisk(true).build();

        // Each library callback is forwarded only when a listener was given, and completion passes
        // along the decoded bitmap.
        imageLoader.displayImage(url, new ImageViewAware(imageView, false), displayImageOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                if (listener != null) {
                    listener.onLoadingStarted();
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap
                    loadedImage) {
                if (listener != null) {
                    listener.onLoadingComplete(loadedImage);
                }
            }

            // Failures are reported through onLoadingCancelled, so the listener sees failure and
            // cancellation as the same event and never gets the FailReason.
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if (listener != null) {
                    listener.onLoadingCancelled();
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                if (listener != null) {
                    listener.onLoadingCancelled();
                }
            }
        });
    }

    /**
     * Clears the disk cache and then the memory cache of the shared loader, which affects every
     * wrapper instance.
     */
    @Override
    public void clearCache() {
        imageLoader.clearDiskCache();
        imageLoader.clearMemoryCache();
    }

    /**
     * Drops every decoded size held in memory under this URI, but the disk copy stays, so the next
     * display decodes from disk instead of downloading. For a local file the key is the file URI
     * built in DisplayImage, not the raw path.
     */
    @Override
    public void removeFromCache(String url) {
        MemoryCacheUtils.removeFromCache(url, imageLoader.getMemoryCache());
    }

}
