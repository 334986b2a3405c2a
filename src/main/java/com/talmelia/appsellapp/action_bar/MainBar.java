/*
 * Wraps a custom action bar view. The constructor looks up the buttons, logo, title and cart badge
 * by id and sends the clicks of menu, search, cart, logo and back to onClick, which passes them to
 * the one registered BlenderBarListener. Appearance comes from the shared PlistParser
 * configuration: setIconImages loads button images through the application's assets manager, and
 * setCartBadge styles and places the count badge. The hosting screen calls the visibility setters
 * and setCartCount afterwards; setCartCount and setSearchEnabled read the configuration again, so
 * its flags can override the caller.
 */
package com.talmelia.appsellapp.action_bar;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmelia.appsellapp.TalmeliaApplication;
import com.talmelia.appsellapp.R;
import com.talmelia.appsellapp.models.Navigation;
import com.talmelia.appsellapp.models.SearchBar;
import com.talmelia.appsellapp.plist.PlistParser;

public class MainBar implements View.OnClickListener{

    /**
     * Callbacks for the five clickable parts of the bar; only one listener is held at a time, and
     * each call to setBlenderBarListener replaces the previous one.
     */
    public static interface BlenderBarListener {
        void onMenuClick();

        void onSearchClick();

        void onCartClick();

        void onLogoClick();

        void onBackClick();
    }

    private Context mContext;
    private ImageButton menuBtn;
    private ImageButton searchBtn;
    private ImageButton cartBtn;
    private ImageView logoImage;
    private ImageButton backBtn;
    private TextView titleText;
    private FrameLayout cartLayout;
    private TextView cartCountText;
    /**
     * Stays null until setBlenderBarListener is called, and every click is dropped while it is
     * null.
     */
    private BlenderBarListener listener;

    /**
     * view must contain every id looked up here. The five clickable views are used right away, so
     * a missing id among them fails in the constructor. The bar registers itself as the click
     * handler of all five, which is why onClick tells them apart by id.
     */
    public MainBar(View view, Context context){
        mContext = context;
        menuBtn = view.findViewById(R.id.menuImageBtn_CustomActionBar);
        searchBtn = view.findViewById(R.id.searchImageBtn_CustomActionBar);
        cartBtn = view.findViewById(R.id.cartImageBtn_CustomActionBar);
        logoImage = view.findViewById(R.id.logoImageView_CustomActionBar);
        backBtn = view.findViewById(R.id.backImageBtn_CustomActionBar);
        titleText = view.findViewById(R.id.titleTextView_CustomActionBar);
        cartLayout = view.findViewById(R.id.cartLayout_CustomActionBar);
        cartCountText = view.findViewById(R.id.countText_CustomActionBar);

        menuBtn.setOnClickListener(this);
        searchBtn.setOnClickListener(this);
        cartBtn.setOnClickListener(this);
        logoImage.setOnClickListener(this);
        backBtn.setOnClickListener(this);
    }

    /**
     * Each getter below walks a configuration chain and yields an empty string when any link is
     * null, so a view with no configured image keeps the image from its layout.
     */
    public void setIconImages(){
        PlistParser parser = PlistParser.getSharedInstance(mContext);
        Navigation navigation = parser.getNavigation();

        String menuBtnPath = getMenuButtonImgName(navigation);
        if(!menuBtnPath.isEmpty()) {
            TalmeliaApplication.getAssetsManager().setImageViewImage(menuBtn, menuBtnPath, mContext);
        }

        String cartBtnPath = getCartButtonImgName(navigation);
        if(!cartBtnPath.isEmpty()) {
            TalmeliaApplication.getAssetsManager().setImageViewImage(cartBtn, cartBtnPath, mContext);
        }

        String backBtnPath = getBackButtonImgName(navigation);
        if(!backBtnPath.isEmpty()) {
            TalmeliaApplication.getAssetsManager().setImageViewImage(backBtn, backBtnPath, mContext);
        }

        String logoPath = getLogoImgName(navigation);
        if(!logoPath.isEmpty()) {
            TalmeliaApplication.getAssetsManager().setImageViewImage(logoImage, logoPath, mContext);
        }

        // The search image comes from the search-bar section of the configuration, not from the
        // navigation section like the others.
        String searchBtnPath = getSearchButtonImgName(parser.getSearchBar());
        if(!searchBtnPath.isEmpty()) {
            TalmeliaApplication.getAssetsManager().setImageViewImage(searchBtn, searchBtnPath, mContext);
        }
    }

