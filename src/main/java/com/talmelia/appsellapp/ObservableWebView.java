package com.talmelia.appsellapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talmelia.appsellapp.models.AnalyticsObj;
import com.talmelia.appsellapp.plist.PlistParser;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Date;

public class ObservableWebView extends WebView {

    /**
     * Starts false, so until setAllowRedirect(true) is called every ordinary link loads inside
     * this view.
     */
    private boolean allowRedirect = false;

    public static final String PRODUCT_ADD_TO_CART = "Product-Add-To-Cart";
    public static final String PRODUCT_ADD_TO_CART_ALT = "Product-Add-To-Cart-Alt";

    public static final String PRODUCT_REMOVE_FROM_CART = "Product-Remove-From-Cart";
    public static final String PRODUCT_REMOVE_FROM_CART_ALT = "Product-Remove-From-Cart-Alt";

    public static final String PRODUCT_ADD_TO_WISHLIST = "Product-Add-To-Wishlist";
    public static final String PRODUCT_ADD_TO_WISHLIST_ALT = "Product-Add-To-Wishlist-Alt";

    public static final String PRODUCT_REMOVE_FROM_WISHLIST = "Product-Remove-From-Wishlist";
    public static final String PRODUCT_REMOVE_FROM_WISHLIST_ALT = "Product-Remove-From-Wishlist-Alt";

    /**
     * The leading space keeps this token separate when it is appended to the default user agent
     * string in initWebView.
     */
    private static final String USER_AGENT_KEY = " originalconcepts/1.0";

    private OnScrollChangedCallback mOnScrollChangedCallback;
    private SetAccountDataListener setAccountDataListener;
    private SetUrlDataListener setUrlDataListener;
    private SetConfirmAlertDialog setConfirmAlertDialog;

    public static final String COUNT_NAME_KEY = "COUNT_NAME_KEY";
    public static final String COUNT_KEY = "COUNT_KEY";

    private String addToCartUrlPath = "checkout/cart/add";
    private String addToCartUrlPathAlt = "checkout/cart/add";
    private String removeFromCartUrlPath = "checkout/cart/delete";
    private String removeFromCartUrlPathAlt = "checkout/cart/delete";

