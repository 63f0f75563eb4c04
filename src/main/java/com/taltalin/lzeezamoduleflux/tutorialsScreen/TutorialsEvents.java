/*
 * Event type names that TutorialsStore dispatches and TutorialsActivity.onViewChangeEvent switches
 * on.
 */
package com.taltalin.lzeezamoduleflux.tutorialsScreen;

public interface TutorialsEvents {

    String SETUP_COMPLETE = "setup_complete";
    String TUTORIALS_COMPLETE_SUCCESS = "tutorials_complete_success";
}
