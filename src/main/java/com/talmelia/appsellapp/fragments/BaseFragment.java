/*
 * Base for the app's screens: onCreateView is final, so each subclass supplies only a layout id
 * and optional hooks, which run in the order inflateView, attachFragmentViews, initFragmentViews,
 * then setupMainBar when the host is a MainActivity. Keyboard, waiting-dialog and action-bar
 * helpers forward to the hosting BaseActivity and do nothing when the fragment is detached or
 * hosted by another activity. The nested FragmentTransactionHelper gathers a manager, a container
 * and the fragments, plus optional back-stack names, and replaceFragment commits them as one
 * transaction.
 */
package com.talmelia.appsellapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talmelia.appsellapp.ObservableWebView;
import com.talmelia.appsellapp.action_bar.MainBar;
import com.talmelia.appsellapp.activities.BaseActivity;
import com.talmelia.appsellapp.activities.MainActivity;

public abstract class BaseFragment extends Fragment implements OnBackPressedListener {

    /**
     * Boolean argument read by setupMainBar; subclass factories store it in the arguments bundle.
     */
    protected static final String MAIN_SCREEN_ARGS_KEY = "com.talmelia.appsellapp.fragments.BaseFragment.MAIN_SCREEN_ARGS_KEY";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Subclasses opt into the options menu by overriding isUseOptionsMenu.
        setHasOptionsMenu(isUseOptionsMenu());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateView(inflater, container);

        // A null view skips every hook, and the fragment then shows no view.
        if (view != null) {
            attachFragmentViews(view, savedInstanceState);
            initFragmentViews(savedInstanceState);

            // Setup action bar
            MainBar mainBar = getMainBar();
            if (mainBar != null) setupMainBar(mainBar);
        }

        return view;
    }

    /**
     * Requires arguments to have been set; a missing MAIN_SCREEN_ARGS_KEY reads as false, which
     * gives a back button and no menu.
     */
    protected void setupMainBar(MainBar mainBar) {
        boolean main_screen = getArguments().getBoolean(MAIN_SCREEN_ARGS_KEY);
        mainBar.setMenuEnabled(main_screen);
        mainBar.setBackEnabled(!main_screen);
        mainBar.setSearchEnabled(true);
    }


    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(getContentView(), container, false);
    }

    protected abstract int getContentView();

    protected void attachFragmentViews(View view, Bundle savedInstanceState) {}

    protected void initFragmentViews(Bundle savedInstanceState) {}


    protected boolean isUseOptionsMenu() {
        return false;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard whenever the fragment leaves the foreground.
        hideKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes the host show its navigation bar again when it implements the web view scroll
        // callback.
        if (getActivity() instanceof ObservableWebView.OnScrollChangedCallback) ((ObservableWebView.OnScrollChangedCallback) getActivity()).showNavBar();
    }

    public BaseActivity getBaseActivity() {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof BaseActivity) {
            return (BaseActivity) activity;
        } else {
            return null;
        }
    }

    protected ActionBar getActionBar() {
        BaseActivity baseActivity = getBaseActivity();
        return baseActivity != null ? baseActivity.getSupportActionBar() : null;
    }

    protected MainBar getMainBar() {
        BaseActivity baseActivity = getBaseActivity();
        if (baseActivity != null && baseActivity instanceof MainActivity) {
            return ((MainActivity) baseActivity).getMainBar();
        } else {
            return null;
        }
    }

    public void hideKeyboard() {
        BaseActivity baseActivity = getBaseActivity();
        if (baseActivity != null) baseActivity.hideKeyboard();
    }

    public void showWaitingDialog(String title, boolean cancel) {
        BaseActivity baseActivity = getBaseActivity();
        if (baseActivity != null) baseActivity.showWaitingDialog(title, cancel);
    }

    public void showWaitingDialog(String title) {
        BaseActivity baseActivity = getBaseActivity();
        if (baseActivity != null) baseActivity.showWaitingDialog(title);
    }

    public void showWaitingDialog() {
        BaseActivity baseActivity = getBaseActivity();
        if (baseActivity != null) baseActivity.showWaitingDialog();
    }

    public void dismissWaitingDialog() {
        BaseActivity baseActivity = getBaseActivity();
        if (baseActivity != null) baseActivity.dismissWaitingDialog();
    }

    protected boolean getDisplayHomeAsUpEnabled() {
        return false;
    }

    @Override
    public void onBackPressed() {
    }

    /**
     * Runs the helper's replace, which is private to the nested class but reachable from the
     * enclosing fragment.
     */
    protected void replaceFragment(FragmentTransactionHelper fragHelper) {
        fragHelper.replace();
    }

    /**
     * Collects the settings for one transaction: construct it, optionally call an addToBackStack
     * overload, then pass it to replaceFragment.
     */
    protected class FragmentTransactionHelper {
        private FragmentManager manager;
        private Fragment[] fragments;
        private int containerId;
        private boolean isAddToBackStack;
        private String[] stackNames;

        public FragmentTransactionHelper(FragmentManager manager, Fragment fragment, int containerId){
            this(manager, new Fragment[]{fragment}, containerId);
        }
        public FragmentTransactionHelper(FragmentManager manager, Fragment[] fragments, int containerId){
            this.manager = manager;
            this.fragments = fragments;
            this.containerId = containerId;
        }

        public void addToBackStack() {
            this.isAddToBackStack = true;
        }
        public void addToBackStack(String stackName) {
            addToBackStack(new String[]{stackName});
        }
        /**
         * Supplying names also turns on back-stack recording, so a caller need not also call the
         * no-argument form.
         */
        public void addToBackStack(String[] stackNames) {
            addToBackStack();
            this.stackNames = stackNames;
        }

        /**
         * Names map to fragments by index; with names {"a"} and two fragments, index 0 gets "a"
         * and index 1 gets null, as does every index when no names were given.
         */
        private String getStackName(int index) {
            return stackNames != null && index < stackNames.length && index >=0 ? stackNames[index] : null;
        }

        private void replace() {
            FragmentTransaction transaction = manager.beginTransaction();
            // Every fragment replaces into the same container within one transaction, so the last
            // fragment in the array is the one left shown.
            for (int i = 0; i < fragments.length; i++) {
                transaction.replace(containerId, fragments[i]);
                if (isAddToBackStack) {
                    String stackName = getStackName(i);
                    transaction.addToBackStack(stackName);
                }
            }
            // commitAllowingStateLoss lets the commit go through even after the host has saved its
            // state, at the cost of the change being lost if that state is restored.
            transaction.commitAllowingStateLoss();
        }
    }
}
