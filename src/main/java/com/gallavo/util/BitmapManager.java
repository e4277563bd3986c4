/*
 * Downloads images over HTTP on a background executor, caches the decoded bitmaps by URL in
 * memory, and hands them to ImageViews on the UI thread or to listeners. setImage,
 * setRoundedImage, downloadImage and getBitmap check the cache under mLock and either deliver a
 * hit at once or queue a DownloadImageTask; that task decodes, optionally rounds corners, stores
 * the result through notifyImageLoaded and posts a SetImageTask to the activity's UI thread. init
 * must run before any lookup, since the cache map starts null. clear recycles every cached bitmap
 * and replaces the executor, dropping queued downloads.
 */
package com.gallavo.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Set;

/**
 * Image Manager. Use this to load images from URLs.
 *
 */
public class BitmapManager {

    private static final String TAG = BitmapManager.class.getSimpleName();

    static {
        // This is a static switch, so it applies to every HttpURLConnection in the process, not
        // only to this class.
        HttpURLConnection.setFollowRedirects(true);
    }

    /**
     * Access token appended to the Facebook retry URL in DownloadImageTask; it is read at retry
     * time, so set it before downloads start.
     */
    public static String fb_token;

    /**
     * One per manager, so clear() drops only this manager's queued downloads.
     */
    private BackgroundExecutor mEngine = new BackgroundExecutor();

    /**
     * URL-keyed cache; null until init and replaced wholesale by clear, so read it under mLock.
     */
    private HashMap<String, Bitmap> mBitmaps;
    private Activity mContext;
    /**
     * Guards mBitmaps and the swapping of mEngine; network work happens outside it.
     */
    private final Object mLock;

    public BitmapManager(Activity context) {
        mContext = context;
        mLock = new Object();
    }

    /**
     * Calling init again recycles the current cache through clear before starting an empty one.
     */
    public void init() {
        synchronized (mLock) {
            if (mBitmaps != null) {
                clear();
            }
            mBitmaps = new HashMap<String, Bitmap>();

            if (mEngine == null) {
                mEngine = new BackgroundExecutor();
            }
        }
    }

    /**
     * Swaps the map and executor under the lock, then recycles the old bitmaps outside it so other
     * threads are not held up. Bitmaps already handed to views or listeners are recycled too.
     */
    public void clear() {
        HashMap<String, Bitmap> oldBitmaps;
        synchronized (mLock) {
            oldBitmaps = mBitmaps;
            mBitmaps = new HashMap<String, Bitmap>();

            // Queued downloads are dropped with the old executor; a task that still completes
            // stores into the new map, since notifyImageLoaded reads the field at that moment.
            mEngine.shutdownNow();
            mEngine = new BackgroundExecutor();
        }

        Set<String> keySet = oldBitmaps.keySet();
        for (String key : keySet) {
            Bitmap bm = oldBitmaps.get(key);

            if (bm != null && !bm.isRecycled()) {
                bm.recycle();
            }
        }

        oldBitmaps.clear();
    }

    /**
     * Runs on the download thread: caches first, then posts the view update to the UI thread; a
     * null view only caches.
     */
    private void notifyImageLoaded(String url, Bitmap bitmap, ImageView loadInto) {
        synchronized (mLock) {
            mBitmaps.put(url, bitmap);
        }

        if (loadInto != null) {
            mContext.runOnUiThread(new SetImageTask(loadInto, bitmap));
        }
    }

    /**
     * A cache hit calls the listener on the calling thread, a miss calls it later from the
     * executor's thread. Downloads in progress are not tracked, so repeated calls before
     * completion each start a download.
     */
    public void downloadImage(String imageUrl, ImageDownloadListener listener) {
        Bitmap result;
        synchronized (mLock) {
            result = mBitmaps.get(imageUrl);
        }

        if (result == null) {
            mEngine.execute(new DownloadImageTask(imageUrl, listener));
        } else {
            listener.onImageDownloaded(imageUrl, result);
        }
    }

