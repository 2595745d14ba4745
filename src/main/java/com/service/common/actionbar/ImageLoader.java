/*
 * Loads bitmaps for image views and contact badges on a pool of five background threads, and keeps
 * them in a memory cache bounded by a share of the heap. Each view is bound to the url it should
 * show in a weak map. Tasks check that binding before decoding, after decoding and again on the
 * handler's thread, so a result for a url the view no longer shows is dropped. Documents are read
 * through ImageDecoder or BitmapFactory and downsampled by powers of two, while PDFs are rendered
 * page by page and stacked into one bitmap when scaling. Contact badges instead take their bitmap
 * from ButtonContact.circularBitmapFromString.
 */
package com.service.common.actionbar;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.QuickContactBadge;

import androidx.annotation.DimenRes;
import androidx.annotation.NonNull;

import com.service.common.AppUtils;
import com.service.common.ColorIds;
import com.service.common.DrawableRes;
import com.service.common.ResourceIds;
import com.service.common.file.FileUtils;
import com.service.common.file.FileUtils.StorageFile;
import com.service.common.widgets.ButtonContact;

import app.share.ShareHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

    private final MemoryCache memoryCache;

    /**
     * Maps each view to the url it was last asked to show. Weak keys let views be collected, and
     * the synchronized wrapper lets worker threads read while the UI thread writes.
     */
    private final Map<ImageView, String> imageViews;

    private final Handler handler;

    /**
     * Side length in pixels that decoded documents are downsampled toward; it is 70 unless the
     * dimension constructor overrides it.
     */
    private int targetSize = 70;

    private Context context;

    private final ExecutorService executorService;

    public ImageLoader(Context context) {
        this.memoryCache = new MemoryCache();
        // Five worker threads, so up to five decodes run at once and further tasks wait in the
        // queue.
        this.executorService = Executors.newFixedThreadPool(5);
        this.imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
        // The no-argument Handler binds to the calling thread's Looper, and BitmapDisplayer runs
        // there, so construct this on the main thread.
        this.handler = new Handler();

        this.context = context;
    }

    public ImageLoader(Context context, @DimenRes int targetSizeId) {
        this(context);

        // getDimension returns pixels as a float, and the cast truncates it, so 48.7 becomes 48.
        targetSize = (int) context.getResources().getDimension(targetSizeId);
    }

    /**
     * Binds the badge before the cache lookup so that the immediate result and any later task
     * agree on the current url. The contact uri is assigned whether or not the photo is cached.
     */
    private void displayContactBadge(QuickContactBadge badge, String contact, String url) {
        imageViews.put(badge, url);
        badge.setMode(ContactsContract.QuickContact.MODE_MEDIUM);
        badge.assignContactUri(AppUtils.toUri(contact));

        Bitmap bitmap = memoryCache.get(url);

        if (bitmap != null) {
            badge.setImageBitmap(bitmap);
        } else {
            PhotoToLoad photoToLoad = new PhotoToLoad(contact, url, badge);
            PhotoLoadTask photoLoadTask = new PhotoLoadTask(photoToLoad);
            executorService.submit(photoLoadTask);

            // The placeholder stays until BitmapDisplayer shows the decoded bitmap or, on failure,
            // this same placeholder.
            badge.setImageResource(DrawableRes.contactPlaceholder);
        }
    }

    private void clearMemoryCache() {
        memoryCache.clear();
    }

    /**
     * A photo without a contact is treated as a storage path and decoded with scaling to
     * targetSize. With a contact, the url string goes to ButtonContact instead. Any failure yields
     * null, and running out of memory also empties the bitmap cache to free space for later loads.
     */
    private Bitmap loadBitmap(PhotoToLoad photo) {
        try {
            return photo.contact == null ?
                    decodeDocument(context, StorageFile.fromPath(photo.url), true, targetSize) :
                    ButtonContact.circularBitmapFromString(context, photo.url);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            clearMemoryCache();
        } catch (Throwable th) {
            th.printStackTrace();
        }

        return null;
    }

    /**
     * Describes one pending load: the target view, the url it must still be bound to, and the
     * resource to show when decoding gives null (0 means clear the image).
     */
    private class PhotoToLoad {

        public String contact;
        public String url;
        public ImageView imageView;
        public int placeholder;

        public PhotoToLoad(String url, ImageView imageView) {
            this.url = url;
            this.imageView = imageView;
            this.placeholder = 0;
        }

        public PhotoToLoad(String contact, String url, ImageView imageView) {
            this.contact = contact;
            this.url = url;
            this.imageView = imageView;
            this.placeholder = DrawableRes.contactPlaceholder;
        }

    }

    class MemoryCache {
        /**
         * Access-ordered LinkedHashMap: each get moves its entry to the end, so iteration starts
         * at the least recently used bitmap, which eviction removes first.
         */
        private Map<String, Bitmap> cache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));
        /**
         * The constructor overwrites this, so the starting value only matters before setLimit
         * runs.
         */
        private long limitSize = 1000000L;
        /**
         * Running sum of sizeOf over all cached bitmaps, kept in step by put and clear.
         */
        private long currentSize = 0L;

        public MemoryCache() {
            final long maxMemory = Runtime.getRuntime().maxMemory();
            // For example, a 256 MB heap limit gives a 64 MB cache.
            setLimit(maxMemory / 4);
        }

        /**
         * Removes entries from the least recently used end until the total fits the limit. Runs
         * from put while the cache lock is held.
         */
        private void evictIfNeeded() {
            Log.i("MemoryCache", "cache size=" + currentSize + " length=" + cache.size());

            if (currentSize > limitSize) {
                final Iterator<Map.Entry<String, Bitmap>> iterator = cache.entrySet().iterator();

                while (iterator.hasNext()) {
                    final Map.Entry<String, Bitmap> entry = iterator.next();
                    currentSize -= sizeOf(entry.getValue());

                    iterator.remove();

                    if (currentSize <= limitSize) {
                        break;
                    }
                }

                Log.i("MemoryCache", "Clean cache. New size " + cache.size());
            }
        }

        public synchronized void clear() {
            try {
                cache.clear();
                currentSize = 0;
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }

        /**
         * The containsKey check leaves the access order as it is; the get call moves the entry,
         * marking it as recently used.
         */
        public synchronized Bitmap get(String id) {
            try {
                if (!cache.containsKey(id)) return null;

                return cache.get(id);
            } catch (NullPointerException ex) {
                ex.printStackTrace();
                return null;
            }
        }

        /**
         * Bytes of pixel data. For example, a 100x100 ARGB_8888 bitmap has 400-byte rows, giving
         * 40,000. A null bitmap counts as zero.
         */
        long sizeOf(Bitmap bitmap) {
            if (bitmap == null) return 0;

            return bitmap.getRowBytes() * bitmap.getHeight();
        }

        /**
         * Replacing a key subtracts the old bitmap's size first, so currentSize stays the sum of
         * the stored bitmaps. A null bitmap is stored with size zero; get then returns null, so
         * the next display loads it again.
         */
        public synchronized void put(String id, Bitmap bitmap) {
            try {
                if (cache.containsKey(id)) {
                    currentSize -= sizeOf(cache.get(id));
                }

                cache.put(id, bitmap);
                currentSize += sizeOf(bitmap);

                evictIfNeeded();
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }

        /**
         * Only changes the limit; nothing is evicted until the next put.
         */
        public void setLimit(long newLimit) {
            limitSize = newLimit;

            Log.i("MemoryCache", "MemoryCache will use up to " + (limitSize / 1024.0 / 1024.0) + "MB");
        }
    }

    /**
     * Runs on a pool thread. The bitmap is cached even if the view has moved on, so another view
     * bound to the same url can reuse it.
     */
    private class PhotoLoadTask implements Runnable {

        private PhotoToLoad photo;

        PhotoLoadTask(PhotoToLoad photo) {
            this.photo = photo;
        }

        @Override
        public void run() {
            try {
                // Skips the decode entirely when the view was rebound while this task waited in
                // the queue.
                if (isImageViewStale(photo)) {
                    return;
                }

                Bitmap bitmap = loadBitmap(photo);

                memoryCache.put(photo.url, bitmap);

                // Checked again because the view may have been rebound during a slow decode.
                if (isImageViewStale(photo)) {
                    return;
                }

                BitmapDisplayer displayer = new BitmapDisplayer(bitmap, photo);
                handler.post(displayer);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    /**
     * A view is stale when its binding is missing, as after clearCache, or names a different url
     * than this load. This is called from pool threads and from the handler thread.
     */
    boolean isImageViewStale(PhotoToLoad photoToLoad) {
        String tag = imageViews.get(photoToLoad.imageView);
        return tag == null || !tag.equals(photoToLoad.url);
    }

    /**
     * Runs on the handler's thread, so the ImageView is touched only there.
     */
    private class BitmapDisplayer implements Runnable {

        Bitmap bitmap;
        PhotoToLoad photoToLoad;

        public BitmapDisplayer(Bitmap bitmap, PhotoToLoad photoToLoad) {
            this.bitmap = bitmap;
            this.photoToLoad = photoToLoad;
        }

        public void run() {
            // Third check, since the view may have been rebound between posting and running.
            if (isImageViewStale(photoToLoad)) return;

            if (bitmap != null) {
                photoToLoad.imageView.setImageBitmap(bitmap);
            } else {
                // Fallback on failure: contact loads show the contact placeholder, and plain loads
                // clear the view.
                int res = photoToLoad.placeholder;

                if (res == 0) {
                    photoToLoad.imageView.setImageBitmap(null);
                } else {
                    photoToLoad.imageView.setImageResource(res);
                }
            }
        }

    }

    /**
     * A cache hit is shown at once. On a miss the view is cleared straight away and the load runs
     * in the background, so a recycled view does not keep showing its previous image.
     */
    public void displayImage(String url, ImageView imageView) {
        bindUrl(url, imageView);

        Bitmap bitmap = memoryCache.get(url);

        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            PhotoToLoad photoToLoad = new PhotoToLoad(url, imageView);
            PhotoLoadTask photoLoadTask = new PhotoLoadTask(photoToLoad);
            executorService.submit(photoLoadTask);

            imageView.setImageBitmap(null);
        }
    }

    /**
     * v must be a QuickContactBadge; any other view throws ClassCastException.
     */
    public void displayContactImage(View v, String contact, String url) {
        displayContactBadge((QuickContactBadge) v, contact, url);
    }

    /**
     * Returns null when checkWritable(context, false) is false, when a PDF is opened below API 21,
     * or when decoding fails. Non-PDF files use ImageDecoder from API 28 and BitmapFactory before
     * that. An exception escaping the checks or helpers shows an error dialog.
     */
    public static Bitmap decodeDocument(Context context, StorageFile file, boolean scale, int size) {
        if (file.checkWritable(context, false)) {
            try {
                if (!file.isPdf(context)) {
                    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? decodeWithImageDecoder(context, file, scale, size) :
                            decodeWithBitmapFactory(context, file, scale, size);
                } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    return decodePdf(context, file, scale);
                }

            } catch (Exception e) {
                ShareHelper.showExceptionDialog(e, context);
            }
        }

        return null;
    }

    /**
     * Builds a source only for an existing, non-empty file, preferring its content uri over the
     * plain file; with no source the result is null. When scaling, the header callback picks a
     * power-of-two sample size against a size-by-size box before any pixels are decoded.
     * Out-of-memory shows a toast, other errors are reported and exceptions show a dialog, and
     * each of these yields null.
     */
    @TargetApi(28)
    private static Bitmap decodeWithImageDecoder(Context context, StorageFile file, boolean scale, final int size) {
        Bitmap bitmap = null;

        try {
            ImageDecoder.Source source = null;

            if (file.exists(context) && file.getLength(context) > 0) {
                if (file.getUri() != null) {
                    ContentResolver contentResolver = context.getContentResolver();
                    source = ImageDecoder.createSource(contentResolver, file.getUri());
                } else if (!file.isEmpty()) {
                    source = ImageDecoder.createSource(file.getFile());
                }
            }

            if (source != null) {
                if (scale) {
                    bitmap = ImageDecoder.decodeBitmap(source, new ImageDecoder.OnHeaderDecodedListener() {
                        @Override
                        public void onHeaderDecoded(@NonNull ImageDecoder decoder, @NonNull ImageDecoder.ImageInfo info, @NonNull ImageDecoder.Source source) {
                            int width = info.getSize().getWidth();
                            int height = info.getSize().getHeight();

                            int sample = computeSampleSize(width, height, size, size);

                            decoder.setTargetSampleSize(sample);
                        }
                    });
                } else {
                    bitmap = ImageDecoder.decodeBitmap(source);
                }
            }
        } catch (OutOfMemoryError e) {
            ShareHelper.showShortToast(context, ResourceIds.outOfMemory);
        } catch (Error e) {
            ShareHelper.reportError(e, context);
        } catch (Exception e) {
            ShareHelper.showExceptionDialog(e, context);
        }

        return bitmap;
    }

    /**
     * Uses the same source preference as the ImageDecoder path. The first pass consumes a content
     * stream, so the stream is closed and reopened for the sampled pass. The finally block closes
     * whichever stream is still open.
     */
    private static Bitmap decodeWithBitmapFactory(Context context, StorageFile file, boolean scale, int size) {
        InputStream inputStream = null;

        Bitmap bitmap = null;

        try {
            if(file.getUri() != null) {
                if(scale) {
                    // first pass reads only the bounds, second pass decodes with a sample size
                    inputStream = context.getContentResolver().openInputStream(file.getUri());

                    BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
                    boundsOptions.inJustDecodeBounds = true;

                    BitmapFactory.decodeStream(inputStream, null, boundsOptions);

                    FileUtils.closeQuietly(inputStream);

                    // createSampledOptions returns fresh Options without inJustDecodeBounds, so
                    // this pass returns pixels.
                    BitmapFactory.Options sampledOptions = createSampledOptions(boundsOptions, size);

                    inputStream = context.getContentResolver().openInputStream(file.getUri());

                    bitmap =  BitmapFactory.decodeStream(inputStream, null, sampledOptions);
                } else {
                    inputStream = context.getContentResolver().openInputStream(file.getUri());
                    bitmap =  BitmapFactory.decodeStream(inputStream);
                }
            } else if(!file.isEmpty()) {
                if (scale) {
                    BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
                    boundsOptions.inJustDecodeBounds = true;

                    // A file path can simply be read again, so no reopen is needed here.
                    BitmapFactory.decodeFile(file.getPath(), boundsOptions);

                    BitmapFactory.Options sampledOptions = createSampledOptions(boundsOptions, size);

                    bitmap = BitmapFactory.decodeFile(file.getPath(), sampledOptions);
                } else {
                    bitmap = BitmapFactory.decodeFile(file.getPath());
                }
            }
        } catch (OutOfMemoryError e) {
            ShareHelper.showShortToast(context, ResourceIds.outOfMemory);
        } catch (Error e) {
            ShareHelper.reportError(e, context);
        } catch (Exception e) {
            ShareHelper.showExceptionDialog(e, context);
        } finally {
            FileUtils.closeQuietly(inputStream);
        }

        return bitmap;
    }

    /**
     * Opens the document read-only from its content uri, or else from its file. The descriptor is
     * closed in finally once renderPdf returns or fails.
     */
    @TargetApi(21)
    public static Bitmap decodePdf(Context context, StorageFile file, boolean scale) {
        ParcelFileDescriptor fd = null;

        try {
            if (file.getUri() != null) {
                fd = context.getContentResolver().openFileDescriptor(file.getUri(), "r");
            } else {
                fd = ParcelFileDescriptor.open(file.getFile(), ParcelFileDescriptor.MODE_READ_ONLY);
            }

            return renderPdf(context, fd, scale);
        } catch (OutOfMemoryError e) {
            ShareHelper.showShortToast(context, ResourceIds.outOfMemory);
        } catch (Error e) {
            ShareHelper.reportError(e, context);
        } catch (Exception e) {
            ShareHelper.showExceptionDialog(e, context);
        } finally {
            FileUtils.closeQuietly(fd);
        }

        return null;
    }

    /**
     * Renders every page at its own page size into a separate bitmap. Without scaling, or with a
     * single page, only the first page is returned. With scaling and several pages, they are
     * stacked into one bitmap as wide as the widest page and as tall as all pages together. A
     * document with no pages makes pages.get(0) throw, which the exception handler turns into a
     * dialog and a null result.
     */
    @TargetApi(21)
    private static Bitmap renderPdf(Context context, ParcelFileDescriptor fd, boolean scale) {
        Bitmap bitmap = null;

        PdfRenderer renderer = null;

        try {
            renderer = new PdfRenderer(fd);
            // Display mode when scaling for an on-screen preview, print mode otherwise.
            int mode = scale ? PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY : PdfRenderer.Page.RENDER_MODE_FOR_PRINT;

            List<Bitmap> pages = new ArrayList<>();

            int w = 0, h = 0;

            int count = renderer.getPageCount();
            for (int i = 0; i < count; i++) {
                PdfRenderer.Page page = renderer.openPage(i);

                int width = page.getWidth();
                int height = page.getHeight();

                Bitmap pageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                page.render(pageBitmap, null, null, mode);

                pages.add(pageBitmap);

                h += height;
                if (w < width) {
                    w = width;
                }

                // PdfRenderer allows one open page at a time, so each page is closed before the
                // next openPage call.
                page.close();
            }

            if (count == 1 || !scale) {
                bitmap = pages.get(0);
            } else {
                // stack all pages vertically, with a line between neighbouring pages
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

                // Reused as the top offset of the next page to draw.
                h = 0;

                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint();
                paint.setAntiAlias(true);

                paint.setStrokeWidth(AppUtils.dpToPx(context, 2.0F));
                paint.setColor(AppUtils.getColorCompat(context, ColorIds.divider));
                paint.setStyle(Paint.Style.STROKE);

                for (Bitmap pageBitmap : pages) {
                    canvas.drawBitmap(pageBitmap, 0, h, null);

                    // For example, pages of 600x800 and 500x700 give a 600x1500 bitmap with one
                    // line at y=800; no line is drawn above the first page.
                    if (h > 0) {
                        canvas.drawLine(0, h, w, h, paint);
                    }

                    h += pageBitmap.getHeight();
                }
            }

            // Drops the list's references to the page bitmaps; the returned bitmap is one of them
            // only in the single-page or unscaled case.
            pages.clear();
        } catch (OutOfMemoryError e) {
            ShareHelper.showShortToast(context, ResourceIds.outOfMemory);
        } catch (Error e) {
            ShareHelper.reportError(e, context);
        } catch (Exception e) {
            ShareHelper.showExceptionDialog(e, context);
        } finally {
            if (renderer != null) {
                renderer.close();
            }
        }

        return bitmap;
    }

    private static BitmapFactory.Options createSampledOptions (BitmapFactory.Options options, int reqSize) {
        return createScaledOptions(options, reqSize, reqSize);
    }

    /**
     * Reads outWidth and outHeight from a bounds-only pass; the returned Options carries only the
     * sample size.
     */
    private static BitmapFactory.Options createScaledOptions (BitmapFactory.Options options, int reqWidth, int reqHeight) {
        BitmapFactory.Options sampledOptions = new BitmapFactory.Options();

        int width = options.outWidth;
        int height = options.outHeight;

        sampledOptions.inSampleSize = computeSampleSize(width, height, reqWidth, reqHeight);

        return sampledOptions;
    }

    /**
     * Doubles the sample while halving both sides still leaves each at or above the request. For
     * example, 4000x3000 against 70x70 uses the halves 1500 and 2000 and steps through 2, 4, 8, 16
     * and 32. At 32, 1500/32 is 46, below 70, so the loop stops and the image decodes to about
     * 125x93. A non-positive request, or an image already within the box, gives 1.
     */
    private static int computeSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;

        if (reqWidth > 0 && reqHeight > 0) {
            if (height > reqHeight || width > reqWidth) {
                final int halfHeight = height / 2;
                final int halfWidth = width / 2;

                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width larger than the requested height and width.
                while ((halfHeight / inSampleSize) >= reqHeight
                        && (halfWidth / inSampleSize) >= reqWidth) {
                    inSampleSize *= 2;
                }
            }
        }

        return inSampleSize;
    }

    /**
     * Later loads for any earlier url of this view then count as stale and are dropped.
     */
    public void bindUrl(String url, ImageView imageView) {
        imageViews.put(imageView, url);
    }

    /**
     * Clearing the bindings makes every pending task stale, so none of them will update a view.
     */
    public void clearCache() {
        imageViews.clear();

        clearMemoryCache();
    }

}
