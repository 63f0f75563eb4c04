/*
 * Renders one onboarding page from the Welcome stored in its arguments under the key "welcome",
 * which WelcomePagerAdapter sets for every page. Title and description colors are applied before
 * the text is filled in. The shared typeface helper runs last, over the whole inflated view.
 */
package com.taltalin.lzeezamoduleflux.welcomeScreen;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltalin.lzeezamoduleflux.R;
import com.taltalin.lzeezamoduleflux.utils.Utils;

public class WelcomeFragment extends Fragment {

    private static final int TITLE_COLOR = R.color.colorPrimary;
    private static final int DESCRIPTION_COLOR = R.color.welcome_description;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // getArguments is used without a null check, so the fragment must be created with an
        // arguments bundle, as the adapter does. A bundle without the key leaves the layout's
        // default icon and text.
        Welcome welcome = getArguments().getParcelable("welcome");
        View view = inflater.inflate(R.layout.fragment_welcome, container, false);

        ImageView welcomeIconImageView = (ImageView)view.findViewById(R.id.welcomeIconImageView);
        TextView welcomeTitleTextView = (TextView)view.findViewById(R.id.welcomeTitleTextView);
        welcomeTitleTextView.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), TITLE_COLOR));
        TextView welcomeDescriptionTextView = (TextView)view.findViewById(R.id.welcomeDescriptionTextView);
        welcomeDescriptionTextView.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), DESCRIPTION_COLOR));
        if (welcome != null) {
            welcomeIconImageView.setImageResource(welcome.getIconId());
            welcomeTitleTextView.setText(welcome.getTitle());
            welcomeDescriptionTextView.setText(welcome.getDescription());
        }
        Utils.changeTextTypeFace(view);
        return view;
    }


}