    public void setCartBadge() {
        PlistParser parser = PlistParser.getSharedInstance(mContext);
        Navigation navigation = parser.getNavigation();
        // The badge is shown unless the configuration turns it off, and a missing cart section
        // counts as shown. setCartCount later hides it again when the count is zero or less.
        if(getShowCartBadge(navigation)) {
            cartCountText.setVisibility(View.VISIBLE);
        } else {
            cartCountText.setVisibility(View.GONE);
        }

        cartCountText.setTextColor(getCartBadgeTextColor(navigation));
        // Only the colour of the existing background changes, so the badge keeps the shape from
        // its layout. A background of any other drawable type, or no background, is left as it is.
        Drawable cartCountBg = cartCountText.getBackground();
        if (cartCountBg instanceof ShapeDrawable) {
            ((ShapeDrawable) cartCountBg).getPaint().setColor(getCartBadgeBgColor(navigation));
        } else if (cartCountBg instanceof GradientDrawable) {
            ((GradientDrawable) cartCountBg).setColor(getCartBadgeBgColor(navigation));
        } else if (cartCountBg instanceof ColorDrawable) {
            ((ColorDrawable) cartCountBg).setColor(getCartBadgeBgColor(navigation));
        }

        setCartBadgePosition(getCartBadgePosition(navigation));
    }

    // Positions the badge inside the cart layout; p holds percentages of the free space.
    private void setCartBadgePosition(Point p) {
        // Both views are measured with unspecified specs, which gives their natural content sizes
        // even before layout has run and getWidth would still return zero.
        cartCountText.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int cartBadgeWidth = cartCountText.getMeasuredWidth();
        int cartBadgeHeight = cartCountText.getMeasuredHeight();
        cartLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int cartLayoutWidth = cartLayout.getMeasuredWidth();
        int cartLayoutHeight = cartLayout.getMeasuredHeight();

        int widthDiff = cartLayoutWidth - cartBadgeWidth;
        int heightDiff = cartLayoutHeight - cartBadgeHeight;
        // Margins are set only when the badge is smaller than the layout in both directions.
        // Example: a 60x40 layout and a 20x16 badge give diffs of 40 and 24, and p = (50, 25)
        // yields margins of 40*50/100 = 20 and 24*25/100 = 6. The division is done on ints, so
        // 24*30/100 gives 7.
        if(heightDiff > 0 && widthDiff > 0) {
            int x = Math.round(widthDiff*p.x/100);
            int y = Math.round(heightDiff*p.y/100);
            // The cast holds only while the badge sits directly inside a FrameLayout.
            FrameLayout.LayoutParams params =  (FrameLayout.LayoutParams) cartCountText.getLayoutParams();
            params.setMargins(x, y, 0, 0);
        }
    }

    /**
     * The NullPointerException catch covers every link of navigation, left button, image and name
     * at once. Like the other getters, this one turns a missing part into a neutral default.
     */
    private String getMenuButtonImgName(Navigation navigation) {
        try {
            return navigation.getLeftButton().getImage().getImageName();
        } catch(NullPointerException e) {
            return "";
        }
    }

    private String getCartButtonImgName(Navigation navigation) {
        try {
            return navigation.getRightButton().getImage().getImageName();
        } catch(NullPointerException e) {
            return "";
        }
    }

    private String getBackButtonImgName(Navigation navigation) {
        try {
            return navigation.getBackButton().getImage().getImageName();
        } catch(NullPointerException e) {
            return "";
        }
    }

    private String getLogoImgName(Navigation navigation) {
        try {
            return navigation.getMiddleLogo().getImage().getImageName();
        } catch(NullPointerException e) {
            return "";
        }
    }

    private String getSearchButtonImgName(SearchBar searchBar) {
        try {
            return searchBar.getButtonImage().getImageName();
        } catch(NullPointerException e) {
            return "";
        }
    }

