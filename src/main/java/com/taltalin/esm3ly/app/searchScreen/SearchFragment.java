package com.taltalin.esm3ly.app.searchScreen;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.taltalin.esm3ly.R;
import com.taltalin.lzeezamoduleflux.appBaseScreen.BaseFragment;
import com.taltalin.lzeezamoduleflux.core.actions.ActionsCreator;
import com.taltalin.lzeezamoduleflux.core.events.Event;
import com.taltalin.lzeezamoduleflux.core.stores.Store;
import com.taltalin.lzeezamoduleflux.utils.Utils;
import com.squareup.otto.Subscribe;

/**
 * Search screen with a podcasts tab and an episodes tab; a submitted query is handed to both
 * pages through the pager adapter.
 */
public class SearchFragment extends BaseFragment {

    private SearchPagerAdapter adapter;

    @Override
    protected void setUpViews(View mainFragmentView) {

        ViewPager viewpager = (ViewPager) mainFragmentView.findViewById(R.id.viewpager);

        // The pages are children of this fragment, so they go away with it.
        adapter = new SearchPagerAdapter(getActivity().getApplicationContext(), getChildFragmentManager());
        viewpager.setAdapter(adapter);

        TabLayout tabs = (TabLayout) mainFragmentView.findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewpager);
        Utils.changeTextTypeFace(tabs);

        // NewsFragment shares this layout, so the query field is shown only here.
        final EditText searchEditText = (EditText) mainFragmentView.findViewById(R.id.searchEditText);
        searchEditText.setVisibility(View.VISIBLE);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search key, or Enter on a hardware keyboard, submits the query.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    String query = searchEditText.getText().toString().trim();
                    // An empty query is not sent, as with a SearchView.
                    if (query.length() > 0) {
                        InputMethodManager inputMethodManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputMethodManager != null)
                            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        adapter.setSearchQuery(query);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void updateList() {

    }

    @Override
    protected int getFragmentResourceId() {
        return R.layout.fragment_search;
    }

    @Override
    public String getOwnTag() {
        return "search";
    }

    /**
     * No store or action creator is used; this fragment only hosts the pager and the query field.
     */
    @Override
    protected Store getFragmentStore() {
        return null;
    }

    @Override
    protected ActionsCreator getFragmentActionCreator() {
        return null;
    }

    @Subscribe
    @Override
    public void onViewChangeEvent(Event event) {

    }
}
