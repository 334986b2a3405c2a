/*
 * Web page screen shown inside a category container and built on WebFragment. The factories fill
 * WebFragment's argument bundle with the URL and redirect flag, then add a title, a main-screen
 * flag and a one-shot parameters string. initFragmentViews consumes that string either to open a
 * decoded URL in a new pushed ChildWebFragment or to load a URL directly. setUrlData pushes a new
 * instance onto the parent's back stack instead of loading the URL in place.
 */
package com.talmelia.appsellapp.fragments;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.talmelia.appsellapp.R;
import com.talmelia.appsellapp.action_bar.MainBar;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class ChildWebFragment extends WebFragment {

    private static final String TITLE_ARGS_KEY = "com.talmelia.appsellapp.fragments.WebViewFragment.TITLE_ARGS_KEY";
    private static final String PARAMS_KEY = "PARAMS_KEY";

    public static Fragment newInstance(String url) {
        return newInstance(null, url, false);
    }

    /**
     * Same as newInstance(url), but with redirects disallowed.
     */
    public static Fragment newInstanceWithoutRedirect(String url) {
        return newInstance(null, url, false, false, null);
    }

    public static Fragment newInstance(String url, boolean isMainScreen) {
        return newInstance(null, url, isMainScreen);
    }

    public static Fragment newInstance(String url, boolean isMainScreen, String parameters) {
        return newInstance(null, url, isMainScreen, true, parameters);
    }

    public static Fragment newInstance(String title, String url) {
        return newInstance(title, url, false);
    }

    private static Fragment newInstance(String title, String url, boolean isMainScreen) {
        return newInstance(title, url, isMainScreen, true, null);
    }

    private static Fragment newInstance(String title, String url, boolean isMainScreen, boolean allowRedirects, String parameters) {
        Bundle args = getArgumentsBundle(url, allowRedirects);
        args.putString(TITLE_ARGS_KEY, title);
        args.putBoolean(MAIN_SCREEN_ARGS_KEY, isMainScreen);
        args.putString(PARAMS_KEY, parameters);
        ChildWebFragment fragment = new ChildWebFragment();
        fragment.setArguments(args);
        // The inherited listener field points at the fragment itself.
        fragment.listener = fragment;
        return fragment;
    }

    @Override
    protected void initFragmentViews(Bundle savedInstanceState) {

        Bundle args = getArguments();
        String parameters = args.getString(PARAMS_KEY, null);
        // Cleared before use so that a recreated view does not replay the parameters.
        args.putString(PARAMS_KEY, null);

        if (parameters != null) {
            // Checked before "url=" because "curl=" contains it; the text after "curl=" is
            // URL-decoded as UTF-8, so "curl=a%2Fb" yields "a/b", which setUrlData opens in a new
            // pushed fragment.
            if (parameters.contains("curl=")) {
                Log.d("custom_url", URLDecoder.decode(parameters.substring(parameters.indexOf("curl=") + 5)));
                super.initFragmentViews(savedInstanceState);
                try {
                    setUrlData(URLDecoder.decode(parameters.substring(parameters.indexOf("curl=") + 5), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                // Everything after "url=" is loaded, or the whole string when it has no "url=";
                // for example "x=1&url=page" loads "page".
                if (parameters.contains("url=")) {parameters = parameters.substring(parameters.indexOf("url=") + 4);}
                loadUrl(parameters);
            }
        } else {
            super.initFragmentViews(savedInstanceState);
        }
        args.putString(PARAMS_KEY, null);
    }

    /**
     * Each call pushes a new ChildWebFragment for the URL into the parent's container and back
     * stack, so a parent fragment is required.
     */
    @Override
    public void setUrlData(String url) {
        Fragment fragment = newInstance(url);
        FragmentManager fragmentManager = getParentFragment().getChildFragmentManager();
        FragmentTransactionHelper fragmentTransactionHelper = new FragmentTransactionHelper(fragmentManager, fragment, R.id.frameLayout_ContentFragment);
        fragmentTransactionHelper.addToBackStack();
        replaceFragment(fragmentTransactionHelper);
    }

    @Override
    protected void setupMainBar(MainBar mainBar) {
        super.setupMainBar(mainBar);

        Bundle arguments = getArguments();
        // A null title shows the logo instead of a title.
        String title = arguments.getString(TITLE_ARGS_KEY, null);
        boolean hasTitle = title != null;
        mainBar.setTitleEnabled(hasTitle);
        mainBar.setLogoEnabled(!hasTitle);
        mainBar.setTitle(title);
    }

}
