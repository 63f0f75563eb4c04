/*
 * Stand-in for com.crashlytics.android.Crashlytics, which no registry serves. A kit that reports
 * nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
