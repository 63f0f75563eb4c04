/*
 * Store for the Flux test screen: on the arrive action it keeps the "arrive" value and then
 * dispatches test_arrive. Listeners answer that event by calling getValue.
 */
package com.taltalin.esm3ly.app.TestScreenActivity;

import android.content.Context;
import android.util.Log;

import com.taltalin.lzeezamoduleflux.core.actions.Action;
import com.taltalin.lzeezamoduleflux.core.stores.Store;
import com.squareup.otto.Subscribe;

public class TestStore extends Store {

	private String value;

	/**********************
	 * Constractur.
	 *********************/

	public TestStore(Context context, int busId) {
		super(context, busId);
	}

	/**********************
	 * Other Functions.
	 *********************/

	@Subscribe
	@Override
	public void onAction(Action action) {

		Log.d("FluxTest", "onAction = " + action.getType());
		switch (action.getType()) {
			case TestActions.ACTION_Did_Action_Arrive:

				// The value is saved before the event goes out, so a listener reading getValue on
				// test_arrive already sees it; other action types leave it unchanged.
				value = (String) action.getData().get("arrive");
				mDispatcher.dispatch(TestEvents.test_arrive);
				break;


			default:
				break;
		}
	}

	public String getValue() {
		return value;
	}
}
