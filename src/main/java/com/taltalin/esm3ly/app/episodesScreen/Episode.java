/*
 * Extends the shared Sound model with podcast and episode identifiers, a podcast name,
 * advertisement data and a downloadable flag, persisted through Sugar ORM and passed between
 * components as a Parcelable. fromJson merges a server JSON array into stored rows: it looks up
 * each item by its guid, updates only the keys present, keeps some stored progress values,
 * refreshes favorite and download state and saves the row before returning the merged list.
 * fromLocal and getFavorites read saved rows back, by podcast or by favorite flag, with optional
 * ordering and paging. Parcel data is written and read with the Sound part first and the subclass
 * fields after it, in one fixed order.
 */
package com.taltalin.esm3ly.app.episodesScreen;

import android.app.DownloadManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.taltalin.esm3ly.core.managers.downloadManager.DownloadsUtils;
import com.taltalin.esm3ly.core.models.Filter;
import com.taltalin.esm3ly.core.models.Sound;
import com.taltalin.lzeezamoduleflux.core.models.AppUser;
import com.taltalin.lzeezamoduleflux.utils.Utils;
import com.orm.dsl.Ignore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Episode extends Sound {

    @Ignore
    private static final String TAG = Episode.class.getName();

    /**
     * Sugar stores these fields in snake_case columns such as podcast_id and episode_id, which the
     * query strings below name directly.
     */
    private String podcastId;
    private String podcastName;
    private String episodeId;
    private String advertisements;

    /**
     * Set only from the JSON "downloadable" key, and separate from the downloaded state that
     * fromJson sets by asking the DownloadManager.
     */
    private boolean downloadable;

    /**
     * pageLength 0 means no limit. Otherwise "page,pageLength" is an SQLite offset and count, so
     * page 0 with pageLength 20 returns the podcast's first 20 episodes. The filter supplies the
     * ORDER BY clause from its order-by and order-type strings; without a filter, rows come back
     * in the database's own order.
     */
    public static List<Episode> fromLocal(String podcastId, Filter filter, int pageLength, int page) {
        List<Episode> episodes;
        if (filter != null) {
            Log.d("Nadim", "OrderBy = " + filter.getOrderBy() + " - OrderType = " + filter.getOrderType());
            if (pageLength == 0) {
                episodes = find(Episode.class, "podcast_id = ?", new String[]{podcastId}, null, filter.getOrderBy() + " " + filter.getOrderType(), null);
            } else {
                episodes = find(Episode.class, "podcast_id = ?", new String[]{podcastId}, null, filter.getOrderBy() + " " + filter.getOrderType(), page + "," + pageLength);
            }

        } else {
            if (pageLength == 0) {
                // The short find form binds podcastId as its only argument and applies no order or
                // limit.
                episodes = find(Episode.class, "podcast_id = ?", podcastId);
            } else {
                episodes = find(Episode.class, "podcast_id = ?", new String[]{podcastId}, null, null, page + "," + pageLength);
            }
        }
        return episodes;
    }

    /**
     * Selects rows whose inherited favorite column equals 1, the value fromJson stores for
     * favorite-list items; paging and ordering follow the same rules as fromLocal.
     */
    public static List<Episode> getFavorites(Filter filter, int pageLength, int page) {
        List<Episode> episodes;
        if (filter != null) {
            Log.d("Nadim", "OrderBy = " + filter.getOrderBy() + " - OrderType = " + filter.getOrderType());
            if (pageLength == 0) {
                episodes = find(Episode.class, "is_in_favorite = ?", new String[]{String.valueOf(1)}, null, filter.getOrderBy() + " " + filter.getOrderType(), null);
            } else {
                episodes = find(Episode.class, "is_in_favorite = ?", new String[]{String.valueOf(1)}, null, filter.getOrderBy() + " " + filter.getOrderType(), page + "," + pageLength);
            }

        } else {
            if (pageLength == 0) {
                episodes = find(Episode.class, "is_in_favorite = ?", String.valueOf(1));
            } else {
                episodes = find(Episode.class, "is_in_favorite = ?", new String[]{String.valueOf(1)}, null, null, page + "," + pageLength);
            }
        }
        return episodes;
    }

    public static List<Episode> fromJson(DownloadManager downloadManager, String json, boolean isFavoriteList) {
        List<Episode> episodes;
        if (json == null) {
            episodes = new ArrayList<>();
        } else {
            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(json);
                episodes = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // getString throws when guid is missing, which drops into the outer catch and
                    // ends the whole parse with an empty list.
                    if (jsonObject != null && jsonObject.getString("guid") != null) {
                        // Reusing an existing row keyed by guid turns the later save into an
                        // update, so fields the JSON omits keep their stored values.
                        List<Episode> episodeList = find(Episode.class, "episode_id = ?", jsonObject.getString("guid"));
                        Episode episode;
                        if (episodeList != null && episodeList.size() > 0) {
                            episode = episodeList.get(0);
                        } else {
                            episode = new Episode();
                            episode.setEpisodeId(jsonObject.getString("guid"));
                        }
                        if (jsonObject.has("podcast_id")) {
                            episode.setPodcastId(jsonObject.getString("podcast_id"));
                        }
                        if (jsonObject.has("title")) {
                            episode.setTitle(jsonObject.getString("title"));
                        }
                        if (jsonObject.has("podcast_name")) {
                            episode.setPodcastName(jsonObject.getString("podcast_name"));
                        }
                        if (jsonObject.has("description")) {
                            episode.setDescription(jsonObject.getString("description"));
                        }
                        if (jsonObject.has("podcast_image")) {
                            episode.setPodcastImageUrl(jsonObject.getString("podcast_image"));
                        }
                        if (jsonObject.has("pubDate")) {
                            episode.setDate(jsonObject.getString("pubDate"));
                        }
                        // Applied after pubDate, so publish_date wins when an item carries both
                        // keys.
                        if (jsonObject.has("publish_date")) {
                            episode.setDate(jsonObject.getString("publish_date"));
                        }
                        if (jsonObject.has("url")) {
                            episode.setUrl(jsonObject.getString("url"));
                        }
                        if (jsonObject.has("downloads")) {
                            episode.setDownloadsCount(jsonObject.getString("downloads"));
                        }
                        if (jsonObject.has("favorites")) {
                            episode.setFavorites(jsonObject.getString("favorites"));
                        }
                        if (jsonObject.has("listeners")) {
                            episode.setListensCount(jsonObject.getString("listeners"));
                        }
                        if (jsonObject.has("playProgress")) {
                            // A zero or non-numeric value keeps the stored progress: with 120
                            // saved and "playProgress":0 received, 120 remains. Duration and max
                            // follow the same rule.
                            episode.setPlayProgress(jsonObject.optInt("playProgress") == 0 ? episode.getPlayProgress() : jsonObject.optInt("playProgress"));
                        }
                        if (jsonObject.has("duration")) {
                            episode.setDuration(jsonObject.optInt("duration") == 0 ? episode.getDuration() : jsonObject.optInt("duration"));
                        }
                        if (jsonObject.has("max")) {
                            episode.setMaxProgress(jsonObject.optInt("max") == 0 ? episode.getMaxProgress() : jsonObject.optInt("max"));
                        }
                        if (jsonObject.has("downloadable")) {
                            // Only the value 1 marks the episode downloadable; 0, any other number
                            // or a non-numeric value gives false.
                            episode.setDownloadable(jsonObject.optInt("downloadable", 0) == 1);
                        }
                        if (jsonObject.has("advertisements")) {
                            try {
                                if (jsonObject.has("advertisements")) {
                                    // Stored as the JSON text of the object. If the key holds
                                    // something other than an object, the exception is swallowed
                                    // and the previous value stays.
                                    episode.setAdvertisements(jsonObject.getJSONObject("advertisements").toString());
                                }
                            } catch (Exception e) {

                            }
                        }
                        // Items from a favorites request are always marked favorite. Otherwise the
                        // flag comes from isFavorited only when a user is signed in and the key
                        // exists; in every other case the stored flag is kept.
                        if (!isFavoriteList) {
                            if (AppUser.getCurrentUser() != null && jsonObject.has("isFavorited")) {
                                episode.setInFavorite(jsonObject.optInt("isFavorited"));
                            }
                        } else {
                            episode.setInFavorite(1);
                        }
                        // Download state is recomputed from the episode URL on every sync. The
                        // local path is written only when a download is found and is not cleared
                        // here otherwise.
                        episode.setDownloaded(DownloadsUtils.isDownloaded(episode.getUrl(), downloadManager));
                        if (episode.isDownloaded()) {
                            episode.setLocalUrl(DownloadsUtils.getDownloadFileDirectory(Utils.removeUnwantedChars(episode.getUrl())).getPath());
                        }
                        // Because each item is saved inside the loop, earlier items stay saved
                        // even if a later one throws.
                        episode.save();
                        episodes.add(episode);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "fromJson() Error = " + e.getMessage());
                episodes = new ArrayList<>();
            }
        }
        return episodes;
    }

    public String getPodcastId() {
        return podcastId;
    }

    public void setPodcastId(String podcastId) {
        this.podcastId = podcastId;
    }

    public String getEpisodeId() {
        return episodeId;
    }

    public void setEpisodeId(String episodeId) {
        this.episodeId = episodeId;
    }

    public String getPodcastName() {
        return podcastName;
    }

    public void setPodcastName(String podcastName) {
        this.podcastName = podcastName;
    }

    public String getAdvertisements() {
        return advertisements;
    }

    public void setAdvertisements(String advertisements) {
        this.advertisements = advertisements;
    }

    public boolean isDownloadable() {
        return downloadable;
    }

    public void setDownloadable(boolean downloadable) {
        this.downloadable = downloadable;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Sound part is written first because the Parcel constructor calls super(in) before
        // reading these fields.
        super.writeToParcel(dest, flags);
        dest.writeString(this.podcastId);
        dest.writeString(this.podcastName);
        dest.writeString(this.episodeId);
        dest.writeString(this.advertisements);
        // The flag goes out as one byte, 1 for true and 0 for false, and any non-zero byte reads
        // back as true.
        dest.writeByte(downloadable ? (byte) 1 : (byte) 0);
        
    }

    public Episode() {
    }

    /**
     * Field reads mirror writeToParcel's order exactly; a mismatch would shift every later value.
     */
    protected Episode(Parcel in) {
        super(in);
        this.podcastId = in.readString();
        this.podcastName = in.readString();
        this.episodeId = in.readString();
        this.advertisements = in.readString();
        this.downloadable = in.readByte() != 0;
        
    }

    /**
     * Android uses this creator to rebuild episodes from a Parcel, such as the "episode" argument
     * read by the episode info fragment.
     */
    public static final Parcelable.Creator<Episode> CREATOR = new Parcelable.Creator<Episode>() {
        @Override
        public Episode createFromParcel(Parcel source) {
            return new Episode(source);
        }

        @Override
        public Episode[] newArray(int size) {
            return new Episode[size];
        }
    };
}
