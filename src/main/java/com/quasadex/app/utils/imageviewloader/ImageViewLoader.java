/*
 * Shrinks a source bitmap on a pool thread to fit an ImageView's current size and scale type, then
 * shows it on the main thread. loadImageFromBitmap records the request as the view's latest in
 * mLatestLoads and may set an empty placeholder at once. It then submits work that may post a
 * loading image, calls BitmapUtils to shrink the bitmap, and either sends a MSG_SET_IMAGE message
 * carrying the LoadPackage or posts an error image. The handler and setImageResource both compare
 * against mLatestLoads, so only the newest request for a view paints it.
 */
package com.quasadex.app.utils.imageviewloader;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.quasadex.app.utils.image.BitmapUtils;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 将一个bitmap加载到ImageView上
 */
public class ImageViewLoader {
    private static final String TAG = "ImageViewLoader";
    private static final boolean DEBUG = true;

    /**
     * Holder class: the single instance is created when getInstance first touches this class, by
     * Java's lazy class initialisation.
     */
    private static class ImageViewLoaderInner{
        static ImageViewLoader instance = new ImageViewLoader();
    }
    /**
     * Because the queue is unbounded, extra tasks wait in it rather than starting threads beyond
     * the eight core ones.
     */
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(8,10,0, TimeUnit.SECONDS,new LinkedBlockingQueue<Runnable>());
    private static final int MSG_SET_IMAGE = 1;
    /**
     * The latest load of each view, kept on the main thread; an older load that finishes later does
     * not replace its image.
     */
    private final Map<ImageView, LoadPackage> mLatestLoads = new WeakHashMap<ImageView, LoadPackage>();
    /**
     * Bound to the main looper, so handleMessage and posted runnables run on the UI thread
     * whichever thread sends them.
     */
    private Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_SET_IMAGE:
                    if( msg.obj instanceof LoadPackage){
                        LoadPackage loadPackage = (LoadPackage) msg.obj;
                        // The view may be collected between the background step and this message;
                        // it is checked again here, and so is a newer load of the same view.
                        if(!loadPackage.isImageViewCollected() && mLatestLoads.get(loadPackage.targetImageRef.get()) == loadPackage){
                            loadPackage.targetImageRef.get().setImageBitmap(loadPackage.targetBitmap);
                        }
                    }
                    break;
            }
        }
    };

    private ImageViewLoader(){

    }
    public static ImageViewLoader getInstance(){
        return ImageViewLoaderInner.instance;
    }

    /**
     * A null opts means no empty, loading or error image is shown at any step.
     */
    public void loadImageFromBitmap(ImageView targetImage, Bitmap sourceBitmap, ImageViewLoaderOptions opts){
        final LoadPackage loadPackage = new LoadPackage(targetImage,sourceBitmap);
        // Registered before any early return, so a pending older load of this view can no longer
        // paint it.
        mLatestLoads.put(targetImage, loadPackage);
        if( opts != null){
            if( loadPackage.isImageViewCollected()){//检查一下
                if(DEBUG){
                    Log.w(TAG,"loadImageFromBitmap imageview is collected.(0)");
                }
                return ;
            }
            ImageView imageView = loadPackage.targetImageRef.get();
            // A resource id of 0 means the option was left unset in the Builder.
            if( opts.emptyDrawableRes != 0){
                imageView.setImageResource(opts.emptyDrawableRes);
            }
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {
                if(loadPackage.isImageViewCollected()){
                    if(DEBUG){
                        Log.w(TAG,"loadImageFromBitmap imageview is collected.(1)");
                    }
                    return;
                }

                ImageView imageView = loadPackage.targetImageRef.get();

                if(opts!=null)
                {
                    if( opts.loadingDrawableRes != 0){
                        setImageResource(imageView, loadPackage, opts.loadingDrawableRes);
                    }
                }
                // Read on the worker thread; before layout these are 0, and the shrink step
                // receives them as they are.
                int targetWidth = imageView.getWidth();
                int targetHeight = imageView.getHeight();
                if(DEBUG){
                    Log.d(TAG,"loadImageFromBitmap get targetImageView's width="+targetWidth+" height="+targetHeight);
                }
                ImageView.ScaleType scaletype = imageView.getScaleType();
                //这里做图片的缩放
                Bitmap targetBitmap = BitmapUtils.getShrinkedBitmapFromBitmap(loadPackage.sourceBitmap,targetWidth,targetHeight,scaletype);

                // With no shrunk bitmap no message is sent, so the view keeps its loading or empty
                // image unless an error image is set.
                if(targetBitmap != null){
                    // Written before sendMessage, so the handler reads the result through the same
                    // LoadPackage.
                    loadPackage.targetBitmap = targetBitmap;
                    Message msg = Message.obtain();
                    msg.what = MSG_SET_IMAGE;
                    msg.obj = loadPackage;
                    handler.sendMessage(msg);
                }else{
                    if(opts != null){
                        if(opts.errorDrawableRes != 0){
                            setImageResource(imageView, loadPackage, opts.errorDrawableRes);
                        }
                    }
                }
            }
        });
    }





    /**
     * Sets a resource image from the worker thread: the view is touched on the main thread, ahead
     * of the bitmap message sent after it, unless a newer load of the view has begun.
     */
    private void setImageResource(final ImageView imageView, final LoadPackage loadPackage, final int resId){
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(mLatestLoads.get(imageView) == loadPackage){
                    imageView.setImageResource(resId);
                }
            }
        });
    }

    /**
     * One request: the view held weakly, the source bitmap, and the shrunk result; its identity is
     * the token compared in mLatestLoads.
     */
    private static class LoadPackage{
        public final WeakReference<ImageView> targetImageRef;
        public Bitmap sourceBitmap;
        public Bitmap targetBitmap;
        public LoadPackage(ImageView targetImage,Bitmap sourceBitmap){
            this.targetImageRef = new WeakReference<ImageView>(targetImage);
            this.sourceBitmap = sourceBitmap;
        }
        public boolean isImageViewCollected(){
            return this.targetImageRef.get() == null;
        }
    }


}
