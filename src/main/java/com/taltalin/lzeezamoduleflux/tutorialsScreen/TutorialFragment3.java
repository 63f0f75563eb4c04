/*
 * Shows an icon-and-description tutorial page from the TutorialType3 stored under the "tutorial"
 * argument key by TutorialType3.getFragment. It fills the image and description views, then
 * applies the app typeface over the inflated view.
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

public class TutorialFragment3 extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Bundle bundle = getArguments();
        // Relies on the same "tutorial" key as TutorialType3.getFragment and on an arguments
        // bundle being set, because the bundle is not null-checked.
        TutorialType3 tutorial = bundle.getParcelable("tutorial");

        final View view = inflater.inflate(R.layout.fragment_tutorial3, container, false);
        ImageView tutorialImageView = (ImageView) view.findViewById(R.id.tutorialImageView);
        TextView descriptionTexView = (TextView) view.findViewById(R.id.descriptionTexView);

        // When the tutorial is absent, the layout is returned unfilled.
        if (tutorial != null) {

            AppImageLoaderUniversal.getInstance(getActivity().getApplicationContext())
                    .DisplayImage(tutorial.getIconResourceId(), tutorialImageView, android.R.color.white, true);

            descriptionTexView.setText(tutorial.getDescription());
        }

        Utils.changeTextTypeFace(view);

        return view;
    }
}
