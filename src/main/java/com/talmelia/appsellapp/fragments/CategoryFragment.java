/*
 * Lists one level of the category tree and drills into it: tapping an item with children opens
 * another CategoryFragment for them, while a leaf opens a ChildWebFragment for its link, each
 * replacing the parent fragment's content container and joining its back stack. An optional path
 * argument of slash-separated ids drives automatic navigation: initFragmentViews clicks the item
 * whose id matches the first segment, and onItemClick hands the remaining segments on to the next
 * level.
 */
package com.talmelia.appsellapp.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.talmelia.appsellapp.R;
import com.talmelia.appsellapp.action_bar.MainBar;
import com.talmelia.appsellapp.adapters.CategoryAdapter;
import com.talmelia.appsellapp.models.DataObj;

import java.util.ArrayList;

public class CategoryFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private static final String TITLE_ARGS_KEY = "com.talmelia.appsellapp.fragments.MenuListFragment.TITLE_ARGS_KEY";
    private static final String CHILDREN_ARGS_KEY = "com.talmelia.appsellapp.fragments.MenuListFragment.CHILDREN_ARGS_KEY";

    private static final String PARAMS_KEY = "PARAMS_KEY";

    private ListView dataList;
    private static final String CATEGORY_PATH_KEY = "CATEGORY_PATH_KEY";
    private String path;

    /**
     * Titled, non-main-screen list of the item's children, shown with a back button.
     */
    public static Fragment newInstance(DataObj dataObj) {
        return newInstance(dataObj.getName(), dataObj.getChildren(), false, null);
    }

    public static Fragment newInstance(DataObj dataObj, String path) {
        return newInstance(dataObj.getName(), dataObj.getChildren(), false, path);
    }

    /**
     * Untitled main-screen list, so setupMainBar shows the logo and menu instead of a title and
     * back button.
     */
    public static Fragment newInstance(ArrayList<DataObj> dataObjs) {
        return newInstance(null, dataObjs, true, null);
    }

    public static Fragment newInstance(ArrayList<DataObj> dataObjs, String path) {
        return newInstance(null, dataObjs, true, path);
    }

    private static Fragment newInstance(String title, ArrayList<DataObj> dataObjs, boolean isMainScreen, String path) {
        Bundle args = new Bundle();
        args.putString(TITLE_ARGS_KEY, title);
        args.putParcelableArrayList(CHILDREN_ARGS_KEY, dataObjs);
        args.putBoolean(MAIN_SCREEN_ARGS_KEY, isMainScreen);
        args.putString(PARAMS_KEY, path);
        Fragment fragment = new CategoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_menu_list;
    }

    @Override
    protected void attachFragmentViews(View view, Bundle savedInstanceState) {
        super.attachFragmentViews(view, savedInstanceState);
        dataList = view.findViewById(R.id.dataList_MenuFragment);
    }

    @Override
    protected void initFragmentViews(Bundle savedInstanceState) {
        super.initFragmentViews(savedInstanceState);
        CategoryAdapter categoryAdapter = new CategoryAdapter(getContext());
        Bundle args = getArguments();
        ArrayList<DataObj> dataObjs = args.getParcelableArrayList(CHILDREN_ARGS_KEY);
        dataList.setAdapter(categoryAdapter);
        categoryAdapter.setDataObjs(dataObjs);
        dataList.setOnItemClickListener(this);

        path = args.getString(PARAMS_KEY, null);
        String root = "";
        // Example: with path "x=1&paths=3/12/40&y=2" and a first item with id 12 and path "3/12",
        // root is "3/", so the text after "paths=3/" is kept and cut at "&", leaving "12/40". A
        // path without "paths=" is used as it is.
        if (path != null && dataObjs != null && dataObjs.size() > 0) {
            if (path.contains("paths=")) {
                String firstItemPath = dataObjs.get(0).getPath();
                if (firstItemPath.contains(Integer.toString(dataObjs.get(0).getId()))) {
                    // The item's own id is the path's last segment, so an earlier segment holding
                    // the same digits does not cut the root.
                    root = firstItemPath.substring(0, firstItemPath.lastIndexOf(Integer.toString(dataObjs.get(0).getId())));
                }
                if (path.contains("paths=" + root)) {
                    path = path.substring(path.indexOf("paths=" + root) + ("paths=" + root).length());
                } else {
                    path = path.substring(path.indexOf("paths=") + "paths=".length());
                }
                if (path.contains("&")) {
                    path = path.substring(0, path.indexOf("&"));
                }
            }


            // The first segment must be numeric or parseInt throws NumberFormatException; if no
            // item has that id, nothing is clicked.
            int id = Integer.parseInt(path.split("/")[0]);
            for (int i = 0; i < dataObjs.size(); i++) {
                if (dataObjs.get(i).getId() == id) {
                    // onItemClick reads only the position, so passing null for the view arguments
                    // works here.
                    onItemClick(null, null, i, i);
                    break;
                }
            }
        }
        // Only the bundle copy is cleared, so a recreated view will not navigate again; the path
        // field still carries the segments into the click above.
        args.putString(PARAMS_KEY, null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DataObj dataObj = (DataObj) dataList.getItemAtPosition(position);
        Fragment fragment = null;
        // A null children list marks a leaf, which opens its link in a web page titled with the
        // item's name.
        if (dataObj.getChildren() == null) {
            fragment = ChildWebFragment.newInstance(dataObj.getName(), dataObj.getLink());
        } else {
            // Continuing the example, "12/40" splits into two segments, so the next level gets
            // "40"; a single segment ends the automatic navigation with no path, and path is reset
            // so later manual taps pass none.
            if (path != null) {
                String[] p = path.split("/");
                if (p.length == 1) {
                    fragment = newInstance(dataObj.getName(), dataObj.getChildren(), false, null);
                } else if (p.length > 1) {
                    path = path.substring(path.indexOf(p[0]) + p[0].length() + 1);
                    fragment = newInstance(dataObj, path);
                } else {
                    fragment = newInstance(dataObj, path);
                }
                path = null;
            } else {
                fragment = newInstance(dataObj, path);
            }

        }

        // Requires this fragment to sit inside a parent fragment whose child manager owns
        // frameLayout_ContentFragment.
        FragmentManager fragmentManager = getParentFragment().getChildFragmentManager();

        FragmentTransactionHelper fragmentTransactionHelper = new FragmentTransactionHelper(fragmentManager, fragment ,R.id.frameLayout_ContentFragment);


        fragmentTransactionHelper.addToBackStack();
        replaceFragment(fragmentTransactionHelper);
    }

    @Override
    protected void setupMainBar(MainBar mainBar) {
        super.setupMainBar(mainBar);

        Bundle arguments = getArguments();
        // A null title, as on the main screen, shows the logo in place of a title.
        String title = arguments.getString(TITLE_ARGS_KEY, null);
        boolean hasTitle = title != null;
        mainBar.setTitleEnabled(hasTitle);
        mainBar.setLogoEnabled(!hasTitle);
        mainBar.setTitle(title);

    }
}
