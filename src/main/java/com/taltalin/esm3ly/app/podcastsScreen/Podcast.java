/*
 * Models one podcast that is both a Sugar ORM record, stored in a local table whose columns follow
 * the field names, and a Parcelable for passing between Android components. The list parser
 * fromJson(String, String, boolean) merges each server JSON entry into the stored row with the
 * same podcast id, or into a new one, saves it and returns the batch. fromLocal and
 * fromLocalMyPodcasts later read those rows back by category or by subscription flag, with
 * optional ordering and paging. The single-object fromJson builds an unsaved detail object
 * instead. The Parcel constructor and writeToParcel must read and write the same fields in the
 * same order.
 */
package com.taltalin.esm3ly.app.podcastsScreen;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.taltalin.esm3ly.core.models.Filter;
import com.taltalin.esm3ly.core.utils.UnitsConverter;
import com.taltalin.lzeezamoduleflux.core.models.AppUser;
import com.orm.SugarRecord;
import com.orm.dsl.Column;
import com.orm.dsl.Ignore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The model for podcasts list
 */
public class Podcast extends SugarRecord implements Parcelable {

    /**
     * Log tag for the parse failures reported by both fromJson methods.
     */
    @Ignore
    private static final String TAG = Podcast.class.getName();

    /**
     * Required by Parcelable; it rebuilds a podcast through the Parcel constructor, so it depends
     * on that constructor matching writeToParcel.
     */
    public static final Creator<Podcast> CREATOR = new Creator<Podcast>() {
        @Override
        public Podcast createFromParcel(Parcel in) {
            return new Podcast(in);
        }

        @Override
        public Podcast[] newArray(int size) {
            return new Podcast[size];
        }
    };

    /**
     * Holds the server's "guid". The list parser looks up stored rows by its podcast_id column, so
     * this value is the podcast's identity across refreshes.
     */
    private String podcastId;
    /**
     * Not read from JSON but set from the category the list was requested for. Only one row is
     * kept per podcast id, so a podcast listed under two categories keeps whichever category was
     * parsed last, and fromLocal finds it only there.
     */
    private String categoryId;
    private String podcastName;
    private String podcastAuthor;
    private String emailUrl;
    private String websiteUrl;
    private String facebookUrl;
    private String twitterUrl;
    private String soundCloudUrl;
    private String categoryName;
    /**
     * Counts are stored as the strings returned by UnitsConverter.fromString, not as numbers.
     */
    private String favoritesCount;
    private String downloadsCount;
    /**
     * Defaults to "0", so a new podcast whose JSON lacks "downloadable" is stored as "0". An
     * existing row keeps its saved value.
     */
    private String downloadable = "0";
    private String shortDescription;
    // Named as the Filter names, so the local ORDER BY of fromLocal sorts by them.
    @Column(name = "subscribed")
    private String subscribesCount;
    private String totalItem;
    private String listensCount;
    @Column(name = "last_update")
    private String lastPodcastDate;
    private String imageUrl;
    private String rssUrl;
    /**
     * A value of 1 marks a podcast as the user's own. fromLocalMyPodcasts selects only rows where
     * is_subscribed equals 1, and the list parser forces 1 for my-podcasts responses.
     */
    private int isSubscribed;
    /**
     * Integer flag taken with optInt, which gives 0 when the value is not a number.
     */
    private int hasMusic;


    /**
     * Used by both parsers. Sugar ORM also needs a no-argument constructor to build records from
     * query results.
     */
    public Podcast() {}

    protected Podcast(Parcel in) {
        // readValue restores the Long or the null that writeToParcel wrote, so an unsaved podcast
        // stays without an id and a saved one keeps its row id.
        setId((Long) in.readValue(Long.class.getClassLoader()));
        podcastId = in.readString();
        categoryId = in.readString();
        podcastName = in.readString();
        podcastAuthor = in.readString();
        emailUrl = in.readString();
        websiteUrl = in.readString();
        facebookUrl = in.readString();
        twitterUrl = in.readString();
        soundCloudUrl = in.readString();
        categoryName = in.readString();
        favoritesCount = in.readString();
        downloadsCount = in.readString();
        shortDescription = in.readString();
        subscribesCount = in.readString();
        totalItem = in.readString();
        // Read after totalItem, not in field order, because writeToParcel writes it there; moving
        // either side shifts every later field.
        downloadable = in.readString();
        listensCount = in.readString();
        lastPodcastDate = in.readString();
        imageUrl = in.readString();
        rssUrl = in.readString();
        isSubscribed = in.readInt();
        hasMusic = in.readInt();
    }

