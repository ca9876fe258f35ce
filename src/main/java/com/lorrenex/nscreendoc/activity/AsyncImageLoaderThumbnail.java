/*
 * Uses the same cache and background-loading scheme for thumbnails, but decoding only downsamples
 * by a power of two, without fitting to an exact size. loadDrawable returns a live cached bitmap
 * or null; on null, a thread calls loadImageFromPath, caches the outcome and posts it to the
 * callback. There is no marker-file check and no result code, so a failed load reaches the
 * callback as a null bitmap. The static target size is shared by every instance of this class.
 */
package com.lorrenex.nscreendoc.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AsyncImageLoaderThumbnail {
    public interface ImageCallback {
        public void imageLoaded(Bitmap imageDrawable, String imagePath);
    }

    private static int outWidth = 1280;
    private static int outHeight = 720;

    public void setImageResolution(int width, int height) {
        outWidth = width;
        outHeight = height;
    }

    private Map<String, SoftReference<Bitmap>> imageCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();

    public void removeKey(String removePath) {
        if(imageCache.containsKey(removePath)){
            SoftReference<Bitmap> softReference = imageCache.get(removePath);
            Bitmap drawable = softReference.get();
            if (drawable != null) {
                drawable.recycle();
            }
            imageCache.remove(removePath);
        }
        
    }
    public void clear(){
        if (imageCache.size()>0) {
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

        // Binds to the Looper of the thread calling loadDrawable, which must have one; the
        // callback runs there.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                imageCallback.imageLoaded((Bitmap) message.obj, imagePath);
            }
        };

        new Thread() {
            @Override
            public void run() {

                Bitmap drawable = loadImageFromPath(imagePath);
                // The result is cached even when null; a later lookup then finds no bitmap and
                // loads the image again.
                imageCache.put(imagePath, new SoftReference<Bitmap>(drawable));
                Message message = handler.obtainMessage(0, drawable);
                handler.sendMessage(message);
            }
        }.start();

        return null;
    }

    public Bitmap loadImageFromPath(String path) {
        Bitmap thumbnail = null;
        
        try {
            BitmapFactory.Options opTemp = new BitmapFactory.Options();
            opTemp.inJustDecodeBounds = true;
            // Reads only the image dimensions, without allocating pixels.
            BitmapFactory.decodeFile(path, opTemp);

            int scale = 1;
            // Doubles scale as long as halving once more keeps both sides at or above the target.
            // For a 2560 by 1440 source and a 1280 by 720 target, scale 1 passes (1280, 720) and
            // scale 2 stops (640 < 1280), so the decode at scale 2 yields about 1280 by 720.
            for (int i = 0; i < Integer.MAX_VALUE; ++i) {
                if (opTemp.outWidth / scale / 2 < outWidth
                        || opTemp.outHeight / scale / 2 < outHeight)
                    break;
                scale *= 2;
            }

            BitmapFactory.Options opOrig = new BitmapFactory.Options();
            opOrig.inSampleSize = scale;
            opOrig.inPurgeable = true;

            thumbnail = BitmapFactory.decodeFile(path, opOrig);            
            
        } catch (OutOfMemoryError oom) {

            // The error is printed and null is returned, which the callback then receives.
            oom.printStackTrace();

        }
        return thumbnail;
    }

}
