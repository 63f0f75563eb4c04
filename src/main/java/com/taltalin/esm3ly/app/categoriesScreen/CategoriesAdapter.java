/*
 * Binds a list of Category entries to rows that each show an icon, a title, a description and
 * three counts. The constructor passes the same list to ArrayAdapter and also keeps it in its own
 * field, which getCount, getItem and getView read. Callers that change the list returned by
 * getCategories and then call notifyDataSetChanged therefore see the change. Rows are recycled
 * through a holder kept in each view's tag.
 */
package com.taltalin.esm3ly.app.categoriesScreen;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltalin.esm3ly.R;
import com.taltalin.lzeezamoduleflux.utils.Utils;
import com.taltalin.lzeezamoduleflux.utils.imageLoader.AppImageLoader;
import com.taltalin.lzeezamoduleflux.utils.imageLoader.AppImageLoaderUniversal;

import java.util.ArrayList;

class CategoriesAdapter extends ArrayAdapter<Category> {

    private Context mContext;

    /**
     * Replaced at once by the list the constructor receives, so the initializer's empty list is
     * never used.
     */
    private ArrayList<Category> categories = new ArrayList<>();
    private AppImageLoader imageLoader;

    CategoriesAdapter(Context context, ArrayList<Category> categories) {
        // The layout id passed up is only ArrayAdapter's default; getView inflates item_category
        // itself and never calls super.getView.
        super(context, R.layout.layout_list_items, categories);
        this.mContext = context;
        this.categories = categories;
        imageLoader = AppImageLoaderUniversal.getInstance(context);
    }

    @Override
    public int getCount() {
        // Reads this adapter's own field, so after setCategories the count follows the new list.
        return categories.size();
    }

    @Override
    public Category getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View listItem = convertView;

        ItemPlaceHolder viewHolder;

        // check if row is already loaded
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            listItem = inflater.inflate(R.layout.item_category, parent, false);

            // Keeping the holder in the tag lets the else branch recover it for a recycled row, so
            // findViewById and setTypeface run once per inflated row rather than on every bind.
            viewHolder = new ItemPlaceHolder(listItem);
            listItem.setTag(viewHolder);
        } else {
            viewHolder = (ItemPlaceHolder) listItem.getTag();
        }

        Category item = categories.get(position);

        // A null entry leaves the row untouched, so a recycled row keeps whatever it showed
        // before.
        if (item != null) {
            // Looks for a bundled drawable named "cat" plus the category id; for example, id "12"
            // looks up cat12. getIdentifier returns 0 when no such drawable exists, and only in
            // that case is the icon loaded from the item's icon URL, with empty_image as the
            // placeholder.
            int imgResourceId = mContext.getResources().getIdentifier("cat" + item.getCategoryId(), "drawable", mContext.getPackageName());

            if (imgResourceId == 0) {
                imageLoader.DisplayImage(item.getIconUrl(), viewHolder.categoryIconImageView, R.drawable.empty_image, null);
            } else {
                viewHolder.categoryIconImageView.setImageResource(imgResourceId);
            }

            viewHolder.categoryTitleTextView.setText(item.getCategoryName());
            viewHolder.shortDescriptionTextView.setText(item.getDescription());

            viewHolder.subscribersCountTextView.setText(item.getSubscriber());
            viewHolder.listenersCountTextView.setText(item.getEpisodesCount());
            viewHolder.podcastsCountTextView.setText(item.getPodcastsCount());
        }

        return listItem;
    }

    /**
     * Returns the live list rather than a copy. The fragment clears and fills the list through
     * this getter before calling notifyDataSetChanged.
     */
    public ArrayList<Category> getCategories() {
        return categories;
    }

    /**
     * Only swaps the field that getCount, getItem and getView read; the list view is not notified
     * here.
     */
    public void setCategories(ArrayList<Category> categories) {
        this.categories = categories;
    }

    /**
     * Caches a row's views and the app text typeface so that each inflated row is looked up and
     * styled only once.
     */
    private static class ItemPlaceHolder {
        final Typeface typeface;

        final TextView categoryTitleTextView;
        final TextView subscribersCountTextView;
        final TextView listenersCountTextView;
        final TextView podcastsCountTextView;

        final ImageView categoryIconImageView;

        final TextView shortDescriptionTextView;

        ItemPlaceHolder(View rootView) {
            typeface = Utils.getAppTextTypeFace(rootView.getContext());

            categoryTitleTextView = (TextView) rootView.findViewById(R.id.categoryTitleTextView);

            subscribersCountTextView = (TextView) rootView.findViewById(R.id.subscribersCountTextView);
            listenersCountTextView = (TextView) rootView.findViewById(R.id.listenersCountTextView);
            podcastsCountTextView = (TextView) rootView.findViewById(R.id.podcastsCountTextView);

            categoryIconImageView = (ImageView) rootView.findViewById(R.id.categoryIconImageView);

            shortDescriptionTextView = (TextView) rootView.findViewById(R.id.shortDescriptionTextView);

            categoryTitleTextView.setTypeface(typeface);

            subscribersCountTextView.setTypeface(typeface);
            listenersCountTextView.setTypeface(typeface);
            podcastsCountTextView.setTypeface(typeface);

            shortDescriptionTextView.setTypeface(typeface);
        }
    }
}
