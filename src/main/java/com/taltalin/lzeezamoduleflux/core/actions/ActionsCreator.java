package com.taltalin.lzeezamoduleflux.core.actions;

import android.content.Context;

import com.taltalin.lzeezamoduleflux.core.dispatchers.ActionsDispatcher;

/**
 * To create or map callback event to actions and deliver it the store.
 */
public abstract class ActionsCreator
{
    protected ActionsDispatcher mDispatcher;
    protected Context context;

    /**
     * Blocks construction without a context.
     */
    private ActionsCreator()
    {
    }

    protected ActionsCreator(Context context)
    {
        this.context = context;
        // Dispatcher instance 0 is used when no tag is given.
        mDispatcher = ActionsDispatcher.getInstance(0);
    }

    /**
     * Constructor initializes ActionsCreator with scope-Specific dispatcher.
     */
    protected ActionsCreator(Context context, int ownTag)
    {
        this.context = context;
        // Creators built with the same tag get the same dispatcher from getInstance.
        mDispatcher = ActionsDispatcher.getInstance(ownTag);
    }

    /**
     *
     * @return ActionsDispatcher instance.
     */
    public ActionsDispatcher getDispatcher()
    {
        return mDispatcher;
    }
}
