/*
 * Handles incoming GCM push messages: each one is shown as a system notification and stored as a
 * Notification record. The message type decides what tapping the notification opens: a podcast in
 * the app, a URL, or simply the app's launch screen.
 */
package com.taltalin.lzeezamoduleflux.core.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.taltalin.lzeezamoduleflux.R;
import com.taltalin.lzeezamoduleflux.core.models.Notification;
import com.taltalin.lzeezamoduleflux.utils.AppPreferences;
import com.google.android.gms.gcm.GcmListenerService;

import java.util.Calendar;

public class MyGcmListenerService extends GcmListenerService {
    @Override
    public void onMessageReceived(String from, Bundle bundle) {
        // Reads the alert, description, value and type keys; any of them may be absent and come
        // back null.
        String title = bundle.getString("alert");
        String message = bundle.getString("description");
        String value = bundle.getString("value");
        String type = bundle.getString("type");
        // The arrival time is stored as epoch milliseconds in string form.
        String receivedAt = String.valueOf(Calendar.getInstance().getTimeInMillis());
        // The notification is posted before the record is saved, so it appears even if saving
        // fails afterwards.
        sendNotification(title, message, type,value);
        Notification notification = new Notification(title, message, value, type, receivedAt);
        notification.save();
    }

    private void sendNotification(String title, String message, String type, String value) {
        Intent intent;
        // Starts from the launch intent of the package named here; a type of "podcast" adds extras
        // to it and a type of "url" replaces it.
        intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage("com.taltalin.esm3ly");
        // For "podcast" the hasNotifications flag is set, and value is passed as podcastId with
        // openPodcast true.
        if(type!=null && type.equals("podcast")){
            AppPreferences.saveOrEditBoolean(this.getApplicationContext(),"hasNotifications",true);
            intent.putExtra("openPodcast",true);
            intent.putExtra("podcastId",value);
        }else if(type!=null && type.equals("url")){
            // For "url", value is parsed as a URI and opened with a view intent; any other type,
            // or none, keeps the plain launch intent.
            intent = new Intent(Intent.ACTION_VIEW,Uri.parse(value));
        }
        // Request code 0 and a fixed notification id mean each message replaces the previous one;
        // FLAG_UPDATE_CURRENT gives the reused PendingIntent this message's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // Uses the device's default notification sound; setAutoCancel dismisses the notification
        // when it is tapped.
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(4/* ID of notification */, notificationBuilder.build());
    }
}
