/*
 * Keeps the tutorial page list and reacts to the two tutorial actions. On setup it builds five
 * picture-style tutorials from string and drawable resources, then dispatches SETUP_COMPLETE so
 * the activity can read the list. On completion it saves the "isTutorialsDone" preference before
 * dispatching TUTORIALS_COMPLETE_SUCCESS.
 */
package com.taltalin.lzeezamoduleflux.tutorialsScreen;

import android.content.Context;

import com.taltalin.lzeezamoduleflux.R;
import com.taltalin.lzeezamoduleflux.core.actions.Action;
import com.taltalin.lzeezamoduleflux.core.stores.Store;
import com.taltalin.lzeezamoduleflux.utils.AppPreferences;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class TutorialsStore extends Store {

    /**
     * Returned as is by getTutorials and handed to the pager adapter, so changes here are visible
     * to the adapter.
     */
    private List<Tutorial> tutorials = new ArrayList<>();

    protected TutorialsStore(Context context) {
        super(context);
    }

    @Override
    @Subscribe
    public void onAction(Action action) {
        switch (action.getType()) {

            case TutorialsActions.TUTORIALS_COMPLETED:
                setTutorialsCompleted();
                break;

            case TutorialsActions.SETUP_TUTORIALS:
                setUpTutorials();
                break;
        }
    }

    /**
     * Appends to the list without clearing it, so each SETUP_TUTORIALS action adds five more
     * entries; the order of the add calls is the page order.
     */
    private void setUpTutorials() {

        Tutorial tutorial1 = new TutorialType1(
                mContext.getString(R.string.tutorial_text_1), R.drawable.tut4);
        tutorials.add(tutorial1);


        Tutorial tutorial2 = new TutorialType1(
                mContext.getString(R.string.tutorial_text_2), R.drawable.tut5);
        tutorials.add(tutorial2);

        Tutorial tutorial3 = new TutorialType1(
                mContext.getString(R.string.tutorial_text_3), R.drawable.tut1);
        tutorials.add(tutorial3);

        Tutorial tutorial4 = new TutorialType1(
                mContext.getString(R.string.tutorial_text_4), R.drawable.tut3);
        tutorials.add(tutorial4);

        Tutorial tutorial5 = new TutorialType1(
                mContext.getString(R.string.tutorial_text_5), R.drawable.tut2);
        tutorials.add(tutorial5);

        // Dispatched only after all five pages are added, so the activity reads a complete list in
        // refreshPages.
        mDispatcher.dispatch(TutorialsEvents.SETUP_COMPLETE);
    }

    private void setTutorialsCompleted() {

        // The flag is saved before the success event, so the activity has finished only after the
        // preference is written.
        AppPreferences.saveOrEditBoolean(mContext, "isTutorialsDone", true);

        mDispatcher.dispatch(TutorialsEvents.TUTORIALS_COMPLETE_SUCCESS);
    }

    public List<Tutorial> getTutorials() {
        return tutorials;
    }
}
