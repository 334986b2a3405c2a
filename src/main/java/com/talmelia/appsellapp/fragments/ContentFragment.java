/*
 * Builds one tab from an argument Bundle made by a getBundle* factory. The stored TabType decides
 * what initFragmentViews shows: a ChildWebFragment at once, a CategoryFragment after the feed is
 * fetched, or the fragment's own ListView. Category tabs fetch a JSON feed with Volley, turn it
 * into DataObj trees and pick the subtree at the stored path. Tapping a list row pushes a
 * ChildWebFragment onto the child back stack, which onBackPressed and clearBackStack unwind. The
 * listener registered in onCreate restores the main bar when that stack empties.
 */
package com.talmelia.appsellapp.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.talmelia.appsellapp.R;
import com.talmelia.appsellapp.adapters.GoogleListAdapter;
import com.talmelia.appsellapp.adapters.SocialListAdapter;
import com.talmelia.appsellapp.models.DataObj;
import com.talmelia.appsellapp.models.GoogleObj;
import com.talmelia.appsellapp.models.SocialObj;
import com.talmelia.appsellapp.models.TabType;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * One tab. Its screens stack in frameLayout_ContentFragment on the child fragment manager; the
 * first screen depends on the tab's type. A link's part after "?" (the tab's parameters) is handed
 * to the first screen of a web or category tab; social and link tabs keep them unused.
 */
public class ContentFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * The full class-name prefix keeps these keys apart from the other keys in the same Bundle,
     * such as the base class's MAIN_SCREEN_ARGS_KEY.
     */
    private static final String TYPE_ARGS_KEY = "com.talmelia.appsellapp.fragments.ContentFragment.TYPE_ARGS_KEY";
    private static final String URL_ARGS_KEY = "com.talmelia.appsellapp.fragments.ContentFragment.URL_ARGS_KEY";
    private static final String PATH_ARGS_KEY = "com.talmelia.appsellapp.fragments.ContentFragment.PATH_ARGS_KEY";
    private static final String LIST_ARGS_KEY = "com.talmelia.appsellapp.fragments.ContentFragment.LIST_ARGS_KEY";
    private static final String PARAMS_ARGS_KEY = "com.talmelia.appsellapp.fragments.ContentFragment.PARAMS_ARGS_KEY";

    /**
     * Bound in attachFragmentViews on every view creation, and filled only for social and link
     * tabs.
     */
    private ListView dataList;

    /**
     * A WEBVIEW tab; initFragmentViews reads the URL back and opens it in a ChildWebFragment.
     */
    public static Bundle getBundleWeb(String pageUrl, String parameters) {
        Bundle bundle = getBundle(TabType.WEBVIEW, parameters);
        bundle.putString(URL_ARGS_KEY, pageUrl);
        return bundle;
    }

    /**
     * The list travels as parcelables and comes back through getParcelableArrayList in
     * initFragmentViews.
     */
    public static Bundle getBundleSocial(ArrayList<SocialObj> socialObjs, String parameters) {
        Bundle bundle = getBundle(TabType.SOCIAL, parameters);
        bundle.putParcelableArrayList(LIST_ARGS_KEY, socialObjs);
        return bundle;
    }

    /**
     * A null or empty categoryPath makes findCategories list the whole top level of the feed.
     */
    public static Bundle getBundleCategory(String categoryUrl, String categoryPath, String parameters) {
        Bundle bundle = getBundle(TabType.MENU, parameters);
        bundle.putString(URL_ARGS_KEY, categoryUrl);
        bundle.putString(PATH_ARGS_KEY, categoryPath);
        return bundle;
    }

    /**
     * Stored as a WEBVIEW_WITH_WIDGET tab, so isListTab is true and these objects fill the
     * GoogleListAdapter.
     */
    public static Bundle getBundleCategoryGoogle(ArrayList<GoogleObj> googleObjs, String parameters) {
        Bundle bundle = getBundle(TabType.WEBVIEW_WITH_WIDGET, parameters);
        bundle.putParcelableArrayList(LIST_ARGS_KEY, googleObjs);
        return bundle;
    }

    private static Bundle getBundle(TabType type, String parameters) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(TYPE_ARGS_KEY, type);
        // The tab is a main screen: the bar shows the menu, not back, until a screen is pushed.
        bundle.putBoolean(MAIN_SCREEN_ARGS_KEY, true);
        bundle.putString(PARAMS_ARGS_KEY, parameters);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isListTab()) {
            // The list is the tab's first screen: back on it, the bar is the main screen's again.
            getChildFragmentManager().addOnBackStackChangedListener(() -> {
                // getMainBar() can be null, so the bar is reset only when one exists.
                if (getChildFragmentManager().getBackStackEntryCount() == 0 && getMainBar() != null) {
                    setupMainBar(getMainBar());
                }
            });
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_content;
    }

    @Override
    protected void attachFragmentViews(View view, Bundle savedInstanceState) {
        super.attachFragmentViews(view, savedInstanceState);
        dataList = view.findViewById(R.id.dataList_ContentFragment);
    }

    @Override
    protected void initFragmentViews(Bundle savedInstanceState) {
        super.initFragmentViews(savedInstanceState);
        Bundle args = getArguments();
        // getArguments() must be one of the factory Bundles; without one, this line throws.
        TabType type = (TabType) args.getSerializable(TYPE_ARGS_KEY);
        String parameters = args.getString(PARAMS_ARGS_KEY);
        if (isListTab()) {
            // The list belongs to the view rather than to the fragment manager, so it is filled
            // again on each view creation, before the early return below.
            showList(type, args.getParcelableArrayList(LIST_ARGS_KEY));
        }
        // The child fragment manager keeps the first screen when the view is made again.
        if (getChildFragmentManager().findFragmentById(R.id.frameLayout_ContentFragment) != null) {
            return;
        }
        // Only WEBVIEW and MENU add a child screen here; list tabs rely on their ListView, and the
        // remaining types get no screen from this method.
        if (type == TabType.WEBVIEW) {
            showFirstScreen(ChildWebFragment.newInstance(args.getString(URL_ARGS_KEY), true, parameters));
        } else if (type == TabType.MENU) {
            loadCategories(args.getString(URL_ARGS_KEY), args.getString(PATH_ARGS_KEY), parameters);
        }
    }

    /**
     * A social or link tab: its own list is its first screen.
     */
    private boolean isListTab() {
        TabType type = (TabType) getArguments().getSerializable(TYPE_ARGS_KEY);
        return type == TabType.SOCIAL || type == TabType.WEBVIEW_WITH_WIDGET;
    }

    /**
     * The list is raw and is given to whichever adapter the type selects. Any non-SOCIAL type
     * reaching here (only WEBVIEW_WITH_WIDGET, via isListTab) is treated as Google objects. Row
     * taps come back to onItemClick.
     */
    private void showList(TabType type, ArrayList list) {
        if (type == TabType.SOCIAL) {
            SocialListAdapter adapter = new SocialListAdapter(getContext());
            adapter.setSocialObjs(list);
            dataList.setAdapter(adapter);
        } else {
            GoogleListAdapter adapter = new GoogleListAdapter(getContext());
            adapter.setGoogleObjs(list);
            dataList.setAdapter(adapter);
        }
        dataList.setOnItemClickListener(this);
        dataList.setVisibility(View.VISIBLE);
    }

    /**
     * Fetches the category feed and lists the categories under categoryPath (all of the top level
     * when it is empty). A feed that cannot be fetched or read leaves the list empty.
     */
    private void loadCategories(String categoryUrl, final String categoryPath, final String parameters) {
        // Each call creates its own queue for this one request; both callbacks stop it once the
        // answer arrives.
        final RequestQueue queue = Volley.newRequestQueue(getContext(), new HurlStack());
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, categoryUrl, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        queue.stop();
                        ArrayList<DataObj> categories = new ArrayList<>();
                        // A parse failure keeps the empty list, so an empty CategoryFragment is
                        // still shown.
                        try {
                            categories = findCategories(DataObj.fromJson(response), categoryPath);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The callback may run after the tab has left its activity;
                        // showFirstScreen then drops the screen.
                        showFirstScreen(CategoryFragment.newInstance(categories, parameters));
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                error.printStackTrace();
                showFirstScreen(CategoryFragment.newInstance(new ArrayList<DataObj>(), parameters));
            }
        });
        queue.add(request);
    }

    /**
     * Searches depth first for the category whose path equals path and returns its children.
     * Example: the top level is [Men(path "men", children [Shoes(path "shoes", children [Boots,
     * Sneakers])])] and path is "shoes". Men does not match, so the search recurses into [Shoes],
     * which matches and yields [Boots, Sneakers]. A matched leaf and no match both give an empty
     * list, and in both cases the search goes on with the next sibling.
     */
    private static ArrayList<DataObj> findCategories(ArrayList<DataObj> categories, String path) {
        if (path == null || path.isEmpty()) {
            return categories;
        }
        for (DataObj category : categories) {
            if (path.equals(category.getPath())) {
                return category.getChildren() != null ? category.getChildren() : new ArrayList<DataObj>();
            }
            if (category.getChildren() != null) {
                ArrayList<DataObj> found = findCategories(category.getChildren(), path);
                if (!found.isEmpty()) {
                    return found;
                }
            }
        }
        return new ArrayList<>();
    }

    /**
     * replaceFragment runs only while the fragment is added, since committing on a detached
     * fragment's child manager is not possible.
     */
    private void showFirstScreen(Fragment fragment) {
        if (isAdded()) {
            replaceFragment(new FragmentTransactionHelper(getChildFragmentManager(), fragment, R.id.frameLayout_ContentFragment));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        // Any item that is not a SocialObj is cast to GoogleObj.
        String url = item instanceof SocialObj ? ((SocialObj) item).getSocialPageUrl() : ((GoogleObj) item).getUrl();
        FragmentTransactionHelper helper = new FragmentTransactionHelper(getChildFragmentManager(),
                ChildWebFragment.newInstance(url), R.id.frameLayout_ContentFragment);
        // Putting the page on the back stack lets back return to the list. A non-zero entry count
        // is also what onBackPressed and the onCreate listener test.
        helper.addToBackStack();
        replaceFragment(helper);
    }

    /**
     * Returns the tab to its first screen.
     */
    public void clearBackStack() {
        FragmentManager manager = getChildFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            // Popping inclusively up to the first entry's id removes every pushed screen in one
            // step. With three screens pushed, the tab returns straight to its first screen.
            manager.popBackStack(manager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Pops the tab's last screen; on its first screen the activity closes.
     */
    @Override
    public void onBackPressed() {
        FragmentManager manager = getChildFragmentManager();
        // Removes only the newest pushed screen.
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
