/*
 * Pairs a sort key with a direction, "ASC" or "DESC", as a fixed set of shared constants. The
 * constructor is private, so these constants are the only instances.
 */
package com.taltalin.esm3ly.core.models;

public class Filter
{
    public static final Filter CATEGORY_NAME = new Filter("category_name", "ASC");
    public static final Filter CATEGORY_SUBSCRIBERS = new Filter("subscriber", "DESC");
    public static final Filter PODCAST_NAME = new Filter("podcast_name", "ASC");
    public static final Filter PODCAST_EPISODES = new Filter("total_item", "DESC");
    public static final Filter PODCAST_SUBSCRIBES = new Filter("subscribed", "DESC");
    public static final Filter EPISODE_NAME = new Filter("title", "ASC");
    public static final Filter EPISODE_FAVORITES = new Filter("favorites", "DESC");
    public static final Filter PODCAST_DATE = new Filter("last_update", "DESC");
    public static final Filter EPISODE_DATE = new Filter("pubDate", "DESC");
    public static final Filter EPISODE_LISTENERS = new Filter("listeners", "DESC");

    /**
     * The key and direction strings are stored exactly as given, with no check of either value.
     */
    private Filter(String orderBy, String orderType)
    {
        this.orderBy = orderBy;
        this.orderType = orderType;
    }

    private String orderBy;
    private String orderType;

    public String getOrderBy()
    {
        return orderBy;
    }

    /**
     * The setters change the shared constant itself, so every user of that constant sees the new
     * value.
     */
    public void setOrderBy(String orderBy)
    {
        this.orderBy = orderBy;
    }

    public String getOrderType()
    {
        return orderType;
    }

    public void setOrderType(String orderType)
    {
        this.orderType = orderType;
    }
}
