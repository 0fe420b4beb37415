/*
 * Shows the static about layout through BaseFragment's two-argument onCreateView and reports an
 * "About" screen view to MainApp on every resume.
 */
package com.cyvoza.config;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvoza.MainApp;
import com.cyvoza.R;

/**
 * The about screen: the text of R.layout.fragment_about's txtAbout.
 */
public final class AboutFragment extends BaseFragment {
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public final void onResume() {
        super.onResume();
        MainApp.sendScreenView("About");
    }
}
