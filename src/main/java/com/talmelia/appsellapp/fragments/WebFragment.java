/*
 * Shows one web view. The URL comes from the arguments, and a URL given before the view exists is
 * saved there until the view is made. Links that the view reports go to listener, which
 * newInstance sets; when it is missing, onAttach takes the activity instead. setUrlData loads a
 * reported link in this same view. The activity also receives scroll, account and confirm-dialog
 * callbacks for each of those interfaces it implements.
 */
package com.talmelia.appsellapp.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.talmelia.appsellapp.ObservableWebView;
import com.talmelia.appsellapp.R;

/**
 * A screen holding one ObservableWebView. The links that the web view hands on go to listener.
 */
public class WebFragment extends BaseFragment implements ObservableWebView.SetUrlDataListener {

    private static final String URL_ARGS_KEY = "com.talmelia.appsellapp.fragments.WebFragment.URL_ARGS_KEY";
    private static final String REDIRECT_ARGS_KEY = "com.talmelia.appsellapp.fragments.WebFragment.REDIRECT_ARGS_KEY";

    /**
     * Not kept in the arguments, so a fragment recreated by the system starts with null here.
     */
    protected ObservableWebView.SetUrlDataListener listener;
    protected ObservableWebView webView;

    public static WebFragment newInstance(String url, boolean allowRedirect, ObservableWebView.SetUrlDataListener listener) {
        WebFragment fragment = new WebFragment();
        fragment.setArguments(getArgumentsBundle(url, allowRedirect));
        fragment.listener = listener;
        return fragment;
    }

    /**
     * Shared with subclasses so they build the same two arguments under the same keys.
     */
    protected static Bundle getArgumentsBundle(String url, boolean allowRedirects) {
        Bundle args = new Bundle();
        args.putString(URL_ARGS_KEY, url);
        args.putBoolean(REDIRECT_ARGS_KEY, allowRedirects);
        return args;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A fragment that the system restored has no listener; its activity, where it is one,
        // takes the links again.
        if (listener == null && context instanceof ObservableWebView.SetUrlDataListener) {
            listener = (ObservableWebView.SetUrlDataListener) context;
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_web;
    }

    @Override
    protected void attachFragmentViews(View view, Bundle savedInstanceState) {
        super.attachFragmentViews(view, savedInstanceState);
        webView = view.findViewById(R.id.webView_WebFragment);
        // A missing flag reads as false, so redirects are then refused.
        webView.setAllowRedirect(getArguments().getBoolean(REDIRECT_ARGS_KEY));
        // This can still be null if neither newInstance nor onAttach supplied a listener.
        webView.setUrlDataListener(listener);

        FragmentActivity activity = getActivity();
        if (activity instanceof ObservableWebView.OnScrollChangedCallback) {
            webView.setOnScrollChangedCallback((ObservableWebView.OnScrollChangedCallback) activity);
        }
        if (activity instanceof ObservableWebView.SetAccountDataListener) {
            webView.setSetAccountDataListener((ObservableWebView.SetAccountDataListener) activity);
        }
        if (activity instanceof ObservableWebView.SetConfirmAlertDialog) {
            webView.setSetConfirmAlertDialog((ObservableWebView.SetConfirmAlertDialog) activity);
        }
    }

    @Override
    protected void initFragmentViews(Bundle savedInstanceState) {
        super.initFragmentViews(savedInstanceState);
        // SearchActivity's screen has no URL until the text changes.
        String url = getArguments().getString(URL_ARGS_KEY);
        // A null URL leaves the page blank until loadUrl is called.
        if (url != null) {
            loadUrl(url);
        }
    }

    /**
     * Before the view exists, the URL becomes the one that the view loads when it is made.
     */
    public void loadUrl(String url) {
        // webView is set only in attachFragmentViews, so before that the URL is saved in the
        // arguments; this requires the fragment to have arguments.
        if (webView != null) {
            webView.loadUrl(url);
        } else {
            getArguments().putString(URL_ARGS_KEY, url);
        }
    }

    @Override
    public void setUrlData(String url) {
        // A link reported by a web view is opened in this fragment's own view.
        loadUrl(url);
    }
}
