/*
 * Shows a full-screen, static screen with an email icon, the please_follow_instructions title and
 * description, a toolbar back arrow, and a button that closes it. It fills BaseActivity's hooks
 * for layout, toolbar and views. It returns no store or action creator and ignores view events, so
 * it takes part in no action flow.
 */
package com.taltalin.lzeezamoduleflux.welcomeScreen;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltalin.lzeezamoduleflux.R;
import com.taltalin.lzeezamoduleflux.appBaseScreen.BaseActivity;
import com.taltalin.lzeezamoduleflux.core.actions.ActionsCreator;
import com.taltalin.lzeezamoduleflux.core.events.Event;
import com.taltalin.lzeezamoduleflux.core.stores.Store;
import com.taltalin.lzeezamoduleflux.utils.imageLoader.AppImageLoaderUniversal;

@SuppressWarnings("deprecation")
public class FinishInstructionsActivity extends BaseActivity {

    private static final int FINISH_DRAWABLE = R.drawable.email_big;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_finish_instructions;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so the no-title and
        // fullscreen settings come ahead of super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void setUpToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        TextView mCenteredTitleTextView = (TextView) toolbar.findViewById(R.id.centeredTitleTextView);
        // The title goes in the layout's centred TextView, and the action bar's own title is
        // blanked below so it does not show twice.
        mCenteredTitleTextView.setText(R.string.recover_user_info);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_orange_24dp);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }
    }
    
    @Override
    protected void setUpViews() {
        Button backToLoginButton = (Button) findViewById(R.id.backToLoginButton);
        ImageView welcomeIconImageView = (ImageView) findViewById(R.id.welcomeIconImageView);
        AppImageLoaderUniversal.getInstance(getApplicationContext()).DisplayImage(FINISH_DRAWABLE, welcomeIconImageView, R.color.colorAccent, true);
        TextView welcomeTitleTextView = (TextView) findViewById(R.id.welcomeTitleTextView);
        TextView welcomeDescriptionTextView = (TextView) findViewById(R.id.welcomeDescriptionTextView);
        welcomeTitleTextView.setText(R.string.please_follow_instructions);
        welcomeDescriptionTextView.setText(R.string.please_follow_instructions_description);
        backToLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing this activity returns to whatever sits beneath it on the back stack.
                FinishInstructionsActivity.this.finish();
            }
        });
    }
    

    @Override
    protected Store getActivityStore() {
        return null;
    }

    @Override
    protected ActionsCreator getActivityActionCreator() {
        return null;
    }

    @Override
    public void onViewChangeEvent(Event event) {
        
    }
}
