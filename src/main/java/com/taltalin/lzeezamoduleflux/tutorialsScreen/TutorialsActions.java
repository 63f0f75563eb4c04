/*
 * Action type names that TutorialsActionsCreator dispatches and TutorialsStore.onAction switches
 * on.
 */
package com.taltalin.lzeezamoduleflux.tutorialsScreen;

public interface TutorialsActions {

    String TUTORIALS_COMPLETED = "tutorials_completed";
    String SETUP_TUTORIALS = "setup_tutorials";
}