    /**
     * Download the specified image from the Internet and binds it to the
     * provided ImageView. The binding is immediate if the image is found in the
     * cache and will be done asynchronously otherwise.
     *
     * @param imageUrl The URL of the image to download.
     * @param imageView The ImageView to bind the downloaded image to.
     */
    public void setImage(String imageUrl, ImageView imageView, int placeholderResId) {
        Bitmap result;
        synchronized (mLock) {
            result = mBitmaps.get(imageUrl);
        }

        if (result == null) {
            // Zero means no placeholder; otherwise the placeholder is posted before the download
            // is queued, so the real image is set after it.
            if (placeholderResId != 0) {
                mContext.runOnUiThread(new SetImageTask(imageView, placeholderResId));
            }

            mEngine.execute(new DownloadImageTask(imageUrl, imageView));
        } else {
            mContext.runOnUiThread(new SetImageTask(imageView, result));
        }
    }

    /**
     * Download the specified image from the Internet and binds it to the
     * provided ImageView. The binding is immediate if the image is found in the
     * cache and will be done asynchronously otherwise.
     *
     * @param imageUrl The URL of the image to download.
     * @param imageView The ImageView to bind the downloaded image to.
     */
    public void setRoundedImage(String imageUrl, ImageView imageView, int placeholderResId,
            int cornerRadius) {
        Bitmap result;
        synchronized (mLock) {
            result = mBitmaps.get(imageUrl);
        }
        // A cached hit is returned as stored, whatever radius it was first downloaded with,
        // because the cache key is the URL alone.
        if (result == null) {

            if (placeholderResId != 0) {
                mContext.runOnUiThread(new SetImageTask(imageView, placeholderResId));
            }
            // A cornerRadius of 0 keeps square corners and a negative value means half the bitmap
            // width, as decodeBitmap works out.
            mEngine.execute(new DownloadImageTask(imageUrl, imageView, cornerRadius));
        } else {
            mContext.runOnUiThread(new SetImageTask(imageView, result));
        }
    }

    public Bitmap getBitmap(String imageUrl) {
        if (imageUrl.startsWith("//")) {
            imageUrl = "http:" + imageUrl;
        }

        synchronized (mLock) {
            Bitmap bm = mBitmaps.get(imageUrl);

            // On a miss this returns null and starts a fill for a later call. The null listener is
            // not invoked from here: downloadImage re-enters mLock, still sees the miss and only
            // queues the task.
            if (bm == null) {
                downloadImage(imageUrl, null);
            }

            return bm;
        }
    }

    /**
     * Base for both tasks, giving each one an increasing id shared across all tasks; compareTo
     * orders by that id, earliest first.
     */
    abstract static class BaseTask implements Comparable<BaseTask>, Runnable {
        static int sNextID = 0;

        static final Object LOCK = new Object();

        protected int mId;

        public BaseTask() {
            synchronized (LOCK) { // Prevent Race Condition
                mId = ++sNextID;
            }
        }

        @Override
        public int compareTo(BaseTask another) {
            // Earlier tasks come first
            return this.mId - another.mId;
        }
    }

    /**
     * Runs on the UI thread through runOnUiThread. Holds either a bitmap or a resource id, and the
     * bitmap wins if both are set.
     */
    class SetImageTask extends BaseTask {
        private Bitmap mBitmap;
        private ImageView mView;
        private int mResId;

        SetImageTask(ImageView v, int resId) {
            mView = v;
            mResId = resId;
        }

        SetImageTask(ImageView v, Bitmap bm) {
            mView = v;
            mBitmap = bm;
        }

        public int compareTo(SetImageTask b) {
            return this.mId - b.mId;
        }

        @Override
        public void run() {
            // The update is skipped when the activity is finishing or the view is not VISIBLE, so
            // a hidden view keeps its old image.
            if (mContext == null || mContext.isFinishing() || mView == null
                    || mView.getVisibility() != View.VISIBLE) {
                return;
            }
            try {
                if (mBitmap != null) {
                    mView.setImageBitmap(mBitmap);
                } else if (mResId != 0) {
                    mView.setImageDrawable(mContext.getResources().getDrawable(mResId));
                }
            } catch (Exception e) {
            }
        }
    }

