/*
 * Runs the first-launch onboarding as a paged flow: a welcome page, runtime permission pages, a
 * login or sign-up page and a closing page. During view setup it asks WelcomeActionsCreator to
 * build the pages. WelcomeStore fills its list and posts PERMISSIONS_READY, and this activity then
 * hands that list to the pager adapter. Buttons, the back key, permission results and activity
 * results all move the pager by index. Several checks compare the current index with the adapter
 * count, so they depend on the page order the store builds. Returning from the tutorial ends the
 * flow with RESULT_OK.
 */
package com.taltalin.lzeezamoduleflux.welcomeScreen;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltalin.lzeezamoduleflux.R;
import com.taltalin.lzeezamoduleflux.appBaseScreen.BaseActivity;
import com.taltalin.lzeezamoduleflux.core.actions.ActionsCreator;
import com.taltalin.lzeezamoduleflux.core.events.Event;
import com.taltalin.lzeezamoduleflux.core.stores.Store;
import com.taltalin.lzeezamoduleflux.loginScreen.LoginActivity;
import com.taltalin.lzeezamoduleflux.signUpScreen.SignUpActivity;
import com.taltalin.lzeezamoduleflux.tutorialsScreen.TutorialsActivity;
import com.taltalin.lzeezamoduleflux.utils.AppPreferences;
import com.taltalin.lzeezamoduleflux.views.PageIndicator;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class WelcomeActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {


    /**
     * Passed to View.setAlpha, where 1 means fully opaque.
     */
    private static final int SKIP_BUTTON_TRANSPARENCY = 1;
    private static final int NEXT_BUTTON_TRANSPARENCY = 1;
    private static final int SIGNUP_BUTTON_TRANSPARENCY = 1;
    private static final int LOGIN_BUTTON_TRANSPARENCY = 1;

    /**
     * Color state list resources, read with ContextCompat.getColorStateList so each button's text
     * color can follow its view state.
     */
    private static final int NEXT_BUTTON_TEXT_COLOR = R.drawable.app_button_text_color;
    private static final int SKIP_BUTTON_TEXT_COLOR = R.drawable.app_button_text_color;
    private static final int LOGIN_BUTTON_TEXT_COLOR = R.drawable.app_button_text_color;
    private static final int SIGNUP_BUTTON_TEXT_COLOR = R.drawable.app_button_text_color;

    /**
     * Codes for startActivityForResult, matched in onActivityResult; the permission pages carry
     * their own request codes from WelcomeStore.
     */
    private static final int REGISTER_REQUEST = 12;
    private static final int LOGIN_REQUEST = 13;
    private static final int TUTORIAL_REQUEST = 14;

    public static final boolean HAS_TUTORIAL = true;
    private static final int BACKGROUND_DRAWABLE = android.R.color.white;
    private WelcomePagerAdapter mWelcomePagerAdapter;
    private ViewPager mContentViewPager;
    private Button nextButton;
    private Button mSkipButton;
    private PageIndicator pageIndicator;
    private LinearLayout loginButtonsBar;
    private TextView mCenteredTitleTextView;


    /**
     * Registered on the bus through Otto's Subscribe annotation; only PERMISSIONS_READY is acted
     * on, and other event types are ignored.
     */
    @Subscribe
    @Override
    public void onViewChangeEvent(Event event) {
        switch (event.getType()) {
            case WelcomeEvents.PERMISSIONS_READY:
                updatePermissions();
                break;
        }
    }

    @Override
    public Store getActivityStore() {
        return new WelcomeStore(getApplicationContext());
    }


    @Override
    public ActionsCreator getActivityActionCreator() {
        return new WelcomeActionsCreator(getApplicationContext());
    }

    @Override
    protected void setUpToolbar() {
        // The centered title view is looked up before changeCenteredTitle runs, because that
        // method writes to the field directly.
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolBar);
        mCenteredTitleTextView = (TextView)toolbar.findViewById(R.id.centeredTitleTextView);
        mCenteredTitleTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        changeCenteredTitle(R.string.welcome);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_orange_24dp);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            // The action bar's own title is blanked, so only the centered title text shows.
            getSupportActionBar().setTitle("");
        }
    }


    @Override
    protected void setUpViews() {
        // Records that the screen was opened; this is separate from the isWelcomeDone flag the
        // store writes when the flow completes.
        AppPreferences.saveOrEditBoolean(getApplicationContext(), "VisitFirstTime", true);
        ImageView welcomeBackgroundImageView = (ImageView)findViewById(R.id.welcomeBackgroundImageView);
        welcomeBackgroundImageView.setImageResource(BACKGROUND_DRAWABLE);
        loginButtonsBar = (LinearLayout) findViewById(R.id.loginButtonsBar);
        nextButton = (Button)findViewById(R.id.nextButton);
        nextButton.setTextColor(ContextCompat.getColorStateList(getApplicationContext(), NEXT_BUTTON_TEXT_COLOR));
        nextButton.setAlpha(NEXT_BUTTON_TRANSPARENCY);
        nextButton.setOnClickListener(this);
        mSkipButton = (Button)findViewById(R.id.skipButton);
        mSkipButton.setTextColor(ContextCompat.getColorStateList(getApplicationContext(), SKIP_BUTTON_TEXT_COLOR));
        mSkipButton.setAlpha(SKIP_BUTTON_TRANSPARENCY);
        mSkipButton.setOnClickListener(this);
        Button loginButton = (Button)findViewById(R.id.loginButton);
        loginButton.setTextColor(ContextCompat.getColorStateList(getApplicationContext(), LOGIN_BUTTON_TEXT_COLOR));
        loginButton.setAlpha(LOGIN_BUTTON_TRANSPARENCY);
        loginButton.setOnClickListener(this);
        Button signupButton = (Button)findViewById(R.id.signupButton);
        signupButton.setTextColor(ContextCompat.getColorStateList(getApplicationContext(), SIGNUP_BUTTON_TEXT_COLOR));
        signupButton.setAlpha(SIGNUP_BUTTON_TRANSPARENCY);
        signupButton.setOnClickListener(this);
        // The pager, adapter and indicator are all created before setupPermissions is requested
        // below, so updatePermissions can reach them when PERMISSIONS_READY is handled.
        mContentViewPager = (ViewPager) findViewById(R.id.contentViewPager);
        // The adapter starts with an empty list; the real pages arrive later through
        // updatePermissions.
        mWelcomePagerAdapter = new WelcomePagerAdapter(getSupportFragmentManager(), new ArrayList<Welcome>());
        mContentViewPager.setAdapter(mWelcomePagerAdapter);
        mContentViewPager.addOnPageChangeListener(this);
        pageIndicator = (PageIndicator) findViewById(R.id.pagesIndicatorView);
        pageIndicator.setViewPager(mContentViewPager);
        ((WelcomeActionsCreator) mActionsCreator).setupPermissions();
    }


    /**
     * Empties the adapter's initial list, then gives the adapter the store's list, and setWelcomes
     * rebuilds the fragments. The dot count is read after that rebuild, so it matches the new page
     * count, for example six dots on API 23 and above.
     */
    private void updatePermissions() {
        mWelcomePagerAdapter.getWelcomes().clear();
        mWelcomePagerAdapter.setWelcomes(((WelcomeStore) mStore).getWelcomes());
        pageIndicator.setTotalNoOfDots(mWelcomePagerAdapter.getCount());
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_welcome;
    }

    public void changeCenteredTitle(int resourceId)
    {
        mCenteredTitleTextView.setText(resourceId);
    }



    /**
     * Started for a result so that onActivityResult can close this screen when the tutorial
     * returns.
     */
    private void openTutorials() {
        Intent intentTutorials = new Intent(WelcomeActivity.this, TutorialsActivity.class);
        startActivityForResult(intentTutorials, TUTORIAL_REQUEST);
    }

    /**
     * Ends the activity with RESULT_OK for its caller; the stored completion flag is written
     * separately through the action creator.
     */
    private void setWelcomeDone() {
        setResult(RESULT_OK);
        finish();
    }

    private void showSkipButton() {
        mSkipButton.setVisibility(View.VISIBLE);
    }

    private void hideSkipButton() {
        mSkipButton.setVisibility(View.GONE);
    }

    /**
     * onPageSelected then updates the buttons and title for the new page.
     */
    private void nextPage() {
        mContentViewPager.setCurrentItem(mContentViewPager.getCurrentItem() + 1);
    }

    private void previousPage() {
        mContentViewPager.setCurrentItem(mContentViewPager.getCurrentItem() - 1);
    }

    /**
     * Called after nextPermission has sent a permission request. It finds the Permission page
     * whose request code matches and marks it granted if any single result was granted. For
     * location, a denied fine grant with a granted coarse grant still counts as granted. The
     * method then advances one page whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("Kestrel", "onRequestPermissionsResult");
        Log.d("Kestrel", "getCurrentItem = " + mContentViewPager.getCurrentItem());
        Log.d("Kestrel", "getCount - 3 = " + (mWelcomePagerAdapter.getCount() - 3));
        for (Welcome welcome : mWelcomePagerAdapter.getWelcomes()) {
            if (welcome instanceof Permission) {
                if (requestCode == ((Permission) welcome).getRequestCode()) {
                    boolean granted = false;
                    for (int result : grantResults) {
                        if (result == PackageManager.PERMISSION_GRANTED) {
                            granted = true;
                            break;
                        }
                    }
                    ((Permission) welcome).setGranted(granted);
                    break;
                }
            }
        }
        // With the six-page list built on API 23 and above, count - 3 is 3, the contacts page.
        // Answering that dialog therefore also dispatches the completion action before moving on
        // to the login page.
        if (mContentViewPager.getCurrentItem() == (mWelcomePagerAdapter.getCount() - 3)) {
            Log.d("Kestrel", "onRequestPermissionsResult setWelcomeDone");
            ((WelcomeActionsCreator)mActionsCreator).setWelcomeDone();
        }
        nextPage();
    }


    /**
     * Sets up the toolbar and buttons by page type, reading the page from the pager's current item
     * rather than the position argument. Page 0 shows Get Started and no up arrow. Login swaps the
     * next button for the login bar. Finish hides the controls and turns the skip button into the
     * closing button. Any other page is treated as a permission page with Accept and Skip.
     */
    @Override
    public void onPageSelected(int position) {
        if (pageIndicator != null) {
            pageIndicator.setVisibility(View.VISIBLE);
        }
        if (position == 0) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
            nextButton.setText(R.string.get_started);
            hideSkipButton();
            hideLoginBar();
            changeCenteredTitle(R.string.welcome);
        }else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            showSkipButton();
            Welcome welcome = mWelcomePagerAdapter.getWelcomes().get(mContentViewPager.getCurrentItem());
            if (welcome instanceof Login) {
                changeCenteredTitle(R.string.login);
                mSkipButton.setText(R.string.skip);
                showLoginBar();
            } else if (welcome instanceof Finish) {
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                }
                changeCenteredTitle(R.string.finish);
                showFinish();
            } else {
                hideLoginBar();
                changeCenteredTitle(R.string.permission);
                nextButton.setText(R.string.accept);
                mSkipButton.setText(R.string.skip);
            }
        }

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Next may send a permission request before moving on. Skip moves on, or opens the tutorial
     * from the last page. Login and sign-up are started for a result, so a successful return
     * advances the pager.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.nextButton) {
            nextPermission();
        } else if (id == R.id.skipButton) {
            skipPermission();
        } else if (id == R.id.loginButton) {
            Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
            startActivityForResult(loginIntent, LOGIN_REQUEST);

        } else if (id == R.id.signupButton) {
            Intent signUpIntent = new Intent(getApplicationContext(), SignUpActivity.class);
            startActivityForResult(signUpIntent, REGISTER_REQUEST);

        }
    }


    /**
     * Acts as the Get Started or Accept button. On an ungranted permission page on API 23 and
     * above, it sends the runtime request and leaves paging to onRequestPermissionsResult; every
     * other case falls through to skipPermission. On page 0 with a single-page adapter, it
     * dispatches completion and stays on the page.
     */
    private void nextPermission() {
        if (mContentViewPager.getCurrentItem() < mWelcomePagerAdapter.getCount()) {
            boolean requestGranted = false;
            if (mContentViewPager.getCurrentItem() > 0) {
                Welcome welcome = mWelcomePagerAdapter.getWelcomes().get(mContentViewPager.getCurrentItem());
                if (welcome instanceof Permission) {
                    if (!((Permission) welcome).isGranted()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(((Permission) welcome).getPermissions(), ((Permission) welcome).getRequestCode());
                            // Here the flag means that a request was sent, not that it was
                            // granted.
                            requestGranted = true;
                        }
                    }
                }
            }else {
                if (mWelcomePagerAdapter.getCount() == 1) {
                    ((WelcomeActionsCreator)mActionsCreator).setWelcomeDone();
                    return;
                }
            }
            if (!requestGranted) {
                skipPermission();
            }
        }
    }

    /**
     * Follows the same index rules as the permission result. At count - 3 it dispatches completion
     * and still advances; at count - 1, the Finish page, it opens the tutorial instead of
     * advancing. Below API 23 the list has three pages, so count - 3 is 0, and leaving the welcome
     * page already dispatches completion.
     */
    private void skipPermission() {
        if (mContentViewPager.getCurrentItem() < mWelcomePagerAdapter.getCount()) {
            if (mContentViewPager.getCurrentItem() == (mWelcomePagerAdapter.getCount() - 3)) {
                ((WelcomeActionsCreator)mActionsCreator).setWelcomeDone();
            } else if (mContentViewPager.getCurrentItem() == (mWelcomePagerAdapter.getCount() - 1)){
                openTutorials();
                return;
            }
            nextPage();
        }
    }

    /**
     * The login page supplies its own buttons, so the next button is hidden while the bar is
     * shown; hideLoginBar reverses both.
     */
    private void showLoginBar() {
        if (loginButtonsBar != null) {
            loginButtonsBar.setVisibility(View.VISIBLE);
        }
        if (nextButton != null) {
            nextButton.setVisibility(View.GONE);
        }
    }

    private void hideLoginBar() {
        if (loginButtonsBar != null) {
            loginButtonsBar.setVisibility(View.GONE);
        }
        if (nextButton != null) {
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Skip stays visible on the Finish page and is restyled as the closing button. Its click
     * reaches skipPermission at the last index, which opens the tutorial.
     */
    private void showFinish() {
        if (loginButtonsBar != null) {
            loginButtonsBar.setVisibility(View.GONE);
        }
        if (nextButton != null) {
            nextButton.setVisibility(View.GONE);
        }
        if (pageIndicator != null) {
            pageIndicator.setVisibility(View.INVISIBLE);
        }
        if (mSkipButton != null) {
            mSkipButton.setBackgroundResource(R.drawable.button_orange_rounded_shape_selector);
            mSkipButton.setText(R.string.have_fun);

        }
    }

    /**
     * A successful login or sign-up moves on from the login page, and a cancelled one leaves the
     * user there. The tutorial ends the flow whatever result code it returns.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REGISTER_REQUEST:
            case LOGIN_REQUEST: {
                if (RESULT_OK == resultCode) {
                    nextPage();
                }
                break;
            }
            case TUTORIAL_REQUEST: {
                setWelcomeDone();
                break;
            }
        }
    }

    /**
     * Back leaves the activity from the first or the last page and otherwise steps back one page.
     */
    @Override
    public void onBackPressed() {
        if (mContentViewPager.getCurrentItem() == 0) {
            finish();
        } else if (mContentViewPager.getCurrentItem() == (mWelcomePagerAdapter.getCount()-1)) {
            finish();
        } else {
            previousPage();
        }
    }
}
