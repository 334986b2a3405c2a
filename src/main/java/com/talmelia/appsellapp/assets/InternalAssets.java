/*
 * Implements the Assets calls against packaged resources: plists come from raw resources, images
 * come from drawable ids, and the view setters pass the id straight to the ImageView so the view
 * loads it itself.
 */
package com.talmelia.appsellapp.assets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.talmelia.appsellapp.TalmeliaApplication;

import java.io.InputStream;

/**
 * Serves assets bundled as app resources, mapping names to ids through TalmeliaApplication. One
 * shared instance.
 */
public class InternalAssets implements Assets{
    private static InternalAssets mInstance;

    private InternalAssets() {
    }

    /**
     * Builds the instance lazily on the first call; later calls return it unchanged.
     */
    public static InternalAssets getInstance() {
        if (mInstance == null) {
            mInstance = new InternalAssets();
        }

        return mInstance;
    }

    /**
     * A Resources.NotFoundException raised while resolving or opening the id is rethrown as
     * AssetsException, and the returned stream belongs to the caller.
     */
    @Override
    public InputStream getPlist(String resourceName, Context context) throws AssetsException {
        InputStream is;
        Resources resources = context.getResources();
        try {
            is = resources.openRawResource(TalmeliaApplication.getRawResourceId(resourceName, context));
        } catch (Resources.NotFoundException e) {
            throw new AssetsException("Not found: " + resourceName);
        }

        return is;
    }

    @Override
    public Drawable getImage(String resourceName, Context context) {
        return context.getResources().getDrawable(TalmeliaApplication.getDrawable(resourceName, context), context.getTheme());
    }

    /**
     * Sets the drawable as the view's background, while setImageViewImage sets it as the view's
     * image content.
     */
    @Override
    public void setImageViewBackground(ImageView imageView, String resourceName, Context context) {
        imageView.setBackgroundResource(TalmeliaApplication.getDrawable(resourceName, context));
    }

    @Override
    public void setImageViewImage(ImageView imageView, String resourceName, Context context) {
        imageView.setImageResource(TalmeliaApplication.getDrawable(resourceName, context));
    }

}