    /*
     * This interface is implemented by anyone who wants to get called back when
     * an image is fetched
     */
    public static interface ImageDownloadListener {
        /**
         * Called on the caller's thread for a cache hit and otherwise on the download thread, so
         * listeners that touch views must post to the UI thread themselves.
         */
        public void onImageDownloaded(String imageUrl, Bitmap bitmap);

        /**
         * Receives any exception from opening, reading or decoding, including during the Facebook
         * retry.
         */
        public void onImageDownloadFailed(String imageUrl, Exception e);
    }

    /**
     * Each constructor sets either a listener or a view, and mRadius stays 0 unless given.
     */
    class DownloadImageTask extends BaseTask {

        private int mRadius;
        private String mUrl;
        private ImageView mView;
        private ImageDownloadListener mListener;

        DownloadImageTask(String url, ImageDownloadListener listener) {
            mUrl = url;
            mListener = listener;
        }

        DownloadImageTask(String url, ImageView into) {
            mUrl = url;
            mView = into;
        }

        DownloadImageTask(String url, ImageView into, int radius) {
            mUrl = url;
            mView = into;
            mRadius = radius;
        }

        @Override
        public void run() {

            try {

                URL u = new URL(mUrl);

                HttpURLConnection cnx = (HttpURLConnection) u.openConnection();
                cnx.setUseCaches(true);

                Bitmap bitmap = decodeBitmap(cnx.getInputStream());

                // A decoded bitmap is cached and sent to both the view and the listener.
                if (bitmap != null) {
                    notifyImageLoaded(mUrl, bitmap, mView);
                    if (mListener != null) {
                        mListener.onImageDownloaded(mUrl, bitmap);
                    }
                } else {

                    // A failed decode from the Facebook Graph host triggers one retry with an
                    // access token.
                    if ("graph.facebook.com".equals(u.getHost())) {

                        String newUrl = "https" + mUrl.substring(4);

                        URL u2 = new URL(newUrl + "?type=large&access_token=" + fb_token);
                        HttpURLConnection cnx2 = (HttpURLConnection) u2.openConnection();
                        cnx2.setUseCaches(true);

                        Bitmap bitmap2 = decodeBitmap(cnx2.getInputStream());

                        if (bitmap2 != null) {
                            // Cached under the original mUrl, so later lookups of that URL hit. If
                            // this decode also yields null, no callback fires.
                            notifyImageLoaded(mUrl, bitmap2, mView);
                            if (mListener != null) {
                                mListener.onImageDownloaded(mUrl, bitmap2);
                            }
                        }
                    }

                }

            } catch (Exception e) {
                // Only listener-based tasks learn of a failure; a view keeps whatever it shows.
                if (mListener != null) {
                    mListener.onImageDownloadFailed(mUrl, e);
                }
            }
        }

        /**
         * Decode the bitmap from the provided stream and rounds its corners if
         * needed.
         *
         * @param inputStream The input stream to decode the bitmap from.
         * @return THe bitmap decoded from the stream.
         */
        private Bitmap decodeBitmap(InputStream inputStream) {
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

            if (mRadius != 0 && bitmap != null) {
                // A negative radius means half the width: a 200-pixel-wide image gets radius 100,
                // which turns a square image into a circle.
                int radius = mRadius < 0 ? bitmap.getWidth() / 2 : mRadius;
                bitmap = getRoundedCornerBitmap(bitmap, radius);
            }

            return bitmap;
        }

        private Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
            // Draws an opaque rounded rectangle as a mask, then draws the source with SRC_IN so
            // only pixels inside the mask keep the image and the corners stay transparent.
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                    Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            // Under SRC_IN only the mask's alpha matters, so this color never shows.
            final int color = 0xff424242;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF = new RectF(rect);
            final float roundPx = radius;

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);

            paint.setColor(color);
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);

            // The decoded source is recycled here, so only the returned copy may be used.
            bitmap.recycle();

            return output;
        }
    }

}
