/*
 * Shows the inspection form in a WebView built in code, with no layout file. The view loads
 * whatever link is stored under "inspLink" in the "MyPrefs" preferences, with scripts allowed and
 * link navigation kept inside the view.
 */
package com.melrivan.asonsvendorportal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// The inspection form: a WebView on the link that StatusFragment stored as inspLink
public class WebFragmentInspect extends Fragment {
    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String MyPREFERENCES = "MyPrefs";

    public static WebFragmentInspect newInstance(int sectionNumber) {
        WebFragmentInspect fragment = new WebFragmentInspect();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SharedPreferences sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        // A new WebView is built, and the page reloaded, each time the fragment's view is created.
        WebView webView = new WebView(getActivity());
        // WebView disables JavaScript by default, so the page's scripts would not run without
        // this.
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link clicks inside this WebView instead of handing them to
        // an outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(sharedpreferences.getString("inspLink", ""));
        return webView;
    }

    public interface OnFragmentInteractionListener {
    }
}
