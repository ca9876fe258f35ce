/*
 * Loads images from disk on a background thread, fits them to a target resolution, and keeps
 * decoded bitmaps in a cache of soft references keyed by path. loadDrawable returns a cached
 * bitmap at once while one is still reachable. Otherwise it returns null and starts a thread. The
 * thread checks for the ".end" marker, decodes through loadImageFromPath, caches a success and
 * posts the outcome through a Handler to the callback. The target size is static, so
 * setImageResolution on any instance changes it for all of them, and it should be called before
 * loading.
 */
package com.lorrenex.nscreendoc.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AsyncImageLoader {
    /**
     * Receives 1 and the bitmap on success, or 0 and null when the marker is missing or decoding
     * failed, along with the requested path.
     */
    public interface ImageCallback {
        public void imageLoaded(int resultCode, Bitmap imageDrawable,
                String imagePath);
    }

    /**
     * Shared by every instance because the fields are static; the default target is 1280 by 720.
     */
    private static int outWidth = 1280;
    private static int outHeight = 720;

    public void setImageResolution(int width, int height) {
        outWidth = width;
        outHeight = height;
    }

    /**
     * A ConcurrentHashMap is used because loader threads write entries while the calling thread
     * reads them. The garbage collector may clear the soft references under memory pressure, after
     * which a lookup yields null and the image is reloaded.
     */
    private Map<String, SoftReference<Bitmap>> imageCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();

    public void removeKey(String removePath) {
        if (imageCache.containsKey(removePath)) {
            SoftReference<Bitmap> softReference = imageCache.get(removePath);
            Bitmap drawable = softReference.get();
            if (drawable != null) {
                // Recycling frees the pixels at once, so no view may still be drawing this bitmap.
                drawable.recycle();
            }
            imageCache.remove(removePath);
        }

    }

    public void clear() {
        if (imageCache.size() > 0) {
            // Entries are only dropped here, not recycled; each bitmap is freed once nothing else
            // refers to it.
            imageCache.clear();
        }
        System.gc();
    }

    public Bitmap loadDrawable(final String imagePath,
            final ImageCallback imageCallback) {
        // return cached bitmap if it exists
        if (imageCache.containsKey(imagePath)) {
            SoftReference<Bitmap> softReference = imageCache.get(imagePath);
            Bitmap drawable = softReference.get();
            if (drawable != null) {
                return drawable;
            }
        }

        // Created without a Looper argument, the Handler binds to the calling thread's Looper.
        // loadDrawable must therefore run on a thread that has one, and the callback runs on that
        // thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                imageCallback.imageLoaded(message.what, (Bitmap) message.obj,
                        imagePath);
            }
        };

        new Thread() {
            @Override
            public void run() {
                int resultCode;
                Bitmap drawable = null;

                // A marker file with the ".end" extension signals that the
                // image file is complete; only then is the image loaded.
                final File file = new File(imagePath + ".end");
                if (file.exists()) {
                    drawable = loadImageFromPath(imagePath);
                }
                // A missing marker and a failed decode both give result code 0; only a decoded
                // bitmap is cached.
                if (drawable == null) {
                    resultCode = 0;
                } else {
                    resultCode = 1;
                    imageCache.put(imagePath, new SoftReference<Bitmap>(
                            drawable));
                }

                Message message = handler.obtainMessage(resultCode, drawable);
                handler.sendMessage(message);
            }
        }.start();
        // Null tells the caller that the bitmap will arrive later through the callback.
        return null;
    }

    public static boolean checkBitmapFitsInMemory(long bmpwidth, long bmpheight, int bmpdensity) {
      // Product of the three arguments, e.g. 1280 by 720 by 4 gives 3,686,400.
      long reqsize = bmpwidth*bmpheight*bmpdensity;
      long allocNativeHeap = Debug.getNativeHeapAllocatedSize();

      // some extra headroom for other parts of the code to use
      long heapPad=(long) Math.max(4*1024*1024,Runtime.getRuntime().maxMemory()*0.1);
      // The pad is the larger of 4 MiB and a tenth of the heap limit, e.g. 6.4 MiB for a 64 MiB
      // heap. The check passes only if the request, the native heap already allocated and the pad
      // together stay below the Java heap limit.
      return (reqsize + allocNativeHeap + heapPad < Runtime.getRuntime().maxMemory());
    }    
    
    public Bitmap loadImageFromPath(String path) {
        Bitmap drawable = null;
        File imageFile = new File(path);

        // A missing file gives null without any decode attempt.
        if (!imageFile.exists()) {
            drawable = null;
        } else {
            try {
                BitmapFactory.Options opTemp = new BitmapFactory.Options();
                opTemp.inJustDecodeBounds=true;
                // This bounds-only decode fills opTemp.outWidth and outHeight without allocating
                // pixels.
                BitmapFactory.decodeFile(path,opTemp);

                // An image already at the target size is decoded unscaled.
                if (opTemp.outWidth == outWidth
                        && opTemp.outHeight == outHeight) {
                    BitmapFactory.Options opOriginal = new BitmapFactory.Options();
                    opOriginal.inPurgeable = true;
                    drawable = BitmapFactory.decodeFile(path, opOriginal);
                } else {
                    int scale = 1;
                    // Doubles scale while halving once more would keep both sides at or above the
                    // target. For a 4000 by 3000 source and a 1280 by 720 target, scale 1 passes
                    // (2000, 1500), then scale 2 stops because 4000/2/2 = 1000 is below 1280.
                    for (int i = 0; i < Integer.MAX_VALUE; ++i) {
                        if (opTemp.outWidth / scale / 2 < outWidth
                                || opTemp.outHeight / scale / 2 < outHeight)
                            break;
                        scale *= 2;
                    }

                    BitmapFactory.Options op = new BitmapFactory.Options();
                    op.inSampleSize = scale;
                    op.inPurgeable = true;

                    Bitmap temp = BitmapFactory.decodeFile(path, op);
                    if (temp == null) {
                        Log.e("AsyncImageLoader", "Failed to decodeFile ");
                        Log.e("AsyncImageLoader", path);
                        drawable = null;
                    } else {
                        int src_w = temp.getWidth();
                        int src_h = temp.getHeight();
                        int calculated_width;
                        int calculated_height;
                        int top_offset = 0;
                        int left_offset = 0;
                        // Compares aspect ratios by cross-multiplying: a source that is relatively
                        // taller is fit to the target height, otherwise to the target width.
                        // Continuing the example with a 2000 by 1500 decode, 720*2000 = 1,440,000
                        // is below 1280*1500 = 1,920,000, so the height is 720, the width is 960
                        // and the left offset is 160.
                        if (outHeight * src_w < outWidth * src_h) {
                            calculated_height = outHeight;
                            // Multiplying the ratio by 1000 keeps three decimal digits in integer
                            // arithmetic; the result is truncated, e.g. 720*1000/1500 = 480, then
                            // 480*2000/1000 = 960.
                            calculated_width = (calculated_height * 1000 / src_h)
                                    * src_w / 1000;
                            left_offset = (outWidth - calculated_width) / 2;
                        } else {
                            calculated_width = outWidth;
                            calculated_height = (calculated_width * 1000 / src_w)
                                    * src_h / 1000;
                            top_offset = (outHeight - calculated_height) / 2;
                        }

                        drawable = Bitmap.createScaledBitmap(temp,
                                calculated_width, calculated_height, true);
                        // to reduce memory
                        if (temp != null && (!temp.isRecycled())
                                && temp != drawable) {
                            temp.recycle();
                            temp = null;
                        }
                    }
                }
            } catch (OutOfMemoryError oom) {
                // drawable is assigned only after a call that can throw has returned, so on
                // OutOfMemoryError the method returns null.
                oom.printStackTrace();
            }
        }
        return drawable;
    }
}