    /**
     * The default (0, 0) puts the badge at the top-left of the free space.
     */
    private Point getCartBadgePosition(Navigation navigation) {
        try {
            return navigation.getCartProp().getCartTotalPosition();
        } catch(NullPointerException e) {
            return new Point(0, 0);
        }
    }

    /**
     * Defaults to true, so a missing cart section leaves the badge visible.
     */
    private Boolean getShowCartBadge(Navigation navigation) {
        try {
            return navigation.getCartProp().getShowCartTotal();
        } catch(NullPointerException e) {
            return true;
        }
    }

    /**
     * The default 0 is fully transparent as an ARGB colour; the text colour getter below uses the
     * same default.
     */
    private int getCartBadgeBgColor(Navigation navigation) {
        try {
            return navigation.getCartProp().getCartTotalBgColor();
        } catch(NullPointerException e) {
            return 0;
        }
    }

    private int getCartBadgeTextColor(Navigation navigation) {
        try {
            return navigation.getCartProp().getCartTotalTextColor();
        } catch(NullPointerException e) {
            return 0;
        }
    }

    /**
     * The configuration can only turn search off. When its show flag is false, a caller's true is
     * ignored; a caller's false always hides the button.
     */
    public void setSearchEnabled(boolean searchEnabled) {
        PlistParser parser = PlistParser.getSharedInstance(mContext);
        if(!parser.getSearchBar().getShowSearch()) {
            searchEnabled = false;
        }
        int visibility = searchEnabled ? View.VISIBLE : View.GONE;
        searchBtn.setVisibility(visibility);
    }

    public void setTitleEnabled(boolean titleEnabled){
            int visibility = titleEnabled ? View.VISIBLE : View.GONE;
            titleText.setVisibility(visibility);
    }

    public void setLogoEnabled(boolean logoEnabled) {
        int visibility = logoEnabled ? View.VISIBLE : View.GONE;
        logoImage.setVisibility(visibility);
    }

    public void setBackEnabled(boolean backEnabled) {
        int visibility = backEnabled ? View.VISIBLE : View.GONE;
        backBtn.setVisibility(visibility);
    }

    public void setMenuEnabled(boolean menuEnabled) {
        int visibility = menuEnabled ? View.VISIBLE : View.GONE;
        menuBtn.setVisibility(visibility);
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    public void setBlenderBarListener(BlenderBarListener listener) {
        this.listener = listener;
    }

    public void removeBlenderBarListener() {
        listener = null;
    }

    /**
     * Visibility depends on two conditions. For example, count 3 with the badge configured off
     * stays hidden, and count 0 is hidden in every case and clears the text. The zoom animation
     * runs only when the badge ends up visible and animate is true.
     */
    public void setCartCount(int count, boolean animate) {
        int visibility = (count > 0) ? View.VISIBLE: View.GONE;
        visibility = getShowCartBadge(PlistParser.getSharedInstance(mContext).getNavigation()) ? visibility : View.GONE;
        cartCountText.setVisibility(visibility);

        String text = (count > 0) ? String.valueOf(count) : null;
        cartCountText.setText(text);

        if(visibility == View.VISIBLE && animate) {
            Animation myAnim = AnimationUtils.loadAnimation(mContext, R.anim.zoom_in_out);
            cartCountText.startAnimation(myAnim);
        }
    }

    @Override
    public void onClick(View v) {
        if(listener == null) {
            return;
        }

        // Views are matched by id rather than by reference; a click from any view not listed here
        // is ignored.
        if(v.getId() == R.id.menuImageBtn_CustomActionBar) {
            listener.onMenuClick();
        } else if(v.getId() == R.id.searchImageBtn_CustomActionBar) {
            listener.onSearchClick();
        } else if(v.getId() == R.id.cartImageBtn_CustomActionBar) {
            listener.onCartClick();
        } else if(v.getId() == R.id.logoImageView_CustomActionBar) {
            listener.onLogoClick();
        } else if(v.getId() == R.id.backImageBtn_CustomActionBar) {
            listener.onBackClick();
        }
    }

}
