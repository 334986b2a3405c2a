/*
 * Downloads the app's remote configuration and its images into private app storage through one
 * Volley queue. start fetches app_configurations.plist from the assets URL and saves it.
 * parsePlist then builds image URLs from the parsed side menu, navigation, search bar and tabs,
 * and downloadImages requests them all at once. A shared countdown reaches zero when the last
 * image is written, which fires the finished listener, while failures go to the error listener.
 * startTest follows a separate single-file path that saves a density-specific test image, and stop
 * cancels everything and detaches both listeners.
 */
package com.talmelia.appsellapp.assets;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.talmelia.appsellapp.models.SocialObj;
import com.talmelia.appsellapp.models.TabObj;
import com.talmelia.appsellapp.plist.PlistParser;
import com.talmelia.appsellapp.utils.DisplayMetrics;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class AssetsDownloader {

    public static final String PLIST_NAME = "app_configurations.plist";

    public interface DownloadFinishedListener {
        void onFinished();
    }

    public interface DownloadErrorListener {
        void onError(String description);
    }

    protected Context mContext;
    protected String mAssetsUrl = "";
    protected String mDensityPath = "";
    protected String mPlistUrl = "";
    protected String mImageUrl = "";

    protected RequestQueue mRequestQueue;
    protected List<String> mImageUrls;

    protected DownloadFinishedListener mFinishedListener;
    protected DownloadErrorListener mErrorListener;

    /**
     * Stays true after a download finishes or fails, so a later start or startTest does nothing
     * until stop resets it.
     */
    protected boolean mRunning = false;

    /**
     * Counts image downloads still outstanding; it is set to the URL count before any image
     * request is queued and decremented as each file is saved.
     */
    private AtomicInteger mSequenceGenerator = new AtomicInteger();

    public AssetsDownloader(Context context, DownloadFinishedListener finishedListener, DownloadErrorListener errorListener, String assetsUrl) {
        mAssetsUrl = assetsUrl;
        mPlistUrl = mAssetsUrl + "/" + PLIST_NAME;

        mContext = context;
        mRequestQueue = Volley.newRequestQueue(mContext, new HurlStack());

        mImageUrls = new ArrayList<String>();

        mDensityPath = getDensityPath(DisplayMetrics.getDensityName(mContext));
        mImageUrl = mAssetsUrl + "/" + mDensityPath + "/";

        mFinishedListener = finishedListener;
        mErrorListener = errorListener;
    }

    public void startTest() {
        if (!mRunning) {
            downloadTestImage();
            mRunning = true;
        }
    }
    public void start() {
        if (!mRunning) {
            downloadPlist();
            mRunning = true;
        }
    }

    /**
     * Detaches both listeners before cancelling, so a response already in flight can no longer
     * report finish or error; the filter accepts every request, so all queued work is cancelled,
     * and resetting mRunning lets start run again.
     */
    public void stop() {
        mFinishedListener = null;
        mErrorListener = null;

        mRequestQueue.cancelAll(
                new RequestQueue.RequestFilter() {
                    @Override
                    public boolean apply(Request<?> request) {
                        return true;
                    }
                });
        mRunning = false;
    }

    /**
     * Only halts the queue's dispatch threads; listeners and queued requests remain, and resume
     * restarts them.
     */
    public void pause() {
        mRequestQueue.stop();
    }

    public void resume() {
        mRequestQueue.start();
    }

    /**
     * Both notifiers do nothing once stop has cleared the listener.
     */
    protected void deliverError(String description) {
        if (mErrorListener != null)
            mErrorListener.onError(description);
    }

    protected void notifyFinish() {
        if (mFinishedListener != null)
            mFinishedListener.onFinished();
    }

    public void downloadTestImage() {
        String imagePath = "http://assets.example/test/android/";

        String density = DisplayMetrics.getDensityName(mContext);
        // Clamps the density to the mdpi–xxhdpi range: xxxhdpi requests xxhdpi-testimage.png and
        // ldpi requests mdpi-testimage.png.
        if (density.equals("xxxhdpi")) {
            density = "xxhdpi";
        }
        if (density.equals("ldpi")) {
            density = "mdpi";
        }
        imagePath += density + "-testimage.png";

        InputStreamVolleyRequest request = new InputStreamVolleyRequest(Request.Method.GET, imagePath,
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] response) {
                        // A null body reports neither finish nor error; otherwise the bytes are
                        // saved as testimage.png and success is signalled only after the file is
                        // closed.
                        if (response != null) {
                            try {
                                try (FileOutputStream outputStream = mContext.openFileOutput("testimage.png", Context.MODE_PRIVATE)) {
                                    outputStream.write(response);
                                }
                                notifyFinish();
                            } catch (Exception e) {
                                deliverError("Unable to download test file");
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                deliverError("Unable to download test file");
                error.printStackTrace();
            }
        }, null);

        mRequestQueue.add(request);
    }

    public void downloadPlist() {
        InputStreamVolleyRequest request = new InputStreamVolleyRequest(Request.Method.GET, mPlistUrl,
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] response) {
                        if (response != null) {
                            try {
                                // Saves the plist under its own name, overwriting any earlier
                                // copy, and moves on to parsePlist only after the stream closes; a
                                // failed write, or any exception other than a NullPointerException
                                // escaping parsePlist, is reported as a plist error instead.
                                try (FileOutputStream outputStream = mContext.openFileOutput(PLIST_NAME, Context.MODE_PRIVATE)) {
                                    outputStream.write(response);
                                }
                                parsePlist();
                            } catch (Exception e) {
                                deliverError("Unable to download plist");
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                deliverError("Unable to download plist");
                error.printStackTrace();
            }
        }, null);

        mRequestQueue.add(request);
    }

    protected void parsePlist() {
        PlistParser parser = PlistParser.getSharedInstance(mContext);
        // A null shared parser reports Plist error and nothing is downloaded.
        if (parser != null) {
            try {
                // A null anywhere along these getter chains throws NullPointerException, caught
                // below, so one missing entry abandons the whole image step before any request is
                // queued.
                mImageUrls.add(mImageUrl + parser.getSideMenu().getFooterImage().getImageName());
                mImageUrls.add(mImageUrl + parser.getNavigation().getBackButton().getImage().getImageName());
                mImageUrls.add(mImageUrl + parser.getNavigation().getCloseButton().getImage().getImageName());
                mImageUrls.add(mImageUrl + parser.getNavigation().getLeftButton().getImage().getImageName());
                mImageUrls.add(mImageUrl + parser.getNavigation().getRightButton().getImage().getImageName());
                mImageUrls.add(mImageUrl + parser.getNavigation().getMiddleLogo().getImage().getImageName());
                mImageUrls.add(mImageUrl + parser.getSearchBar().getButtonImage().getImageName());

                // For each tab, the on and off icons are added first, then its social buttons;
                // social entries already hold a file name string rather than an image object.
                List<TabObj> tabs = parser.getTabsViews().getTabObjects();
                if (tabs != null) {
                    for (int i = 0; i < tabs.size(); i++) {
                        mImageUrls.add(mImageUrl + tabs.get(i).getIconOn().getImageName());
                        mImageUrls.add(mImageUrl + tabs.get(i).getIconOff().getImageName());

                        List<SocialObj> socialObjects = tabs.get(i).getSocialObjects();
                        if (socialObjects != null) {
                            for (SocialObj socialObj : socialObjects) {
                                mImageUrls.add(mImageUrl + socialObj.getButtonImage());
                            }
                        }
                    }
                }

                downloadImages();
            } catch (NullPointerException exception) {
                deliverError("Unable to download images");
                exception.printStackTrace();
            }
        } else {
            deliverError("Plist error");
        }
    }

    protected void downloadImages() {
        // Set before queuing so a fast first response cannot bring the count to zero early; when
        // called from parsePlist the list holds at least the seven fixed images, so the count
        // starts above zero.
        mSequenceGenerator.set(mImageUrls.size());
        for (final String url : mImageUrls) {
            InputStreamVolleyRequest request = new InputStreamVolleyRequest(Request.Method.GET, url,
                    new Response.Listener<byte[]>() {
                        @Override
                        public void onResponse(byte[] response) {
                            if (response != null) {
                                try {
                                    String filename = url.replaceFirst(mImageUrl, "");
                                    try (FileOutputStream outputStream = mContext.openFileOutput(filename, Context.MODE_PRIVATE)) {
                                        outputStream.write(response);
                                    }

                                    // Only the response that brings the count to zero fires
                                    // notifyFinish; a failed image never decrements it, so finish
                                    // is not reported in that case, and each failure sends its own
                                    // error.
                                    int sequence = mSequenceGenerator.decrementAndGet();
                                    if (sequence == 0)
                                        notifyFinish();
                                } catch (Exception e) {
                                    deliverError("Unable to download plist");
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    deliverError("Unable to download plist");
                    error.printStackTrace();
                }
            }, null);

            mRequestQueue.add(request);
        }
    }

    /**
     * Maps a density name to its resource folder, e.g. xhdpi gives drawable-xhdpi, and logs the
     * density under the SPLASH tag.
     */
    protected String getDensityPath(String density) {
        Log.d("SPLASH", "density: " + density);
        return "drawable-" + density;
    }
}
