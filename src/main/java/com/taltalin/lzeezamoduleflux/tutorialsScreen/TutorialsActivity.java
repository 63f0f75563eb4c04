/*
 * Hosts the tutorial pager and drives it through a flux cycle. setUpViews attaches an empty
 * adapter and dispatches the setup action, TutorialsStore fills its list and answers with
 * SETUP_COMPLETE, and the event handler then hands that list to the adapter and resizes the page
 * indicator. Page changes toggle the back, skip and next/finish buttons, and isFinishButtonVisible
 * decides whether next moves forward or completes. Skip or finish dispatch the completion action,
 * and only the store's success event sets RESULT_OK and closes the screen.
 */
package com.taltalin.lzeezamoduleflux.tutorialsScreen;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.taltalin.lzeezamoduleflux.R;
import com.taltalin.lzeezamoduleflux.appBaseScreen.BaseActivity;
import com.taltalin.lzeezamoduleflux.core.actions.ActionsCreator;
import com.taltalin.lzeezamoduleflux.core.events.Event;
import com.taltalin.lzeezamoduleflux.core.stores.Store;
import com.taltalin.lzeezamoduleflux.views.PageIndicator;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class TutorialsActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private static final int BACKGROUND_DRAWABLE = android.R.color.white;

    private ViewPager mContentViewPager;
    private TutorialsPagerAdapter pagerAdapter;
    private PageIndicator pagesIndicatorView;
    private Button nextButton;
    private Button backButton;
    private Button skipButton;
    /**
     * Set only by showFinishButton and hideFinishButton; it is the state nextPage reads to decide
     * between paging and completing.
     */
    private boolean isFinishButtonVisible;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_tutorials;
    }

    @Override
    protected void setUpToolbar() {}

    @Override
    protected void setUpViews() {

        ((ImageView) findViewById(R.id.backgroundImageView)).setImageResource(BACKGROUND_DRAWABLE);

        mContentViewPager = (ViewPager) findViewById(R.id.contentViewPager);
        mContentViewPager.addOnPageChangeListener(this);

        // The adapter starts with no tutorials; it is filled later by refreshPages once the store
        // reports SETUP_COMPLETE after the setUpTutorials dispatch at the end of this method.
        pagerAdapter = new TutorialsPagerAdapter(getSupportFragmentManager(), new ArrayList<Tutorial>());
        mContentViewPager.setAdapter(pagerAdapter);

        pagesIndicatorView = (PageIndicator) findViewById(R.id.pagesIndicatorView);
        // The indicator is sized from the still-empty adapter here and resized in refreshPages
        // when the real pages arrive.
        pagesIndicatorView.setTotalNoOfDots(pagerAdapter.getCount());
        pagesIndicatorView.setViewPager(mContentViewPager);

        nextButton = (Button) findViewById(R.id.nextButton);
        backButton = (Button) findViewById(R.id.backButton);
        skipButton = (Button) findViewById(R.id.skipButton);

        nextButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);

        ((TutorialsActionsCreator) mActionsCreator).setUpTutorials();
    }

    /**
     * Receives store events; types not handled in this switch are ignored.
     */
    @Override
    @Subscribe
    public void onViewChangeEvent(Event event) {
        switch (event.getType()) {

            case TutorialsEvents.TUTORIALS_COMPLETE_SUCCESS:
                // The caller gets RESULT_OK only after the store has saved the completion flag;
                // leaving with back from the first page calls finish without a result, so the
                // activity reports the default RESULT_CANCELED.
                setResult(RESULT_OK);
                finish();
                break;

            case TutorialsEvents.SETUP_COMPLETE:
                refreshPages();
                break;
        }
    }

    @Override
    protected Store getActivityStore() {
        // refreshPages casts mStore to TutorialsStore, so this must keep returning that type.
        return new TutorialsStore(getApplicationContext());
    }

    @Override
    protected ActionsCreator getActivityActionCreator() {
        // setUpViews and setTutorialsCompleted cast mActionsCreator to TutorialsActionsCreator,
        // which relies on this factory.
        return new TutorialsActionsCreator(getApplicationContext());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.nextButton) {
            nextPage();
        } else if (id == R.id.backButton) {
            previousPage();
        } else if (id == R.id.skipButton) {
            setTutorialsCompleted();
        }
    }

    /**
     * Gives the adapter the store's tutorial list and updates the dot count to match the adapter's
     * new size.
     */
    private void refreshPages() {
        pagerAdapter.setTutorials(((TutorialsStore) mStore).getTutorials());
        pagesIndicatorView.setTotalNoOfDots(pagerAdapter.getCount());
    }

    private void nextPage() {

        // On the last page, next acts as finish and dispatches completion instead of paging.
        if (!isFinishButtonVisible) {
            mContentViewPager.setCurrentItem(mContentViewPager.getCurrentItem() + 1);
        } else setTutorialsCompleted();
    }

    private void previousPage() {
        mContentViewPager.setCurrentItem(mContentViewPager.getCurrentItem() - 1);
    }

    private void hideSkipButton() {
        skipButton.setVisibility(View.INVISIBLE);
    }

    private void showSkipButton() {
        skipButton.setVisibility(View.VISIBLE);
    }

    private void hideBackButton() {
        backButton.setVisibility(View.INVISIBLE);
    }

    private void showBackButton() {
        backButton.setVisibility(View.VISIBLE);
    }

    private void hideFinishButton() {

        isFinishButtonVisible = false;
        nextButton.setText(R.string.next);
    }

    private void showFinishButton() {

        isFinishButtonVisible = true;
        nextButton.setText(R.string.finish);
    }

    private void setTutorialsCompleted() {
        ((TutorialsActionsCreator) mActionsCreator).setTutorialsCompleted();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    /**
     * Example: if the adapter reports five pages, selecting position 4 hides skip and relabels
     * next as finish; moving back to position 3 shows skip and back and restores the next label.
     */
    @Override
    public void onPageSelected(int position) {

        // The first page hides back and shows skip; the back button's visibility is left unchanged
        // on the last page.
        if (position == 0) {

            hideBackButton();
            showSkipButton();

        } else if (position > 0) {

            // getCount() - 1 is the index of the last page.
            if (position == pagerAdapter.getCount() - 1) {

                hideSkipButton();
                showFinishButton();

            } else {

                showSkipButton();
                showBackButton();
                hideFinishButton();
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onBackPressed() {

        // On the first page, back leaves the screen without dispatching completion; on later pages
        // it steps one page back.
        if (mContentViewPager.getCurrentItem() == 0) {
            finish();
        } else previousPage();
    }
}
