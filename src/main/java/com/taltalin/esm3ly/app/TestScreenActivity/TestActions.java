/*
 * Action type keys dispatched by TestActionCreator and matched in TestStore.
 */
package com.taltalin.esm3ly.app.TestScreenActivity;

public interface TestActions {
	 String ACTION_Did_Action_Arrive = "action_arrive";
}
