/*
 * A search screen whose action bar holds a text field and a cancel button. Each edit reloads the
 * inherited content fragment with the configured search URL plus the URL-encoded query. Result
 * links that reach setUrlData are opened in NavigationWebActivity.
 */
package com.talmelia.appsellapp.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.talmelia.appsellapp.R;
import com.talmelia.appsellapp.plist.PlistParser;

public class SearchActivity extends ContentActivity implements View.OnClickListener, TextWatcher {

    private EditText search;

    public static Intent getLaunchIntent(Context from) {
        return new Intent(from, SearchActivity.class);
    }

    @Override
    void onGetExtras(Bundle extras) {
        super.onGetExtras(extras);
        // Result links that ObservableWebView hands on (not those it loads in place) go to setUrlData.
        allowRedirect = true;
    }

    @Override
    protected int getActionBarViewId() {
        return R.layout.custom_search_action_bar;
    }

    @Override
    protected void attachActionBarViews(View view) {
        // The super call runs first, then the cancel button and the search field are looked up in
        // the inflated search bar layout.
        super.attachActionBarViews(view);

        view.findViewById(R.id.cancelBtn_SearchActivity).setOnClickListener(this);
        search = view.findViewById(R.id.editTextSearch_CodeFragment);

    }

    @Override
    protected void initActionBarViews() {
        super.initActionBarViews();
        // This needs search, which attachActionBarViews assigns.
        search.addTextChangedListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancelBtn_SearchActivity:
                // Cancel closes the search screen.
                finish();
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // The text is appended URL-encoded, on every keystroke. Clearing the field loads the bare
        // search URL.
        String url = PlistParser.getSharedInstance(getApplicationContext()).getSearchBar().getSearchUrl() + Uri.encode(search.getText().toString());
        fragment.loadUrl(url);
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void setUrlData(String urlData) {
        super.setUrlData(urlData);
        startActivity(NavigationWebActivity.getLaunchIntent(this, urlData, false));
    }
}
