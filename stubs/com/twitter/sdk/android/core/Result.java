/*
 * Stand-in for Twitter Kit 1.x com.twitter.sdk.android.core.Result, which no registry serves.
 */
package com.twitter.sdk.android.core;

public class Result<T> {

    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
