/*
 * Shows an icon, title and description tutorial page from the TutorialType2 that
 * TutorialType2.getFragment put under the "tutorial" argument key. Its layout has a title view
 * that the other two page fragments lack, and the typeface helper runs last over the inflated
 * view.
 */
package com.taltalin.lzeezamoduleflux.tutorialsScreen;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltalin.lzeezamoduleflux.R;
import com.taltalin.lzeezamoduleflux.utils.Utils;
import com.taltalin.lzeezamoduleflux.utils.imageLoader.AppImageLoaderUniversal;

public class TutorialFragment2 extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Bundle bundle = getArguments();
        // The key must match the one used in TutorialType2.getFragment; getArguments() is
        // dereferenced directly, so creating this fragment without arguments fails here.
        TutorialType2 tutorial = bundle.getParcelable("tutorial");

        final View view = inflater.inflate(R.layout.fragment_tutorial2, container, false);
        ImageView tutorialImageView = (ImageView) view.findViewById(R.id.tutorialImageView);
        TextView titleTexView = (TextView) view.findViewById(R.id.titleTexView);
        TextView descriptionTexView = (TextView) view.findViewById(R.id.descriptionTexView);

        // Without a tutorial, the icon, title and description keep whatever the layout defines.
        if (tutorial != null) {

            AppImageLoaderUniversal.getInstance(getActivity().getApplicationContext())
                    .DisplayImage(tutorial.getIconResourceId(), tutorialImageView, android.R.color.white, true);

            titleTexView.setText(tutorial.getTitle());
            descriptionTexView.setText(tutorial.getDescription());
        }

        // Applied to the whole inflated view after all text has been assigned.
        Utils.changeTextTypeFace(view);

        return view;
    }
}
