/*
 * Host activity for the Flux test screen: when its views are set up, it swaps TestFragment into
 * the main frame. The fragment then drives the action, store and event round trip. The activity
 * itself supplies no store or action creator, and it leaves the toolbar setup and event handler
 * empty.
 */
package com.taltalin.esm3ly.app.TestScreenActivity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.taltalin.esm3ly.R;
import com.taltalin.esm3ly.app.TestscreenFragment.TestFragment;
import com.taltalin.lzeezamoduleflux.appBaseScreen.BaseActivity;
import com.taltalin.lzeezamoduleflux.core.actions.ActionsCreator;
import com.taltalin.lzeezamoduleflux.core.events.Event;
import com.taltalin.lzeezamoduleflux.core.stores.Store;
import com.squareup.otto.Subscribe;

public class TestActivity extends BaseActivity {


	/**********************
	 * Activity lifecycle.
	 *********************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**** Test Flux States ****/
	private void sendaction() {
		TestActionCreator actionCreator = (TestActionCreator) mActionsCreator;
		actionCreator.reciveEvent();
	}


	/**************************

	 ******Test Fragment Stats******

	 /**************************/

	private void callfragment() {
		TestFragment frag = new TestFragment();
		// The fragment's own tag serves as both the transaction tag and the back stack name, so
		// the entry can later be found or popped by that name.
		final String TAG = frag.getOwnTag();

		final FragmentManager fm = getSupportFragmentManager();
		final FragmentTransaction ft = fm.beginTransaction();

		// Replacing rather than adding means a repeated call leaves one visible fragment in the
		// frame, while each call still pushes a back stack entry.
		ft.replace(R.id.mainFrame, frag, TAG); //replace any fragment with new one and add to back stack
		ft.addToBackStack(TAG);
		ft.commit();
	}


	/**********************
	 * Abstraction Layer.
	 *********************/

	@Override
	protected void setUpToolbar() {

	}

	@Override
	protected void setUpViews() {
		callfragment();
	}

	@Override
	protected int getLayoutResourceId() {
		// This layout must contain R.id.mainFrame, the container that callfragment replaces into.
		return R.layout.activity_test;
	}

	@Override
	protected Store getActivityStore() {
		return null;
	}

	@Override
	protected ActionsCreator getActivityActionCreator() {
		return null;
	}


	/**********************
	 * Listener.
	 *********************/

	@Override
	@Subscribe
	public void onViewChangeEvent(Event event) {

	}
}
