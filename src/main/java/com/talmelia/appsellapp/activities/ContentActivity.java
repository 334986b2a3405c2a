/*
 * Hosts one WebFragment in its layout. When initActivityViews runs during onPostCreate, it adds a
 * fragment built from url and allowRedirect unless one is already present.
 */
package com.talmelia.appsellapp.activities;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talmelia.appsellapp.ObservableWebView;
import com.talmelia.appsellapp.R;
import com.talmelia.appsellapp.fragments.WebFragment;

public abstract class ContentActivity extends BaseActivity implements ObservableWebView.SetUrlDataListener {
    /**
     * url and allowRedirect are read only when the fragment is first created, so subclasses must
     * set them before onPostCreate, for example in onGetExtras.
     */
    protected String url;
    protected boolean allowRedirect = false;
    protected WebFragment fragment;

    @Override
    protected int getContentView() {
        return R.layout.activity_content;
    }

    @Override
    void initActivityViews() {
        super.initActivityViews();
        showContent();
    }

    private void showContent() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A recreated activity keeps the fragment that the system restored with its page, so no
        // second one is added.
        fragment = (WebFragment) fragmentManager.findFragmentById(R.id.frameLayout_ContentActivity);
        if (fragment != null) {
            return;
        }
        fragment = WebFragment.newInstance(url, allowRedirect, this);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.frameLayout_ContentActivity, fragment);
        // commitAllowingStateLoss lets the add go through even after the state has been saved, but
        // the add is then lost if that saved state is restored.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void setUrlData(String url) {

    }
}
