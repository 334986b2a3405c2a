/*
 * Compound LinearLayout that inflates a carousel layout into itself and steps its ViewFlipper
 * backward or forward when the left or right arrow image is tapped.
 */
package com.talmelia.appsellapp.customcomponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.ViewFlipper;

import com.talmelia.appsellapp.R;

@RemoteViews.RemoteView
public class MyCustomCarouselComponent extends LinearLayout implements View.OnClickListener {
    private ImageView prev;
    private ImageView next;
    private ViewFlipper flipper;

    public MyCustomCarouselComponent(Context context) {
        this(context, null);
    }

    public MyCustomCarouselComponent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyCustomCarouselComponent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflating with this as the root attaches the children, so the lookups below find them;
        // the layout must contain all three ids because the listeners are set without null checks.
        inflate(context, R.layout.my_custom_carousel_view, this);

        prev = findViewById(R.id.left_button);
        next = findViewById(R.id.right_button);
        flipper = findViewById(R.id.slides_view_flipper);

        prev.setOnClickListener(this);
        next.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Matches the clicked view by identity against the two arrows, and ignores clicks from any
        // other view.
        if (v == prev) {
            flipper.showPrevious();
        } else if (v == next) {
            flipper.showNext();
        }
    }
}
