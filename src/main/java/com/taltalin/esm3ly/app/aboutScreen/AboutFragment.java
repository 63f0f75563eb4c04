/*
 * About screen: it shows the logo, wires the social, website, video and email views to one click
 * handler, and adds a share option to the options menu. onClick opens the matching web page
 * through an ACTION_VIEW intent, or opens a mail chooser for the address shown in the email text.
 * It uses no store or action creator and ignores view-change events.
 */
package com.taltalin.esm3ly.app.aboutScreen;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltalin.esm3ly.R;
import com.taltalin.lzeezamoduleflux.appBaseScreen.BaseFragment;
import com.taltalin.lzeezamoduleflux.core.actions.ActionsCreator;
import com.taltalin.lzeezamoduleflux.core.events.Event;
import com.taltalin.lzeezamoduleflux.core.stores.Store;
import com.taltalin.lzeezamoduleflux.utils.imageLoader.AppImageLoaderUniversal;
import com.crashlytics.android.Crashlytics;
import com.squareup.otto.Subscribe;

import io.fabric.sdk.android.Fabric;

public class AboutFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Logo drawable that setUpViews shows in aboutLogoImageView through the shared image loader.
     */
    private final static int LOGO_DRAWABLE = R.drawable.splash_logo_orange;

    /**
     * Kept as a field because onClick reads its current text as the mail recipient.
     */
    private TextView emailTextView;

    /**********************
     * Abstraction Layer.
     *********************/

    @Override
    protected void setUpViews(View rootView) {
        Fabric.with(getActivity(), new Crashlytics());

        ImageView aboutLogoImageView = (ImageView) rootView.findViewById(R.id.aboutLogoImageView);
        ImageButton facebookButton = (ImageButton) rootView.findViewById(R.id.facebookButton);
        ImageButton twitterButton = (ImageButton) rootView.findViewById(R.id.twitterButton);
        ImageButton webButton = (ImageButton) rootView.findViewById(R.id.webButton);
		emailTextView = (TextView) rootView.findViewById(R.id.emailTextView);
        Button watchAppVideoButton = (Button) rootView.findViewById(R.id.watchAppVideoButton);
        AppImageLoaderUniversal.getInstance(getActivity().getApplicationContext()).DisplayImage(LOGO_DRAWABLE, aboutLogoImageView, R.color.colorAccent, false);

        // This fragment handles all five clicks itself; onClick tells them apart by view id.
        facebookButton.setOnClickListener(this);
        twitterButton.setOnClickListener(this);
        webButton.setOnClickListener(this);
        watchAppVideoButton.setOnClickListener(this);
		emailTextView.setOnClickListener(this);
    }

    @Override
    protected int getFragmentResourceId() {
        return R.layout.fragment_about;
    }

    @Override
    protected Store getFragmentStore() {
        return null;
    }

    @Override
    protected ActionsCreator getFragmentActionCreator() {
        return null;
    }
    
    @Override
    public String getOwnTag() {
        return "about";
    }

    @Override
    public void updateList() {

    }

    /**********************
     * Listener.
     *********************/

    @Override
    @Subscribe
    public void onViewChangeEvent(Event event) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	// Adds the share item that onOptionsItemSelected handles.
    	inflater.inflate(R.menu.about_menu, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	int itemId = item.getItemId();
    	// Only the share item builds an intent, but true is returned for any item, so the
    	// selection is treated as consumed here.
    	if(itemId == R.id.menuShare) {
    		Intent sendIntent = new Intent();
    		sendIntent.setAction(Intent.ACTION_SEND);
    		// The shared text is the localized download message, then a line break, then the site
    		// address.
    		sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.download_esm3ly_app) + "\n\rhttp://sampleapp.example");
    		// The plain-text type lets any app that accepts text appear as a share target.
    		sendIntent.setType("text/plain");
    		startActivity(sendIntent);
    	}
    	return true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // One view intent is built up front and only its data changes per button; the email branch
        // returns early because it needs a different intent.
        Intent i = new Intent(Intent.ACTION_VIEW);
        if (id == R.id.facebookButton) {
			i.setData(Uri.parse("https://www.facebook.com/sampleapp"));
        } else if (id == R.id.twitterButton) {
        	i.setData(Uri.parse("https://twitter.com/sampleapp"));
        } else if (id == R.id.webButton) {
        	i.setData(Uri.parse("http://sampleapp.example/"));
        } else if (id == R.id.watchAppVideoButton) {
        	i.setData(Uri.parse("https://www.youtube.com/watch?v=VIDEO_ID"));
        }
        else if(id == R.id.emailTextView)
        {

			// The mailto scheme with ACTION_SENDTO limits the chooser to mail apps, and the
			// recipient is taken from the visible email text.
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
					Uri.fromParts("mailto", emailTextView.getText().toString(), null));

			startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
			return;
        }

        startActivity(i);
    }
}
