/*
 * Holds one podcast category as a Sugar ORM row that can also be passed between Android components
 * as a Parcelable. fromJson turns a server JSON array into categories, replacing the stored table
 * with the new set and saving each item as it goes. fromLocal reads the stored rows back with
 * optional ordering and paging. Parcel writing and reading must keep the same field order,
 * starting with the row id inherited from SugarRecord.
 */
package com.taltalin.esm3ly.app.categoriesScreen;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.taltalin.esm3ly.core.models.Filter;
import com.taltalin.esm3ly.core.utils.UnitsConverter;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Category extends SugarRecord implements Parcelable {

    private static final String TAG = Category.class.getName();

    /**
     * Identifier taken from the JSON "guid" key, kept apart from the numeric row id that
     * SugarRecord assigns on save.
     */
    private String categoryId;
    private String categoryName;
    /**
     * The three count fields hold the text returned by UnitsConverter.fromString, not the raw JSON
     * values.
     */
    private String podcastsCount;
    private String subscriber;
    private String episodesCount;
    private String description;
    private String iconUrl;

    /**
     * A null argument yields an empty list without touching the database; text that is not a JSON
     * array lands in the catch and also yields an empty list.
     */
    public static List<Category> fromJson(String json) {
        List<Category> categories;
        if (json == null) {
            categories = new ArrayList<>();
        } else {
            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(json);
                categories = new ArrayList<>();
                // Stored categories are wiped only when the response holds at least one item, so
                // an empty array leaves the previous table in place while an empty list is
                // returned.
                if (jsonArray.length() > 0) {
                    deleteAll(Category.class);
                }
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    if (object != null) {
                        Category category = new Category();
                        // Every key is optional: a missing key leaves that field null instead of
                        // failing the item.
                        if (object.has("guid")) {
                            category.setCategoryId(object.getString("guid"));
                        }
                        if (object.has("category_name")) {
                            category.setCategoryName(object.getString("category_name"));
                        }
                        if (object.has("episodes")) {
                            category.setEpisodesCount(UnitsConverter.fromString(object.getString("episodes")));
                        }
                        if (object.has("podcasts")) {
                            category.setPodcastsCount(UnitsConverter.fromString(object.getString("podcasts")));
                        }
                        if (object.has("subscriber")) {
                            category.setSubscriber(UnitsConverter.fromString(object.getString("subscriber")));
                        }
                        if (object.has("description")) {
                            category.setDescription(object.getString("description"));
                        }
                        if (object.has("icon")) {
                            category.setIconUrl(object.getString("icon"));
                        }
                        // Saving inside the loop gives each category its row id before it is
                        // returned.
                        category.save();
                        categories.add(category);
                    }
                }
            } catch (Exception e) {
                // If an item fails after the wipe, the rows saved before the failure stay stored
                // while the caller still receives an empty list.
                Log.e(TAG, "fromJson() Error = " + e.getMessage());
                categories = new ArrayList<>();
            }
        }
        return categories;
    }

    /**
     * pageLength 0 means no limit. Otherwise the limit clause is "page,pageLength", which SQLite
     * reads as offset then count, so page is a row offset: page 20 with pageLength 10 returns rows
     * 21 to 30. With a filter, rows are ordered by the filter's order-by and order-type strings
     * joined with a space.
     */
    public static List<Category> fromLocal(Filter filter, int pageLength, int page) {
        if (filter != null) {
            if (pageLength == 0) {
                return find(Category.class, null, new String[]{}, null, filter.getOrderBy() + " " + filter.getOrderType(), null);
            } else {
                return find(Category.class, null, new String[]{}, null, filter.getOrderBy() + " " + filter.getOrderType(), page + "," + pageLength);
            }
        } else {
            if (pageLength == 0) {
                return listAll(Category.class);
            } else {
                return find(Category.class, null, new String[]{}, null, null, page + "," + pageLength);
            }
        }

    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getPodcastsCount() {
        return podcastsCount;
    }

    public void setPodcastsCount(String podcastsCount) {
        this.podcastsCount = podcastsCount;
    }

    public String getSubscriber() {
        return subscriber;
    }

    public void setSubscriber(String subscriber) {
        this.subscriber = subscriber;
    }

    public String getEpisodesCount() {
        return episodesCount;
    }

    public void setEpisodesCount(String episodesCount) {
        this.episodesCount = episodesCount;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue is used for the id so that the null id of an unsaved category survives the
        // round trip.
        dest.writeValue(this.getId());
        dest.writeString(this.categoryId);
        dest.writeString(this.categoryName);
        dest.writeString(this.podcastsCount);
        dest.writeString(this.subscriber);
        dest.writeString(this.episodesCount);
        dest.writeString(this.description);
        dest.writeString(this.iconUrl);
    }

    public Category() {
    }

    protected Category(Parcel in) {
        // Reads must follow writeToParcel's order exactly; reordering either side shifts every
        // later field.
        this.setId((Long) in.readValue(Long.class.getClassLoader()));
        this.categoryId = in.readString();
        this.categoryName = in.readString();
        this.podcastsCount = in.readString();
        this.subscriber = in.readString();
        this.episodesCount = in.readString();
        this.description = in.readString();
        this.iconUrl = in.readString();
    }

    /**
     * Android uses this creator to rebuild categories from a Parcel, for example one held in a
     * Bundle.
     */
    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel source) {
            return new Category(source);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
