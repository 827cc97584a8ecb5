package com.torsavel.mobile.ui.adapter.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads local pictures (displayImage) and video frames (loadImage) off the UI thread into image
 * views, keeping recent bitmaps in a memory cache. With LIFO the last requested rows load first.
 */
public final class ImageLoader {

    public enum Type {
        FIFO, LIFO
    }

    /**
     * Access goes only through the synchronized getInstance.
     */
    private static ImageLoader instance;

    private final LruCache<String, Bitmap> cache;
    private final ExecutorService pool;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private ImageLoader(Type type) {
        // The cache limit is one eighth of the maximum heap in bytes, for example 32 MB of a 256
        // MB heap. sizeOf counts bytes so the units match.
        cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        // ThreadPoolExecutor queues tasks with offer and workers take from the head. Putting each
        // new task at the front makes the newest run first.
        BlockingQueue<Runnable> queue = type == Type.LIFO ? new LinkedBlockingDeque<Runnable>() {
            @Override
            public boolean offer(Runnable task) {
                return offerFirst(task);
            }
        } : new LinkedBlockingDeque<Runnable>();
        // There are two fixed threads and an unbounded queue, so execute never rejects a task.
        pool = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS, queue);
    }

    /**
     * The first call fixes the queue order; later calls get the same loader whatever type they ask.
     */
    public static synchronized ImageLoader getInstance(Type type) {
        if (instance == null) {
            instance = new ImageLoader(type);
        }
        return instance;
    }

    /**
     * Shows a picture file, scaled down to about the size of the view.
     */
    public void displayImage(String path, ImageView imageView) {
        load(path, imageView, false);
    }

    /**
     * Shows a frame of a video file as its thumbnail.
     */
    public void loadImage(String url, ImageView imageView) {
        load(url, imageView, true);
    }

    private void load(final String path, final ImageView imageView, final boolean video) {
        // With a null path or view nothing happens, and the view keeps whatever it shows.
        if (path == null || imageView == null) {
            return;
        }
        // The tag marks the latest request, so a recycled row never gets an older row's bitmap.
        imageView.setTag(path);
        Bitmap cached = cache.get(path);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        // Before layout the view reports size 0, so 240 px is requested instead.
        final int width = imageView.getWidth() > 0 ? imageView.getWidth() : 240;
        final int height = imageView.getHeight() > 0 ? imageView.getHeight() : 240;
        pool.execute(new Runnable() {
            @Override
            public void run() {
                // The task is skipped if the view was rebound to another path while it waited in
                // the queue.
                if (!path.equals(imageView.getTag())) {
                    return;
                }
                // Videos try a frame first. If that fails, or for pictures, the file is decoded as
                // an image.
                Bitmap bitmap = video ? ThumbnailUtils.createVideoThumbnail(path,
                        MediaStore.Images.Thumbnails.MINI_KIND) : null;
                if (bitmap == null) {
                    bitmap = decodeSampled(path, width, height);
                }
                if (bitmap == null) {
                    return;
                }
                // Entries are keyed by path alone, so displayImage and loadImage share one entry
                // for the same path.
                cache.put(path, bitmap);
                final Bitmap result = bitmap;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The tag is checked again on the UI thread, since the view may have been
                        // rebound during decoding.
                        if (path.equals(imageView.getTag())) {
                            imageView.setImageBitmap(result);
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns the largest power of two that keeps both sides at least the request. For example,
     * 4000x3000 into 240x240 gives 8, which decodes as 500x375, while 16 would leave the height at
     * 187.
     */
    static int sampleSize(int outWidth, int outHeight, int reqWidth, int reqHeight) {
        int sample = 1;
        while (outWidth / (sample * 2) >= reqWidth && outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        return sample;
    }

    private static Bitmap decodeSampled(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the size and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // An unreadable or non-image file leaves no positive size, so null is returned and nothing
        // is cached.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
