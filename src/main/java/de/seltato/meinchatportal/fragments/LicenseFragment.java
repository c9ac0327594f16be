package de.seltato.meinchatportal.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.psdev.licensesdialog.NoticesHtmlBuilder;
import de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20;
import de.psdev.licensesdialog.model.Notice;
import de.psdev.licensesdialog.model.Notices;

import de.seltato.meinchatportal.R;

public class LicenseFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_license, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        Notices notices = new Notices();
        notices.addNotice(new Notice("Universal Image Loader", "https://github.com/nostra13/Android-Universal-Image-Loader", "Copyright 2011-2015 Jan Muster", new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("android-switch-backport", "https://github.com/BoD/android-switch-backport", "Copyright 2011-2014 contact@lib-author.example", new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("HockeySDK-Android", "https://github.com/bitstadium/HockeySDK-Android", "Copyright (c) 2011, 2012 HockeyApp, Bit Stadium GmbH.", new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("Retrofit", "http://square.github.io/retrofit/", "Copyright 2013 Square, Inc.", new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("LicensesDialog", "https://github.com/PSDev/LicensesDialog", "Copyright 2013 Max Beispiel", new ApacheSoftwareLicense20()));
        
        // The cast requires wv_licenses in fragment_license to be a WebView.
        WebView wv = (WebView) view.findViewById(R.id.wv_licenses);
        // The full licence text is included, not just a summary. The page is passed as UTF-8 HTML
        // data rather than loaded from a URL; loadDataWithBaseURL takes it as it is, so '#', '%'
        // and non-ASCII text need no encoding.
        wv.loadDataWithBaseURL(null, NoticesHtmlBuilder.create(getActivity())
                .setNotices(notices)
                .setShowFullLicenseText(true)
                .build(), "text/html", "utf-8", null);
    }
}