    public ObservableWebView(Context context) {
        super(context);
        initWebView();
    }

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebView();
    }

    public ObservableWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWebView();
    }



    @Override
    public void loadUrl(String url) {

        // A null or empty URL skips all parameter handling and reaches super.loadUrl unchanged.
        if (url != null && !url.isEmpty()) {
            //Check if this url is on a host other than the home page's
            String homePageUrl = PlistParser.getSharedInstance(getContext()).getHomePage().getUrl();
            // Default false means a URL that can't be compared is treated as same-host and still
            // gets parameters.
            boolean isOtherHost = false;
            try {
                URL homePage = new URL(homePageUrl);
                URL targetPage = new URL(url);
                // isOtherHost stays false when either URL fails to parse.
                isOtherHost = !homePage.getHost().equals(targetPage.getHost());
            } catch (Exception e) {
                e.printStackTrace();
            }

            //Try to get the stored analytics parameters
            SharedPreferences sharedPreferences = getContext().getSharedPreferences("ANALYTICS_DATA_KEY", Context.MODE_PRIVATE);
            // Parameters are only added when isOtherHost is false, which covers same-host and
            // unparseable URLs.
            if (sharedPreferences.contains("ANALYTICS_PARAMS") && !isOtherHost) {
                // A missing timestamp reads as 0, which makes the difference huge, so the
                // parameters are removed rather than used.
                long timestamp = sharedPreferences.getLong("ANALYTICS_TIMESTAMP", 0);
                long diff = new Date().getTime() - timestamp;
                // Integer division truncates to whole hours: 47 minutes gives 0, and 25 h 50 min
                // gives 25. Because the test below is strict, parameters last until the elapsed
                // whole hours exceed UTM_LIFESPAN_HOURS.
                long diffHours = diff / (60 * 60 * 1000);

                //Check if we need to remove the current analytics parameters (valid for 24 hours)
                if (diffHours > AnalyticsObj.UTM_LIFESPAN_HOURS) {
                    // Expiry clears both keys together; this load then goes ahead without any
                    // parameters.
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.remove("ANALYTICS_PARAMS");
                    editor.remove("ANALYTICS_TIMESTAMP");
                    editor.apply();
                } else {
                    String analyticsParamsJson = sharedPreferences.getString("ANALYTICS_PARAMS", "");
                    AnalyticsObj obj = AnalyticsObj.getInstanceFromUrl(analyticsParamsJson);
                    url += url.contains("?") ? "&" : "?";
                    url += "utm_source=" + obj.getUtmSource();
                    url += "&utm_medium=" + obj.getUtmMedium();
                    url += "&utm_campaign=" + obj.getUtmCampaign();
                    url += "&utm_content=" + obj.getUtmContent();
                }
            }
        }

        Log.v("loadUrl", url);
        super.loadUrl(url);
    }

    /**
     * A position under 5 px from the top always shows the bar. Otherwise only moves of more than
     * 20 px count. delta = oldt - t is positive when moving toward the top: 300→260 gives 40 and
     * shows the bar, 260→300 gives -40 and hides it, and 300→290 gives 10 and changes nothing.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollChangedCallback != null) {
            // If we are scrolled to the top of page then show NavigationBar.
            if (t < 5) {
                mOnScrollChangedCallback.showNavBar();
                return;
            }

            // Work out scroll direction and if it is a vertical scroll position.
            int delta = oldt - t;

            if (Math.abs(delta) > 20) {
                // If we are scrolling up, show NavigationBar.
                if (delta > 0) {
                    mOnScrollChangedCallback.showNavBar();
                } else {
                    // If page is scrolling down then hide NavigationBar.
                    mOnScrollChangedCallback.hideNavBar();
                }
            }
        }
    }

    public void setOnScrollChangedCallback(OnScrollChangedCallback onScrollChangedCallback) {
        this.mOnScrollChangedCallback = onScrollChangedCallback;
    }

    /**
     * Runs from all three constructors, so every instance gets the no-cache mode, the extended
     * user agent, JavaScript and the link-routing client.
     */
    private void initWebView() {
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        String newUA = getSettings().getUserAgentString() + USER_AGENT_KEY;
        getSettings().setUserAgentString(newUA);

        getSettings().setJavaScriptEnabled(true);

        // shouldOverrideUrlLoading always returns true, so the WebView never loads a link itself.
        // Each page load comes from an explicit view.loadUrl call, which goes through the
        // overridden loadUrl above and picks up campaign parameters.
        this.setWebViewClient(new WebViewClient() {
                                  @Override
                                  public boolean shouldOverrideUrlLoading(WebView view, final String url) {

                                      if (url.contains("ecom://")) {

                                          String lowerUrl = url.toLowerCase();

                                          if (lowerUrl.startsWith("ecom://settings?")) {
                                              String[] list = lowerUrl.split("\\?");
                                              String first = list[1];

                                              if (!first.isEmpty()) {
                                                  String[] args = first.split("&");
                                                  // Items with unknown keys are ignored. An item whose
                                                  // value is empty or missing leaves the current path
                                                  // unchanged.
                                                  for (String item: args) {
                                                      // The "-Alt" keys share a prefix with the plain ones, so they are checked first
                                                      if (item.startsWith(PRODUCT_ADD_TO_CART_ALT.toLowerCase())) {
                                                          String value = getQueryParamValue(item);
                                                          if (!value.isEmpty()) {
                                                              addToCartUrlPathAlt = value;
                                                          }
                                                      } else
                                                      if (item.startsWith(PRODUCT_ADD_TO_CART.toLowerCase())) {
                                                          String value = getQueryParamValue(item);
                                                          if (!value.isEmpty()) {
                                                              addToCartUrlPath = value;
                                                          }
                                                      } else
                                                      if (item.startsWith(PRODUCT_REMOVE_FROM_CART_ALT.toLowerCase())) {
                                                          String value = getQueryParamValue(item);
                                                          if (!value.isEmpty()) {
                                                              removeFromCartUrlPathAlt = value;
                                                          }
                                                      } else
                                                      if (item.startsWith(PRODUCT_REMOVE_FROM_CART.toLowerCase())) {
                                                          String value = getQueryParamValue(item);
                                                          if (!value.isEmpty()) {
                                                              removeFromCartUrlPath = value;
                                                          }
                                                      }
                                                  }
                                              }

                                          } else {

                                              // Each "?"-separated segment is checked on its own.
                                              // A segment containing both "connect/" and "cart/"
                                              // counts as connect, because that test comes first.
                                              String[] list = lowerUrl.split("\\?");

                                              // Declared outside the loop, so once a segment
                                              // contains "/inc/success", later cart segments in
                                              // the same URL also report success.
                                              boolean purchaseSuccess = false;
                                              for (String item : list) {

                                                  if (item.contains("connect/")) {
                                                      int connectCount = getCount(item, "connect/");
                                                      if (setAccountDataListener != null) {
                                                          setAccountDataListener.setConnectCount(connectCount);
                                                      }
                                                  } else if (item.contains("cart/")) {

                                                      String clearUrl = item.replace("ecom://", "");

                                                      if (item.contains("/inc/success")) {
                                                          purchaseSuccess = true;
                                                      }

                                                      String[] args = clearUrl.split("/");
                                                      if (args.length > 1) {
                                                          int count = Integer.parseInt(args[1]);

                                                          // Saves the latest count under COUNT_KEY in the
                                                          // COUNT_NAME_KEY preferences so it outlasts this
                                                          // view. apply() writes in the background.
                                                          SharedPreferences.Editor cartCounter = getContext().getSharedPreferences(ObservableWebView.COUNT_NAME_KEY, Context.MODE_PRIVATE).edit();
                                                          cartCounter.putInt(ObservableWebView.COUNT_KEY, count);
                                                          cartCounter.apply();

                                                          if (setAccountDataListener != null) {
                                                              setAccountDataListener.setCartCount(count, purchaseSuccess);
                                                          }
                                                      }

                                                  } else if (item.contains("pagefinishedloading")) {
                                                  } else if (item.contains("whishlist/")) {
                                                  } else if (item.contains("addtocartclick")) {
                                                  }
                                              }
                                          }

                                      } else if (url.startsWith("whatsapp://")) {
                                          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                          view.getContext().startActivity(intent);
                                      } else {

                                          // true means load in this view. It stays false unless
                                          // the URL is a checkout page or keeps the current path.
                                          boolean navigateTo = false;

                                          // Before any page has loaded this is null, and the link
                                          // is then always loaded here.
                                          String currentUrl = getUrl();
                                          String homePageUrl = PlistParser.getSharedInstance(view.getContext()).getHomePage().getUrl();
                                          boolean isOtherHost = false;

                                          try {
                                              URL homePage = new URL(homePageUrl);
                                              URL targetPage = new URL(url);
                                              isOtherHost = !homePage.getHost().equals(targetPage.getHost());
                                          } catch (Exception e) {
                                              e.printStackTrace();
                                          }

                                          if (currentUrl != null) {
                                              // Checkout and cart pages always load in this view,
                                              // whatever the redirect setting.
                                              if (url.contains("onepagecheckout") || url.contains("/checkout/cart/")) {
                                                  navigateTo = true;
                                              } else {
                                                  try {
                                                      URL currentPage = new URL(currentUrl);
                                                      URL targetPage = new URL(url);
                                                      navigateTo = currentPage.getPath().equals(targetPage.getPath());
                                                  } catch (Exception e) {
                                                      e.printStackTrace();
                                                  }
                                              }

                                              // The hand-off happens only when redirects are
                                              // allowed and isOtherHost is false. In every other case
                                              // the page loads here.
                                              if (!navigateTo && allowRedirect && !isOtherHost) {
                                                  if (setUrlDataListener != null) {
                                                      setUrlDataListener.setUrlData(url);
                                                  }
                                              } else {
                                                  view.loadUrl(url);
                                              }
                                          } else {
                                              view.loadUrl(url);
                                          }
                                      }

                                      return true;
                                  }

                                  @Override
                                  public void onPageFinished(WebView view, String url) {
                                  }
                              }
        );
    }

    private int getCount(String serverPath, CharSequence serverPathPart) {
        int index = serverPath.lastIndexOf(String.valueOf(serverPathPart));
        String countStr = serverPath.substring(index + serverPathPart.length());
        return Integer.parseInt(countStr);
    }

    /**
     * Splits only at the first "=", so "key=a=b" yields "a=b". An item without "=" yields "",
     * which callers read as "no change". If UTF-8 decoding isn't available, the raw text is
     * returned.
     */
    private String getQueryParamValue(String lowerUrlPart) {

        if (!lowerUrlPart.isEmpty() && lowerUrlPart.contains("=")) {
            String[] parts = lowerUrlPart.split("=", 2);
            String value;
            try {
                value = URLDecoder.decode(parts[1], "UTF-8");
            } catch (UnsupportedEncodingException e) {
                value = parts[1];
            }
            return value;
        } else {
            return "";
        }
    }

    public void setSetAccountDataListener(SetAccountDataListener setAccountDataListener) {
        this.setAccountDataListener = setAccountDataListener;
    }

    /**
     * Receives the cart count from "cart/N" commands, with whether a "/inc/success" segment has
     * been seen so far, and the number from "connect/N" commands.
     */
    public interface SetAccountDataListener {
        public void setCartCount(int cartCount, final boolean isSuccessful);

        public void setConnectCount(int unread);
    }

    public void setUrlDataListener(SetUrlDataListener setUrlDataListener) {
        this.setUrlDataListener = setUrlDataListener;
    }

    /**
     * Gets the URL of a same-host link that changes path while redirects are allowed; this view
     * doesn't load that URL itself.
     */
    public interface SetUrlDataListener {
        public void setUrlData(String urlData);
    }

    public void setSetConfirmAlertDialog(SetConfirmAlertDialog setConfirmAlertDialog) {
        this.setConfirmAlertDialog = setConfirmAlertDialog;
    }

    public interface SetConfirmAlertDialog {
        public void setConfirmAlertDialog();
    }

    /**
     * Read at each link click, so a change applies from the next navigation on.
     */
    public void setAllowRedirect(boolean allowRedirect) {
        this.allowRedirect = allowRedirect;
    }

    public interface OnScrollChangedCallback {
        public void showNavBar();


        public void hideNavBar();
    }
}
