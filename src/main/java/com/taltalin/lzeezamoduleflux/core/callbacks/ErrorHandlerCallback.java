package com.taltalin.lzeezamoduleflux.core.callbacks;

/**
 * Base for request callbacks; each sub-interface adds its own success method.
 */
public interface ErrorHandlerCallback
{
    /**
     *
     * Callback on error.
     *
     * @param message
     * Text of the error.
     */
    public void onError(String message);
}
