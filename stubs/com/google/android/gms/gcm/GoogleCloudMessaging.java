/*
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (play-services GCM), which no
 * registry serves: only the token scope constant.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}