    /**
     * Creating a list of podcasts from json string
     * @param   jsonValue   json string
     * @return  list of podcasts
     */
    public static List<Podcast> fromJson(String jsonValue, String categoryId, boolean isMyPodcasts) {
        // Stays null until the array parses and is replaced by an empty list on any failure, so
        // callers always receive a list, never null.
        List<Podcast> podcasts = null;
        if (jsonValue == null)
            return new ArrayList<>();
        try {
            // A string that is not a JSON array throws here and ends in the catch with an empty
            // result.
            JSONArray json = new JSONArray(jsonValue);
            podcasts = new ArrayList<>();
            for ( int i = 0; i < json.length(); i++) {
                JSONObject podcastJson = json.getJSONObject(i);
                // getString throws when "guid" is missing, so one entry without it ends the whole
                // batch in the catch below.
                if  ( podcastJson != null && podcastJson.getString("guid") != null) {
                    Podcast podcast;
                    // Reuses the stored row with this id, if there is one. The fields below then
                    // overwrite only what the entry carries: if the entry lacks "podcast_image",
                    // for example, the saved imageUrl stays.
                    List<Podcast> existedPodcasts = Podcast.find(Podcast.class, "podcast_id = ?", podcastJson.getString("guid"));
                    // If several rows share the id, only the first match is updated.
                    if (existedPodcasts != null && existedPodcasts.size() > 0)
                        podcast = existedPodcasts.get(0);
                    else {
                        podcast = new Podcast();
                        if  (podcastJson.has("guid"))
                            podcast.setPodcastId(podcastJson.getString("guid"));
                    }
                    // A null categoryId leaves a reused row's category unchanged. A new podcast
                    // then has no category, so fromLocal will not find it by category.
                    if ( categoryId != null)
                        podcast.setCategoryId(categoryId);
                    if  (podcastJson.has("podcast_name"))
                        podcast.setPodcastName(podcastJson.getString("podcast_name"));
                    if  (podcastJson.has("podcast_image"))
                        podcast.setImageUrl(podcastJson.getString("podcast_image"));
                    // The list response names this count "subscribed", while the detail parser
                    // reads "subscriber".
                    if  (podcastJson.has("subscribed"))
                        podcast.setSubscribesCount(UnitsConverter.fromString(podcastJson.getString("subscribed")));
                    if  (podcastJson.has("listened"))
                        podcast.setListensCount(UnitsConverter.fromString(podcastJson.getString("listened")));
                    if  (podcastJson.has("total_item"))
                        podcast.setTotalItem(UnitsConverter.fromString(podcastJson.getString("total_item")));
                    if  (podcastJson.has("downloadable"))
                        podcast.setDownloadable(podcastJson.getString("downloadable"));
                    if  (podcastJson.has("podcast_descriptions"))
                        podcast.setShortDescription(podcastJson.getString("podcast_descriptions"));
                    if  (podcastJson.has("last_update"))
                        podcast.setLastPodcastDate(podcastJson.getString("last_update"));
                    if  (podcastJson.has("podcast_url"))
                        podcast.setRssUrl(podcastJson.getString("podcast_url"));
                    if  (podcastJson.has("have_music"))
                        podcast.setHasMusic(podcastJson.optInt("have_music"));
                    // For my-podcasts responses the flag is forced to 1, so fromLocalMyPodcasts
                    // returns these rows. Otherwise the server flag is taken only for a signed-in
                    // user; without one, a reused row keeps its saved flag and a new podcast stays
                    // at 0.
                    if ( !isMyPodcasts) {
                        if (AppUser.getCurrentUser() != null && podcastJson.has("isSubscribed"))
                            podcast.setIsSubscribed(podcastJson.optInt("isSubscribed"));
                    } else
                        podcast.setIsSubscribed(1);
                    // Saved before it is returned, so later fromLocal and fromLocalMyPodcasts
                    // calls return it.
                    podcast.save();
                    podcasts.add(podcast);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "fromJson() Error = " + ex.getMessage());
            // Podcasts parsed so far are dropped from the result, but the rows already saved in
            // this loop stay in the table.
            podcasts = new ArrayList<>();
        }
        return podcasts;
    }


    /**
     * Creating a podcast from json string
     * @param   value   json string
     * @return  a podcast object or null
     */
    public static Podcast fromJson(String value) {
        // Parses a detail response. Only the first array element is read, and nothing is looked up
        // or saved, so the result has no row id even if the podcast is already stored.
        Podcast podcast = null;
        try {
            JSONArray podcasts = new JSONArray(value);
            // getJSONObject throws on an empty array, so that case returns null through the catch,
            // as malformed JSON does.
            JSONObject jsonObject = podcasts.getJSONObject(0);
            if (jsonObject != null) {
                podcast = new Podcast();
                if (jsonObject.has("guid"))
                    podcast.setPodcastId(jsonObject.getString("guid"));
                if (jsonObject.has("podcast_name"))
                    podcast.setPodcastName(jsonObject.getString("podcast_name"));
                if (jsonObject.has("podcast_author"))
                    podcast.setPodcastAuthor(jsonObject.getString("podcast_author"));
                if (jsonObject.has("podcast_email"))
                    podcast.setEmailUrl(jsonObject.getString("podcast_email"));
                if (jsonObject.has("podcast_website"))
                    podcast.setWebsiteUrl(jsonObject.getString("podcast_website"));
                if (jsonObject.has("podcast_twitter"))
                    podcast.setTwitterUrl(jsonObject.getString("podcast_twitter"));
                if (jsonObject.has("podcast_facebook"))
                    podcast.setFacebookUrl(jsonObject.getString("podcast_facebook"));
                if (jsonObject.has("podcast_soundcloud"))
                    podcast.setSoundCloudUrl(jsonObject.getString("podcast_soundcloud"));
                if (jsonObject.has("podcast_category"))
                    podcast.setCategoryName(jsonObject.getString("podcast_category"));
                if (jsonObject.has("podcast_image"))
                    podcast.setImageUrl(jsonObject.getString("podcast_image"));
                if (jsonObject.has("subscriber"))
                    podcast.setSubscribesCount(UnitsConverter.fromString(jsonObject.getString("subscriber")));
                if (jsonObject.has("listened"))
                    podcast.setListensCount(UnitsConverter.fromString(jsonObject.getString("listened")));
                if (jsonObject.has("total_item"))
                    podcast.setTotalItem(UnitsConverter.fromString(jsonObject.getString("total_item")));
                // Favorites and downloads counts are read only here; the list parser never sets
                // them.
                if (jsonObject.has("favorite"))
                    podcast.setFavoritesCount(UnitsConverter.fromString(jsonObject.getString("favorite")));
                if (jsonObject.has("downloads"))
                    podcast.setDownloadsCount(UnitsConverter.fromString(jsonObject.getString("downloads")));
                if (jsonObject.has("podcast_descriptions"))
                    podcast.setShortDescription(jsonObject.getString("podcast_descriptions"));
                if (jsonObject.has("last_update"))
                    podcast.setLastPodcastDate(jsonObject.getString("last_update"));
                if (jsonObject.has("podcast_url"))
                    podcast.setRssUrl(jsonObject.getString("podcast_url"));
                if (jsonObject.has("have_music"))
                    podcast.setHasMusic(jsonObject.optInt("have_music"));
                // As in the list parser, the flag is taken only for a signed-in user.
                if (AppUser.getCurrentUser() != null && jsonObject.has("isSubscribed"))
                    podcast.setIsSubscribed(jsonObject.optInt("isSubscribed"));
            }
        } catch (Exception ex) {
            Log.e(TAG, "fromJson() Error = " + ex.getMessage());
            // Any failure makes the result null, even if some fields were already set.
            podcast = null;
        }
        return podcast;
    }

    /**
     * Creating a list of cached podcasts
     * @param   categoryId  the category id if podcast category
     * @param   filter      sorting pattern
     * @param   limit       result count
     * @param   offset      result offset
     * @return  a list of sugar.orm saved podcasts
     */
    public static List<Podcast> fromLocal(String categoryId, Filter filter, int limit, int offset) {
        // With a filter, the ORDER BY text is the filter's column and direction joined by a space.
        // For example, if getOrderBy gave "subscribed" and getOrderType gave "DESC", the clause is
        // "subscribed DESC".
        if ( filter != null) {
            // A limit of 0 means no limit. Otherwise offset and limit form SQLite's "offset,count"
            // LIMIT clause, so offset 20 and limit 10 give "20,10" and return rows 21 to 30.
            if ( limit ==  0)
                return find(Podcast.class, "category_id = ?", new String[]{categoryId}, null, filter.getOrderBy() + " " + filter.getOrderType(), null);
            else
                return find(Podcast.class, "category_id = ?", new String[]{categoryId}, null, filter.getOrderBy() + " " + filter.getOrderType(), offset + "," + limit);
        } else {
            // Without a filter no ORDER BY is passed, so the rows come back in whatever order
            // SQLite returns them.
            if ( limit ==  0)
                return find(Podcast.class, "category_id = ?", categoryId);
            else
                return find(Podcast.class, "category_id = ?", new String[]{categoryId}, null, null, offset + "," + limit);
        }
    }

    /**
     * Creating a list of cached my podcasts
     * @param   filter      sorting pattern
     * @param   limit       result count
     * @param   offset      result offset
     * @return  a list of my saved cached podcasts or empty list
     */
    public static List<Podcast> fromLocalMyPodcasts(Filter filter, int limit, int offset) {
        // Uses the same query shapes as fromLocal but selects rows whose subscription flag is set
        // instead of a category, passing the flag as the string "1".
        if ( filter != null) {
            if ( limit ==  0)
                return find(Podcast.class, "is_subscribed = ?", new String[]{String.valueOf(1)}, null, filter.getOrderBy() + " " + filter.getOrderType(), null);
            else
                return find(Podcast.class, "is_subscribed = ?", new String[]{String.valueOf(1)}, null, filter.getOrderBy() + " " + filter.getOrderType(), offset + "," + limit);
        } else {
            if ( limit ==  0)
                return find(Podcast.class, "is_subscribed = ?", String.valueOf(1));
            else
                return find(Podcast.class, "is_subscribed = ?",  new String[]{String.valueOf(1)}, null, null, offset + "," + limit);
        }
    }

    public String getPodcastId() {
        return podcastId;
    }

    public void setPodcastId(String podcastId) {
        this.podcastId = podcastId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getPodcastName() {
        return podcastName;
    }

    public void setPodcastName(String podcastName) {
        this.podcastName = podcastName;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public String getSubscribesCount() {
        return subscribesCount;
    }

    public void setSubscribesCount(String subscribesCount) {
        this.subscribesCount = subscribesCount;
    }

    public String getTotalItem() {
        return totalItem;
    }

    public void setTotalItem(String totalItem) {
        this.totalItem = totalItem;
    }

    public String getListensCount() {
        return listensCount;
    }

    public void setListensCount(String listensCount) {
        this.listensCount = listensCount;
    }

    public String getLastPodcastDate() {
        return lastPodcastDate;
    }

    public void setLastPodcastDate(String lastPodcastDate) {
        this.lastPodcastDate = lastPodcastDate;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getRssUrl() {
        return rssUrl;
    }

    public void setRssUrl(String rssUrl) {
        this.rssUrl = rssUrl;
    }

    /**
     * Returns the raw integer flag; 1 is the value the my-podcasts query matches.
     */
    public int getIsSubscribed() {
        return isSubscribed;
    }

    public void setIsSubscribed(int isSubscribed) {
        this.isSubscribed = isSubscribed;
    }

    /**
     * Returns the integer flag as stored, not a boolean.
     */
    public int hasMusic() {
        return hasMusic;
    }

    public void setHasMusic(int hasMusic) {
        this.hasMusic = hasMusic;
    }

    public String getPodcastAuthor() {
        return podcastAuthor;
    }

    public void setPodcastAuthor(String podcastAuthor) {
        this.podcastAuthor = podcastAuthor;
    }

    public String getEmailUrl() {
        return emailUrl;
    }

    public void setEmailUrl(String emailUrl) {
        this.emailUrl = emailUrl;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public void setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
    }

    public String getFacebookUrl() {
        return facebookUrl;
    }

    public void setFacebookUrl(String facebookUrl) {
        this.facebookUrl = facebookUrl;
    }

    public String getTwitterUrl() {
        return twitterUrl;
    }

    public void setTwitterUrl(String twitterUrl) {
        this.twitterUrl = twitterUrl;
    }

    public String getSoundCloudUrl() {
        return soundCloudUrl;
    }

    public void setSoundCloudUrl(String soundCloudUrl) {
        this.soundCloudUrl = soundCloudUrl;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getFavoritesCount() {
        return favoritesCount;
    }

    public void setFavoritesCount(String favoritesCount) {
        this.favoritesCount = favoritesCount;
    }

    public String getDownloadsCount() {
        return downloadsCount;
    }

    public void setDownloadsCount(String downloadsCount) {
        this.downloadsCount = downloadsCount;
    }

    /**
     * Returns the raw string, which is "0" unless the server sent a value.
     */
    public String getDownloadable() {
        return downloadable;
    }

    public void setDownloadable(String downloadable) {
        this.downloadable = downloadable;
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue keeps a null id distinct from a number, which writeLong could not.
        dest.writeValue(getId());
        dest.writeString(podcastId);
        dest.writeString(categoryId);
        dest.writeString(podcastName);
        dest.writeString(podcastAuthor);
        dest.writeString(emailUrl);
        dest.writeString(websiteUrl);
        dest.writeString(facebookUrl);
        dest.writeString(twitterUrl);
        dest.writeString(soundCloudUrl);
        dest.writeString(categoryName);
        dest.writeString(favoritesCount);
        dest.writeString(downloadsCount);
        dest.writeString(shortDescription);
        dest.writeString(subscribesCount);
        dest.writeString(totalItem);
        // Written after totalItem; the Parcel constructor reads it at the same point.
        dest.writeString(downloadable);
        dest.writeString(listensCount);
        dest.writeString(lastPodcastDate);
        dest.writeString(imageUrl);
        dest.writeString(rssUrl);
        dest.writeInt(isSubscribed);
        dest.writeInt(hasMusic);
    }
}
