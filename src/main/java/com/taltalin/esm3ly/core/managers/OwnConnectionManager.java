/*
 * Talks to the podcast web service for categories, podcasts, episodes, favorites, subscriptions,
 * share links and usage reports, and falls back to the local store for list reads when the device
 * is offline. Each public operation first asks InternetConnectionUtils whether the network is up.
 * When it is, the operation builds one JSON-like "post_data" string, sends it through
 * NetworkClientManager on a shared two-thread pool, and turns the response into models or a
 * callback result. When it is not, list reads return rows from the local Podcast, Episode or
 * Category lookups. Searches, news and podcast info report no_internet_connection, and writes and
 * usage reports do nothing at all. Paging maps to offset = page × limit throughout, and the only
 * shared state is the four fields set in the constructor.
 */
package com.taltalin.esm3ly.core.managers;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.taltalin.esm3ly.R;
import com.taltalin.esm3ly.app.categoriesScreen.Category;
import com.taltalin.esm3ly.app.episodesScreen.Episode;
import com.taltalin.esm3ly.app.podcastsScreen.Podcast;
import com.taltalin.esm3ly.core.callbacks.AddToFavoriteCallback;
import com.taltalin.esm3ly.core.callbacks.CheckEpisodeDownloadableCallback;
import com.taltalin.esm3ly.core.callbacks.GetCategoriesCallback;
import com.taltalin.esm3ly.core.callbacks.GetEpisodesCallback;
import com.taltalin.esm3ly.core.callbacks.GetPodcastInfoCallback;
import com.taltalin.esm3ly.core.callbacks.GetPodcastsCallback;
import com.taltalin.esm3ly.core.callbacks.GetShareUrlCallback;
import com.taltalin.esm3ly.core.callbacks.RemoveFromFavoriteCallback;
import com.taltalin.esm3ly.core.callbacks.SubscribeCallback;
import com.taltalin.esm3ly.core.callbacks.UnSubscribeCallback;
import com.taltalin.esm3ly.core.models.Filter;
import com.taltalin.lzeezamoduleflux.core.managers.AppLocationManager;
import com.taltalin.lzeezamoduleflux.core.managers.NetworkClientManager;
import com.taltalin.lzeezamoduleflux.core.models.AppUser;
import com.taltalin.lzeezamoduleflux.core.models.User;
import com.taltalin.lzeezamoduleflux.utils.AppPreferences;
import com.taltalin.lzeezamoduleflux.utils.InternetAvailableCallback;
import com.taltalin.lzeezamoduleflux.utils.InternetConnectionUtils;
import com.taltalin.lzeezamoduleflux.utils.Utils;
import com.jaredrummler.android.device.DeviceName;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Nearly every method has the same two-level shape: an asynchronous connectivity check whose
 * answer decides between queuing a pool task and taking an offline branch. Callbacks in the online
 * branch run on a pool thread, not the Android main thread, so UI work inside them has to be
 * posted to the main thread. Offline-branch callbacks run on whichever thread
 * InternetConnectionUtils answers on. Callbacks may be null everywhere, and each invocation is
 * guarded.
 */
public class OwnConnectionManager implements ConnectionManager {

    /**
     * Page size for the paged overloads, the searches and the news feed, where offset = page × 10;
     * for example, page 3 asks for 10 rows starting at row 30. The unpaged overloads pass their
     * own larger limits (50 or 100) instead of this value.
     */
    private static final int RESULTS_LIMIT = 10;

    /**
     * Fixed pool of two threads shared by every request, so at most two requests are in flight at
     * once and the rest wait in the pool's queue in submission order. Nothing in this class shuts
     * the pool down.
     */
    private ExecutorService mExecutorService;
    /**
     * Performs the blocking HTTP call inside pool tasks; request(url, params) returns the body as
     * a String or null. Methods that report errors map a null result to the no_internet_connection
     * message.
     */
    private NetworkClientManager mClientManager;
    /**
     * Used for connectivity checks, preferences, string resources and Utils.getRequiredParameters,
     * and kept for as long as this manager lives.
     */
    private Context mContext;
    /**
     * Handed to every Episode.fromJson call so parsed episodes can be built with access to the
     * system download service.
     */
    private DownloadManager mDownloadManager;

