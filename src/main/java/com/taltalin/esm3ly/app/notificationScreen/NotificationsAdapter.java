package com.taltalin.esm3ly.app.notificationScreen;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.taltalin.esm3ly.R;
import com.taltalin.lzeezamoduleflux.core.models.Notification;
import com.taltalin.lzeezamoduleflux.utils.Utils;

import java.util.ArrayList;

/**
 * Shows stored notifications; the list given to the constructor is also the base adapter's list,
 * so clear() and the fragment's additions to getNotifications() act on the same rows.
 */
class NotificationsAdapter extends ArrayAdapter<Notification> {

    private Context mContext;

    private ArrayList<Notification> notifications;

    NotificationsAdapter(Context context, ArrayList<Notification> notifications) {
        super(context, R.layout.item_notification, notifications);
        this.mContext = context;
        this.notifications = notifications;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View listItem = convertView;

        ItemPlaceHolder viewHolder;

        // check if row is already loaded
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            listItem = inflater.inflate(R.layout.item_notification, parent, false);

            viewHolder = new ItemPlaceHolder(listItem);
            listItem.setTag(viewHolder);
        } else {
            viewHolder = (ItemPlaceHolder) listItem.getTag();
        }

        Notification item = notifications.get(position);

        if (item != null) {
            viewHolder.titleTextView.setText(item.getTitle());
            viewHolder.messageTextView.setText(item.getMessage());
            // Date and time of receipt in the device's locale and 12/24-hour setting.
            viewHolder.dateTextView.setText(DateUtils.formatDateTime(mContext, item.getReceivedAt(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
        }

        return listItem;
    }

    public ArrayList<Notification> getNotifications() {
        return notifications;
    }

    /**
     * Caches the row's views and applies the app typeface once per inflated row.
     */
    private static class ItemPlaceHolder {
        final Typeface typeface;

        final TextView titleTextView;
        final TextView messageTextView;
        final TextView dateTextView;

        ItemPlaceHolder(View rootView) {
            typeface = Utils.getAppTextTypeFace(rootView.getContext());

            titleTextView = (TextView) rootView.findViewById(R.id.titleTextView);
            messageTextView = (TextView) rootView.findViewById(R.id.messageTextView);
            dateTextView = (TextView) rootView.findViewById(R.id.dateTextView);

            titleTextView.setTypeface(typeface);
            messageTextView.setTypeface(typeface);
            dateTextView.setTypeface(typeface);
        }
    }
}
