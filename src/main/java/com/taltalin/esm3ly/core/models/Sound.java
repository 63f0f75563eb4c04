package com.taltalin.esm3ly.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.orm.SugarRecord;
import com.orm.dsl.Column;

/**
 * The playable part of an episode. Sugar stores these fields as columns of the subclass table;
 * the date and listens count are named pubDate and listeners so the Filter names sort local rows.
 */
public abstract class Sound extends SugarRecord implements Parcelable {

    private String title;
    private String description;
    private String podcastImageUrl;
    @Column(name = "pubDate")
    private String date;
    private String url;
    private String localUrl;
    private String downloadsCount;
    private String favorites;
    @Column(name = "listeners")
    private String listensCount;
    private int playProgress;
    private int duration;
    private int maxProgress;
    private int downloadedPercent;
    /**
     * 1 when the episode is in the user's favorites, otherwise 0.
     */
    private int isInFavorite;
    private boolean downloaded;
    private boolean downloading;
    /**
     * The DownloadManager id of a running download, 0 when there is none.
     */
    private long downloadId;

    public Sound() {}

    /**
     * Reads fields in exactly the order writeToParcel writes them; a subclass reads its own fields
     * after these.
     */
    protected Sound(Parcel in) {
        // The id is read with readValue so an unsaved record keeps its null id.
        setId((Long) in.readValue(Long.class.getClassLoader()));
        title = in.readString();
        description = in.readString();
        podcastImageUrl = in.readString();
        date = in.readString();
        url = in.readString();
        localUrl = in.readString();
        downloadsCount = in.readString();
        favorites = in.readString();
        listensCount = in.readString();
        playProgress = in.readInt();
        duration = in.readInt();
        maxProgress = in.readInt();
        downloadedPercent = in.readInt();
        isInFavorite = in.readInt();
        downloaded = in.readByte() != 0;
        downloading = in.readByte() != 0;
        downloadId = in.readLong();
    }

    /**
     * Field order here must match the Parcel constructor exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written with writeValue so the id, null or not, comes back as it was.
        dest.writeValue(getId());
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(podcastImageUrl);
        dest.writeString(date);
        dest.writeString(url);
        dest.writeString(localUrl);
        dest.writeString(downloadsCount);
        dest.writeString(favorites);
        dest.writeString(listensCount);
        dest.writeInt(playProgress);
        dest.writeInt(duration);
        dest.writeInt(maxProgress);
        dest.writeInt(downloadedPercent);
        dest.writeInt(isInFavorite);
        dest.writeByte(downloaded ? (byte) 1 : (byte) 0);
        dest.writeByte(downloading ? (byte) 1 : (byte) 0);
        dest.writeLong(downloadId);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPodcastImageUrl() {
        return podcastImageUrl;
    }

    public void setPodcastImageUrl(String podcastImageUrl) {
        this.podcastImageUrl = podcastImageUrl;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public String getDownloadsCount() {
        return downloadsCount;
    }

    public void setDownloadsCount(String downloadsCount) {
        this.downloadsCount = downloadsCount;
    }

    public String getFavorites() {
        return favorites;
    }

    public void setFavorites(String favorites) {
        this.favorites = favorites;
    }

    public String getListensCount() {
        return listensCount;
    }

    public void setListensCount(String listensCount) {
        this.listensCount = listensCount;
    }

    public int getPlayProgress() {
        return playProgress;
    }

    public void setPlayProgress(int playProgress) {
        this.playProgress = playProgress;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    public int getDownloadedPercent() {
        return downloadedPercent;
    }

    public void setDownloadedPercent(int downloadedPercent) {
        this.downloadedPercent = downloadedPercent;
    }

    /**
     * Returns the stored int flag rather than a boolean.
     */
    public int isInFavorite() {
        return isInFavorite;
    }

    /**
     * Returns this sound, so a call can be followed by save().
     */
    public Sound setInFavorite(int isInFavorite) {
        this.isInFavorite = isInFavorite;
        return this;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }
}
