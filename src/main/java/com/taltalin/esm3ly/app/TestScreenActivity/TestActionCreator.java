/*
 * Action creator for the Flux test screen: reciveEvent logs and dispatches the arrive action with
 * paired data, which TestStore reads by its "arrive" key.
 */
package com.taltalin.esm3ly.app.TestScreenActivity;

import android.content.Context;
import android.util.Log;

import com.taltalin.lzeezamoduleflux.core.actions.ActionsCreator;

public class TestActionCreator extends ActionsCreator {

	/**********************
	 * Constractur.
	 *********************/

	public TestActionCreator(Context context, int busId) {
		super(context, busId);
	}


	public void reciveEvent() {
		Log.d("FluxTest", "reciveEvent");
		mDispatcher.dispatch(TestActions.ACTION_Did_Action_Arrive,
				"arrive", "done",
				"error", "Here is error");

	}
}
