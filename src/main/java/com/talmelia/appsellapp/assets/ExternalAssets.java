/*
 * Reads plist streams and images from files kept in the app's private files directory, resolving
 * each resource name as a path relative to Context.getFilesDir(). A single lazily created instance
 * is handed out by getInstance, and both ImageView setters decode through getImage and pass on the
 * resulting bitmap.
 */
package com.talmelia.appsellapp.assets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class ExternalAssets implements Assets {
    private static ExternalAssets mInstance;

    private ExternalAssets() {
    }

    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    public static ExternalAssets getInstance() {
        if (mInstance == null) {
            mInstance = new ExternalAssets();
        }

        return mInstance;
    }

    /**
     * Opens the named file as a raw stream that the caller owns and must close; a missing file
     * surfaces as AssetsException carrying the name.
     */
    @Override
    public InputStream getPlist(String resourceName, Context context) throws AssetsException {
        InputStream is;
        try {
            File file = new File(context.getFilesDir(), resourceName);
            String path = file.getAbsolutePath();
            is = new FileInputStream(path);
        } catch (FileNotFoundException e) {
            throw new AssetsException("Not found: " + resourceName);
        }
        return is;
    }

    @Override
    public Drawable getImage(String resourceName, Context context) {
        File file = new File(context.getFilesDir(), resourceName);
        String path = file.getAbsolutePath();

        // Decodes at four bytes per pixel; if the file is absent or not an image, decodeFile
        // returns null and the drawable wraps no bitmap.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    @Override
    public void setImageViewBackground(ImageView imageView, String resourceName, Context context) {
        BitmapDrawable bitmapDrawable = (BitmapDrawable) getImage(resourceName, context);
        imageView.setImageBitmap(bitmapDrawable.getBitmap());
    }

    @Override
    public void setImageViewImage(ImageView imageView, String resourceName, Context context) {
        BitmapDrawable bitmapDrawable = (BitmapDrawable) getImage(resourceName, context);
        imageView.setImageBitmap(bitmapDrawable.getBitmap());
    }
}
