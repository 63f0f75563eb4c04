/*
 * Shows one picture-and-description tutorial page. It reads the TutorialType1 that
 * TutorialType1.getFragment stored under the "tutorial" argument key, loads its picture into the
 * image view and its description into the text view, then applies the app typeface to the inflated
 * tree.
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

public class TutorialFragment1 extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Bundle bundle = getArguments();
        // The key must match the one TutorialType1.getFragment writes, and getArguments() is used
        // without a null check, so the fragment has to be created with an arguments bundle.
        TutorialType1 tutorial = bundle.getParcelable("tutorial");

        final View view = inflater.inflate(R.layout.fragment_tutorial1, container, false);
        ImageView tutorialImageView = (ImageView) view.findViewById(R.id.tutorialImageView);
        TextView descriptionTexView = (TextView) view.findViewById(R.id.descriptionTexView);

        // If no tutorial is found, the inflated layout is returned with the layout's own default
        // content.
        if (tutorial != null) {

            AppImageLoaderUniversal.getInstance(getActivity().getApplicationContext())
                    .DisplayImage(tutorial.getPictureResourceId(), tutorialImageView, android.R.color.white, true);

            descriptionTexView.setText(tutorial.getDescription());
        }

        // Called after the text is set, and over the whole view rather than single widgets.
        Utils.changeTextTypeFace(view);

        return view;
    }
}
