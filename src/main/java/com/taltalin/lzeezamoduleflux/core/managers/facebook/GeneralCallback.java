/*
 * Generic async result: onDone with the value, or onError with a message.
 */
package com.taltalin.lzeezamoduleflux.core.managers.facebook;

public interface GeneralCallback<T> {

    void onDone(T t);

    void onError(String errorMessage);
}
