/*
 * Turns the screen's two requests into dispatched actions: loading the tutorial pages and marking
 * the tutorials finished. TutorialsStore handles both.
 */
package com.taltalin.lzeezamoduleflux.tutorialsScreen;

import android.content.Context;

import com.taltalin.lzeezamoduleflux.core.actions.ActionsCreator;

public class TutorialsActionsCreator extends ActionsCreator {

    /**
     * TutorialsActivity creates this in getActivityActionCreator and casts mActionsCreator back to
     * this type.
     */
    protected TutorialsActionsCreator(Context context) {
        super(context);
    }

    public void setTutorialsCompleted() {

        mDispatcher.dispatch(TutorialsActions.TUTORIALS_COMPLETED);
    }

    public void setUpTutorials() {

        mDispatcher.dispatch(TutorialsActions.SETUP_TUTORIALS);
    }
}
