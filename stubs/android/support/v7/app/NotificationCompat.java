/*
 * Stand-in for android.support.v7.app.NotificationCompat, which appcompat 28 no longer has. The
 * Builder is the served v4 builder and MediaStyle the served media style of support-media-compat.
 */
package android.support.v7.app;

import android.content.Context;

public class NotificationCompat {

    public static class Builder extends android.support.v4.app.NotificationCompat.Builder {

        public Builder(Context context) {
            super(context);
        }
    }

    public static class MediaStyle extends android.support.v4.media.app.NotificationCompat.MediaStyle {
    }
}
