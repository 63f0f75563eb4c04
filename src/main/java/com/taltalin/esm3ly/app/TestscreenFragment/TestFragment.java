/*
 * Test fragment that closes the Flux loop: when its views are set up, it fires the arrive action
 * through its TestActionCreator. When TestStore answers with the test_arrive event, it logs the
 * stored value. Both the store and the action creator are built on the application context and
 * this fragment's bus id.
 */
package com.taltalin.esm3ly.app.TestscreenFragment;

import android.util.Log;
import android.view.View;

import com.taltalin.esm3ly.R;
import com.taltalin.esm3ly.app.TestScreenActivity.TestActionCreator;
import com.taltalin.esm3ly.app.TestScreenActivity.TestEvents;
import com.taltalin.esm3ly.app.TestScreenActivity.TestStore;
import com.taltalin.lzeezamoduleflux.appBaseScreen.BaseFragment;
import com.taltalin.lzeezamoduleflux.core.actions.ActionsCreator;
import com.taltalin.lzeezamoduleflux.core.events.Event;
import com.taltalin.lzeezamoduleflux.core.stores.Store;
import com.squareup.otto.Subscribe;

public class TestFragment extends BaseFragment {


	@Override
	protected void setUpViews(View rootView) {
		sendaction();
	}

	@Override
	protected int getFragmentResourceId() {
		return R.layout.activity_test;
	}


	/**************************

	 ******Other Functions******

	 /**************************/

	private void sendaction() {
		TestActionCreator actionCreator = (TestActionCreator) mActionsCreator;
		actionCreator.reciveEvent();

	}

	@Subscribe
	@Override
	public void onViewChangeEvent(Event event) {

		// Only the test_arrive event is handled; any other event type falls through without
		// effect.
		if (event.getType().equals(TestEvents.test_arrive)) {
			((TestStore) mStore).getValue();

			Log.d("FluxTest", "onViewChangeEvent = " + ((TestStore) mStore).getValue());
		}
	}

	@Override
	protected Store getFragmentStore() {
		return new TestStore(getActivity().getApplicationContext(), getBusId());
	}

	@Override
	protected ActionsCreator getFragmentActionCreator() {
		return new TestActionCreator(getActivity().getApplicationContext(), getBusId());
	}

	@Override
	public String getOwnTag() {
		// TestActivity uses this as both the fragment tag and the back stack name.
		return "testfragment";
	}


	@Override
	public void updateList() {

	}

}
