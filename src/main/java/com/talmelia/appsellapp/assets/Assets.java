/*
 * Contract for loading bundled configuration and images: it opens a named plist as a stream, which
 * may fail with AssetsException, and fetches named images or applies them to ImageViews.
 */
package com.talmelia.appsellapp.assets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.InputStream;

public interface Assets {

	public InputStream getPlist(String name, Context context) throws AssetsException;
	public Drawable getImage(String imageName, Context context);
	public void setImageViewImage(ImageView imageView, String imageName, Context context);
	public void setImageViewBackground(ImageView imageView, String imageName, Context context);
}