    /**
     * Only sets up the four fields; no network or database work happens until a method is called.
     */
    public OwnConnectionManager(Context context) {
        mContext = context;
        mExecutorService = Executors.newFixedThreadPool(2);
        mClientManager = new NetworkClientManager();
        mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Override
    public void init() {
        // Reports this installation to the server once connectivity is confirmed. When the device
        // is offline nothing is sent, the flag below is not set, and no retry is scheduled here.
        InternetConnectionUtils.isInternetAvailable(mContext, new InternetAvailableCallback() {
            @Override
            public void onInternetAvailable(boolean internet) {
                if (internet) {
                    mExecutorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            HashMap<String, String> params = new HashMap<>();
                            // The body is assembled by string concatenation with single-quoted
                            // keys and double-quoted values. Unlike the other requests it writes
                            // the device fields itself instead of appending
                            // Utils.getRequiredParameters. Without a location fix, both g_lat and
                            // g_long are sent as "0.0". The double literal 2.14 is concatenated as
                            // the text "2.14", and preference values are inserted without
                            // escaping.
                            final String postData = "{"
                                    + "'appversion':\"" + 2.14 + "\""
                                    + ",'g_lat':" + "\"" + ((AppLocationManager.getInstance().getCurrentLocation() != null ? AppLocationManager.getInstance().getCurrentLocation().getLatitude() : 0.0)) + "\""
                                    + ",'g_long':" + "\"" + (AppLocationManager.getInstance().getCurrentLocation() != null ? AppLocationManager.getInstance().getCurrentLocation().getLongitude() : 0.0) + "\""
                                    + ",'tokenid':" + "\"" + (AppPreferences.getString(mContext, "tokenid")) + "\""
                                    + ",'device':" + "\"" + ("Android") + "\""
                                    + ",'deviceid':" + "\"" + (Utils.getDeviceMacAddress(mContext)) + "\""
                                    + ",'devicetype':" + "\"" + (DeviceName.getDeviceName()) + "\""
                                    + ",'deviceversion':" + "\"" + (Build.VERSION.SDK_INT) + "\""
                                    + ",'deviceusername':" + "\"" + (Utils.getDeviceUserName(mContext)) + "\""
                                    + ",'country':" + "\"" + AppPreferences.getString(mContext, "country", "") + "\""
                                    + ",'city':" + "\"" + AppPreferences.getString(mContext, "city", "") + "\""
                                    + "}";
                            // Every request in this class sends its whole payload under the single
                            // parameter name post_data.
                            params.put("post_data", postData);
                            String response = mClientManager.request("https://podcast-api.example/web-services/installation.php", params);
                            // The flag is written as soon as request returns, whether the response
                            // is null or not, so a failed call still marks installation as done.
                            AppPreferences.saveOrEditBoolean(mContext, "isInstallationDone", true);
                            // The response is only logged; nothing in init parses it or reports an
                            // outcome.
                            Log.d("AppDebug", "ConnectionManager Init response = " + response);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void getCategories(Filter filter, GetCategoriesCallback callback) {
        // First page with a limit of 50: offset 0, rows 0 to 49.
        getCategoriesInternal(0, 50, filter, callback);
    }

    @Override
    public void getCategories(int page, Filter filter, GetCategoriesCallback callback) {
        // Also uses a limit of 50, not RESULTS_LIMIT, so page 2 asks for rows starting at offset
        // 100.
        getCategoriesInternal(page, 50, filter, callback);
    }

    @Override
    public void getPodcasts(String categoryId, Filter filter, GetPodcastsCallback callback) {
        // Unpaged call: page 0 with a limit of 50.
        getPodcastsInternal(categoryId, 0, 50, filter, callback);
    }

    @Override
    public void getPodcasts(int page, String categoryId, Filter filter, GetPodcastsCallback callback) {
        // Paged call with RESULTS_LIMIT, so page 1 starts at offset 10 and page 4 at offset 40.
        getPodcastsInternal(categoryId, page, RESULTS_LIMIT, filter, callback);
    }

    @Override
    public void searchPodcasts(final int page, String query, final String categoryId, final GetPodcastsCallback callback) {
        InternetConnectionUtils.isInternetAvailable(mContext, new InternetAvailableCallback() {
            @Override
            public void onInternetAvailable(boolean internet) {
                if (internet) {
                    mExecutorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            HashMap<String, String> params = new HashMap<>();
                            // A null categoryId is sent as an empty string. The keyword goes
                            // through JSONObject.quote, which adds the surrounding double quotes
                            // and escapes its content. Utils.getRequiredParameters is spliced in
                            // directly after the category value with no separator added here.
                            // Example: page 2 sends limit "10" and offset "20".
                            final String postData = "{"
                                    + "'category_id':\"" + (categoryId != null ? categoryId : "") + "\""
                                    + Utils.getRequiredParameters(mContext)
                                    + ",'limit':" + "\"" + RESULTS_LIMIT + "\""
                                    + ",'offset':" + "\"" + (page * RESULTS_LIMIT) + "\""
                                    + ",'keyword':" + JSONObject.quote(query)
                                    + "}";
                            params.put("post_data", postData);
                            String response = mClientManager.request("https://podcast-api.example/web-services/podcast_search.php", params);
                            // Any null response is reported as no_internet_connection, even though
                            // connectivity was confirmed just before.
                            if (response != null) {
                                if (callback != null) {
                                    // The same categoryId that was sent, possibly null, is passed
                                    // to the parser together with the flag false.
                                    callback.onGetPodcastsDone(Podcast.fromJson(response, categoryId, false));
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError(mContext.getString(R.string.no_internet_connection));
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onError(mContext.getString(R.string.no_internet_connection));
                    }
                }
            }
        });
    }

    @Override
    public void getMyPodcasts(int page, Filter filter, GetPodcastsCallback callback) {
        getMyPodcastsInternal(page, RESULTS_LIMIT, filter, callback);
    }

    /**
     * Fetches one podcast's details for the current user and reports either the parsed Podcast or
     * no_internet_connection, both online on a null response and offline.
     */
    @Override
    public void getPodcastInfo(final String podcastId, final GetPodcastInfoCallback callback) {
        InternetConnectionUtils.isInternetAvailable(mContext, new InternetAvailableCallback() {
            @Override
            public void onInternetAvailable(boolean internet) {
                if (internet) {
                    mExecutorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            // The user is read when the task runs on the pool thread, not when the
                            // method was called. A guest is sent as user_id "-1".
                            User user = AppUser.getCurrentUser();
                            String userId = "-1";
                            if (user != null) {
                                userId = user.getUserId();
                            }
                            HashMap<String, String> params = new HashMap<>();
                            // podcastId is inserted as it is, without escaping; a null id becomes
                            // the text "null" through string concatenation.
                            final String postData = "{"
                                    + "'podcast_id':" + "\"" + podcastId + "\""
                                    + ",'user_id':" + "\"" + (userId) + "\""
                                    + Utils.getRequiredParameters(mContext)
                                    + "}";
                            params.put("post_data", postData);
                            String response = mClientManager.request("https://podcast-api.example/web-services/podcast.php", params);
                            if (response != null) {
                                if (callback != null) {
                                    // The single-argument Podcast.fromJson is used here, unlike
                                    // the list calls, which pass a category and a flag.
                                    callback.onGetPodcastInfoDone(Podcast.fromJson(response));
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError(mContext.getString(R.string.no_internet_connection));
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onError(mContext.getString(R.string.no_internet_connection));
                    }
                }
            }
        });
    }

    @Override
    public void getMyPodcasts(Filter filter, GetPodcastsCallback callback) {
        // First page of the user's podcasts with RESULTS_LIMIT, so offset 0 and at most 10 rows.
        getMyPodcastsInternal(0, RESULTS_LIMIT, filter, callback);
    }

    /**
     * Three outcomes. When offline, or when online with no logged-in user, the local
     * subscribed-podcast list is returned. When online with a user, the server's subscription list
     * is returned, or no_internet_connection on a null response. Example: page 2 with limit 10
     * uses offset 20 in both the local and the remote query.
     */
    private void getMyPodcastsInternal(final int page, final int limit, final Filter filter, final GetPodcastsCallback callback) {
        InternetConnectionUtils.isInternetAvailable(mContext, new InternetAvailableCallback() {
            @Override
            public void onInternetAvailable(boolean internet) {
                if (internet) {
                    mExecutorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            User user = AppUser.getCurrentUser();
                            // A guest gets the local list even when online, so the server is never
                            // asked for guest subscriptions.
                            if (user == null) {
                                if (callback != null) {
                                    callback.onGetPodcastsDone(Podcast.fromLocalMyPodcasts(filter, limit, page * limit));
                                }
                            } else {
                                HashMap<String, String> params = new HashMap<>();
                                // A null filter sends empty order_by and order_type values;
                                // otherwise the Filter getters are inserted as they are.
                                final String postData = "{"
                                        + "'user_id':" + "\"" + user.getUserId() + "\""
                                        + ",'limit':" + "\"" + limit + "\""
                                        + Utils.getRequiredParameters(mContext)
                                        + ",'order_by':" + "\"" + (filter != null ? filter.getOrderBy() : "") + "\""
                                        + ",'order_type':" + "\"" + (filter != null ? filter.getOrderType() : "") + "\""
                                        + ",'offset':" + "\"" + (page * limit) + "\""
                                        + "}";
                                params.put("post_data", postData);
                                String response = mClientManager.request("https://podcast-api.example/web-services/get-user-subscription.php", params);
                                if (response != null) {
                                    if (callback != null) {
                                        // Parsed with a null category and the flag true, unlike
                                        // the podcast list and search paths, which pass a category
                                        // and false.
                                        callback.onGetPodcastsDone(Podcast.fromJson(response, null, true));
                                    }
                                } else {
                                    if (callback != null) {
                                        callback.onError(mContext.getString(R.string.no_internet_connection));
                                    }
                                }
                            }
                        }
                    });
                } else {
                    // Being offline is not an error here: the caller receives local rows through
                    // the success callback.
                    if (callback != null) {
                        callback.onGetPodcastsDone(Podcast.fromLocalMyPodcasts(filter, limit, page * limit));
                    }
                }
            }
        });
    }

    @Override
    public void getEpisodes(Podcast podcast, Filter filter, GetEpisodesCallback callback) {
        // Unpaged episode list: page 0 with a limit of 100.
        getEpisodesInternal(0, 100, podcast, filter, callback);
    }

    @Override
    public void getEpisodes(int page, Podcast podcast, Filter filter, GetEpisodesCallback callback) {
        // Paged episode list with RESULTS_LIMIT; page 5 starts at offset 50.
        getEpisodesInternal(page, RESULTS_LIMIT, podcast, filter, callback);
    }

    /**
     * Fetches the latest episodes of the given type for the current user, or for "-1" as a guest.
     * The type string is inserted without escaping. Offline and null-response cases both report
     * no_internet_connection.
     */
    @Override
    public void getNews(final int page, final String type, final GetEpisodesCallback callback) {
        InternetConnectionUtils.isInternetAvailable(mContext, new InternetAvailableCallback() {
            @Override
            public void onInternetAvailable(boolean internet) {
                if (internet) {
                    mExecutorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            User user = AppUser.getCurrentUser();
                            String userId = "-1";
                            if (user != null) {
                                userId = user.getUserId();
                            }
                            HashMap<String, String> params = new HashMap<>();
                            final String postData = "{"
                                    + "'user_id':" + "\"" + (userId) + "\""
                                    + Utils.getRequiredParameters(mContext)
                                    + ",'limit':\"" + RESULTS_LIMIT + "\""
                                    + ",'offset':\"" + (page * RESULTS_LIMIT) + "\""
                                    + ",'type':" + "\"" + type + "\""
                                    + "}";
                            params.put("post_data", postData);
                            String response = mClientManager.request("https://podcast-api.example/web-services/last-episodes.php", params);
                            if (response != null) {
                                if (callback != null) {
                                    // The response is parsed with the flag false, the same as in
                                    // the search and per-podcast episode lists.
                                    callback.onGetEpisodesDone(Episode.fromJson(mDownloadManager, response, false));
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError(mContext.getString(R.string.no_internet_connection));
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onError(mContext.getString(R.string.no_internet_connection));
                    }
                }
            }
        });
    }

    /**
     * Keyword search over episodes, optionally within one podcast. A null podcastId is sent as an
     * empty string, and the keyword is escaped by JSONObject.quote. Unlike the per-podcast list,
     * there is no offline fallback; it reports no_internet_connection instead.
     */
    @Override
    public void searchEpisodes(final int page, String query, final String podcastId, final GetEpisodesCallback callback) {
        InternetConnectionUtils.isInternetAvailable(mContext, new InternetAvailableCallback() {
            @Override
            public void onInternetAvailable(boolean internet) {
                if (internet) {
                    mExecutorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            HashMap<String, String> params = new HashMap<>();
                            final String postData = "{"
                                    + "'podcast_id':" + "\"" + (podcastId != null ? podcastId : "") + "\""
                                    + Utils.getRequiredParameters(mContext)
                                    + ",'limit':" + "\"" + RESULTS_LIMIT + "\""
                                    + ",'offset':" + "\"" + (page * RESULTS_LIMIT) + "\""
                                    + ",'keyword':" + JSONObject.quote(query)
                                    + "}";
                            params.put("post_data", postData);
                            String response = mClientManager.request("https://podcast-api.example/web-services/episode_search.php", params);
                            if (response != null) {
                                if (callback != null) {
                                    callback.onGetEpisodesDone(Episode.fromJson(mDownloadManager, response, false));
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError(mContext.getString(R.string.no_internet_connection));
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onError(mContext.getString(R.string.no_internet_connection));
                    }
                }
            }
        });
    }

    /**
     * Lists one podcast's episodes. The podcast must be non-null, because its id is read in both
     * branches. With a null podcast the online path fails on the pool thread and the offline path
     * fails on the callback thread.
     */
    private void getEpisodesInternal(final int page, final int limit, final Podcast podcast, final Filter filter, final GetEpisodesCallback callback) {
        InternetConnectionUtils.isInternetAvailable(mContext, new InternetAvailableCallback() {
            @Override
            public void onInternetAvailable(boolean internet) {
                if (internet) {
                    mExecutorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            // The user id is sent so the server can answer per user; a guest is
                            // sent as "-1".
                            User user = AppUser.getCurrentUser();
                            String userId = "-1";
                            if (user != null) {
                                userId = user.getUserId();
                            }
                            HashMap<String, String> params = new HashMap<>();
                            // Example: page 1 with limit 10 and a null filter sends limit "10",
                            // empty order fields and offset "10".
                            final String postData = "{"
                                    + "'podcast_id':" + "\"" + podcast.getPodcastId() + "\""
                                    + ",'user_id':" + "\"" + (userId) + "\""
                                    + Utils.getRequiredParameters(mContext)
                                    + ",'limit':" + "\"" + limit + "\""
                                    + ",'order_by':" + "\"" + (filter != null ? filter.getOrderBy() : "") + "\""
                                    + ",'order_type':" + "\"" + (filter != null ? filter.getOrderType() : "") + "\""
                                    + ",'offset':" + "\"" + (page * limit) + "\""
                                    + "}";
                            params.put("post_data", postData);
                            String response = mClientManager.request("https://podcast-api.example/web-services/podcast-episodes.php", params);
                            if (response != null) {
                                if (callback != null) {
                                    callback.onGetEpisodesDone(Episode.fromJson(mDownloadManager, response, false));
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError(mContext.getString(R.string.no_internet_connection));
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        // Offline reads use the same podcast id, filter, limit and offset as the
                        // remote request would have used, so paging stays consistent between the
                        // two sources.
                        callback.onGetEpisodesDone(Episode.fromLocal(podcast.getPodcastId(), filter, limit, page * limit));
                    }
                }
            }
        });
    }

    /**
     * Subscribes the current user to a podcast. It acts only when online and logged in; in every
     * other case no request is made and no callback fires. Any non-null response counts as
     * success, since the response body is not inspected.
     */
    @Override
    public void subscribe(final String podcastId, final SubscribeCallback callback) {
        InternetConnectionUtils.isInternetAvailable(mContext, new InternetAvailableCallback() {
            @Override
            public void onInternetAvailable(boolean internet) {
                if (internet) {
                    mExecutorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            User user = AppUser.getCurrentUser();
                            if (user != null) {
                                HashMap<String, String> params = new HashMap<>();
                                // item_id carries the podcast id, and the user id is appended
                                // after the required parameters. Neither value is escaped.
                                final String postData = "{"
                                        + "'item_id':\"" + podcastId + "\""
                                        + Utils.getRequiredParameters(mContext)
                                        + ",'user_id':\"" + user.getUserId() + "\""
                                        + "}";
                                params.put("post_data", postData);
                                String response = mClientManager.request("https://podcast-api.example/web-services/subscribed-podcast.php", params);
                                if (response != null) {
                                    if (callback != null) {
                                        // Success is signalled without any data; callers that need
                                        // the updated list must fetch it again.
                                        callback.onSubscribeDone();
                                    }
                                } else {
                                    if (callback != null) {
                                        callback.onError(mContext.getString(R.string.no_internet_connection));
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Mirror of subscribe against the unsubscribe endpoint, with the same conditions. When offline
     * or logged out, neither onUnSubscribeDone nor onError is called.
     */
    @Override
    public void unSubscribe(final String podcastId, final UnSubscribeCallback callback) {
        InternetConnectionUtils.isInternetAvailable(mContext, new InternetAvailableCallback() {
            @Override
            public void onInternetAvailable(boolean internet) {
                if (internet) {
                    mExecutorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            User user = AppUser.getCurrentUser();
                            if (user != null) {
                                HashMap<String, String> params = new HashMap<>();
                                final String postData = "{"
                                        + "'item_id':\"" + podcastId + "\""
                                        + Utils.getRequiredParameters(mContext)
                                        + ",'user_id':\"" + user.getUserId() + "\""
                                        + "}";
                                params.put("post_data", postData);
                                // As in subscribe, only a null response is treated as a failure.
                                String response = mClientManager.request("https://podcast-api.example/web-services/unsubscribed-podcast.php", params);
                                if (response != null) {
                                    if (callback != null) {
                                        callback.onUnSubscribeDone();
                                    }
                                } else {
                                    if (callback != null) {
                                        callback.onError(mContext.getString(R.string.no_internet_connection));
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Marks an episode as a favorite for the current user. It has the same guards as subscribe:
     * nothing is sent and no callback fires when offline or when no user is logged in.
     */
    @Override
    public void addToFavorite(final String episodeId, final AddToFavoriteCallback callback) {
        InternetConnectionUtils.isInternetAvailable(mContext, new InternetAvailableCallback() {
            @Override
            public void onInternetAvailable(boolean internet) {
                if (internet) {
                    mExecutorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            User user = AppUser.getCurrentUser();
                            if (user != null) {
                                HashMap<String, String> params = new HashMap<>();
                                final String postData = "{"
                                        + "'item_id':\"" + episodeId + "\""
                                        + Utils.getRequiredParameters(mContext)
                                        + ",'user_id':\"" + user.getUserId() + "\""
                                        + "}";
                                params.put("post_data", postData);
                                String response = mClientManager.request("https://podcast-api.example/web-services/favoring-item.php", params);
                                if (response != null) {
                                    if (callback != null) {
                                        callback.onAddToFavoriteDone();
                                    }
                                } else {
                                    if (callback != null) {
                                        callback.onError(mContext.getString(R.string.no_internet_connection));
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Removes an episode from the current user's favorites, with the same online and logged-in
     * requirements and the same silent no-op otherwise.
     */
    @Override
    public void removeFromFavorite(final String episodeId, final RemoveFromFavoriteCallback callback) {
        InternetConnectionUtils.isInternetAvailable(mContext, new InternetAvailableCallback() {
            @Override
            public void onInternetAvailable(boolean internet) {
                if (internet) {
                    mExecutorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            User user = AppUser.getCurrentUser();
                            if (user != null) {
                                HashMap<String, String> params = new HashMap<>();
                                final String postData = "{"
                                        + "'item_id':\"" + episodeId + "\""
                                        + Utils.getRequiredParameters(mContext)
                                        + ",'user_id':\"" + user.getUserId() + "\""
                                        + "}";
                                params.put("post_data", postData);
                                // Any non-null response leads to onRemoveFromFavoriteDone; the
                                // body is not checked for a server-side failure.
                                String response = mClientManager.request("https://podcast-api.example/web-services/unfavoring-item.php", params);
                                if (response != null) {
                                    if (callback != null) {
                                        callback.onRemoveFromFavoriteDone();
                                    }
                                } else {
                                    if (callback != null) {
                                        callback.onError(mContext.getString(R.string.no_internet_connection));
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void getMyFavorites(Filter filter, GetEpisodesCallback callback) {
        // Unpaged favorites: page 0 with a limit of 100.
        getMyFavoritesInternal(0, 100, filter, callback);
    }

    /**
     * Asks the server for a share link for an episode. A guest is sent as user_id "0", unlike the
     * "-1" used by the listing methods. The episode must be non-null. When offline, neither
     * callback method is called.
     */
    @Override
    public void getEpisodeShareUrl(final Episode episode, final GetShareUrlCallback callback) {
        InternetConnectionUtils.isInternetAvailable(mContext, new InternetAvailableCallback() {
            @Override
            public void onInternetAvailable(boolean internet) {
                if (internet) {
                    mExecutorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            User user = AppUser.getCurrentUser();
                            // The default here is "0", so code on the server side sees guests
                            // differently for sharing than for listings.
                            String userId = "0";
                            if (user != null) {
                                userId = user.getUserId();
                            }
                            HashMap<String, String> params = new HashMap<>();
                            // The episode url and title go through JSONObject.quote, which adds the
                            // surrounding double quotes and escapes their content.
                            final String postData = "{"
                                    + "'item_id':" + "\"" + episode.getEpisodeId() + "\""
                                    + ",'url':" + JSONObject.quote(episode.getUrl())
                                    + ",'title':" + JSONObject.quote(episode.getTitle())
                                    + Utils.getRequiredParameters(mContext)
                                    + ",'user_id':" + "\"" + userId + "\""
                                    + "}";
                            params.put("post_data", postData);
                            String response = mClientManager.request("https://podcast-api.example/web-services/share-item.php", params);
                            if (response != null) {
                                // Declared outside the try block; it is only read inside it, once
                                // the "url" field has been found.
                                String shareUrl = null;
                                try {
                                    // The response is expected to be an array whose first element
                                    // has a "url" field. If parsing or that lookup throws, onError
                                    // is called with the server error.
                                    JSONArray jsonArray = new JSONArray(response);
                                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                                    shareUrl = jsonObject.getString("url");
                                    if (callback != null) {
                                        callback.onGetShareUrlDone(shareUrl);
                                    }
                                } catch (Exception ex) {
                                    if (callback != null) {
                                        // A malformed or empty response yields server_error, while
                                        // a null response below yields no_internet_connection.
                                        // This keeps the two failure kinds apart for the caller.
                                        callback.onError(mContext.getString(R.string.server_error));
                                    }
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError(mContext.getString(R.string.no_internet_connection));
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs synchronously on the caller's thread rather than on the pool. It removes every stored
     * Podcast, Episode and Category row and resets both last-played ids to "0"; nothing is sent to
     * the server.
     */
    @Override
    public void clearData() {
        Podcast.deleteAll(Podcast.class);
        Episode.deleteAll(Episode.class);
        Category.deleteAll(Category.class);
        // Both ids are stored as the string "0" rather than removed, so readers of these
        // preferences get "0" after a clear.
        AppPreferences.saveString(mContext, "lastPlayedPodcastId", "0");
        AppPreferences.saveString(mContext, "lastPlayedEpisodeId", "0");
    }

    /**
     * Fire-and-forget report that an episode was downloaded. It sends only the item id and the
     * required parameters, with no user id and no callback. When offline the report is lost, and
     * the response is only logged.
     */
    @Override
    public void sendDownloadFlag(final String episodeId) {
        InternetConnectionUtils.isInternetAvailable(mContext, new InternetAvailableCallback() {
            @Override
            public void onInternetAvailable(boolean internet) {
                if (internet) {
                    mExecutorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            HashMap<String, String> params = new HashMap<>();
                            final String postData = "{"
                                    + "'item_id':\"" + episodeId + "\""
                                    + Utils.getRequiredParameters(mContext)
                                    + "}";
                            params.put("post_data", postData);
                            String response = mClientManager.request("https://podcast-api.example/web-services/download-item.php", params);
                            Log.d("AppDebug", "ConnectionManager Init response = " + response);
                        }
                    });
                }
            }
        });
    }

    /**
     * Fire-and-forget report that an episode was listened to, built and sent exactly like the
     * download report but against the listen endpoint.
     */
    @Override
    public void sendListenFlag(final String episodeId) {
        InternetConnectionUtils.isInternetAvailable(mContext, new InternetAvailableCallback() {
            @Override
            public void onInternetAvailable(boolean internet) {
                if (internet) {
                    mExecutorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            HashMap<String, String> params = new HashMap<>();
                            final String postData = "{"
                                    + "'item_id':\"" + episodeId + "\""
                                    + Utils.getRequiredParameters(mContext)
                                    + "}";
                            params.put("post_data", postData);
                            String response = mClientManager.request("https://podcast-api.example/web-services/listen-item.php", params);
                            Log.d("AppDebug", "ConnectionManager Init response = " + response);
                        }
                    });
                }
            }
        });
    }

    /**
     * Reports a logout for the id passed in rather than reading AppUser, so the caller decides
     * which id is sent. There is no callback, and nothing is sent when offline.
     */
    @Override
    public void sendLogoutFlag(final String userId) {
        InternetConnectionUtils.isInternetAvailable(mContext, new InternetAvailableCallback() {
            @Override
            public void onInternetAvailable(boolean internet) {
                if (internet) {
                    mExecutorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            HashMap<String, String> params = new HashMap<>();
                            final String postData = "{"
                                    + "'user_id':\"" + userId + "\""
                                    + Utils.getRequiredParameters(mContext)
                                    + "}";
                            params.put("post_data", postData);
                            String response = mClientManager.request("https://podcast-api.example/web-services/logout.php", params);
                            Log.d("AppDebug", "ConnectionManager Init response = " + response);
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends the notification preference for the given user: true becomes "1" and false becomes
     * "0". The outcome is not reported back, and nothing is sent offline.
     */
    @Override
    public void changeNotificationSettings(final String userId, final boolean turnItOn) {
        InternetConnectionUtils.isInternetAvailable(mContext, new InternetAvailableCallback() {
            @Override
            public void onInternetAvailable(boolean internet) {
                if (internet) {
                    mExecutorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            HashMap<String, String> params = new HashMap<>();
                            final String postData = "{"
                                    + "'user_id':\"" + userId + "\""
                                    + ",'notifications_status':" + "\"" + (turnItOn ? "1" : "0") + "\""
                                    + Utils.getRequiredParameters(mContext)
                                    + "}";
                            params.put("post_data", postData);
                            String response = mClientManager.request("https://podcast-api.example/web-services/change-notification-status.php", params);
                            Log.d("AppDebug", "ConnectionManager Init response = " + response);
                        }
                    });
                }
            }
        });
    }

    /**
     * Asks whether an episode may be downloaded and always answers through
     * onCheckEpisodeDownloadableDone, never onError. True is returned only when the first array
     * element has "downloadable" equal to the text "1". Being offline, a null response, a
     * non-array body, an empty array or a missing field all give false.
     */
    @Override
    public void checkEpisodeDownloadable(final String episodeId, final CheckEpisodeDownloadableCallback callback) {
        InternetConnectionUtils.isInternetAvailable(mContext, new InternetAvailableCallback() {
            @Override
            public void onInternetAvailable(boolean internet) {
                if (internet) {
                    mExecutorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            HashMap<String, String> params = new HashMap<>();
                            // This body carries only item_id: no user id and no
                            // Utils.getRequiredParameters output.
                            final String postData = "{"
                                    + "'item_id':\"" + episodeId + "\""
                                    + "}";
                            params.put("post_data", postData);
                            String response = mClientManager.request("https://podcast-api.example/web-services/check_item_dawnloadable.php", params);
                            if(response != null) {
                                try {
                                    JSONArray jsonArray = new JSONArray(response);
                                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                                    // A missing field defaults to "0", so it reads as not
                                    // downloadable. A numeric 1 in the JSON is returned by
                                    // optString as "1" and still counts as true.
                                    String downloadable = jsonObject.optString("downloadable", "0");
                                    if (callback != null) {
                                        callback.onCheckEpisodeDownloadableDone(downloadable.equals("1"));
                                    }
                                } catch (Exception ex) {
                                    // The exception message is logged before false is reported,
                                    // which is the only trace of a malformed response.
                                    Log.e("AppDebug", "checkEpisodeDownloadable error = " + ex.getMessage());
                                    if (callback != null) {
                                        callback.onCheckEpisodeDownloadableDone(false);
                                    }
                                }
                            } else {
                                if (callback != null) {
                                    callback.onCheckEpisodeDownloadableDone(false);
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onCheckEpisodeDownloadableDone(false);
                    }
                }
            }
        });
    }

    /**
     * Sends listening progress for an episode: playProgress, duration and max as decimal strings,
     * plus the current user id or "-1" for a guest. The response is discarded, no callback exists,
     * and nothing is sent offline.
     */
    @Override
    public void saveDuration(final String episodeId, final int duration, final int max, final int playProgress) {
        InternetConnectionUtils.isInternetAvailable(mContext, new InternetAvailableCallback() {
            @Override
            public void onInternetAvailable(boolean internet) {
                if (internet) {
                    mExecutorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            User user = AppUser.getCurrentUser();
                            String userId = "-1";
                            if (user != null) {
                                userId = user.getUserId();
                            }
                            HashMap<String, String> params = new HashMap<>();
                            // The three int values are quoted as strings. Example: duration 120,
                            // max 300 and playProgress 40 are sent as "120", "300" and "40".
                            final String postData = "{"
                                    + "'item_id':" + "\"" + episodeId + "\""
                                    + ",'user_id':" + "\"" + (userId) + "\""
                                    + ",'playProgress':" + "\"" + playProgress + "\""
                                    + ",'duration':" + "\"" + duration + "\""
                                    + ",'max':" + "\"" + max + "\""
                                    + "}";
                            params.put("post_data", postData);
                            mClientManager.request("https://podcast-api.example/web-services/save-listen-duration.php", params);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void syncData() {
        // Subscriptions are queued before favorites. Each item then runs its own connectivity
        // check and pool task, so with two threads the server may receive them interleaved and in
        // any order.
        syncSubscription();
        syncFavorites();
    }

    private void syncSubscription() {
        // Reads every local subscribed podcast on the calling thread, with a null filter and 0 for
        // both limit and offset.
        List<Podcast> podcasts = Podcast.fromLocalMyPodcasts(null, 0, 0);
        for (Podcast podcast : podcasts) {
            // A null callback is passed, so per-item results are not reported. When no user is
            // logged in, each queued task finds no user and sends nothing.
            subscribe(podcast.getPodcastId(), null);
        }
    }

    private void syncFavorites() {
        // Local favorites are read the same way, with a null filter and 0 for both limit and
        // offset, on the calling thread.
        List<Episode> episodes = Episode.getFavorites(null, 0, 0);
        for (Episode episode : episodes) {
            // Each favorite is replayed through addToFavorite with no callback, so the same
            // logged-in and online conditions apply per item.
            addToFavorite(episode.getEpisodeId(), null);
        }
    }

    @Override
    public void getMyFavorites(int page, Filter filter, GetEpisodesCallback callback) {
        // Paged favorites with RESULTS_LIMIT; page 2 starts at offset 20.
        getMyFavoritesInternal(page, RESULTS_LIMIT, filter, callback);
    }

    /**
     * Follows the same three-way rule as getMyPodcastsInternal. Offline, or online as a guest, it
     * returns local favorites with the same limit and offset. Online with a user, it returns the
     * server list or no_internet_connection on a null response.
     */
    private void getMyFavoritesInternal(final int page, final int limit, final Filter filter, final GetEpisodesCallback callback) {
        InternetConnectionUtils.isInternetAvailable(mContext, new InternetAvailableCallback() {
            @Override
            public void onInternetAvailable(boolean internet) {
                if (internet) {
                    mExecutorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            User user = AppUser.getCurrentUser();
                            if (user == null) {
                                if (callback != null) {
                                    // A guest online still receives local favorites, since the
                                    // request needs a real user id.
                                    callback.onGetEpisodesDone(Episode.getFavorites(filter, limit, page * limit));
                                }
                            } else {
                                HashMap<String, String> params = new HashMap<>();
                                final String postData = "{"
                                        + "'user_id':\"" + user.getUserId() + "\""
                                        + ",'limit':" + "\"" + limit + "\""
                                        + Utils.getRequiredParameters(mContext)
                                        + ",'order_by':" + "\"" + (filter != null ? filter.getOrderBy() : "") + "\""
                                        + ",'order_type':" + "\"" + (filter != null ? filter.getOrderType() : "") + "\""
                                        + ",'offset':" + "\"" + (page * limit) + "\""
                                        + "}";
                                params.put("post_data", postData);
                                String response = mClientManager.request("https://podcast-api.example/web-services/get-user-favorite.php", params);
                                if (response != null) {
                                    if (callback != null) {
                                        // This is the only episode parse that passes true; the
                                        // news, search and per-podcast lists pass false.
                                        callback.onGetEpisodesDone(Episode.fromJson(mDownloadManager, response, true));
                                    }
                                } else {
                                    if (callback != null) {
                                        callback.onError(mContext.getString(R.string.no_internet_connection));
                                    }
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onGetEpisodesDone(Episode.getFavorites(filter, limit, page * limit));
                    }
                }
            }
        });
    }

    /**
     * Lists podcasts in one category. A null categoryId is inserted as the text "null" here,
     * whereas searchPodcasts turns null into an empty string. A guest is sent as user_id "-1".
     */
    private void getPodcastsInternal(final String categoryId, final int page, final int limit, final Filter filter, final GetPodcastsCallback callback) {
        InternetConnectionUtils.isInternetAvailable(mContext, new InternetAvailableCallback() {
            @Override
            public void onInternetAvailable(boolean internet) {
                if (internet) {
                    mExecutorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            User user = AppUser.getCurrentUser();
                            String userId = "-1";
                            if (user != null) {
                                userId = user.getUserId();
                            }
                            HashMap<String, String> params = new HashMap<>();
                            // Example: categoryId "7", page 0, limit 50 and a null filter send
                            // limit "50", empty order_by and order_type, and offset "0".
                            final String postData = "{"
                                    + "'category_id':" + "\"" + categoryId + "\""
                                    + ",'user_id':" + "\"" + (userId) + "\""
                                    + Utils.getRequiredParameters(mContext)
                                    + ",'limit':" + "\"" + limit + "\""
                                    + ",'order_by':" + "\"" + (filter != null ? filter.getOrderBy() : "") + "\""
                                    + ",'order_type':" + "\"" + (filter != null ? filter.getOrderType() : "") + "\""
                                    + ",'offset':" + "\"" + (page * limit) + "\""
                                    + "}";
                            params.put("post_data", postData);
                            String response = mClientManager.request("https://podcast-api.example/web-services/podcasts.php", params);
                            if (response != null) {
                                if (callback != null) {
                                    // The parser receives the requested categoryId together with
                                    // the flag false, the same arguments as in searchPodcasts.
                                    callback.onGetPodcastsDone(Podcast.fromJson(response, categoryId, false));
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError(mContext.getString(R.string.no_internet_connection));
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        // The offline fallback filters the local store by the same category,
                        // order, limit and offset, and reports the rows through the success
                        // callback.
                        callback.onGetPodcastsDone(Podcast.fromLocal(categoryId, filter, limit, page * limit));
                    }
                }
            }
        });
    }

    /**
     * Lists categories. No user id is sent, and order_by comes before the required parameters
     * here, so key order varies between requests. Online, the result is the parsed list or
     * no_internet_connection on a null response. Offline, it is the local category rows with the
     * same limit and offset.
     */
    private void getCategoriesInternal(final int page, final int limit, final Filter filter, final GetCategoriesCallback callback) {
        InternetConnectionUtils.isInternetAvailable(mContext, new InternetAvailableCallback() {
            @Override
            public void onInternetAvailable(boolean internet) {
                if (internet) {
                    mExecutorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            HashMap<String, String> params = new HashMap<>();
                            final String postData = "{"
                                    + "'limit':" + "\"" + limit + "\""
                                    + ",'order_by':" + "\"" + (filter != null ? filter.getOrderBy() : "") + "\""
                                    + Utils.getRequiredParameters(mContext)
                                    + ",'order_type':" + "\"" + (filter != null ? filter.getOrderType() : "") + "\""
                                    + ",'offset':" + "\"" + (page * limit) + "\""
                                    + "}";
                            params.put("post_data", postData);
                            String response = mClientManager.request("https://podcast-api.example/web-services/categories.php", params);
                            if(response != null) {
                                if (callback != null) {
                                    // Category.fromJson receives the raw response body; what it
                                    // does with malformed text is decided there, not here.
                                    callback.onGetCategoriesDone(Category.fromJson(response));
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError(mContext.getString(R.string.no_internet_connection));
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        // Example: page 1 with limit 50 reads local rows starting at offset 50,
                        // matching what the server would have been asked for.
                        callback.onGetCategoriesDone(Category.fromLocal(filter, limit, page * limit));
                    }
                }
            }
        });
    }
}
